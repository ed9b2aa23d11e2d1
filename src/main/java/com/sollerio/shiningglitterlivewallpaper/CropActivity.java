/*
 * Lets the user crop, flip and rotate the image held in the static currentBitmap, then hands it
 * back with RESULT_OK, scaled to the screen's pixel size. onCreate reads currentBitmap, so it has
 * to be set before this activity starts. It fits the image to the real display size and locks the
 * CropView frame to the screen's height-per-width ratio. Each edit replaces currentBitmap, and
 * Done leaves the result in the same field for the caller to read.
 */
package com.sollerio.shiningglitterlivewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;
import com.sollerio.shiningglitterlivewallpaper.crop.CropView;

public class CropActivity extends AppCompatActivity {
    CropView cropView;
    ImageView backButton;
    ImageView rotateButton;
    ImageView flipButton;
    ImageView doneButton;
    public static Bitmap currentBitmap;
    int displayWidth;
    int displayHeight;
    InterstitialAd interstitialAd;
    private AdView adView;


    /**
     * The tapped view is compared by identity with the stored buttons to pick the action, so one
     * factory serves every button.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == backButton) {
                    onBackPressed();
                } else {
                    if (view == flipButton) {
                        // The flipped bitmap replaces currentBitmap, so a later rotate or crop
                        // works on the flipped image, not on the one first loaded.
                        currentBitmap = WallpaperUtils.flipBitmap(currentBitmap, true, false);
                        cropView.setImageBitmap(currentBitmap);
                    } else if (view == rotateButton) {
                        currentBitmap = WallpaperUtils.rotateBitmap(currentBitmap, 90);
                        cropView.setImageBitmap(currentBitmap);
                    } else if (view == doneButton) {
                        // The crop comes out at whatever pixel size the frame covered and is then
                        // rescaled to displayWidth by displayHeight; because the frame is locked
                        // to the screen's ratio, the crop already has close to that shape.
                        currentBitmap = cropView.getCroppedImage();
                        currentBitmap = WallpaperUtils.scaleBitmapToFill(currentBitmap, displayWidth, displayHeight);
                        setResult(RESULT_OK);
                        finish();
                        if (interstitialAd.isLoaded())
                            interstitialAd.show();
                    }
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        MobileAds.initialize(this, getString(R.string.shining_app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.shining_full_ads));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // Loading a fresh ad each time one is closed keeps an interstitial ready for the next
        // Done.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        backButton = findViewById(R.id.ivBack);
        rotateButton = findViewById(R.id.ivRotate);
        flipButton = findViewById(R.id.ivFlip);
        doneButton = findViewById(R.id.ivDone);
        cropView = findViewById(R.id.cropView);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        // From KitKat on, getRealSize includes the status and navigation bar areas; getSize leaves
        // them out, so on older devices the ratio covers the app area only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        displayWidth = point.x;
        displayHeight = point.y;
        currentBitmap = WallpaperUtils.scaleBitmapToFill(currentBitmap, displayWidth, displayHeight);
        cropView.setImageBitmap(currentBitmap);
        // For a 1080 by 2340 screen this is 2340 / 1080 ≈ 2.167, so the frame is 1 wide to 2.167
        // high; the float cast keeps the fraction that int division would drop.
        float fixedAspectHeightPerWidth = (float) displayHeight / displayWidth;
        cropView.setAspectRatio(1, fixedAspectHeightPerWidth);
        cropView.setFixedAspectRatio(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Apply the aspect ratio again after a short delay
                cropView.setAspectRatio(1, fixedAspectHeightPerWidth);
                cropView.setFixedAspectRatio(true);
            }
        }, 10);

        backButton.setOnClickListener(createClickListener());
        flipButton.setOnClickListener(createClickListener());
        rotateButton.setOnClickListener(createClickListener());
        doneButton.setOnClickListener(createClickListener());
    }
}
