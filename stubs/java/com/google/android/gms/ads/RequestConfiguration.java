// Stand-in for the Google Mobile Ads SDK, which Maven Central doesn't serve (see MobileAds).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class RequestConfiguration
{
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;

    private final int mTagForChildDirectedTreatment;
    private final List<String> mTestDeviceIds;

    private RequestConfiguration(int tagForChildDirectedTreatment, List<String> testDeviceIds)
    {
        mTagForChildDirectedTreatment = tagForChildDirectedTreatment;
        mTestDeviceIds = testDeviceIds;
    }

    public int getTagForChildDirectedTreatment()
    {
        return mTagForChildDirectedTreatment;
    }

    public List<String> getTestDeviceIds()
    {
        return mTestDeviceIds;
    }

    public static class Builder
    {
        private int mTagForChildDirectedTreatment = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
        private List<String> mTestDeviceIds = new ArrayList<>();

        public Builder setTagForChildDirectedTreatment(int tagForChildDirectedTreatment)
        {
            // Any value is kept; the SDK ignores values other than -1, 0 and 1.
            mTagForChildDirectedTreatment = tagForChildDirectedTreatment;
            return this;
        }

        public Builder setTestDeviceIds(List<String> testDeviceIds)
        {
            // A null list throws here; the SDK's builder treats null as clearing the ids.
            mTestDeviceIds = new ArrayList<>(testDeviceIds);
            return this;
        }

        public RequestConfiguration build()
        {
            return new RequestConfiguration(mTagForChildDirectedTreatment, mTestDeviceIds);
        }
    }
}
