// Stand-in for the Google Mobile Ads SDK, which Maven Central doesn't serve (see MobileAds): what
// its three full-screen ad kinds share, loading and showing.
package com.google.android.gms.ads;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class FullScreenAd
{
    private final ResponseInfo mResponseInfo = new ResponseInfo(AdMobAdapter.class.getName());
    private FullScreenContentCallback mFullScreenContentCallback = new FullScreenContentCallback()
    {
    };
    private boolean mShown = false;
    private static AdRequest sLastRequest = null;

    /** For tests: the request of the latest load, as the ad service receives it. */
    public static AdRequest getLastRequest()
    {
        return sLastRequest;
    }

    /** Hands ad to the callback, or an error for a request that can't be served. */
    protected static <AdT extends FullScreenAd> void deliver(final String adUnitId, final AdRequest request,
                                                           final AdLoadCallback<AdT> callback, final AdT ad)
    {
        sLastRequest = request;
        MobileAds.post(() ->
        {
            // A null id or request reaches the callback as a load error; the SDK's load throws
            // instead for null arguments.
            if (adUnitId == null || adUnitId.isEmpty() || request == null)
            {
                callback.onAdFailedToLoad(new LoadAdError(1, "Invalid request: no ad unit id or no request."));
            }
            else
            {
                callback.onAdLoaded(ad);
            }
        });
    }

    public ResponseInfo getResponseInfo()
    {
        return mResponseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback)
    {
        mFullScreenContentCallback = fullScreenContentCallback;
    }

    /** Shows the ad once; a rewarded kind passes the listener that earns the reward. */
    protected void present(final OnUserEarnedRewardListener rewardListener)
    {
        final boolean shownBefore = mShown;
        mShown = true;
        MobileAds.post(() ->
        {
            if (shownBefore)
            {
                mFullScreenContentCallback.onAdFailedToShowFullScreenContent(
                        new AdError(1, "The ad has already been shown."));
                return;
            }
            mFullScreenContentCallback.onAdShowedFullScreenContent();
            if (rewardListener != null)
            {
                rewardListener.onUserEarnedReward(new RewardItem("reward", 1));
            }
            // Dismissed at once after the reward; the SDK reports dismissal only when the user
            // closes the ad.
            mFullScreenContentCallback.onAdDismissedFullScreenContent();
        });
    }
}
