// Stand-in for the Google Play Billing library, which Maven Central doesn't serve (see BillingClient).
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
