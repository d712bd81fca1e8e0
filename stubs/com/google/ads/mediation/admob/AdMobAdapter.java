/*
 * Stand-in for Google Play services ads' AdMobAdapter (see com.google.android.gms.ads.InterstitialAd):
 * the app only names its class, as the key of a request's network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
