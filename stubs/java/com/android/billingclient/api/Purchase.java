// Stand-in for the Google Play Billing library, which Maven Central doesn't serve (see BillingClient).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * A purchase, read from its JSON, with the signature that came with it.
 */
public class Purchase
{
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mParsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }

    public String getOrderId()
    {
        return mParsedJson.optString("orderId");
    }

    public String getPackageName()
    {
        return mParsedJson.optString("packageName");
    }

    public List<String> getProducts()
    {
        // Always one element, the productId field or an empty string when it is absent; the
        // library also reads a productIds array and gives an empty list when neither field exists.
        return Collections.singletonList(mParsedJson.optString("productId"));
    }

    public long getPurchaseTime()
    {
        return mParsedJson.optLong("purchaseTime");
    }

    public int getPurchaseState()
    {
        return mParsedJson.optInt("purchaseState");
    }

    public String getPurchaseToken()
    {
        return mParsedJson.optString("purchaseToken");
    }

    public String getDeveloperPayload()
    {
        return mParsedJson.optString("developerPayload");
    }

    public boolean isAutoRenewing()
    {
        return mParsedJson.optBoolean("autoRenewing");
    }

    public static final class PurchaseState
    {
        public static final int PURCHASED = 1;
    }
}
