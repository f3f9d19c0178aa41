// Stand-in for the Google Play Billing library, which Maven Central doesn't serve (see BillingClient).
package com.android.billingclient.api;

/**
 * Holds only a response code; the library's result also carries a debug message.
 */
public class BillingResult
{
    private final int mResponseCode;

    BillingResult(int responseCode)
    {
        mResponseCode = responseCode;
    }

    public int getResponseCode()
    {
        return mResponseCode;
    }
}
