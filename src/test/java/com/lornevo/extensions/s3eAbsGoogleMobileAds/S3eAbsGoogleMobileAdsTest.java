/*
 * Tests the ads extension under Robolectric through the callbacks it sends the native side, the
 * request configuration, the consent status, the ad cache and the lifecycle log. Each test starts
 * from cleared native lines, a fresh loader and a newly registered extension. setUp runs the ads
 * setup and waits for its thread, and assertReceived idles the looper, compares the exact callback
 * list and clears it, so each check sees only its own callbacks.
 */
package com.lornevo.extensions.s3eAbsGoogleMobileAds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.cytelor.marmalade.Host;
import com.cytelor.marmalade.LoaderActivity;
import com.cytelor.marmalade.nativeside.NativeSide;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class S3eAbsGoogleMobileAdsTest
{
    private LoaderActivity mLoader;
    private s3eAbsGoogleMobileAds mAds;

    @Before
    public void startHost()
    {
        NativeSide.clear();
        mLoader = Host.startLoader();
        mAds = new s3eAbsGoogleMobileAds();
        mAds.onActivityCreate(null);
    }

    private void setUp(boolean adForKids) throws InterruptedException
    {
        // adForKids decides the child-directed tag; setup's own lines are cleared so later checks
        // see only theirs.
        mAds.s3eAbsGoogleMobileAdsSetup(new String[] {"TEST-DEVICE"}, 0, "key", adForKids);
        Host.awaitAdsSetup();
        NativeSide.clear();
    }

    private static void assertReceived(String... callbacks)
    {
        Host.idle();
        for (int i = 0; i < callbacks.length; i++)
        {
            // Turns a short name such as AD_LOADED into the full line native AD_LOADED_CALLBACK();
            // the caller's array is changed in place.
            callbacks[i] = "native " + callbacks[i] + "_CALLBACK()";
        }
        assertEquals(List.of(callbacks), NativeSide.lines());
        NativeSide.clear();
    }

    @Test
    public void setupClearsTheCacheAndConfiguresRequests() throws Exception
    {
        File cache = new File(mLoader.getExternalFilesDir(null), "al");
        // A nested folder with a file plus a top-level file, so the cleaning must recurse.
        assertTrue(new File(cache, "ads/old").mkdirs());
        assertTrue(new File(cache, "ads/old/ad.bin").createNewFile());
        assertTrue(new File(cache, "ad.bin").createNewFile());

        setUp(true);
        // The al folder itself remains, but empty.
        assertArrayEquals(new String[0], cache.list());
        RequestConfiguration configuration = MobileAds.getRequestConfiguration();
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, configuration.getTagForChildDirectedTreatment());
        assertEquals(List.of("TEST-DEVICE"), configuration.getTestDeviceIds());

        // awaitAdsSetup waits for the done log line, so the log is reset; otherwise the first
        // setup's line would end the wait at once.
        ShadowLog.reset();
        setUp(false);
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED,
                MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
    }

    @Test
    public void clearingAMissingCacheIsNoError()
    {
        File cache = new File(mLoader.getExternalFilesDir(null), "al");
        mAds.clearAdMobCache();
        // Clearing does not create the folder.
        assertFalse(cache.exists());
    }

    @Test
    public void interstitialLoadsShowsOnceAndFailsWithoutSetupOrUnit() throws Exception
    {
        mAds.s3eAbsGoogleMobileAdsLoadAd("interstitial");
        assertReceived("AD_FAILED_TO_LOAD");

        setUp(false);
        mAds.s3eAbsGoogleMobileAdsLoadAd("interstitial");
        assertReceived("AD_LOADED");
        mAds.s3eAbsGoogleMobileShowInterstitialAd();
        assertReceived("AD_OPENED", "AD_CLOSED");
        mAds.s3eAbsGoogleMobileShowInterstitialAd();
        // The second show, with none loaded, answers REWARDED_VIDEO_FAILED_TO_SHOW even for an
        // interstitial.
        assertReceived("REWARDED_VIDEO_FAILED_TO_SHOW");
        mAds.s3eAbsGoogleMobileAdsLoadAd("");
        assertReceived("AD_FAILED_TO_LOAD");
    }

    /**
     * kind prefixes most callback names; reward is the reward callback's name, expected between
     * STARTED and AD_CLOSED.
     */
    private void checkRewarded(Consumer<String> load, Consumer<String> show, String kind, String reward) throws Exception
    {
        load.accept("rewarded");
        assertReceived(kind + "_AD_FAILED_TO_LOAD");

        setUp(false);
        load.accept("rewarded");
        assertReceived(kind + "_AD_LOADED");
        show.accept("rewarded");
        assertReceived(kind + "_STARTED", reward, kind + "_AD_CLOSED");
        show.accept("rewarded");
        assertReceived(kind + "_FAILED_TO_SHOW");
    }

    @Test
    public void rewardedVideoLoadsAndRewardsOnce() throws Exception
    {
        checkRewarded(mAds::s3eAbsGoogleMobileLoadRewardedVideoAd, mAds::s3eAbsGoogleMobileShowRewardedVideoAd,
                "REWARDED_VIDEO", "REWARDED");
    }

    @Test
    public void rewardedInterstitialLoadsAndRewardsOnce() throws Exception
    {
        checkRewarded(mAds::s3eAbsGoogleMobileLoadRewardedInterstitialAd, mAds::s3eAbsGoogleMobileShowRewardedInterstitialAd,
                "REWARDED_INTERSTITIAL", "REWARDED_INTERSTITIAL");
    }

    /**
     * Returns the npa extra of the last ad request; null means the request set none.
     */
    private String npaOfLoad(String unitId)
    {
        mAds.s3eAbsGoogleMobileLoadRewardedVideoAd(unitId);
        Host.idle();
        return FullScreenAd.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa");
    }

    @Test
    public void gdprSetsTheConsentStatusThatRequestsFollow() throws Exception
    {
        ConsentInformation consent = ConsentInformation.getInstance(mLoader);
        // Consent can be set before setup: 1, -1 and 0 give PERSONALIZED, UNKNOWN and
        // NON_PERSONALIZED.
        mAds.s3eAbsGoogleMobileSetGDPR(1);
        assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());
        mAds.s3eAbsGoogleMobileSetGDPR(-1);
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
        mAds.s3eAbsGoogleMobileSetGDPR(0);
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent.getConsentStatus());

        setUp(false);
        // Consent was left at 0 before setup, so the first request after setup carries npa=1.
        assertEquals("1", npaOfLoad("declined-before-setup"));
        mAds.s3eAbsGoogleMobileSetGDPR(1);
        assertNull(npaOfLoad("allowed-after-setup"));
        mAds.s3eAbsGoogleMobileSetGDPR(0);
        assertEquals("1", npaOfLoad("declined-after-setup"));
    }

    @Test
    public void lifecycleRegistersAndLogs()
    {
        assertSame(mAds, s3eAbsGoogleMobileAds.m_Activity);
        mAds.onActivityStart();
        mAds.onActivityPause();
        mAds.onActivityResume();
        mAds.onActivityStop();
        mAds.onActivityWillDestroy();
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("s3eAbsGoogleMobileAds"))
        {
            // Only DEBUG lines count; each holds the hook's own name.
            logged.append(item.type == Log.DEBUG ? item.msg + " " : "");
        }
        assertEquals("onActivityCreate onActivityStart onActivityPause onActivityResume onActivityStop onActivityWillDestroy ",
                logged.toString());
    }
}
