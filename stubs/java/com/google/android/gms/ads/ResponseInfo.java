// Stand-in for the Google Mobile Ads SDK, which Maven Central doesn't serve (see MobileAds).
package com.google.android.gms.ads;

public class ResponseInfo
{
    private final String mMediationAdapterClassName;

    ResponseInfo(String mediationAdapterClassName)
    {
        mMediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName()
    {
        return mMediationAdapterClassName;
    }
}
