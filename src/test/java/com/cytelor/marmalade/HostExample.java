/*
 * Runs one scripted session against both extensions and prints a header before each step, so the
 * callbacks that follow read under it. Billing goes from unstarted through a failed and retried
 * setup, listing, purchases, restore, consume and stop; ads go from before setup through loading,
 * showing, consent settings and cache clearing. Every request is followed by an idle of the main
 * looper, since the stubbed services answer only through callbacks posted there. The purchase
 * steps' order fixes which token is which when they are read back.
 */
package com.cytelor.marmalade;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.lornevo.extensions.s3eAbsGoogleMobileAds.s3eAbsGoogleMobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The example host: starts the loader, creates both extensions and calls their public methods as
 * the native side does, idling the main looper so that each callback prints. Run it with
 * mvn -B -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
    private static void show(String step)
    {
        System.out.println();
        System.out.println("== " + step);
    }

    @Test
    public void run() throws Exception
    {
        Host.startLoader();
        s3eAbsGooglePlayBilling billing = new s3eAbsGooglePlayBilling();
        s3eAbsGoogleMobileAds ads = new s3eAbsGoogleMobileAds();
        // onActivityCreate, even with a null bundle, is what sets each class's static m_Activity,
        // as the next step prints.
        billing.onActivityCreate(null);
        ads.onActivityCreate(null);
        show("lifecycle: m_Activity registered: " + (s3eAbsGooglePlayBilling.m_Activity == billing)
                + ", " + (s3eAbsGoogleMobileAds.m_Activity == ads)
                + "; handleActivityResult = " + billing.handleActivityResult(1, 0, null));
        ads.onActivityStart();
        ads.onActivityResume();

        // The stub matches queries by both id and type, so coins_100 is found only when asked as
        // an in-app product.
        BillingClient.addProduct(new ProductDetails("{\"productId\":\"coins_100\",\"type\":\"inapp\","
                + "\"title\":\"100 coins\",\"name\":\"Coins\",\"description\":\"A bag of coins\","
                + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$1.99\",\"priceAmountMicros\":1990000,"
                + "\"priceCurrencyCode\":\"USD\"}}"));
        // A subscription whose offer has two pricing phases: a free one-week phase and then a
        // monthly one.
        BillingClient.addProduct(new ProductDetails("{\"productId\":\"premium_monthly\",\"type\":\"subs\","
                + "\"title\":\"Premium\",\"name\":\"Premium\",\"description\":\"No ads, every month\","
                + "\"subscriptionOfferDetails\":[{\"offerIdToken\":\"premium-offer\",\"pricingPhases\":["
                + "{\"formattedPrice\":\"Free\",\"priceAmountMicros\":0,\"priceCurrencyCode\":\"EUR\","
                + "\"billingPeriod\":\"P1W\",\"billingCycleCount\":1,\"recurrenceMode\":2},"
                + "{\"formattedPrice\":\"€4.49\",\"priceAmountMicros\":4490000,\"priceCurrencyCode\":\"EUR\","
                + "\"billingPeriod\":\"P1M\",\"billingCycleCount\":0,\"recurrenceMode\":1}]}]}"));

        show("product information before start");
        // Asked before start; the test suite expects this answer to carry code 3.
        billing.s3eAbsGooglePlayBillingRequestProductInformation(new String[] {"coins_100"}, null);
        Host.idle();
        // A null key is refused with 1 and no connection is made.
        show("start with no key returns " + billing.s3eAbsGooglePlayBillingStart(null));
        show("start while the billing service is down (the test-only BillingClient.setServiceAvailable)");
        // The stub then answers the setup with SERVICE_UNAVAILABLE, which leaves isReady false.
        BillingClient.setServiceAvailable(false);
        billing.s3eAbsGooglePlayBillingStart("base64-public-key");
        Host.idle();
        show("setup failed, is supported: " + billing.s3eAbsGooglePlayBillingIsSupported());
        show("the service is back: the setup is retried with backoff");
        BillingClient.setServiceAvailable(true);
        // Two simulated seconds reach the retry due one second after the failed first try, which
        // now succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Answers 0 once setup has finished and 1 before it or after stop, as the tests check.
        show("is supported: " + billing.s3eAbsGooglePlayBillingIsSupported());
        show("product information");
        // In-app ids come first, subscription ids second.
        billing.s3eAbsGooglePlayBillingRequestProductInformation(new String[] {"coins_100"}, new String[] {"premium_monthly"});
        Host.idle();
        show("purchase, unpaid");
        // Payment is still off, so the stub answers USER_CANCELED and stores no purchase.
        billing.s3eAbsGooglePlayBillingRequestPurchase("coins_100", false, "payload");
        Host.idle();
        show("purchase of a sku not listed");
        // unknown_sku is not among the listed products; the tests expect code 3 and no purchase.
        billing.s3eAbsGooglePlayBillingRequestPurchase("unknown_sku", false, "payload");
        Host.idle();
        show("purchases, paid (the test-only BillingClient.setPaid(true))");
        BillingClient.setPaid(true);
        // Each paid purchase gets a fresh random token and stays in the stub's static store, so
        // buying coins_100 twice owns two purchases.
        billing.s3eAbsGooglePlayBillingRequestPurchase("coins_100", false, "payload");
        billing.s3eAbsGooglePlayBillingRequestPurchase("coins_100", false, "payload");
        // The second argument marks a subscription; the stub sets autoRenewing for subs products.
        billing.s3eAbsGooglePlayBillingRequestPurchase("premium_monthly", true, "payload");
        Host.idle();
        // Reset so that later flows answer unpaid; the purchases already stored stay owned.
        BillingClient.setPaid(false);
        show("restore");
        billing.s3eAbsGooglePlayBillingRestoreTransactions();
        Host.idle();
        show("consume both coin purchases in a row, acknowledge the subscription");
        // Tokens come back oldest first: two coins_100 purchases, then premium_monthly, which is
        // why index 2 is passed with false.
        List<String> tokens = Host.purchaseTokens();
        // true consumes, removing the purchase from the store; false acknowledges it and leaves it
        // owned.
        billing.s3eAbsGooglePlayBillingConsumeItem(tokens.get(0), true);
        billing.s3eAbsGooglePlayBillingConsumeItem(tokens.get(1), true);
        billing.s3eAbsGooglePlayBillingConsumeItem(tokens.get(2), false);
        // The test suite expects these answers in the order first coin, subscription, second coin.
        Host.idle();
        show("restore after consuming");
        billing.s3eAbsGooglePlayBillingRestoreTransactions();
        Host.idle();
        // After stop, IsSupported answers 1 again.
        billing.s3eAbsGooglePlayBillingStop();
        show("stop; is supported: " + billing.s3eAbsGooglePlayBillingIsSupported());

        show("interstitial before setup");
        // Before setup a load only fails; the tests expect AD_FAILED_TO_LOAD.
        ads.s3eAbsGoogleMobileAdsLoadAd("ca-app-pub-example/interstitial");
        Host.idle();
        // The ad cache is the al folder under the app's external files dir; setup leaves it empty.
        File cache = new File(LoaderAPI.getActivity().getExternalFilesDir(null), "al");
        show("setup, with an old folder in the ad cache");
        new File(cache, "old-ad").mkdirs();
        // Logs echo to stdout only while setup runs; null stops the echo.
        ShadowLog.stream = System.out;
        // The last argument, true, is what makes the request configuration child-directed below.
        ads.s3eAbsGoogleMobileAdsSetup(new String[] {"EXAMPLE-TEST-DEVICE"}, 0, "app-key", true);
        // Setup runs on its own thread; this waits for its done log line.
        Host.awaitAdsSetup();
        ShadowLog.stream = null;
        RequestConfiguration configuration = MobileAds.getRequestConfiguration();
        show("ad cache now holds " + Arrays.toString(cache.list()) + "; child-directed tag "
                + configuration.getTagForChildDirectedTreatment() + ", test devices " + configuration.getTestDeviceIds());
        show("interstitial: load, show, show with none loaded, load with no unit id");
        ads.s3eAbsGoogleMobileAdsLoadAd("ca-app-pub-example/interstitial");
        Host.idle();
        // The first show opens and closes the loaded ad; the second finds none loaded.
        ads.s3eAbsGoogleMobileShowInterstitialAd();
        Host.idle();
        ads.s3eAbsGoogleMobileShowInterstitialAd();
        // An empty unit id fails the load.
        ads.s3eAbsGoogleMobileAdsLoadAd("");
        Host.idle();
        show("rewarded video: load, show, show with none loaded");
        ads.s3eAbsGoogleMobileLoadRewardedVideoAd("ca-app-pub-example/rewarded");
        Host.idle();
        ads.s3eAbsGoogleMobileShowRewardedVideoAd("ca-app-pub-example/rewarded");
        Host.idle();
        ads.s3eAbsGoogleMobileShowRewardedVideoAd("ca-app-pub-example/rewarded");
        show("rewarded interstitial: load, show, show with none loaded");
        ads.s3eAbsGoogleMobileLoadRewardedInterstitialAd("ca-app-pub-example/rewarded-interstitial");
        Host.idle();
        ads.s3eAbsGoogleMobileShowRewardedInterstitialAd("ca-app-pub-example/rewarded-interstitial");
        Host.idle();
        ads.s3eAbsGoogleMobileShowRewardedInterstitialAd("ca-app-pub-example/rewarded-interstitial");
        // After 1 the request carries no npa extra, after 0 it carries npa=1, as the tests check.
        for (int allowed : new int[] {1, 0, -1})
        {
            ads.s3eAbsGoogleMobileSetGDPR(allowed);
            show("GDPR " + allowed + ": " + ConsentInformation.getInstance(
                    LoaderAPI.getActivity()).getConsentStatus() + ", then a rewarded video load");
            ads.s3eAbsGoogleMobileLoadRewardedVideoAd("ca-app-pub-example/rewarded-" + allowed);
            Host.idle();
            System.out.println("its request's npa extra: "
                    + FullScreenAd.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        }
        // Refilled so that clearing has something to remove; the printed listing should be empty
        // while al itself remains.
        new File(cache, "old-ad").mkdirs();
        new File(cache, "old-ad/banner.png").createNewFile();
        ads.clearAdMobCache();
        show("clear the ad cache: it holds " + Arrays.toString(cache.list()));
        show("lifecycle hooks log:");
        // Echoes logs again so the lifecycle hooks' debug lines print.
        ShadowLog.stream = System.out;
        ads.onActivityPause();
        ads.onActivityStop();
        ads.onActivityWillDestroy();
    }
}
