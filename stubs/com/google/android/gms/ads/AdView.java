// Stand-in for the Google Mobile Ads SDK, which is not served: an ad service is not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in banner: an empty view that loads nothing.
 */
public class AdView extends View {
    public AdView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
