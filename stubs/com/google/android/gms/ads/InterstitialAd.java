// Stand-in for the Google Mobile Ads SDK, which is not served: an ad service is not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in: it loads nothing, so isLoaded() answers false and show() does nothing.
 */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
