// Stand-in for the Google Mobile Ads SDK, which is not served: an ad service is not rebuilt here.
package com.google.android.gms.ads;

/**
 * Stand-in: no ad is ever shown, so onAdClosed is never called.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
