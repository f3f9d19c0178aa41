// Stand-in for Google's consent library, which Maven Central doesn't serve: it keeps the user's
// consent status in memory, one instance per application.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation
{
    private static ConsentInformation sInstance = null;

    private final Context mApplicationContext;
    /**
     * Held in memory only, so it resets with the process; Google's library keeps the status in
     * shared preferences.
     */
    private ConsentStatus mConsentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation(Context applicationContext)
    {
        mApplicationContext = applicationContext;
    }

    public static synchronized ConsentInformation getInstance(Context context)
    {
        Context applicationContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mApplicationContext != applicationContext)
        {
            sInstance = new ConsentInformation(applicationContext);
        }
        return sInstance;
    }

    public void setConsentStatus(ConsentStatus consentStatus)
    {
        mConsentStatus = consentStatus;
    }

    public ConsentStatus getConsentStatus()
    {
        return mConsentStatus;
    }
}
