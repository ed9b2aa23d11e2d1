package com.sollerio.shiningglitterlivewallpaper;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

/**
 * Ends the app's task, so leaving the main screen closes the app.
 */
public class ExitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finishAffinity();
        }
    }
}
