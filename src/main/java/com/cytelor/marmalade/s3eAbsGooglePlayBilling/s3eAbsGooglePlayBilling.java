/*
 * Connects native code to the Google Play Billing library through JNI. Native callers use the
 * public s3eAbsGooglePlayBilling* methods, and every result comes back through a static native_*
 * method, reached only through a safe_* wrapper. s3eAbsGooglePlayBillingStart must run first: it
 * builds a BillingClient and starts a connection whose success sets mIsServiceConnected, which
 * every request method checks before doing anything. Product queries fill allProductDetailsList,
 * and a purchase can only be launched for a product already in that list. Consume and acknowledge
 * calls run one at a time, with later tokens waiting in static queues that the completion
 * listeners drain, while failed or lost connections are retried with a doubling delay capped at
 * four seconds.
 */
package com.cytelor.marmalade.s3eAbsGooglePlayBilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lornevo.viewer.ActivityListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.LoaderActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Registered as an ActivityListener, and also the PurchasesUpdatedListener of every BillingClient
 * it builds, so the outcome of each launchBillingFlow call arrives in onPurchasesUpdated on this
 * object.
 */
public class s3eAbsGooglePlayBilling extends ActivityListener implements PurchasesUpdatedListener
{
    // Public API values
    public static s3eAbsGooglePlayBilling m_Activity = null;

    /**
     * True while a consumeAsync call is in flight. While it is set, new consume tokens are queued
     * rather than sent. The consume listener clears it only when the queue is empty, so it stays
     * true across a whole chain of queued consumes.
     */
    public static boolean m_IsConsumeAsync = false;
    /**
     * Same role as m_IsConsumeAsync, for acknowledgePurchase calls: set when one is sent, cleared
     * by the acknowledge listener once its queue is empty.
     */
    public static boolean m_IsAcknowledgeAsync = false;
    /**
     * Token of the acknowledge call in flight. The acknowledge listener receives only a
     * BillingResult, so it reads this field to tell native code which purchase finished. It is
     * reset to empty when the queue drains.
     */
    public static String m_AcknowledgeToken = "";

    /**
     * Consume tokens waiting while another consume runs. The listener takes from the end of the
     * list, so waiting tokens are processed newest first.
     */
    private static List<String> m_IabConsumeQueue = new ArrayList<String>();
    /**
     * Acknowledge tokens waiting while another acknowledge runs; drained newest first, like the
     * consume queue.
     */
    private static List<String> m_IabAcknowledgeQueue = new ArrayList<String>();

    public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;
    /**
     * Response code of the latest setup attempt, written at the end of onBillingSetupFinished for
     * both success and failure; it is -1 until the first setup result arrives.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    private static final String TAG = "s3eAbsGooglePlayBilling";


    /** A reference to BillingClient **/
    private BillingClient mBillingClient;

    /**
     * Product details gathered from every successful product query; purchases look up products
     * here by ID. Entries are only added or re-merged and never removed, so products from earlier
     * queries stay purchasable after later queries.
     */
    List<ProductDetails> allProductDetailsList = new ArrayList<>();

    /**
     * True if billing service is connected now.
     */
    private boolean mIsServiceConnected;

    private Activity mActivity;
    /**
     * Kept so the reconnect timer can call s3eAbsGooglePlayBillingStart again with exactly the
     * argument the caller first passed.
     */
    private String base64Key_save;

    /**
     * Retry delays start at 1000 ms and double after each failure up to 4000 ms, giving waits of
     * 1000, 2000, 4000, 4000 ms and so on; a successful setup resets the delay to the start value.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 4000L;
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    /**
     * Bound to the main looper, so delayed reconnects run s3eAbsGooglePlayBillingStart on the main
     * thread whichever thread reported the failure.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public s3eAbsGooglePlayBilling()
    {
    }

    /**
     * Returns 0 once a connection attempt has begun and 1 when the key is null. A 0 only means
     * setup started: the outcome comes later through the SETUP_FINISHED callback, and
     * mIsServiceConnected stays false until then. Every call, including those made by the retry
     * timer, builds a fresh BillingClient and replaces the previous reference.
     */
    public int s3eAbsGooglePlayBillingStart(String inBase64Key)
    {
        // Saved before the null check, so a retry replays whatever the caller passed.
        base64Key_save = inBase64Key;
        Log.d(TAG, "s3eAbsGooglePlayBillingStart called.");

        if(inBase64Key == null)
        {
            Log.d(TAG, "ERROR: No public key sent.");
            return 1;
        }

        mActivity = LoaderAPI.getActivity();
        // enablePendingPurchases lets the client return purchases that are not yet completed.
        // setListener(this) routes every purchase result from this client to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        Log.d(TAG, "Starting setup.");

        // Handed to startServiceConnection, which runs it only after an OK setup. Its body is
        // empty, so success reaches native code only through the SETUP_FINISHED callback.
        final Runnable executeOnConnectedService = new Runnable()
        {
            @Override
            public void run()
            {
            }
        };

        startServiceConnection(executeOnConnectedService);

        return 0;
    }

    /**
     * Ends the connection and drops the client only when the client reports ready; otherwise the
     * reference is kept. The connected flag is cleared in every case, so later requests are
     * answered with BILLING_UNAVAILABLE until a new Start succeeds.
     */
    public void s3eAbsGooglePlayBillingStop()
    {
        Log.d(TAG, "Destroying the manager.");
        if (mBillingClient != null && mBillingClient.isReady())
        {
            mBillingClient.endConnection();
            mBillingClient = null;
        }

        mIsServiceConnected = false;
    }

    /**
     * Returns 0 when the billing service is connected and 1 otherwise, the same zero-means-yes
     * convention as the start method's return value.
     */
    public int s3eAbsGooglePlayBillingIsSupported()
    {
        return (mIsServiceConnected) ? 0 : 1;
    }

    /**
     * Finds inSku in allProductDetailsList, so a product information request that included this
     * product must have succeeded first. Failures found here are reported through the PURCHASE
     * callback with BILLING_UNAVAILABLE. The result of a launched flow arrives later in
     * onPurchasesUpdated.
     */
    public void s3eAbsGooglePlayBillingRequestPurchase(final String inSku, boolean inSubscription, String inPayload)
    {
        Log.d(TAG, "s3eAbsGooglePlayBillingRequestPurchase called for: " + inSku);

        if(!mIsServiceConnected)
        {
            Log.d(TAG, "s3eAbsGooglePlayBillingRequestPurchase Android Market Billing is not available");
            safe_native_PURCHASE_CALLBACK(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                    ,"Android Market Billing is not available, did you call s3eAbsGooglePlayBillingStart?", null);

            return;
        }

        if(allProductDetailsList == null) {
            Log.d(TAG, "s3eAbsGooglePlayBillingRequestPurchase allProductDetailsList == null");
            safe_native_PURCHASE_CALLBACK(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "allProductDetailsList is NULL", null);
            return;
        }

        // Check if allProductDetailsList is not null or empty
        if (allProductDetailsList == null || allProductDetailsList.isEmpty()) {
            Log.e(TAG, "Список продуктов null или пуст");
            return;
        }

        ProductDetails foundProductDetails = null;


        // Linear search by exact, case-sensitive product ID. The first match wins, and null
        // entries or entries without an ID are logged and skipped.
        for (int i = 0; i < allProductDetailsList.size(); ++i) {
            ProductDetails productDetails = allProductDetailsList.get(i);

            // Проверка productDetails на null и ID продукта на null
            if (productDetails != null && productDetails.getProductId() != null) {
                Log.d(TAG, "s3eAbsGooglePlayBillingRequestPurchase searching sku [" + i + "] == " + allProductDetailsList.get(i).getProductId() + " ; looking for == " + inSku);
                if (allProductDetailsList.get(i).getProductId().equals(inSku)) {
                    foundProductDetails = allProductDetailsList.get(i);
                    break;
                }
            } else {
                Log.w(TAG, "Null ProductDetails или ProductId с индексом " + i);
            }
        }

        // An ID that no earlier query returned ends here with BILLING_UNAVAILABLE and a "not
        // found" message.
        if(foundProductDetails == null)
        {
            safe_native_PURCHASE_CALLBACK(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "Product not found in allProductDetailsList", null);
            return;
        }

        Log.d(TAG, "s3eAbsGooglePlayBillingRequestPurchase mBillingClient.launchBillingFlow");
        // Use the first non-empty subscription offer token, if any
        String offerToken = "";
        // For a subscription, the first offer with a non-empty token is chosen; offers with tokens
        // "", "t1", "t2" yield "t1". One-time products have no subscription offer list, so their
        // token stays empty.
        if (!(foundProductDetails.getSubscriptionOfferDetails() == null))
            for (int i = 0; i < foundProductDetails.getSubscriptionOfferDetails().size(); ++i) {
                offerToken = foundProductDetails.getSubscriptionOfferDetails().get(i).getOfferToken();
                if (!offerToken.isEmpty()) {
                    break;
                }
            }
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;
        // Without a token, the params carry only the product details. With one, setOfferToken
        // attaches the chosen subscription offer to the flow.
        if (offerToken.isEmpty() || Objects.equals(offerToken, ""))
            productDetailsParamsList = Collections.singletonList(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails(foundProductDetails)
                            .build()
            );
        else
            productDetailsParamsList = Collections.singletonList(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails(foundProductDetails)
                            .setOfferToken(offerToken)
                            .build()
            );

        // The BillingResult that launchBillingFlow returns is not inspected, so success or failure
        // reaches native code only through onPurchasesUpdated.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

// Launch the billing flow
        mBillingClient.launchBillingFlow(mActivity, billingFlowParams);

    }

    /**
     * Posts the work to the UI thread of LoaderActivity.m_Activity and returns at once; results
     * come back through the LIST_PRODUCTS callback.
     */
    public void s3eAbsGooglePlayBillingRequestProductInformation(final String [] inAppProducts, final String [] subProducts)
    {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s3eAbsGooglePlayBillingRequestProductInformationOnOSThread(inAppProducts, subProducts);

            }
        });
    }

    /**
     * Lists built from the most recent request's arrays; both are reset to null at the start of
     * each request.
     */
    List<String> inAppList = null;
    List<String> subsList = null;
    /**
     * Tells the product listener how to store the next response: true merges it without
     * duplicates, false appends it directly. It is set before each query is sent and cleared by
     * the first response.
     */
    boolean askedForInapp = true;

    /**
     * Sends up to two asynchronous queries, subscriptions first and then in-app products, and each
     * one ends in its own LIST_PRODUCTS callback. For example, one in-app ID plus two subscription
     * IDs give two queries and two callbacks, each carrying the whole accumulated list. When both
     * arrays are null or empty, no query is sent and no callback fires.
     */
    public void s3eAbsGooglePlayBillingRequestProductInformationOnOSThread(final String [] inAppProducts, final String [] subProducts)
    {
        Log.d(TAG, "s3eAbsGooglePlayBillingRequestProductInformation called for:");
        // Logs the array's default toString, not its contents; the loops below log each ID.
        if(inAppProducts != null)
            Log.d(TAG, "inApp: " + inAppProducts.toString() );
        if(subProducts != null)
            Log.d(TAG, "subs: " + subProducts.toString() );
        if(!mIsServiceConnected)
        {
            Log.d(TAG, "s3eAbsGooglePlayBillingRequestProductInformation Android Market Billing is not available");
            safe_native_LIST_PRODUCTS_CALLBACK(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                    ,"Android Market Billing is not available, did you call s3eAbsGooglePlayBillingStart?", null);
            return;
        }

        inAppList = null;
        subsList = null;

        ArrayList<QueryProductDetailsParams.Product> iap_list = new ArrayList<QueryProductDetailsParams.Product>();
        ArrayList<QueryProductDetailsParams.Product> subs_list = new ArrayList<QueryProductDetailsParams.Product>();

        // Each in-app ID becomes a query product of type INAPP; the query for these is sent after
        // the subscription query.
        if(inAppProducts != null && inAppProducts.length > 0) {
            inAppList = Arrays.asList(inAppProducts);
            for (int i = 0; i < inAppList.size(); i++) {
                Log.d(TAG, "s3eAbsGooglePlayBillingRequestProductInformation inapp[" + i + "] = " + inAppList.get(i));
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(inAppList.get(i))
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();

                if (product != null) {
                    iap_list.add(product);
                }
            }
        }


        // The subscription query is sent inside this branch, so it always goes out before the
        // in-app query.
        if(subProducts != null && subProducts.length > 0) {
            subsList = Arrays.asList(subProducts);
            for (int i = 0; i < subsList.size(); i++) {
                Log.d(TAG, "s3eAbsGooglePlayBillingRequestProductInformation subs[" + i + "] = " + subsList.get(i));
                subs_list.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(subsList.get(i))
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                );
            }

            QueryProductDetailsParams subs_par = QueryProductDetailsParams.newBuilder()
                    .setProductList(subs_list)
                    .build();

            askedForInapp = true;
            mBillingClient.queryProductDetailsAsync(subs_par, mGotProductListener);
        }

        // Sent only when at least one in-app ID was given, so the query never receives an empty
        // product list.
        if (iap_list.size() > 0) {

            QueryProductDetailsParams iap_par = QueryProductDetailsParams.newBuilder()
                    .setProductList(iap_list)
                    .build();

            askedForInapp = true;
            mBillingClient.queryProductDetailsAsync(iap_par, mGotProductListener);
        }
    }

    /**
     * Merges newList into targetList through a HashSet, so an item equal to one already present is
     * kept only once. Equality is whatever ProductDetails.equals defines. targetList is cleared
     * and refilled in set iteration order, so its earlier order is lost; it must be a mutable
     * list.
     */
    public void addAllWithoutDuplicates(List<ProductDetails> targetList, List<ProductDetails> newList) {
        // Создаем HashSet из элементов в targetList для быстрой проверки на дубликаты
        Set<ProductDetails> uniqueElements = new HashSet<>(targetList);

        // Пробегаемся по элементам newList
        for (ProductDetails item : newList) {
            // Добавляем элемент в HashSet
            uniqueElements.add(item);
        }

        // Очищаем targetList и добавляем уникальные элементы обратно из HashSet
        targetList.clear();
        targetList.addAll(uniqueElements);
    }

    /*
     Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     * </p>
     */
    public boolean areSubscriptionsSupported() {
        // Asks the client synchronously. Any code other than OK counts as unsupported, and a
        // non-OK code is logged as a warning.
        final BillingResult billingResult =
                mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }


    /**
     * Posts the restore to the UI thread of LoaderActivity.m_Activity; results come back through
     * the RESTORE callback.
     */
    public void s3eAbsGooglePlayBillingRestoreTransactions()
    {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                s3eAbsGooglePlayBillingRestoreTransactionsOnOSThread();
            }
        });
    }

    /**
     * Queries owned in-app purchases, then subscription purchases if subscriptions are supported,
     * and reports both in one RESTORE callback. The code that callback carries is always the
     * in-app query's, so a failed subscription query is only logged and the in-app purchases are
     * still reported.
     */
    public void s3eAbsGooglePlayBillingRestoreTransactionsOnOSThread()
    {
        Log.d(TAG, "s3eAbsGooglePlayBillingRestoreTransactions called.");

        if(!mIsServiceConnected)
        {
            safe_native_RESTORE_CALLBACK(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                    , "Android Market Billing is not available, did you call s3eAbsGooglePlayBillingStart?", null);
            return;
        }
        // Start time for the elapsed-time logs of both queries.
        final long time = System.currentTimeMillis();
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener()
                {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases)
                    {
                        Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)+ "ms");
                        // If there are subscriptions supported, we add subscription rows as well
                        if (areSubscriptionsSupported()) {
                            mBillingClient.queryPurchasesAsync(
                                    QueryPurchasesParams.newBuilder()
                                            .setProductType(BillingClient.ProductType.SUBS)
                                            .build(),
                                    new PurchasesResponseListener()
                                    {
                                        @Override
                                        public void onQueryPurchasesResponse(
                                                BillingResult subscriptionResult, List<Purchase> subscriptionPurchases)
                                        {
                                            // A null subscription list skips merging and leaves
                                            // only the in-app purchases.
                                            if (subscriptionPurchases != null)
                                            {
                                                Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
                                                        + (System.currentTimeMillis() - time) + "ms");
                                                Log.i(TAG, "Querying subscriptions result code: "
                                                        + subscriptionResult.getResponseCode()
                                                        + " res: " + subscriptionPurchases.size());

                                                if (subscriptionResult.getResponseCode()
                                                        == BillingClient.BillingResponseCode.OK)
                                                {
                                                    if(subscriptionPurchases != null && subscriptionPurchases.size() > 0)
                                                    {
                                                        // Subscription purchases are appended to the list
                                                        // the in-app query returned, so native code receives
                                                        // one combined array with in-app purchases first.
                                                        purchases.addAll(subscriptionPurchases);
                                                    }
                                                }
                                                else
                                                {
                                                    Log.e(TAG, "Got an error response trying to query subscription purchases");
                                                }
                                            }
                                            else if(subscriptionResult == null)
                                            {
                                                Log.e(TAG, "Got an error subscriptionResult is null");
                                            }
                                            else
                                            {
                                                Log.e(TAG, "Got an error subscriptionResult.getPurchasesList() is null");
                                            }
                                            // Passes the outer in-app result, so the whole restore
                                            // succeeds whenever the in-app query did.
                                            s3eAbsGooglePlayBilling.this.onQueryPurchasesFinished(result, purchases);
                                        }
                                    });
                            return;
                        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                        } else {
                            Log.w(TAG, "queryPurchasesAsync() got an error response code: " +
                                    result.getResponseCode());
                        }
                        s3eAbsGooglePlayBilling.this.onQueryPurchasesFinished(result, purchases);
                    }
                }
        );
    }

    /**
     * Ends a restore. If the client was stopped in the meantime, or the code is not OK, RESTORE is
     * sent with that code, the text "error" and no purchases. Otherwise every purchase is
     * converted and sent with OK; purchase state is only logged, not filtered.
     */
    private void onQueryPurchasesFinished(BillingResult result, List<Purchase> purchases)
    {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            safe_native_RESTORE_CALLBACK(result.getResponseCode(), "error", null);
            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        // Log and report the list of purchases
        Log.d(TAG, "Inventory size = " + purchases.size() );
        for(int i = 0; i != purchases.size(); ++i)
            Log.d(TAG, "Inventory item [" + i + "] state = " + purchases.get(i).getPurchaseState() + "; json = " + purchases.get(i).getOriginalJson());

        safe_native_RESTORE_CALLBACK(BillingClient.BillingResponseCode.OK, "", purchases);
    }



    /**
     * inConsume selects consume (true) or acknowledge (false). Both run on the UI thread of
     * LoaderActivity.m_Activity and both report through the CONSUME callback, keyed by purchase
     * token.
     */
    public void s3eAbsGooglePlayBillingConsumeItem(final String inPurchaseToken, boolean inConsume)
    {
        if(inConsume)
        {
            LoaderActivity.m_Activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    s3eAbsGooglePlayBillingConsumeItemOnOSThread(inPurchaseToken);
                }
            });
        }
        else
        {
            LoaderActivity.m_Activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    s3eAbsGooglePlayBillingAcknowledgeItemOnOSThread(inPurchaseToken);
                }
            });
        }
    }

    /**
     * Only one consume runs at a time. If tokens A, B and C arrive back to back, A is sent and
     * sets the flag, and B and C are queued; when A completes, C is sent, then B, and only then is
     * the flag cleared.
     */
    public void s3eAbsGooglePlayBillingConsumeItemOnOSThread(final String inPurchaseToken)
    {
        Log.d(TAG, "s3eAbsGooglePlayBillingConsumeItem called for: " + inPurchaseToken);

        if(!mIsServiceConnected)
        {
            // A call made before the service connects gets an immediate CONSUME callback with
            // BILLING_UNAVAILABLE and is not queued.
            safe_native_CONSUME_CALLBACK( inPurchaseToken
                    , BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                    , "Android Market Billing is not available, did you call s3eAbsGooglePlayBillingStart?");
            return;
        }

        if (m_IsConsumeAsync)
        {
            m_IabConsumeQueue.add(inPurchaseToken);
        }
        else
        {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(inPurchaseToken)
                    .build();

            mBillingClient.consumeAsync(consumeParams, mConsumeFinishedListener);
            m_IsConsumeAsync = true;
        }
    }

    /**
     * Mirrors the consume path for acknowledgement, with its own flag and queue. When disconnected
     * it also reports through the CONSUME callback, with BILLING_UNAVAILABLE.
     */
    public void s3eAbsGooglePlayBillingAcknowledgeItemOnOSThread(final String inPurchaseToken)
    {
        Log.d(TAG, "s3eAbsGooglePlayBillingAcknowledgeItem called for: " + inPurchaseToken);

        if(!mIsServiceConnected)
        {
            safe_native_CONSUME_CALLBACK( inPurchaseToken
                    , BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                    , "Android Market Billing is not available, did you call s3eAbsGooglePlayBillingStart?");
            return;
        }

        if (m_IsAcknowledgeAsync)
        {
            m_IabAcknowledgeQueue.add(inPurchaseToken);
        }
        else
        {
            // Recorded before the call because the acknowledge listener receives no token and
            // reports this field instead.
            m_AcknowledgeToken = inPurchaseToken;
            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(inPurchaseToken)
                    .build();

            mBillingClient.acknowledgePurchase(acknowledgeParams, mAcknowledgeFinishedListener);
            m_IsAcknowledgeAsync = true;
        }
    }

    /**
     * Each safe_* wrapper converts library objects into the plain S3e* classes and calls the
     * matching native method. UnsatisfiedLinkError, thrown when no native implementation is bound,
     * is caught and the result is dropped with a verbose log entry instead of propagating. The
     * conversion also runs inside the try.
     */
    private static void safe_native_PURCHASE_CALLBACK(int inResponseCode, String inData, Purchase inPurchase){
        try {
            native_PURCHASE_CALLBACK(inResponseCode, inData, inPurchase != null ? new S3eBillingPurchase(inPurchase) : null);
        }catch (UnsatisfiedLinkError error){
            Log.v(TAG,"No native handlers installed for safe_native_PURCHASE_CALLBACK, we received " + inResponseCode + " " + inData);
        }
    }
    /**
     * A null list is passed on as a null array, which is how every error result reaches native
     * code. Each element waits 10 ms in the S3eBillingItemInfo constructor, so converting 20
     * products blocks for at least 200 ms.
     */
    private static void safe_native_LIST_PRODUCTS_CALLBACK(int inResponseCode, String inData, List<ProductDetails> inSkuDetails){
        try {
            if(inSkuDetails != null) {
                S3eBillingItemInfo[] billingItems = new S3eBillingItemInfo[inSkuDetails.size()];
                for (int i = 0; i < inSkuDetails.size(); i++) {
                    billingItems[i] = new S3eBillingItemInfo(inSkuDetails.get(i));
                }
                native_LIST_PRODUCTS_CALLBACK(inResponseCode, inData, billingItems);
            }
            else{
                native_LIST_PRODUCTS_CALLBACK(inResponseCode, inData, null);
            }
        }catch (UnsatisfiedLinkError error){
            Log.v(TAG,"No native handlers installed for native_LIST_PRODUCTS_CALLBACK, we received " + inResponseCode + " " + inData);
        }
    }
    /**
     * Same pattern for purchases: each one is converted to S3eBillingPurchase, and a null list
     * becomes a null array on error paths.
     */
    private static void safe_native_RESTORE_CALLBACK(int inResponseCode, String inData, List<Purchase> inPurchases){
        try {
            if(inPurchases != null) {
                S3eBillingPurchase[] billingItems = new S3eBillingPurchase[inPurchases.size()];
                for (int i = 0; i < inPurchases.size(); i++) {
                    billingItems[i] = new S3eBillingPurchase(inPurchases.get(i));
                }
                native_RESTORE_CALLBACK(inResponseCode, inData, billingItems);
            }
            else{
                native_RESTORE_CALLBACK(inResponseCode, inData, null);
            }

        }catch (UnsatisfiedLinkError error){
            Log.v(TAG,"No native handlers installed for safe_native_RESTORE_CALLBACK, we received " + inResponseCode + " " + inData);
        }
    }
    private static void safe_native_CONSUME_CALLBACK(String inItemID, int inResponseCode, String inData){
        try {
            native_CONSUME_CALLBACK(inItemID, inResponseCode, inData);
        }catch (UnsatisfiedLinkError error){
            Log.v(TAG,"No native handlers installed for safe_native_CONSUME_CALLBACK, we received " + inResponseCode + " " + inData);
        }
    }
    /**
     * Sent only after an OK setup; failed setups schedule a retry and do not reach native code.
     */
    private static void safe_native_SETUP_FINISHED_CALLBACK(int inResponseCode, String inData){
        try {
            native_SETUP_FINISHED_CALLBACK(inResponseCode, inData);
        }catch (UnsatisfiedLinkError error){
            Log.v(TAG,"No native handlers installed for native_SETUP_FINISHED_CALLBACK, we received " + inResponseCode + " " + inData);
        }
    }
    private static void safe_native_SERVICE_DISCONNECTED_CALLBACK() {
        try {
            native_SERVICE_DISCONNECTED_CALLBACK();
        }catch (UnsatisfiedLinkError error){
            Log.v(TAG,"No native handlers installed for native_SERVICE_DISCONNECTED_CALLBACK");
        }
    }
    /**
     * JNI methods implemented in native code. Calling one before it is bound throws
     * UnsatisfiedLinkError, which the safe_* wrappers catch.
     */
    public static native void native_PURCHASE_CALLBACK(int iResponseCode, String iJsonPurchaseInfo, S3eBillingPurchase iPurchase);
    public static native void native_LIST_PRODUCTS_CALLBACK(int iResponseCode, String iJsonItemInfo, S3eBillingItemInfo[] iInfo);
    public static native void native_RESTORE_CALLBACK(int iResponseCode, String iJsonPurchaseInfo, S3eBillingPurchase[] iPurchase);
    public static native void native_CONSUME_CALLBACK(String iItemID, int iResponseCode, String iData);
    public static native void native_SETUP_FINISHED_CALLBACK(int iResponseCode, String iResponseData);
    public static native void native_SERVICE_DISCONNECTED_CALLBACK();


    /**
     * Publishes this instance in the static m_Activity when the host activity is created.
     */
    @Override
    public void onActivityCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onActivityCreate");

        m_Activity = this;
    }

    /**
     * Always returns false after logging; purchase results come through onPurchasesUpdated, not
     * through activity results.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "handleActivityResult(" + requestCode + "," + resultCode + "," + data);

        return false;

    }

    /**
     * Handles purchase results from clients built in Start. With OK, each purchase goes out as its
     * own PURCHASE callback, so two purchases give two callbacks. An OK result with a null list
     * falls through to the last branch and is sent as code OK with the text "error" and no
     * purchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        int resultCode = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated result code: " + resultCode );
        if (resultCode == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                Log.d(TAG, "onPurchasesUpdated purchase = " + purchase.getOriginalJson() );

                safe_native_PURCHASE_CALLBACK(BillingClient.BillingResponseCode.OK, "purchase successful", purchase);
            }
        }
        else if (resultCode == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            safe_native_PURCHASE_CALLBACK(resultCode, "user cancelled the purchase flow - skipping", null);
        }
        else
        {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
            safe_native_PURCHASE_CALLBACK(resultCode, "error", null);
        }
    }


    /**
     * Schedules a fresh Start after the current delay, then doubles the delay for the next failure
     * up to the cap. Three failures in a row wait 1000, 2000 and 4000 ms. There is no retry limit,
     * so retries continue until a setup succeeds.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff()
    {
        Log.d(TAG, "retryBillingServiceConnectionWithExponentialBackoff: " + reconnectMilliseconds);

        handler.postDelayed(() -> s3eAbsGooglePlayBillingStart(this.base64Key_save),
                reconnectMilliseconds);

        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Connects the current mBillingClient; executeOnSuccess runs only after an OK setup.
     */
    public void startServiceConnection(final Runnable executeOnSuccess)
    {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);

                // On OK, the delay resets so a later disconnect starts again at 1000 ms, the
                // connected flag is set and SETUP_FINISHED fires. Any other code schedules a
                // retry, which builds a new client.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                    mIsServiceConnected = true;
                    safe_native_SETUP_FINISHED_CALLBACK(BillingClient.BillingResponseCode.OK, "Setup successful.");

                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                else
                {
                    Log.d(TAG, "Setup failed. Try retryBillingServiceConnectionWithExponentialBackoff: " + responseCode);
                    retryBillingServiceConnectionWithExponentialBackoff();
                }
                mBillingClientResponseCode = responseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
                Log.d(TAG, "Setup failed. Try retryBillingServiceConnectionWithExponentialBackoff");
                retryBillingServiceConnectionWithExponentialBackoff();
            }
        });
    }

    /**
     * Handle a result from querying product details and report the updated list to native code
     */
    ProductDetailsResponseListener mGotProductListener = new ProductDetailsResponseListener()
    {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList)
        {
            // Shared by both queries of one request, so it can run twice per request, once per
            // product type.
            if(productDetailsList != null) {
                Log.d(TAG, "onProductDetailsResponse Query products finished. skuDetailsList.size() " + productDetailsList.size());
            } else {
                Log.d(TAG, "onProductDetailsResponse Query products finished. skuDetailsList.size() = null");
            }

            // Any non-OK code sends LIST_PRODUCTS with a null list and leaves the accumulated list
            // untouched. FEATURE_NOT_SUPPORTED gets its own message; every other code gets
            // "error".
            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {

                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                    Log.e("TAG", "Feature not supported \"Please update PlayStore app\"");
                    safe_native_LIST_PRODUCTS_CALLBACK (billingResult.getResponseCode()/*RESPONSE_CODE*/
                            , "error:\"Please update PlayStore app\""
                            , null);
                } else {
                    safe_native_LIST_PRODUCTS_CALLBACK (billingResult.getResponseCode()/*RESPONSE_CODE*/
                            , "error"
                            , null);
                }

                return;
            }

            List<ProductDetails> prevAllProductDetailsList = new ArrayList<>();

            // When both query types are sent, the first response merges without duplicates and
            // clears the flag, and the second is appended as it is. A single query only takes the
            // merge path.
            if(askedForInapp) {
                askedForInapp = false;
                if(allProductDetailsList == null) {
                    allProductDetailsList = new ArrayList<>(productDetailsList);
                } else {
                    addAllWithoutDuplicates(allProductDetailsList, productDetailsList);
                }
            } else {
                allProductDetailsList.addAll(productDetailsList);
            }

            Log.d(TAG, "Query products was successful.");

            // Reports the whole accumulated list, not just the products in this response.
            safe_native_LIST_PRODUCTS_CALLBACK (billingResult.getResponseCode()/*RESPONSE_CODE*/
                    , ""
                    , allProductDetailsList);
        }
    };


    /**
     * Reports each finished consume to native code with the token the library returns, whatever
     * the result code. It then sends the next queued token, or clears m_IsConsumeAsync when none
     * remain.
     */
    ConsumeResponseListener mConsumeFinishedListener = new ConsumeResponseListener()
    {
        /**
         * Called to notify that an item was consumed.
         *
         * @param billingResult A {@link BillingResult} object representing the status of the consume request.
         * @param purchaseToken A string representing the purchase token of the consumed purchase.
         */
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            int responseCode = billingResult.getResponseCode();

            Log.d(TAG,"Consumption finished. Purchase token: " + purchaseToken + ", result: " + responseCode);
            safe_native_CONSUME_CALLBACK(purchaseToken, responseCode, "");
            if (m_IabConsumeQueue.size() > 0)
            {
                Log.d(TAG,"Is queue for consume with size " + m_IabConsumeQueue.size());

                // Takes the last element, so the most recently queued token is consumed next.
                int lastItemIndex = m_IabConsumeQueue.size() - 1;
                String token = m_IabConsumeQueue.get(lastItemIndex);
                m_IabConsumeQueue.remove(token);

                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();

                mBillingClient.consumeAsync(consumeParams, mConsumeFinishedListener);
            }
            else
            {
                m_IsConsumeAsync = false;
            }
        }
    };

    /**
     * Runs the same chain for acknowledgements. It reports m_AcknowledgeToken because the response
     * carries no token, and it moves that field to the next token before sending it.
     */
    AcknowledgePurchaseResponseListener mAcknowledgeFinishedListener = new AcknowledgePurchaseResponseListener()
    {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult)
        {
            int responseCode = billingResult.getResponseCode();

            Log.d(TAG,"Acknowledge finished, result: " + responseCode);
            safe_native_CONSUME_CALLBACK(m_AcknowledgeToken, responseCode, "");
            if (m_IabAcknowledgeQueue.size() > 0)
            {
                Log.d(TAG,"Is queue for acknowledge with size " + m_IabAcknowledgeQueue.size());

                int lastItemIndex = m_IabAcknowledgeQueue.size() - 1;
                String token = m_IabAcknowledgeQueue.get(lastItemIndex);
                m_IabAcknowledgeQueue.remove(token);

                m_AcknowledgeToken = token;
                AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();

                mBillingClient.acknowledgePurchase(acknowledgeParams, mAcknowledgeFinishedListener);
            }
            else
            {
                // With nothing queued, new acknowledge requests are sent directly again and the
                // in-flight token is cleared.
                m_IsAcknowledgeAsync = false;
                m_AcknowledgeToken = "";
            }
        }
    };


    /**
     * Turns one subscription offer's pricing phases into plain fields. Every phase is visited, so
     * only the values of the last phase remain. An exception is logged and leaves whatever earlier
     * phases had set.
     */
    private static class SubscriptionOfferPricingPhases {
        public List<ProductDetails.PricingPhase> pricingPhases;
        private ProductDetails.SubscriptionOfferDetails details;

        private String m_sub_price_string;
        private String m_sub_currency_code;
        private String m_sub_billing_period;
        private String recurrence_mode;
        private double m_sub_price;
        private int m_sub_billing_cycle_count;

        public SubscriptionOfferPricingPhases() {
        }


        public void make(ProductDetails.SubscriptionOfferDetails details) {
            try {
                pricingPhases = details.getPricingPhases().getPricingPhaseList();
                for (ProductDetails.PricingPhase pricingPhase : pricingPhases) {
                    // every phase in the list is processed; the last one's values remain
                    m_sub_price_string = pricingPhase.getFormattedPrice();
                    // Micros become currency units: 4990000 gives about 4.99, in double
                    // arithmetic, so the value is not always exact.
                    m_sub_price = pricingPhase.getPriceAmountMicros() * 0.000001;
                    m_sub_currency_code = pricingPhase.getPriceCurrencyCode();
                    m_sub_billing_period = pricingPhase.getBillingPeriod();
                    m_sub_billing_cycle_count = pricingPhase.getBillingCycleCount();
                    // NON_RECURRING and any unknown recurrence value both map to "NONE".
                    switch (pricingPhase.getRecurrenceMode()) {
                        case ProductDetails.RecurrenceMode.INFINITE_RECURRING:
                            recurrence_mode = "INFINITE";
                            break;
                        case ProductDetails.RecurrenceMode.FINITE_RECURRING:
                            recurrence_mode = "FINITE";
                            break;
                        case ProductDetails.RecurrenceMode.NON_RECURRING:
                        default:
                            recurrence_mode = "NONE";
                            break;
                    }

                }
            } catch (Exception e) {
                Log.d(TAG, "Failed to convert subscription offer pricing phases", e);
            }
        }

    }

    /**
     * Copies one ProductDetails into plain public fields for native code. Any field whose data is
     * missing, or whose step throws, stays null, because exceptions are caught and logged.
     */
    public static class S3eBillingItemInfo
    {
        public S3eBillingItemInfo(ProductDetails productDetails)
        {
            try
            {
                Log.d(TAG, "productDetails:  ============================== ");
                Log.d(TAG, "productDetails: " + productDetails.getProductId() + " S3eBillingItemInfo" +
                        " productDetails.getProductId() = " + productDetails.getProductId() + " ; productDetails.getType()"
                        + " = " + productDetails.getProductType() );
                m_ProductID = productDetails.getProductId();
                m_Title = productDetails.getTitle();
                m_Description = productDetails.getDescription();
                m_Type = productDetails.getProductType();

                Log.d(TAG, "productDetails: " + productDetails.getProductId() + "   ------------------------------ ");

                Log.d(TAG, "productDetails: " + productDetails.getProductId() +
                        "  m_Name = " + productDetails.getName());
                Log.d(TAG, "productDetails: " + productDetails.getProductId() +
                        "  m_ProductID = " + productDetails.getProductId());
                Log.d(TAG, "productDetails: " + productDetails.getProductId() +
                        "  m_Type = " + productDetails.getProductType());


                // For INAPP, m_Price and m_FormattedPrice both hold the formatted price string,
                // and m_PriceAmountMicros holds the amount in currency units, not micros: 2500000
                // gives about "2.5".
                if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                    if (offerDetails != null) {
                        m_FormattedPrice = offerDetails.getFormattedPrice();
                        m_PriceCurrencyCode = offerDetails.getPriceCurrencyCode();
                        m_PriceAmountMicros = "" + (offerDetails.getPriceAmountMicros() * 0.000001);

                        m_Price = offerDetails.getFormattedPrice();
                    } else {
                        Log.i(TAG, "offerDetails is empty");
                    }
                } else if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                    // A single helper is reused for every offer, so after the loop the price,
                    // amount and currency fields reflect the last offer's last phase.
                    SubscriptionOfferPricingPhases subscriptionOfferPricingPhases = new SubscriptionOfferPricingPhases();
                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
                    if (subscriptionOfferDetails != null) {
                        for (ProductDetails.SubscriptionOfferDetails details : subscriptionOfferDetails) {
                            subscriptionOfferPricingPhases.make(details);
                            subscriptionOfferPricingPhasesList.add(subscriptionOfferPricingPhases);
                            m_Price = subscriptionOfferPricingPhases.m_sub_price_string;
                            m_PriceAmountMicros = "" + subscriptionOfferPricingPhases.m_sub_price;
                            m_PriceCurrencyCode = subscriptionOfferPricingPhases.m_sub_currency_code;
                        }

                    } else {
                        Log.i(TAG, "subscriptionOfferDetails is empty");
                    }

                } else {
                    // For any other type, only the ID, title, description and type are filled.
                    Log.i(TAG, "convertProductDetails() unknown product type " + productDetails.getProductType() );
                }

            }catch (Exception e){
                Log.d(TAG, "Failed to convert product details", e);
            }
            try {
                // Blocks the calling thread for 10 ms per product after conversion; an
                // interruption is printed and then ignored.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public String m_Title;
        public String m_Description;
        public String m_ProductID;
        public String m_FormattedPrice;
        public String m_Price;
        public String m_PriceCurrencyCode;
        public String m_PriceAmountMicros;
        public String m_Type;

        public List<SubscriptionOfferPricingPhases> subscriptionOfferPricingPhasesList = new ArrayList<>();
    }

    /**
     * Copies a Purchase into plain public fields for native code.
     */
    public static class S3eBillingPurchase
    {
        public long m_PurchaseTime;
        public int m_PurchaseState;
        public String m_PurchaseToken;
        public String m_DeveloperPayload;

        public String m_ProductId;

        public int m_AutoRenewing;

        public String m_JSON;

        public String m_OrderID;
        public String m_PackageID;
        public String m_Signature;

        public S3eBillingPurchase(Purchase purchase)
        {
            m_OrderID = purchase.getOrderId();
            m_PackageID = purchase.getPackageName();
            // Only the first product ID is kept, so a purchase covering several products reports
            // just one of them.
            m_ProductId = purchase.getProducts().get(0);

            m_PurchaseTime = purchase.getPurchaseTime();
            m_PurchaseState = purchase.getPurchaseState();
            m_PurchaseToken = purchase.getPurchaseToken();
            m_DeveloperPayload = purchase.getDeveloperPayload();

            // Stored as an int: 1 when auto-renewing, 0 otherwise.
            m_AutoRenewing = purchase.isAutoRenewing()?1:0;

            m_JSON = purchase.getOriginalJson();

            m_Signature = purchase.getSignature();
        }

    }
}
