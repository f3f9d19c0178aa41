// Stand-in for the Google Mobile Ads SDK, which Maven Central doesn't serve (see MobileAds).
package com.google.android.gms.ads;

public class AdError
{
    private final int mCode;
    private final String mMessage;

    public AdError(int code, String message)
    {
        mCode = code;
        mMessage = message;
    }

    @Override
    public String toString()
    {
        // The SDK's toString gives a JSON object that also has domain and cause.
        return "{ Code: " + mCode + ", Message: " + mMessage + " }";
    }
}
