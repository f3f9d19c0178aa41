// Stand-in for the Google Play Billing library, which Maven Central doesn't serve (see BillingClient).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A product of the stand-in's catalogue, read from its JSON.
 */
public class ProductDetails
{
    private final String mProductId;
    private final String mProductType;
    private final String mTitle;
    private final String mName;
    private final String mDescription;
    private final OneTimePurchaseOfferDetails mOneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> mSubscriptionOfferDetails;

    public ProductDetails(String json) throws JSONException
    {
        JSONObject product = new JSONObject(json);
        mProductId = product.getString("productId");
        mProductType = product.getString("type");
        mTitle = product.optString("title");
        mName = product.optString("name");
        mDescription = product.optString("description");
        JSONObject oneTime = product.optJSONObject("oneTimePurchaseOfferDetails");
        mOneTimePurchaseOfferDetails = oneTime == null ? null : new OneTimePurchaseOfferDetails(oneTime);
        JSONArray offers = product.optJSONArray("subscriptionOfferDetails");
        if (offers == null)
        {
            mSubscriptionOfferDetails = null;
            return;
        }
        mSubscriptionOfferDetails = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++)
        {
            mSubscriptionOfferDetails.add(new SubscriptionOfferDetails(offers.getJSONObject(i)));
        }
    }

    public String getProductId()
    {
        return mProductId;
    }

    public String getProductType()
    {
        return mProductType;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getName()
    {
        return mName;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        return mOneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails()
    {
        return mSubscriptionOfferDetails;
    }

    public static final class RecurrenceMode
    {
        public static final int INFINITE_RECURRING = 1;
        public static final int FINITE_RECURRING = 2;
        public static final int NON_RECURRING = 3;
    }

    /**
     * The price fields that a one-time offer and a subscription's pricing phase share.
     */
    static class Price
    {
        private final String mFormattedPrice;
        private final long mPriceAmountMicros;
        private final String mPriceCurrencyCode;

        Price(JSONObject price)
        {
            mFormattedPrice = price.optString("formattedPrice");
            mPriceAmountMicros = price.optLong("priceAmountMicros");
            mPriceCurrencyCode = price.optString("priceCurrencyCode");
        }

        public String getFormattedPrice()
        {
            return mFormattedPrice;
        }

        public long getPriceAmountMicros()
        {
            return mPriceAmountMicros;
        }

        public String getPriceCurrencyCode()
        {
            return mPriceCurrencyCode;
        }
    }

    /**
     * Gets its price getters through the shared Price base here; in the library this class and
     * PricingPhase are separate final classes with no common base.
     */
    public static final class OneTimePurchaseOfferDetails extends Price
    {
        OneTimePurchaseOfferDetails(JSONObject offer)
        {
            super(offer);
        }
    }

    public static final class PricingPhase extends Price
    {
        private final String mBillingPeriod;
        private final int mBillingCycleCount;
        private final int mRecurrenceMode;

        PricingPhase(JSONObject phase)
        {
            super(phase);
            mBillingPeriod = phase.optString("billingPeriod");
            mBillingCycleCount = phase.optInt("billingCycleCount");
            mRecurrenceMode = phase.optInt("recurrenceMode", RecurrenceMode.NON_RECURRING);
        }

        public String getBillingPeriod()
        {
            return mBillingPeriod;
        }

        public int getBillingCycleCount()
        {
            return mBillingCycleCount;
        }

        public int getRecurrenceMode()
        {
            return mRecurrenceMode;
        }
    }

    public static final class PricingPhases
    {
        private final List<PricingPhase> mPricingPhaseList = new ArrayList<>();

        public List<PricingPhase> getPricingPhaseList()
        {
            return mPricingPhaseList;
        }
    }

    /**
     * Keeps only the offer token and pricing phases; the library's offer also gives its base plan
     * id, offer id and offer tags.
     */
    public static final class SubscriptionOfferDetails
    {
        private final String mOfferToken;
        private final PricingPhases mPricingPhases = new PricingPhases();

        SubscriptionOfferDetails(JSONObject offer) throws JSONException
        {
            mOfferToken = offer.optString("offerIdToken");
            JSONArray phases = offer.optJSONArray("pricingPhases");
            for (int i = 0; phases != null && i < phases.length(); i++)
            {
                mPricingPhases.mPricingPhaseList.add(new PricingPhase(phases.getJSONObject(i)));
            }
        }

        public String getOfferToken()
        {
            return mOfferToken;
        }

        public PricingPhases getPricingPhases()
        {
            return mPricingPhases;
        }
    }
}
