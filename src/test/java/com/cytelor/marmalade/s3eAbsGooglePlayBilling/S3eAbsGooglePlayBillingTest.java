/*
 * Tests the billing extension under Robolectric against the in-memory BillingClient stub, checking
 * each answer through the lines NativeSide recorded. Each test clears those lines, starts the
 * loader, registers a fresh extension and adds a gold in-app product and a vip subscription.
 * @After turns payment off and the service back on, because those switches are static and would
 * reach the next test. Requests take effect only when the main looper is idled, so each is
 * followed by Host.idle before lines are read.
 */
package com.cytelor.marmalade.s3eAbsGooglePlayBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.cytelor.marmalade.Host;
import com.cytelor.marmalade.nativeside.NativeSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class S3eAbsGooglePlayBillingTest
{
    /**
     * The one line a successful setup sends the native side.
     */
    private static final String SETUP_FINISHED = "native SETUP_FINISHED_CALLBACK(0, \"Setup successful.\")";

    private s3eAbsGooglePlayBilling mBilling;

    @Before
    public void startHost() throws Exception
    {
        NativeSide.clear();
        Host.startLoader();
        mBilling = new s3eAbsGooglePlayBilling();
        mBilling.onActivityCreate(null);
        // $0.99 is 990000 micros; the listing reports m_PriceAmountMicros as 0.99, the micros
        // divided by one million.
        BillingClient.addProduct(new ProductDetails("{\"productId\":\"gold\",\"type\":\"inapp\",\"title\":\"Gold\","
                + "\"description\":\"A pile of gold\",\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$0.99\","
                + "\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\"}}"));
        // vip has a free phase, then €2.50, which is 2500000 micros; the listing reports the €2.50
        // phase as 2.5.
        BillingClient.addProduct(new ProductDetails("{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\","
                + "\"subscriptionOfferDetails\":[{\"offerIdToken\":\"vip-offer\",\"pricingPhases\":["
                + "{\"formattedPrice\":\"Free\",\"priceAmountMicros\":0,\"priceCurrencyCode\":\"EUR\"},"
                + "{\"formattedPrice\":\"€2.50\",\"priceAmountMicros\":2500000,\"priceCurrencyCode\":\"EUR\"}]}]}"));
    }

    @After
    public void unpay()
    {
        BillingClient.setPaid(false);
        BillingClient.setServiceAvailable(true);
    }

    /**
     * Throws when nothing was recorded, so callers must first have caused a callback.
     */
    private String lastLine()
    {
        List<String> lines = NativeSide.lines();
        return lines.get(lines.size() - 1);
    }

    /**
     * Idles between the steps so the setup has finished before listing; silver is in no catalogue.
     */
    private void startAndList()
    {
        mBilling.s3eAbsGooglePlayBillingStart("key");
        Host.idle();
        mBilling.s3eAbsGooglePlayBillingRequestProductInformation(new String[] {"gold", "silver"}, new String[] {"vip"});
        Host.idle();
    }

    private String buy(String sku)
    {
        BillingClient.setPaid(true);
        mBilling.s3eAbsGooglePlayBillingRequestPurchase(sku, sku.equals("vip"), "payload");
        Host.idle();
        List<String> tokens = Host.purchaseTokens();
        return tokens.get(tokens.size() - 1);
    }

    @Test
    public void startConnectsAndANullKeyIsRefused()
    {
        // A null key gives 1 and, even after idling, nothing reached the native side.
        assertEquals(1, mBilling.s3eAbsGooglePlayBillingStart(null));
        Host.idle();
        assertTrue(NativeSide.lines().isEmpty());

        assertEquals(0, mBilling.s3eAbsGooglePlayBillingStart("key"));
        // Still 1 while the setup callback waits on the looper, 0 once it has run.
        assertEquals(1, mBilling.s3eAbsGooglePlayBillingIsSupported());
        Host.idle();
        assertEquals(List.of(SETUP_FINISHED), NativeSide.lines());
        assertEquals(0, mBilling.s3eAbsGooglePlayBillingIsSupported());
    }

    @Test
    public void aFailedSetupIsRetriedWithBackoff()
    {
        BillingClient.setServiceAvailable(false);
        mBilling.s3eAbsGooglePlayBillingStart("key");
        // Tries at 0, 1 and 3 seconds fail; the wait doubles up to 4 seconds, so the next is at 7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(1, mBilling.s3eAbsGooglePlayBillingIsSupported());

        BillingClient.setServiceAvailable(true);
        // 3500 plus 3499 ms reaches 6.999 s, one millisecond short of the retry at 7 s, so nothing
        // has been sent yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3499));
        assertTrue(NativeSide.lines().isEmpty());
        // The last millisecond reaches 7 s: the retry finds the service back and setup succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(SETUP_FINISHED), NativeSide.lines());
        assertEquals(0, mBilling.s3eAbsGooglePlayBillingIsSupported());
    }

    @Test
    public void productInformationListsTheCatalogueOnlyOnceStarted()
    {
        // Asked before start, the answer carries code 3.
        mBilling.s3eAbsGooglePlayBillingRequestProductInformation(new String[] {"gold"}, null);
        Host.idle();
        assertTrue(lastLine().startsWith("native LIST_PRODUCTS_CALLBACK(3, "));

        startAndList();
        String listed = lastLine();
        assertTrue(listed, listed.startsWith("native LIST_PRODUCTS_CALLBACK(0, \"\", ["));
        assertTrue(listed, listed.contains("{m_Title=\"Gold\", m_Description=\"A pile of gold\", m_ProductID=\"gold\", "
                + "m_FormattedPrice=\"$0.99\", m_Price=\"$0.99\", m_PriceCurrencyCode=\"USD\", m_PriceAmountMicros=\"0.99\", "
                + "m_Type=\"inapp\"}"));
        assertTrue(listed, listed.contains("m_ProductID=\"vip\", m_FormattedPrice=null, m_Price=\"€2.50\", "
                + "m_PriceCurrencyCode=\"EUR\", m_PriceAmountMicros=\"2.5\", m_Type=\"subs\"}"));
        // silver is left out of the list rather than reported as an error.
        assertFalse(listed, listed.contains("silver"));
    }

    @Test
    public void purchaseAnswersUnpaidPaidAndUnlisted()
    {
        startAndList();
        // With payment off the stub answers USER_CANCELED, which reaches the native side as code 1
        // with no purchase.
        mBilling.s3eAbsGooglePlayBillingRequestPurchase("gold", false, "payload");
        Host.idle();
        assertEquals("native PURCHASE_CALLBACK(1, \"user cancelled the purchase flow - skipping\", null)", lastLine());

        mBilling.s3eAbsGooglePlayBillingRequestPurchase("diamond", false, "payload");
        Host.idle();
        assertEquals("native PURCHASE_CALLBACK(3, \"Product not found in allProductDetailsList\", null)", lastLine());

        // m_PurchaseState=1 is the PURCHASED state the stub sets; gold is in-app, so
        // m_AutoRenewing is 0.
        String token = buy("gold");
        assertTrue(lastLine().startsWith("native PURCHASE_CALLBACK(0, \"purchase successful\", S3eBillingPurchase{"));
        assertTrue(lastLine().contains("m_PurchaseState=1, m_PurchaseToken=\"" + token + "\""));
        assertTrue(lastLine().contains("m_ProductId=\"gold\", m_AutoRenewing=0"));
    }

    @Test
    public void restoreReportsOwnedInAppAndSubscriptionOnce()
    {
        startAndList();
        String gold = buy("gold");
        String vip = buy("vip");
        // Cleared so that only the restore's own line remains.
        NativeSide.clear();

        mBilling.s3eAbsGooglePlayBillingRestoreTransactions();
        Host.idle();
        List<String> lines = NativeSide.lines();
        // A single RESTORE_CALLBACK carries purchases of both types in one list.
        assertEquals(lines.toString(), 1, lines.size());
        assertTrue(lines.get(0).startsWith("native RESTORE_CALLBACK(0, \"\", ["));
        assertTrue(lines.get(0).contains("m_PurchaseToken=\"" + gold + "\""));
        // vip was stored with autoRenewing set, reported as 1.
        assertTrue(lines.get(0).contains("m_PurchaseToken=\"" + vip + "\", m_DeveloperPayload=\"\", m_ProductId=\"vip\", m_AutoRenewing=1"));
    }

    @Test
    public void consumeAndAcknowledgeAnswerEachTokenInTurn()
    {
        startAndList();
        String first = buy("gold");
        String second = buy("gold");
        String vip = buy("vip");
        NativeSide.clear();

        // true consumes the gold purchases, false acknowledges vip; not-owned is a token the store
        // never had.
        mBilling.s3eAbsGooglePlayBillingConsumeItem(first, true);
        mBilling.s3eAbsGooglePlayBillingConsumeItem(second, true);
        mBilling.s3eAbsGooglePlayBillingConsumeItem(vip, false);
        mBilling.s3eAbsGooglePlayBillingConsumeItem("not-owned", false);
        Host.idle();
        // The second consume is answered after the acknowledge; the unknown token gets 8,
        // ITEM_NOT_OWNED.
        assertEquals(List.of("native CONSUME_CALLBACK(\"" + first + "\", 0, \"\")",
                "native CONSUME_CALLBACK(\"" + vip + "\", 0, \"\")",
                "native CONSUME_CALLBACK(\"" + second + "\", 0, \"\")",
                "native CONSUME_CALLBACK(\"not-owned\", 8, \"\")"), NativeSide.lines());

        // Consuming removed both gold purchases from the store, while acknowledging kept vip
        // owned.
        mBilling.s3eAbsGooglePlayBillingRestoreTransactions();
        Host.idle();
        assertFalse(lastLine().contains(first));
        assertFalse(lastLine().contains(second));
        assertTrue(lastLine().contains(vip));
    }

    @Test
    public void stopEndsTheConnection()
    {
        mBilling.s3eAbsGooglePlayBillingStart("key");
        Host.idle();
        mBilling.s3eAbsGooglePlayBillingStop();
        assertEquals(1, mBilling.s3eAbsGooglePlayBillingIsSupported());
    }

    @Test
    public void activityCreateRegistersTheExtension()
    {
        assertSame(mBilling, s3eAbsGooglePlayBilling.m_Activity);
        assertFalse(mBilling.handleActivityResult(1, 0, null));
    }
}
