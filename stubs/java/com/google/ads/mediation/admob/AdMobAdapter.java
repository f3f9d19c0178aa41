// Stand-in for the Google Mobile Ads SDK's AdMob adapter, which Maven Central doesn't serve: the
// code names only its class.
package com.google.ads.mediation.admob;

public class AdMobAdapter
{
}
