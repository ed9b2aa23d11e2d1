/*
 * Lists each entry of dataDir/bg as a two-column grid of thumbnails, sorted by absolute path. A
 * tap opens MyWallpaperActivity for result (code 104) when the file's parent folder matches
 * dataDir/MyWallpaper. Otherwise it stores the path in GlitterWallpaperRenderer.currentImagePath,
 * raises its reload flag and opens GlitterSetWallpaperActivity, then shows an interstitial if one
 * has loaded. A banner and the interstitial load in onCreate, and the interstitial reloads
 * whenever it is closed.
 */
package com.sollerio.shiningglitterlivewallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.GlitterWallpaperRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class GlitterBgActivity extends AppCompatActivity {
    ImageView backButton;
    RecyclerView recyclerView;
    ArrayList<String> imagePaths;
    /**
     * lastClickTime and clickEnabled drop repeat taps on grid items.
     */
    private long lastClickTime = 0;
    private boolean clickEnabled = false;
    InterstitialAd interstitialAd;
    private AdView adView;

    private View.OnClickListener createBackClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == backButton) {
                    onBackPressed();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glitter_bg);


        MobileAds.initialize(this, getString(R.string.shining_app_id));

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(GlitterBgActivity.this.getString(R.string.shining_full_ads));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // A VmPolicy built with no detections replaces the current one, so no VM-level StrictMode
        // checks stay active for the process.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        backButton = findViewById(R.id.ivBack);
        recyclerView = findViewById(R.id.rcBg);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        backButton.setOnClickListener(createBackClickListener());
        imagePaths = new ArrayList<>();
        // listFiles returns null when the bg folder is missing or not a folder, and requireNonNull
        // then throws a NullPointerException here.
        for (File file : Objects.requireNonNull(new File(WallpaperUtils.dataDir, "bg").listFiles()))
            imagePaths.add(file.getAbsolutePath());


        // Plain string order sorts character by character, so ".../bg/10.jpg" comes before
        // ".../bg/2.jpg".
        Collections.sort(imagePaths, new Comparator<String>() {
            @Override
            public int compare(String path1, String path2) {
                return path1.compareTo(path2);
            }
        });


        recyclerView.setAdapter(new BgListAdapter());


    }

    private class BgListAdapter extends RecyclerView.Adapter<BgListAdapter.BgViewHolder> {
        @Override
        public int getItemCount() {
            return imagePaths.size();
        }

        @Override
        public BgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BgViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_glitter_bg_list, parent, false));
        }

        @Override
        public void onBindViewHolder(BgViewHolder holder, final int position) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.frameLayout.getLayoutParams();
            // Only the last item gets an 8 dp bottom margin; the others are set back to 0 because
            // recycled holders keep the margin of their previous position.
            if (position == imagePaths.size() - 1) {
                params.bottomMargin = WallpaperUtils.dpToPx(8);
            } else {
                params.bottomMargin = 0;
            }


                // Glide loads and decodes the thumbnail off the UI thread, into the recycled image
                // view.
                Glide.with(GlitterBgActivity.this)
                        .load(imagePaths.get(position))
                        .into(holder.thumbImage);


            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignore repeated taps within one second
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        // As in the drawing screen, clickEnabled stays true after the first
                        // accepted tap, so any tap within 1000 ms of the last accepted one is
                        // dropped.
                        if (clickEnabled)
                            return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    clickEnabled = true;
                    // The parent folder is compared with dataDir + "/MyWallpaper", ignoring case,
                    // to pick between the two actions.
                    if (new File(imagePaths.get(position)).getParent().equalsIgnoreCase(WallpaperUtils.dataDir + "/MyWallpaper")) {
                        startActivityForResult(new Intent(GlitterBgActivity.this, MyWallpaperActivity.class), 104);
                    } else {
                        // The chosen path and the reload flag are static, so they are set before
                        // the next activity starts and reads them.
                        GlitterWallpaperRenderer.currentImagePath = imagePaths.get(position);
                        GlitterWallpaperRenderer.reloadRequested = true;
                        Intent intent = new Intent(GlitterBgActivity.this, GlitterSetWallpaperActivity.class);
                        startActivity(intent);

                        // The interstitial appears only if it has finished loading; otherwise the
                        // tap just opens the next screen.
                        if (interstitialAd.isLoaded())
                            interstitialAd.show();
                    }
                }
            };
            holder.clickView.setOnClickListener(clickListener);
        }

        private class BgViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbImage;
            ImageView clickView;
            FrameLayout frameLayout;

            public BgViewHolder(View itemView) {
                super(itemView);
                frameLayout = itemView.findViewById(R.id.fl1);
                thumbImage = itemView.findViewById(R.id.iv1);
                clickView = itemView.findViewById(R.id.iv2);

                int displayWidth = getResources().getDisplayMetrics().widthPixels;
                // Two columns, each half the screen width minus 8 dp, with height from a 720:950
                // ratio; on a 1080 px wide screen at 3x density, 540 − 24 = 516 wide, and 516 *
                // 950 / 720 = 680 high after int division.
                int imgWidth = displayWidth / 2 - WallpaperUtils.dpToPx(8);
                int imgHeight = imgWidth * 950 / 720;
                thumbImage.getLayoutParams().height = imgHeight;
            }
        }
    }
}
