// Stand-in for the Google Play Billing library, which Maven Central doesn't serve (see BillingClient).
package com.android.billingclient.api;

public class QueryPurchasesParams
{
    final String mProductType;

    private QueryPurchasesParams(String productType)
    {
        mProductType = productType;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private String mProductType;

        public Builder setProductType(String productType)
        {
            mProductType = productType;
            return this;
        }

        public QueryPurchasesParams build()
        {
            // No check here; the library throws when no product type was set.
            return new QueryPurchasesParams(mProductType);
        }
    }
}
