// Stand-in for the Google Mobile Ads SDK, which Maven Central doesn't serve (see MobileAds).
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest
{
    private AdRequest()
    {
    }

    public static class Builder
    {
        // The stand-in serves no network but its own, so the adapters' extras aren't kept.
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras)
        {
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
