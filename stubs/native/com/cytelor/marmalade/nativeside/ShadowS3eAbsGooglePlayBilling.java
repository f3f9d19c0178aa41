// Stand-in for the native half of the Marmalade app (see NativeSide): the billing extension's
// native_* callbacks.
package com.cytelor.marmalade.nativeside;

import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling.S3eBillingItemInfo;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling.S3eBillingPurchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Unlike the native half, which runs the app's native code, each method only records its name and
 * arguments as a line through NativeSide, purchases and item infos shown by m_ fields.
 */
@Implements(s3eAbsGooglePlayBilling.class)
public class ShadowS3eAbsGooglePlayBilling
{
    @Implementation
    protected static void native_PURCHASE_CALLBACK(int iResponseCode, String iJsonPurchaseInfo, S3eBillingPurchase iPurchase)
    {
        NativeSide.receive("PURCHASE_CALLBACK", iResponseCode, iJsonPurchaseInfo, iPurchase);
    }

    @Implementation
    protected static void native_LIST_PRODUCTS_CALLBACK(int iResponseCode, String iJsonItemInfo, S3eBillingItemInfo[] iInfo)
    {
        NativeSide.receive("LIST_PRODUCTS_CALLBACK", iResponseCode, iJsonItemInfo, iInfo);
    }

    @Implementation
    protected static void native_RESTORE_CALLBACK(int iResponseCode, String iJsonPurchaseInfo, S3eBillingPurchase[] iPurchase)
    {
        NativeSide.receive("RESTORE_CALLBACK", iResponseCode, iJsonPurchaseInfo, iPurchase);
    }

    @Implementation
    protected static void native_CONSUME_CALLBACK(String iItemID, int iResponseCode, String iData)
    {
        NativeSide.receive("CONSUME_CALLBACK", iItemID, iResponseCode, iData);
    }

    @Implementation
    protected static void native_SETUP_FINISHED_CALLBACK(int iResponseCode, String iResponseData)
    {
        NativeSide.receive("SETUP_FINISHED_CALLBACK", iResponseCode, iResponseData);
    }

    @Implementation
    protected static void native_SERVICE_DISCONNECTED_CALLBACK()
    {
        NativeSide.receive("SERVICE_DISCONNECTED_CALLBACK");
    }
}
