// Stand-in for the Google Mobile Ads SDK, which Maven Central doesn't serve (see MobileAds).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd
{
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback)
    {
        deliver(adUnitId, adRequest, loadCallback, new InterstitialAd());
    }

    public void show(Activity activity)
    {
        // The activity is unused: no ad is drawn, only the callbacks run.
        present(null);
    }
}
