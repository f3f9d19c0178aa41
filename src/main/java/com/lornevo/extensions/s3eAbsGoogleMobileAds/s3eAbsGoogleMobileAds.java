/*
 * Connects a native app layer to the Google Mobile Ads SDK for interstitial, rewarded and
 * rewarded-interstitial ads, and reports outcomes back through static native callbacks. Setup
 * starts the SDK on a worker thread. It then builds, on the UI thread, the global request
 * configuration and the shared AdRequest that every later load reuses, and sets mSetupDone last.
 * Each public load or show method posts to the UI thread, where its private OnOSThread method
 * checks mSetupDone and the cached ads. Loaded ads wait until they are shown: one interstitial in
 * mInterstitialAd, and rewarded and rewarded-interstitial ads keyed by unit id.
 */
package com.lornevo.extensions.s3eAbsGoogleMobileAds;

import android.os.Bundle;
import android.util.Log;

import com.lornevo.utils.Cleaner;
import com.lornevo.viewer.ActivityListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.LoaderActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered as an activity listener. The lifecycle hooks only log, except onActivityCreate, which
 * publishes this instance through m_Activity.
 */
public class s3eAbsGoogleMobileAds extends ActivityListener
{
    private final static String LOG_TAG = "s3eAbsGoogleMobileAds";

    /**
     * The single loaded interstitial. It is set in onAdLoaded and cleared on load failure and as
     * soon as the ad is on screen, so a non-null value means an ad is ready to show.
     */
    private InterstitialAd      mInterstitialAd           = null;
    /**
     * Request shared by all three ad kinds. It stays null until setup completes, and
     * s3eAbsGoogleMobileAdsSetGDPR rebuilds it after a consent change.
     */
    private AdRequest          mAdRequest               = null;
    /**
     * Holds at most one loaded rewarded ad per unit id. A key is present only between a successful
     * load and the next show of that unit.
     */
    private Map<String, RewardedAd> mRewardedVideoAds = new HashMap<>();
    /**
     * Same rule as mRewardedVideoAds, applied to rewarded interstitials: one ready ad per unit id,
     * removed when it is shown.
     */
    private Map<String, RewardedInterstitialAd> mRewardedInterstitialAds = new HashMap<>();

    /**
     * Set last in the setup UI runnable, after mAdRequest and consentInformation are assigned, so
     * any code that sees it true can use both.
     */
    private boolean             mSetupDone                = false;
    /**
     * Gates interstitial loading. It is true from the start of a load until that load fails or the
     * loaded ad is dismissed or fails to show. Load requests made in between are dropped without
     * any callback.
     */
    private boolean             mIsAdActivity             = false;
    private boolean             mIsRewardedVideoLoading   = false;

    /**
     * Assigned during setup before mSetupDone becomes true. The GDPR rebuild reads it only behind
     * that flag.
     */
    ConsentInformation consentInformation = null;

    /**
     * Static handle to the listener instance. It is null until onActivityCreate runs.
     */
    static public s3eAbsGoogleMobileAds m_Activity = null;

    @Override
    public void onActivityCreate(Bundle bundle)
    {
        Log.d(LOG_TAG, "onActivityCreate");
        m_Activity = this;
    }

    @Override
    public void onActivityStart()
    {
        Log.d(LOG_TAG, "onActivityStart");
    }

    @Override
    public void onActivityPause()
    {
        Log.d(LOG_TAG, "onActivityPause");
    }

    @Override
    public void onActivityResume()
    {
        Log.d(LOG_TAG, "onActivityResume");
    }

    @Override
    public void onActivityWillDestroy()
    {
        Log.d(LOG_TAG, "onActivityWillDestroy");
    }

    @Override
    public void onActivityStop()
    {
        Log.d(LOG_TAG, "onActivityStop");
    }

    /**
     * Builds the path as the app-specific external files directory plus "/al/" and passes it to
     * Cleaner.recursiveCleaning. It runs on the caller's thread, and setup calls it first, so it
     * finishes before the SDK is initialized.
     */
    public void clearAdMobCache()
    {
        final String externalDirPath = LoaderAPI.getActivity().getExternalFilesDir(null) + "/al/";
        Log.i(LOG_TAG, "External dir path: " + externalDirPath);

        Log.i(LOG_TAG, "Start recursive cleaning...");
        Cleaner adMobCacheCleaner = new Cleaner();
        adMobCacheCleaner.recursiveCleaning(externalDirPath);
    }

    /**
     * Must run before any load. Until the UI-thread step below sets mSetupDone, interstitial and
     * rewarded loads report failure. testDeviceIds must not be null, because Arrays.asList is
     * called on it. An empty array registers no test devices.
     */
    public void s3eAbsGoogleMobileAdsSetup
            (
                    final String[] testDeviceIds,
                    final int forFamilyNotify,
                    final String appodealAppKey,
                    final boolean ad_for_kids
            )
    {
        Log.i(LOG_TAG, "Google AdMob cache cleaning");
        clearAdMobCache();
        Log.d(LOG_TAG, "s3eAbsGoogleMobileAdsSetup start");
        // A single-thread executor keeps MobileAds.initialize off the calling thread. The
        // completion listener then moves to the UI thread for everything that writes shared
        // fields.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Initialize the Google Mobile Ads SDK.
                MobileAds.initialize(LoaderAPI.getActivity().getApplicationContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(final InitializationStatus initializationStatus) {
                        // Posting to the UI thread keeps the writes to mAdRequest,
                        // consentInformation and mSetupDone on the same thread that later reads
                        // them in the OnOSThread methods.
                        LoaderAPI.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                                for (String adapterClass : statusMap.keySet()) {
                                    AdapterStatus status = statusMap.get(adapterClass);
                                    Log.d(LOG_TAG, String.format(
                                            "Adapter name: %s, Description: %s, Latency: %d",
                                            adapterClass, status.getDescription(), status.getLatency()));
                                }
                                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                                RequestConfiguration requestConfiguration;

                                // Both branches register the same test device ids, copied into a
                                // new ArrayList. ad_for_kids only adds the child-directed tag.
                                if (ad_for_kids) {
                                    requestConfiguration = new RequestConfiguration.Builder()
                                            .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                                            .setTestDeviceIds(new ArrayList<String>(Arrays.asList(testDeviceIds))).build();
                                    Log.d(LOG_TAG, "s3eAbsGoogleMobileAdsSetup ad_for_kids = true");
                                } else {
                                    requestConfiguration = new RequestConfiguration.Builder()
                                            .setTestDeviceIds(new ArrayList<String>(Arrays.asList(testDeviceIds))).build();
                                    Log.d(LOG_TAG, "s3eAbsGoogleMobileAdsSetup ad_for_kids = false");
                                }

                                // Applied globally before mAdRequest is built, so it covers every
                                // load that follows, including loads using requests later rebuilt
                                // by the GDPR method.
                                MobileAds.setRequestConfiguration(requestConfiguration);

                                consentInformation = ConsentInformation.getInstance(LoaderAPI.getActivity().getApplicationContext());
                                // These extras travel with every request built from this builder.
                                // Both PERSONALIZED and UNKNOWN leave "npa" out; only
                                // NON_PERSONALIZED adds it.
                                Bundle extras = new Bundle();
                                extras.putBoolean("_noRefresh", true);
                                // A user who declined personalization gets non-personalized ads.
                                if (consentInformation.getConsentStatus() == ConsentStatus.NON_PERSONALIZED)
                                    extras.putString("npa", "1");
                                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

                                mAdRequest = adRequestBuilder.build();

                                Log.d(LOG_TAG, "s3eAbsGoogleMobileAdsSetup done");
                                mSetupDone = true;
                            }
                        });
                    }
                });
            }
        });
        // shutdown only refuses new tasks. The initialize task already submitted still runs, and
        // the worker thread ends once it finishes.
        executor.shutdown();

    }

    /**
     * Public entry points only post to the UI thread and return at once. Results arrive later
     * through the native callbacks.
     */
    public void s3eAbsGoogleMobileAdsLoadAd(final String unitId)
    {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                s3eAbsGoogleMobileAdsLoadAdOnOSThread(unitId);
            }
        });
    }

    private void s3eAbsGoogleMobileAdsLoadAdOnOSThread(String unitId)
    {
        Log.d(LOG_TAG, "s3eAbsGoogleMobileAdsLoadAd: unitId = " + unitId);
        // Without setup, the failure callback fires. The next check is also false, so no load
        // starts.
        if (!mSetupDone)
        {
            Log.d(LOG_TAG, "onAdFailedToLoad: not inited");
            native_AD_FAILED_TO_LOAD_CALLBACK();
        }

        // A request made while another interstitial is loading, or is loaded and not yet
        // dismissed, falls through with no load and no callback. For example, if load A succeeds,
        // load B is ignored until A has been shown and dismissed.
        if (mSetupDone && !mIsAdActivity) {
            mIsAdActivity = true;
            InterstitialAd.load(LoaderAPI.getActivity().getApplicationContext(), unitId, mAdRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            // The mInterstitialAd reference will be null until
                            // an ad is loaded.
                            mInterstitialAd = interstitialAd;
                            // The response info names the mediation adapter that served the ad,
                            // which is logged before the native layer is told.
                            Log.d(LOG_TAG, "onAdLoaded" + interstitialAd.getResponseInfo().getMediationAdapterClassName());
                            native_AD_LOADED_CALLBACK();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Handle the error
                            Log.d(LOG_TAG, "onAdFailedToLoad: errorCode = " + loadAdError.toString());
                            native_AD_FAILED_TO_LOAD_CALLBACK();
                            // Clearing the gate on failure lets the next load call try again.
                            mIsAdActivity = false;
                            mInterstitialAd = null;
                        }
                    });
        }
    }

    public void s3eAbsGoogleMobileLoadRewardedVideoAd(final String unitId)
    {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                s3eAbsGoogleMobileLoadRewardedVideoAdOnOSThread(unitId);
            }
        });
    }

    /**
     * Unlike the interstitial path, this returns early when setup is missing. Each unit id loads
     * independently.
     */
    private void s3eAbsGoogleMobileLoadRewardedVideoAdOnOSThread(String unitId)
    {
        if (!mSetupDone)
        {
            Log.d(LOG_TAG, "onRewardedVideoAdFailedToLoad: not inited");
            native_REWARDED_VIDEO_AD_FAILED_TO_LOAD_CALLBACK();
            return ;
        }

        // The key is stored only in onAdLoaded, so this check sees finished loads, not loads still
        // in flight. A unit that already holds an ad is skipped without any callback.
        if (!mRewardedVideoAds.containsKey(unitId))
        {
            Log.d(LOG_TAG, "s3eAbsGoogleMobileLoadRewardedVideoAd: try to load");
            mIsRewardedVideoLoading = true;
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    // Ad successfully loaded.
                    mIsRewardedVideoLoading = false;
                    mRewardedVideoAds.put(unitId, rewardedAd);
                    Log.d(LOG_TAG, "onRewardedVideoAdLoaded " + rewardedAd.getResponseInfo().getMediationAdapterClassName());
                    native_REWARDED_VIDEO_AD_LOADED_CALLBACK();

                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Ad failed to load.
                    mIsRewardedVideoLoading = false;
                    // Removing the entry on failure keeps the rule that a present key means a
                    // ready ad, so the next load call for this unit retries.
                    mRewardedVideoAds.remove(unitId);
                    Log.d(LOG_TAG, "onRewardedVideoAdFailedToLoad: errorCode = " + loadAdError.toString());
                    native_REWARDED_VIDEO_AD_FAILED_TO_LOAD_CALLBACK();
                }
            };
            RewardedAd.load(LoaderAPI.getActivity().getApplicationContext(), unitId, mAdRequest, adLoadCallback);
            Log.d(LOG_TAG, "s3eAbsGoogleMobileLoadRewardedVideoAd: should load");
        }
        else
            Log.d(LOG_TAG, "mRewardedVideoAds.containsKey(unitId)");
    }

    public void s3eAbsGoogleMobileShowRewardedVideoAd(final String unitId)
    {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                s3eAbsGoogleMobileShowRewardedVideoAdOnOsThread(unitId);
            }
        });
    }

    private void s3eAbsGoogleMobileShowRewardedVideoAdOnOsThread(String unitId)
    {
        // A unit that was never loaded, is still loading, or was already shown has no entry, so it
        // gets the failure-to-show callback instead.
        if (mRewardedVideoAds.containsKey(unitId))
        {
            OnUserEarnedRewardListener adCallback = new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    // User earned reward.
                    Log.d(LOG_TAG, "onRewarded! currency: " + reward.getType() + "  amount: " + reward.getAmount());
                    native_REWARDED_CALLBACK();
                }
            };

            RewardedAd rewardedAd =  mRewardedVideoAds.get(unitId);

            // The content callback is attached per show and maps SDK screen events to the
            // rewarded-video native callbacks. The reward itself arrives separately through
            // adCallback.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d(LOG_TAG, "onRewardedVideoStarted");
                    native_REWARDED_VIDEO_STARTED_CALLBACK();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d(LOG_TAG, "onRewardedAdFailedToShow " + adError.toString());
                    native_REWARDED_VIDEO_FAILED_TO_SHOW_CALLBACK();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d(LOG_TAG, "onRewardedVideoAdClosed");
                    native_REWARDED_VIDEO_AD_CLOSED_CALLBACK();
                }
            });

            // The entry is removed before show, so each loaded ad is shown at most once. Even a
            // show that fails needs a new load for that unit.
            mRewardedVideoAds.remove(unitId);

            rewardedAd.show(LoaderAPI.getActivity(), adCallback);
        }
        else
        {
            Log.d(LOG_TAG, "s3eAbsGoogleMobileShowRewardedVideoAd: video is not loaded (" + (mRewardedVideoAds.containsKey(unitId) ? "1" : "0") + ")");
            native_REWARDED_VIDEO_FAILED_TO_SHOW_CALLBACK();
        }
    }

    public void s3eAbsGoogleMobileLoadRewardedInterstitialAd(final String unitId)
    {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                s3eAbsGoogleMobileLoadRewardedInterstitialAdOnOSThread(unitId);
            }
        });
    }

    /**
     * Follows the same flow as the rewarded-video load, but works on mRewardedInterstitialAds and
     * the rewarded-interstitial callbacks.
     */
    private void s3eAbsGoogleMobileLoadRewardedInterstitialAdOnOSThread(String unitId)
    {
        if (!mSetupDone)
        {
            Log.d(LOG_TAG, "onRewardedInterstitialAdFailedToLoad: not inited");
            native_REWARDED_INTERSTITIAL_AD_FAILED_TO_LOAD_CALLBACK();
            return ;
        }

        // Skipped units get no callback. The key appears only once onAdLoaded stores the ad.
        if (!mRewardedInterstitialAds.containsKey(unitId))
        {
            Log.d(LOG_TAG, "s3eAbsGoogleMobileLoadRewardedInterstitialAd: try to load");
            RewardedInterstitialAdLoadCallback adLoadCallback = new RewardedInterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedInterstitialAd rewardedAd) {
                    // Ad successfully loaded.
                    mRewardedInterstitialAds.put(unitId, rewardedAd);
                    Log.d(LOG_TAG, "onRewardedInterstitialAdLoaded " + rewardedAd.getResponseInfo().getMediationAdapterClassName());
                    native_REWARDED_INTERSTITIAL_AD_LOADED_CALLBACK();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Ad failed to load.
                    mRewardedInterstitialAds.remove(unitId);
                    Log.d(LOG_TAG, "onRewardedInterstitialAdFailedToLoad: errorCode = " + loadAdError.toString());
                    native_REWARDED_INTERSTITIAL_AD_FAILED_TO_LOAD_CALLBACK();
                }
            };
            RewardedInterstitialAd.load(LoaderAPI.getActivity().getApplicationContext(), unitId, mAdRequest, adLoadCallback);
            Log.d(LOG_TAG, "s3eAbsGoogleMobileLoadRewardedInterstitialAd: should load");
        }
        else
            Log.d(LOG_TAG, "mRewardedInterstitialAds.containsKey(unitId)");
    }

    public void s3eAbsGoogleMobileShowRewardedInterstitialAd(final String unitId)
    {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                s3eAbsGoogleMobileShowRewardedInterstitialAdOnOsThread(unitId);
            }
        });
    }

    private void s3eAbsGoogleMobileShowRewardedInterstitialAdOnOsThread(String unitId)
    {
        if (mRewardedInterstitialAds.containsKey(unitId))
        {
            OnUserEarnedRewardListener adCallback = new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    // User earned reward.
                    Log.d(LOG_TAG, "onRewardedInterstitial! currency: " + reward.getType() + "  amount: " + reward.getAmount());
                    native_REWARDED_INTERSTITIAL_CALLBACK();
                }
            };

            RewardedInterstitialAd rewardedAd = mRewardedInterstitialAds.get(unitId);

            // The showed, failed and dismissed events are reported through the
            // rewarded-interstitial native callbacks, and the reward through adCallback.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d(LOG_TAG, "onRewardedVideoStarted");
                    native_REWARDED_INTERSTITIAL_STARTED_CALLBACK();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d(LOG_TAG, "onRewardedInterstitialAdFailedToShow " + adError.toString());
                    native_REWARDED_INTERSTITIAL_FAILED_TO_SHOW_CALLBACK();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d(LOG_TAG, "onRewardedInterstitialAdClosed");
                    native_REWARDED_INTERSTITIAL_AD_CLOSED_CALLBACK();
                }
            });

            // Removed before show, as with rewarded video, so each load gives at most one show.
            mRewardedInterstitialAds.remove(unitId);

            rewardedAd.show(LoaderAPI.getActivity(), adCallback);
        }
        else
        {
            Log.d(LOG_TAG, "s3eAbsGoogleMobileShowRewardedInterstitialAd: video is not loaded (" + (mRewardedInterstitialAds.containsKey(unitId) ? "1" : "0") + ")");
            native_REWARDED_INTERSTITIAL_FAILED_TO_SHOW_CALLBACK();
        }
    }

    public void s3eAbsGoogleMobileShowInterstitialAd()
    {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                s3eAbsGoogleMobileShowInterstitialAdOnOsThread();
            }
        });
    }

    private void s3eAbsGoogleMobileShowInterstitialAdOnOsThread()
    {
        // mInterstitialAd becomes null in onAdShowedFullScreenContent, so a second show call for
        // the same ad takes the else branch.
        if (mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.d(LOG_TAG, "onAdClosed");
                    native_AD_CLOSED_CALLBACK();
                    // The gate is cleared only here and on show failure, so a new interstitial
                    // load is accepted only after the previous ad is gone.
                    mIsAdActivity = false;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    Log.d(LOG_TAG, "The ad failed to show");
                    native_AD_CLOSED_CALLBACK();
                    mIsAdActivity = false;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    Log.d(LOG_TAG, "onAdOpened");
                    // Dropping the reference once the ad is on screen stops it from being shown
                    // twice. mIsAdActivity stays true until dismissal.
                    mInterstitialAd = null;
                    native_AD_OPENED_CALLBACK();
                }
            });

            mInterstitialAd.show(LoaderAPI.getActivity());
        }
        else
        {
            Log.d(LOG_TAG, "s3eAbsGoogleMobileShowRewardedVideoAd: interstitial is no loaded.");
            native_REWARDED_VIDEO_FAILED_TO_SHOW_CALLBACK();
        }
    }

    /**
     * Maps allowed 1 to PERSONALIZED, 0 to NON_PERSONALIZED, and any other value (for example 2 or
     * -1) to UNKNOWN. The status is stored in the consent singleton right away, on the caller's
     * thread.
     */
    public void s3eAbsGoogleMobileSetGDPR(int allowed)
    {
        if (allowed == 1)
        {
            ConsentInformation.getInstance(LoaderAPI.getActivity().getApplicationContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
        }
        else if (allowed == 0)
        {
            ConsentInformation.getInstance(LoaderAPI.getActivity().getApplicationContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        }
        else
        {
            ConsentInformation.getInstance(LoaderAPI.getActivity().getApplicationContext()).setConsentStatus(ConsentStatus.UNKNOWN);
        }
        // A request built at setup holds the consent status of that time, so it is built again
        // for the new one, on the UI thread that reads it.
        LoaderActivity.m_Activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Before setup finishes, nothing is rebuilt here. Setup reads the stored status
                // itself when it builds the first request.
                if (mSetupDone)
                {
                    Bundle extras = new Bundle();
                    extras.putBoolean("_noRefresh", true);
                    if (consentInformation.getConsentStatus() == ConsentStatus.NON_PERSONALIZED)
                        extras.putString("npa", "1");
                    // The rebuilt request carries only the network extras. The child-directed tag
                    // and test devices live in the global RequestConfiguration set at setup, which
                    // stays in effect.
                    mAdRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                }
            }
        });
    }

    /******* Native C functions ***********/
    public static native void native_AD_OPENED_CALLBACK                                ();
    public static native void native_AD_CLOSED_CALLBACK                                ();
    public static native void native_AD_LEFT_APPLICATION_CALLBACK                      ();
    public static native void native_AD_FAILED_TO_LOAD_CALLBACK                        ();
    public static native void native_AD_LOADED_CALLBACK                                ();
    public static native void native_REWARDED_CALLBACK                                 ();

    /**
     * Rewarded-video events. Each native method here must be bound by the loaded native library
     * before its first call, or the call throws UnsatisfiedLinkError.
     */
    public static native void native_REWARDED_VIDEO_AD_OPENED_CALLBACK                 ();
    public static native void native_REWARDED_VIDEO_AD_CLOSED_CALLBACK                 ();
    public static native void native_REWARDED_VIDEO_AD_LEFT_APPLICATION_CALLBACK       ();
    public static native void native_REWARDED_VIDEO_AD_FAILED_TO_LOAD_CALLBACK         ();
    public static native void native_REWARDED_VIDEO_AD_LOADED_CALLBACK                 ();
    public static native void native_REWARDED_VIDEO_FAILED_TO_SHOW_CALLBACK            ();
    public static native void native_REWARDED_VIDEO_STARTED_CALLBACK                   ();

    /**
     * Rewarded-interstitial events, raised from the rewarded-interstitial load and show paths.
     */
    public static native void native_REWARDED_INTERSTITIAL_AD_OPENED_CALLBACK              ();
    public static native void native_REWARDED_INTERSTITIAL_AD_CLOSED_CALLBACK              ();
    public static native void native_REWARDED_INTERSTITIAL_AD_LEFT_APPLICATION_CALLBACK    ();
    public static native void native_REWARDED_INTERSTITIAL_AD_FAILED_TO_LOAD_CALLBACK      ();
    public static native void native_REWARDED_INTERSTITIAL_AD_LOADED_CALLBACK              ();
    public static native void native_REWARDED_INTERSTITIAL_CALLBACK                        ();
    public static native void native_REWARDED_INTERSTITIAL_FAILED_TO_SHOW_CALLBACK         ();
    public static native void native_REWARDED_INTERSTITIAL_STARTED_CALLBACK                ();
}
