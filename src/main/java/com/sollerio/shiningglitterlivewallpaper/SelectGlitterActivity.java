/*
 * Shows every file in the glitter folder under WallpaperUtils.dataDir as a three-column grid of
 * thumbnails and lets the user pick one for the image named by the "iNm" extra. onCreate lists and
 * sorts the paths, then looks up the path already saved for that image in GlitterDatabase and
 * marks its index before it attaches the adapter. The adapter and the done listener share
 * glitterPaths and selectedIndex. Pressing done writes the chosen path back to the database and
 * finishes with RESULT_OK, and back is honored only when the "isFromChange" extra is true.
 */
package com.sollerio.shiningglitterlivewallpaper;

import android.os.Bundle;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.sollerio.shiningglitterlivewallpaper.common.GlitterDatabase;
import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class SelectGlitterActivity extends AppCompatActivity {
    private AdView adView;

    /**
     * Index into glitterPaths of the highlighted cell; it stays 0, the first sorted path, when no
     * saved path matches.
     */
    int selectedIndex = 0;
    RecyclerView recyclerView;
    /**
     * Set from the "isFromChange" extra; it decides whether the back button is shown and whether
     * back presses do anything.
     */
    boolean fromChange = false;

    ImageView backButton;
    ImageView doneButton;

    ArrayList<String> glitterPaths;

    String selectedName;
    GlitterDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_glitter);

        MobileAds.initialize(this, getString(R.string.shining_app_id));
        this.adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);

        backButton = findViewById(R.id.ivBack);
        doneButton = findViewById(R.id.ivDone);

        recyclerView = findViewById(R.id.rcGlitter);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        backButton.setOnClickListener(createClickListener());
        doneButton.setOnClickListener(createClickListener());


        database = new GlitterDatabase(this);

        glitterPaths = new ArrayList<>();
        File[] fileList = new File(WallpaperUtils.dataDir, "glitter").listFiles();
        // listFiles returns null when the folder is missing or unreadable, so this throws a
        // NullPointerException here rather than in the loop.
        Objects.requireNonNull(fileList);
        for(File file : fileList) {
            glitterPaths.add(file.getAbsolutePath());
        }

        // sort
        Collections.sort(glitterPaths, new Comparator<String>() {
            @Override
            public int compare(String path1, String path2) {
                // Plain lexicographic order of the absolute paths, so "a10.png" sorts before
                // "a2.png" because '1' is less than '2'.
                return path1.compareTo(path2);
            }
        });

        fromChange = getIntent().getBooleanExtra("isFromChange", false);
        selectedName = getIntent().getStringExtra("iNm");

        // getGlitterName returns an empty string rather than null when no row exists for this
        // image name, so isEmpty is the not-found case.
        String selectedPath = database.getGlitterName(selectedName);
        if (!selectedPath.isEmpty()) {
            for (int i = 0 ; i < glitterPaths.size() ; i ++) {
                // The match ignores case, and the first match wins.
                if (selectedPath.equalsIgnoreCase(glitterPaths.get(i))) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        recyclerView.setAdapter(new GlitterAdapter());
        backButton.setVisibility(fromChange ? View.VISIBLE : View.GONE);
    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == backButton) {
                    onBackPressed();
                } else if (v == doneButton) {
                    // Saves the path at selectedIndex for the image name; if the folder has no
                    // files the list is empty and this get throws IndexOutOfBoundsException.
                    database.saveGlitter(selectedName, glitterPaths.get(selectedIndex));

                    setResult(RESULT_OK);
                    finish();
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        // When the screen was not opened for a change, back presses are ignored and the activity
        // stays open until done is pressed.
        if (fromChange) {
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }

    /**
     * Binds each path in glitterPaths to a grid cell and reads the activity's selectedIndex
     * directly instead of keeping a selection of its own.
     */
    private class GlitterAdapter extends RecyclerView.Adapter<GlitterAdapter.GlitterViewHolder> {

        @Override
        public GlitterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GlitterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_glitter, parent, false));
        }

        @Override
        public void onBindViewHolder(GlitterViewHolder holder, final int position) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.frame.getLayoutParams();
            // Only the last cell gets an 8 dp bottom margin; every other cell is set back to 0
            // because holders are recycled and may still carry the margin.
            params.bottomMargin = position == (glitterPaths.size() - 1) ? WallpaperUtils.dpToPx(8) : 0;

            Glide.with(SelectGlitterActivity.this)
                    .load(glitterPaths.get(position))
                    .into(holder.thumbnail);

            // Set on every bind, since a recycled holder may still show the tick from an earlier
            // position.
            holder.selectedIcon.setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);
            holder.tapArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the cell that is already selected does nothing; otherwise the whole
                    // list is rebound, so the old tick hides and the new one shows.
                    if (position == selectedIndex) return;
                    selectedIndex = position;

                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return glitterPaths.size();
        }

        private class GlitterViewHolder extends RecyclerView.ViewHolder {

            FrameLayout frame;
            ImageView thumbnail;
            ImageView selectedIcon;
            ImageView tapArea;

            public GlitterViewHolder(View itemView) {
                super(itemView);

                frame = itemView.findViewById(R.id.fl1);
                thumbnail = itemView.findViewById(R.id.iv1);
                selectedIcon = itemView.findViewById(R.id.ivSelect);
                tapArea = itemView.findViewById(R.id.ivTap);

                // Each thumbnail is a third of the screen width minus 8 dp tall; on a 1080 px
                // screen where dpToPx(8) is 24, that gives 360 - 24 = 336 px.
                int size = SelectGlitterActivity.this.getResources().getDisplayMetrics().widthPixels / 3 - WallpaperUtils.dpToPx(8);
                thumbnail.getLayoutParams().height = size;
            }
        }
    }

}
