// Stand-in for the Google Mobile Ads SDK, which Maven Central doesn't serve (see MobileAds).
package com.google.android.gms.ads;

/**
 * Lacks the SDK's onAdImpression and onAdClicked hooks.
 */
public abstract class FullScreenContentCallback
{
    public void onAdShowedFullScreenContent()
    {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError)
    {
    }

    public void onAdDismissedFullScreenContent()
    {
    }
}
