// Stand-in for the Google Play Billing library's client, which Maven Central doesn't serve: a plain
// store kept in memory in place of the Play Store's billing service, not a rebuild of it. Every
// listener is called back later, on the main looper, as the real client does. The store is static,
// so that a client made by a restart sees the same products and purchases. It answers unpaid: only
// a test's own call of setPaid(true) lets a purchase complete.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient
{
    public static final class ProductType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType
    {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class BillingResponseCode
    {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final List<ProductDetails> sCatalogue = new ArrayList<>();
    private static final List<Purchase> sOwnedPurchases = new ArrayList<>();
    private static boolean sPaid = false;
    private static boolean sServiceAvailable = true;

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private boolean mReady = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener)
    {
        mContext = context;
        mListener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder(context);
    }

    public static class Builder
    {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context)
        {
            mContext = context;
        }

        /**
         * Does nothing here; in the Play Billing library it enables pending purchases.
         */
        public Builder enablePendingPurchases()
        {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            mListener = listener;
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(mContext, mListener);
        }
    }

    /** Puts a product in the store's catalogue. */
    public static void addProduct(ProductDetails productDetails)
    {
        sCatalogue.add(productDetails);
    }

    /** For tests only: whether the billing flow completes a purchase. */
    public static void setPaid(boolean paid)
    {
        sPaid = paid;
    }

    /** For tests only: whether the billing service answers a setup with OK. */
    public static void setServiceAvailable(boolean available)
    {
        sServiceAvailable = available;
    }

    private static void post(Runnable callback)
    {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static ProductDetails findProduct(String productId)
    {
        for (ProductDetails product : sCatalogue)
        {
            if (product.getProductId().equals(productId))
            {
                return product;
            }
        }
        return null;
    }

    /** Takes the owned purchase with that token out of the store when remove is set. */
    private static int ownedResponse(String purchaseToken, boolean remove)
    {
        for (Purchase purchase : sOwnedPurchases)
        {
            if (purchase.getPurchaseToken().equals(purchaseToken))
            {
                if (remove)
                {
                    sOwnedPurchases.remove(purchase);
                }
                return BillingResponseCode.OK;
            }
        }
        return BillingResponseCode.ITEM_NOT_OWNED;
    }

    public void startConnection(final BillingClientStateListener listener)
    {
        post(() ->
        {
            mReady = sServiceAvailable;
            listener.onBillingSetupFinished(new BillingResult(
                    mReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE));
        });
    }

    public boolean isReady()
    {
        return mReady;
    }

    public void endConnection()
    {
        mReady = false;
    }

    public BillingResult isFeatureSupported(String feature)
    {
        // A fixed answer: only SUBSCRIPTIONS is OK, where the Play Billing library asks the
        // billing service.
        return new BillingResult(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /**
     * No call here checks mReady; the Play Billing library answers SERVICE_DISCONNECTED when not
     * connected.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener)
    {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product asked : params.mProductList)
        {
            ProductDetails product = findProduct(asked.mProductId);
            if (product != null && product.getProductType().equals(asked.mProductType))
            {
                found.add(product);
            }
        }
        post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /**
     * The activity is ignored and no purchase screen is shown; the return is always OK, and the
     * listener later gets either USER_CANCELED or a PURCHASED purchase, never a pending one.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        final ProductDetails product = params.mProductDetailsParamsList.get(0).mProductDetails;
        post(() ->
        {
            if (!sPaid)
            {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            Purchase purchase;
            try
            {
                purchase = new Purchase(new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", mContext.getPackageName())
                        .put("productId", product.getProductId())
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("autoRenewing", ProductType.SUBS.equals(product.getProductType()))
                        .toString(), "");
            }
            catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
            sOwnedPurchases.add(purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener)
    {
        final List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : sOwnedPurchases)
        {
            if (findProduct(purchase.getProducts().get(0)).getProductType().equals(params.mProductType))
            {
                owned.add(purchase);
            }
        }
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener)
    {
        post(() -> listener.onConsumeResponse(
                new BillingResult(ownedResponse(params.mPurchaseToken, true)), params.mPurchaseToken));
    }

    /**
     * Only checks ownership; the stored purchase is never marked acknowledged, unlike in the Play
     * Billing library.
     */
    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
    {
        post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(ownedResponse(params.mPurchaseToken, false))));
    }
}
