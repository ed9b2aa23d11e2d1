/*
 * Shows an animated splash image for three seconds while an interstitial ad loads, then opens
 * MainActivity and finishes. The ad listener requests a new ad on the same InterstitialAd instance
 * each time one is closed.
 */
package com.sollerio.shiningglitterlivewallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class SplashActivity extends AppCompatActivity {

    ImageView splashImage;
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        MobileAds.initialize(this, getString(R.string.shining_app_id));

        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(getString(R.string.shining_full_ads));
        this.interstitialAd.loadAd(new AdRequest.Builder().build());

        // After onAdClosed fires, another ad is requested on the same instance.
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
          });

        splashImage = findViewById(R.id.iv1);

        // Glide loads the gif drawable into the image view and plays it.
        Glide.with(this).load(R.drawable.gif_splash).into(splashImage);


        // The Handler is bound to the thread that created it, which here is the main thread. The
        // 3000 ms delay fixes the length of the splash whether or not the ad has loaded by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // MainActivity is started and this activity finished before the interstitial is
                // shown, and it is shown only when isLoaded() is true.
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();

                // If the ad has not finished loading when the delay ends, no ad is shown and
                // MainActivity still opens.
                if(interstitialAd.isLoaded()){

                    interstitialAd.show();
                }
            }
        }, 3000);
    }
}
