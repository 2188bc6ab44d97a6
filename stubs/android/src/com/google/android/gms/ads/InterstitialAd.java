// Stand-in for Google's ad library (com.google.android.gms:play-services-ads), which no registry
// here serves. No ad service is rebuilt: an ad never loads, so it is never shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /** Kept nowhere: no ad is ever asked for. */
    public void setAdUnitId(String adUnitId) {
    }

    /** Loads nothing: isLoaded stays false. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing, as no ad is ever loaded. */
    public void show() {
    }
}
