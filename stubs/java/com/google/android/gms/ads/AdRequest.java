// Stand-in for the Google Mobile Ads SDK, which Maven Central doesn't serve (see MobileAds).
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest
{
    private final Bundle mNetworkExtras;

    private AdRequest(Bundle networkExtras)
    {
        mNetworkExtras = networkExtras;
    }

    /** The extras added for adapterClass, or null if none were. */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass)
    {
        return mNetworkExtras.getBundle(adapterClass.getName());
    }

    public static class Builder
    {
        private final Bundle mNetworkExtras = new Bundle();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras)
        {
            mNetworkExtras.putBundle(adapterClass.getName(), networkExtras);
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest(new Bundle(mNetworkExtras));
        }
    }
}
