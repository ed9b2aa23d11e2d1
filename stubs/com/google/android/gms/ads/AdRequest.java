// Stand-in for the Google Mobile Ads SDK, which is not served: an ad service is not rebuilt here.
package com.google.android.gms.ads;

/**
 * Stand-in: a request carries nothing.
 */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
