/*
 * Displays the privacy policy layout and makes its back icon close the screen the same way as the
 * system back key.
 */
package com.sollerio.shiningglitterlivewallpaper;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the privacy policy text.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the activity's own back handling rather than calling finish directly.
                onBackPressed();
            }
        });
    }
}
