// Stand-in for Google's consent library, which Maven Central doesn't serve (see ConsentInformation).
package com.google.ads.consent;

public enum ConsentStatus
{
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
