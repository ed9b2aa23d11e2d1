// Stand-in for the Google Mobile Ads SDK, which is not served: an ad service is not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in: initialising does nothing.
 */
public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
