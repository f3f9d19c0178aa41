// Stand-in for the Google Play Billing library, which Maven Central doesn't serve (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams
{
    final List<ProductDetailsParams> mProductDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList)
    {
        mProductDetailsParamsList = productDetailsParamsList;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private List<ProductDetailsParams> mProductDetailsParamsList;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList)
        {
            mProductDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public BillingFlowParams build()
        {
            // Builds with no check, so a null or empty list passes here, whereas the Play Billing
            // library throws when no product details are given.
            return new BillingFlowParams(mProductDetailsParamsList);
        }
    }

    public static class ProductDetailsParams
    {
        final ProductDetails mProductDetails;

        private ProductDetailsParams(ProductDetails productDetails)
        {
            mProductDetails = productDetails;
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static class Builder
        {
            private ProductDetails mProductDetails;

            public Builder setProductDetails(ProductDetails productDetails)
            {
                mProductDetails = productDetails;
                return this;
            }

            // The stand-in bills the product alone, so the chosen offer isn't kept.
            public Builder setOfferToken(String offerToken)
            {
                return this;
            }

            public ProductDetailsParams build()
            {
                return new ProductDetailsParams(mProductDetails);
            }
        }
    }
}
