// Stand-in for Google Mobile Ads: com.google.ads.mediation.admob.AdMobAdapter.
package com.google.ads.mediation.admob;

/** The AdMob network; its class keys the network extras of an ad request. */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
