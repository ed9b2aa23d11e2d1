/*
 * Text view that loads the Poppins-Medium_0.otf asset font and applies it as soon as the view is
 * inflated from layout attributes; each new view reads the asset again through
 * Typeface.createFromAsset.
 */
package com.sollerio.shiningglitterlivewallpaper.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MyTextView extends AppCompatTextView {
    public MyTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyTypeface();
    }

    private void applyTypeface() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Poppins-Medium_0.otf"));
    }
}
