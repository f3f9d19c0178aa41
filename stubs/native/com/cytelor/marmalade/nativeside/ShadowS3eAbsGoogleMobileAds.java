// Stand-in for the native half of the Marmalade app (see NativeSide): the ads extension's native_*
// callbacks.
package com.cytelor.marmalade.nativeside;

import com.lornevo.extensions.s3eAbsGoogleMobileAds.s3eAbsGoogleMobileAds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Unlike the native half, which runs the app's native code for each callback, every method here
 * only records the callback's name, with no arguments, as a line through NativeSide, so a test can
 * read which events fired and in what order while nothing else reacts.
 */
@Implements(s3eAbsGoogleMobileAds.class)
public class ShadowS3eAbsGoogleMobileAds
{
    @Implementation
    protected static void native_AD_OPENED_CALLBACK()
    {
        NativeSide.receive("AD_OPENED_CALLBACK");
    }

    @Implementation
    protected static void native_AD_CLOSED_CALLBACK()
    {
        NativeSide.receive("AD_CLOSED_CALLBACK");
    }

    @Implementation
    protected static void native_AD_LEFT_APPLICATION_CALLBACK()
    {
        NativeSide.receive("AD_LEFT_APPLICATION_CALLBACK");
    }

    @Implementation
    protected static void native_AD_FAILED_TO_LOAD_CALLBACK()
    {
        NativeSide.receive("AD_FAILED_TO_LOAD_CALLBACK");
    }

    @Implementation
    protected static void native_AD_LOADED_CALLBACK()
    {
        NativeSide.receive("AD_LOADED_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_CALLBACK()
    {
        NativeSide.receive("REWARDED_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_VIDEO_AD_OPENED_CALLBACK()
    {
        NativeSide.receive("REWARDED_VIDEO_AD_OPENED_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_VIDEO_AD_CLOSED_CALLBACK()
    {
        NativeSide.receive("REWARDED_VIDEO_AD_CLOSED_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_VIDEO_AD_LEFT_APPLICATION_CALLBACK()
    {
        NativeSide.receive("REWARDED_VIDEO_AD_LEFT_APPLICATION_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_VIDEO_AD_FAILED_TO_LOAD_CALLBACK()
    {
        NativeSide.receive("REWARDED_VIDEO_AD_FAILED_TO_LOAD_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_VIDEO_AD_LOADED_CALLBACK()
    {
        NativeSide.receive("REWARDED_VIDEO_AD_LOADED_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_VIDEO_FAILED_TO_SHOW_CALLBACK()
    {
        NativeSide.receive("REWARDED_VIDEO_FAILED_TO_SHOW_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_VIDEO_STARTED_CALLBACK()
    {
        NativeSide.receive("REWARDED_VIDEO_STARTED_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_INTERSTITIAL_AD_OPENED_CALLBACK()
    {
        NativeSide.receive("REWARDED_INTERSTITIAL_AD_OPENED_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_INTERSTITIAL_AD_CLOSED_CALLBACK()
    {
        NativeSide.receive("REWARDED_INTERSTITIAL_AD_CLOSED_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_INTERSTITIAL_AD_LEFT_APPLICATION_CALLBACK()
    {
        NativeSide.receive("REWARDED_INTERSTITIAL_AD_LEFT_APPLICATION_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_INTERSTITIAL_AD_FAILED_TO_LOAD_CALLBACK()
    {
        NativeSide.receive("REWARDED_INTERSTITIAL_AD_FAILED_TO_LOAD_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_INTERSTITIAL_AD_LOADED_CALLBACK()
    {
        NativeSide.receive("REWARDED_INTERSTITIAL_AD_LOADED_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_INTERSTITIAL_CALLBACK()
    {
        NativeSide.receive("REWARDED_INTERSTITIAL_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_INTERSTITIAL_FAILED_TO_SHOW_CALLBACK()
    {
        NativeSide.receive("REWARDED_INTERSTITIAL_FAILED_TO_SHOW_CALLBACK");
    }

    @Implementation
    protected static void native_REWARDED_INTERSTITIAL_STARTED_CALLBACK()
    {
        NativeSide.receive("REWARDED_INTERSTITIAL_STARTED_CALLBACK");
    }
}
