// Stand-in for the Google Mobile Ads SDK, which Maven Central doesn't serve: a plain stand-in for
// Google's ad service, not a rebuild of it. It fetches no ads: every load of a valid request gets
// an ad at once, and every callback is posted to the main looper, as the real SDK delivers it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds
{
    private static RequestConfiguration sRequestConfiguration = new RequestConfiguration.Builder().build();

    static void post(Runnable callback)
    {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener)
    {
        final long start = SystemClock.uptimeMillis();
        // Reports only the AdMob adapter, always "Ready", with latency as the milliseconds until
        // this posted call runs; the SDK reports each mediation adapter it has.
        post(() -> listener.onInitializationComplete(new InitializationStatus(Collections.singletonMap(
                AdMobAdapter.class.getName(),
                new AdapterStatus("Ready", (int) (SystemClock.uptimeMillis() - start))))));
    }

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration)
    {
        sRequestConfiguration = requestConfiguration;
    }

    public static RequestConfiguration getRequestConfiguration()
    {
        return sRequestConfiguration;
    }
}
