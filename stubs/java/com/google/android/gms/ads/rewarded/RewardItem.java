// Stand-in for the Google Mobile Ads SDK, which Maven Central doesn't serve (see MobileAds).
package com.google.android.gms.ads.rewarded;

/**
 * A class here; the SDK's RewardItem is an interface.
 */
public class RewardItem
{
    private final String mType;
    private final int mAmount;

    public RewardItem(String type, int amount)
    {
        mType = type;
        mAmount = amount;
    }

    public String getType()
    {
        return mType;
    }

    public int getAmount()
    {
        return mAmount;
    }
}
