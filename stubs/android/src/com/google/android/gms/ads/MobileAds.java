// Stand-in for Google's ad library (com.google.android.gms:play-services-ads), which no registry
// here serves. No ad service is rebuilt: this only lets the app's calls run.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Does nothing: there is no ad service to set up. */
    public static void initialize(Context context, String applicationCode) {
    }
}
