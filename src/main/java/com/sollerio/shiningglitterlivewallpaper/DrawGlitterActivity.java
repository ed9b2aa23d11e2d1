/*
 * Lets the user paint a glitter mask over the chosen background and saves it as a PNG in
 * dataDir/Mask, under the background file's name. onCreate shows the background from
 * GlitterWallpaperRenderer.currentImagePath and gives the GlitterView one small white dot as its
 * brush bitmap. It also reloads any mask already saved for that background, scaled to the screen
 * size. The buttons switch between paint and eraser, reset or save the mask, and two seek bars set
 * brush and eraser sizes. Saving runs in an AsyncTask; on success it publishes the mask path, sets
 * reload flags on both wallpaper renderers and returns RESULT_OK.
 */
package com.sollerio.shiningglitterlivewallpaper;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sollerio.shiningglitterlivewallpaper.common.GlitterView;
import com.sollerio.shiningglitterlivewallpaper.common.TouchListener;
import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.GlitterWallpaperRenderer;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.SparkleWallpaperRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class DrawGlitterActivity extends AppCompatActivity {
    ImageView statusBarView;
    ImageView backButton;
    ImageView doneButton;
    RelativeLayout mainLayout;
    GlitterView glitterView;
    ImageView backgroundView;
    ImageView drawButton;
    ImageView eraseButton;
    ImageView resetButton;
    LinearLayout densityLayout;
    SeekBar densitySeekBar;
    LinearLayout zoomLayout;
    ImageView zoomImage;
    LinearLayout eraseSizeLayout;
    SeekBar sizeSeekBar;
    RelativeLayout bottomLayout;
    int screenWidth;
    int screenHeight;
    /**
     * lastClickTime and clicked together drop rapid repeat taps on the toolbar buttons.
     */
    private long lastClickTime = 0;
    private boolean clicked = false;
    String imageName;
    File maskFile;

    private View.OnClickListener createButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignore repeated taps within 500 ms
                if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
                    // clicked is set true on the first accepted tap and nothing shown resets it,
                    // so from then on any tap within 500 ms of the last accepted one is dropped;
                    // ignored taps don't move lastClickTime, so with taps at 1000, 1300 and 1600
                    // ms the middle one is dropped and the last is accepted.
                    if (clicked)
                        return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                clicked = true;
                if (view == backButton) {
                    onBackPressed();
                } else if (view == doneButton) {
                    // Only a mask with something drawn on it is saved; a blank one just gets a
                    // hint toast.
                    if (!WallpaperUtils.isBlank(glitterView.bitmap)) {
                        saveMask();
                    } else {
                        Toast.makeText(DrawGlitterActivity.this, "Draw to add glitter effect", Toast.LENGTH_SHORT).show();
                    }
                } else if (view == drawButton && glitterView.mode == GlitterView.Mode.ERASER) {
                    glitterView.mode = GlitterView.Mode.PAINT;
                    glitterView.invalidate();
                    drawButton.setImageResource(R.drawable.drawglitter2_press);
                    densityLayout.setVisibility(View.VISIBLE);
                    eraseButton.setImageResource(R.drawable.eraseglitter_normal);
                    eraseSizeLayout.setVisibility(View.GONE);
                } else if (view == eraseButton && glitterView.mode == GlitterView.Mode.PAINT) {
                    glitterView.mode = GlitterView.Mode.ERASER;
                    glitterView.invalidate();
                    drawButton.setImageResource(R.drawable.drawglitter2_normal);
                    densityLayout.setVisibility(View.GONE);
                    eraseButton.setImageResource(R.drawable.eraseglitter_press);
                    eraseSizeLayout.setVisibility(View.VISIBLE);
                } else if (view == resetButton) {
                    // Reset asks for confirmation only when there is something to clear; with a
                    // blank mask it only shows a toast.
                    if (!WallpaperUtils.isBlank(glitterView.bitmap)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DrawGlitterActivity.this);
                        builder.setMessage("Are you sure you want to reset?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                glitterView.resetBitmap();
                            }
                        });
                        builder.setNegativeButton("No", null);
                        builder.show();
                    } else {
                        Toast.makeText(DrawGlitterActivity.this, "No more reset", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }

    private SeekBar.OnSeekBarChangeListener createSeekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == densitySeekBar) {
                    // The density bar sets the brush size through WallpaperUtils.interpolate with
                    // the bounds 65 and 15, and the int cast drops any fraction.
                    glitterView.setBrushSize((int)WallpaperUtils.interpolate(100, densitySeekBar.getProgress(), 65, 15));
                } else if (seekBar == sizeSeekBar) {
                    glitterView.setEraserSize((int)WallpaperUtils.interpolate(100, sizeSeekBar.getProgress(), 20, 60));
                    // The eraser branch invalidates so the view redraws at once with the new
                    // eraser size.
                    glitterView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
    }

    /**
     * The anonymous AsyncTask holds a reference to the activity, and the lint warning for that is
     * suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveMask() {
        // onPreExecute runs on the UI thread and grabs the bitmap reference before the background
        // write; onPostExecute runs on the UI thread again to update statics, finish or toast.
        new AsyncTask<Void, Void, Boolean>() {
            File file;
            ProgressDialog progressDialog;
            Bitmap bitmap;

            @Override
            protected Boolean doInBackground(Void... voids) {
                file = new File(WallpaperUtils.dataDir, "Mask");
                if (!file.exists()) {
                    // The result of mkdirs isn't checked; if the folder can't be made, opening the
                    // stream throws and the catch returns false.
                    file.mkdirs();
                }
                // The mask takes the background's file name, which is how onCreate finds it again
                // for the same background.
                file = new File(file, imageName);
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // PNG keeps the alpha channel that marks painted and unpainted areas; the
                    // quality value 100 has no effect for PNG.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                        return false;
                    }
                    fos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed compress or any exception while writing returns false. The user
                    // then sees "Try again", and the activity stays open with the drawing intact.
                    return false;
                }
                return true;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(DrawGlitterActivity.this);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(true);
                progressDialog.show();
                // The reference is read from the view here, on the UI thread, before
                // doInBackground starts.
                bitmap = glitterView.bitmap;
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                super.onPostExecute(saved);
                if (saved) {
                    // Publishing the path and raising both reload flags lets the glitter and
                    // sparkle renderers pick up the new mask.
                    GlitterWallpaperRenderer.currentMaskPath = file.getAbsolutePath();
                    GlitterWallpaperRenderer.reloadRequested = true;
                    SparkleWallpaperRenderer.reloadPending = true;
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(DrawGlitterActivity.this, "Try again", Toast.LENGTH_SHORT).show();
                }
                // The dialog is dismissed on both success and failure.
                progressDialog.dismiss();
            }
        }.execute();
    }

    private TouchListener createTouchListener() {
        return new TouchListener() {
            @Override
            public void onTouchEvent(MotionEvent motionEvent) {
                // The bottom toolbar is hidden while a finger is down so it doesn't cover the
                // drawing; only plain down and up are handled, and other actions leave it as it
                // is.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        bottomLayout.setVisibility(View.GONE);
                        break;
                    case MotionEvent.ACTION_UP:
                        bottomLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        // A blank mask has nothing to lose, so back leaves at once; otherwise "Yes" calls finish()
        // without saving.
        if (WallpaperUtils.isBlank(glitterView.bitmap)) {
            super.onBackPressed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to go back without save?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            builder.setNegativeButton("No", null);
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_glitter);

        {
            statusBarView = findViewById(R.id.ivSb);
            // The spacer view is set to the status bar height so the toolbar sits below it.
            statusBarView.getLayoutParams().height = WallpaperUtils.getStatusBarHeight(this);

            Toolbar toolbar = findViewById(R.id.tb1);

            backButton = findViewById(R.id.ivBack);
            doneButton = findViewById(R.id.ivDone);
            zoomLayout = findViewById(R.id.llZoom);
            zoomImage = findViewById(R.id.imgZoom);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomLayout.getLayoutParams();
            // The zoom panel is pushed down by the status bar height, and the bottom bar below is
            // lifted by the navigation bar height.
            params.topMargin = WallpaperUtils.getStatusBarHeight(this);
            backgroundView = findViewById(R.id.ivBg);
            mainLayout = findViewById(R.id.rlMain);
            glitterView = findViewById(R.id.glitterView);
            drawButton = findViewById(R.id.ivDraw);
            eraseButton = findViewById(R.id.ivErase);
            resetButton = findViewById(R.id.ivReset);
            densityLayout = findViewById(R.id.llDensity);
            densitySeekBar = findViewById(R.id.sbDensity);
            eraseSizeLayout = findViewById(R.id.llEraseSize);
            sizeSeekBar = findViewById(R.id.sbSize);
            bottomLayout = findViewById(R.id.rl1);
            params = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
            params.bottomMargin = WallpaperUtils.getNavigationBarHeight(this);
        }

        backButton.setOnClickListener(createButtonListener());
        doneButton.setOnClickListener(createButtonListener());
        drawButton.setOnClickListener(createButtonListener());
        eraseButton.setOnClickListener(createButtonListener());
        resetButton.setOnClickListener(createButtonListener());
        densitySeekBar.setOnSeekBarChangeListener(createSeekBarListener());
        sizeSeekBar.setOnSeekBarChangeListener(createSeekBarListener());
        glitterView.setOnTouchEvent(createTouchListener());

        backgroundView.setImageBitmap(BitmapFactory.decodeFile(GlitterWallpaperRenderer.currentImagePath));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        screenWidth = point.x;
        screenHeight = point.y;

        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        // The brush stamp is an 80 by 80 transparent bitmap with a white circle of radius 5 at its
        // centre (40, 40), and it is the only bitmap in the list.
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, 5, paint);
        bitmaps.add(bitmap);
        glitterView.setBitmapArray(bitmaps);
        glitterView.setViews(zoomImage, mainLayout, zoomLayout);
        // For a background named x.jpg the mask is looked up as Mask/x.jpg, the same name saveMask
        // writes, even though the content is PNG.
        imageName = new File(GlitterWallpaperRenderer.currentImagePath).getName();
        maskFile = new File(WallpaperUtils.dataDir, "Mask/" + imageName);
        if (maskFile.exists()) {
            // The saved mask is scaled to the screen size, and a new Canvas is made on it so
            // further strokes draw onto the loaded bitmap.
            glitterView.bitmap = WallpaperUtils.scaleBitmapToFill(BitmapFactory.decodeFile(maskFile.getAbsolutePath()), screenWidth, screenHeight);
            glitterView.canvas = new Canvas(glitterView.bitmap);
            glitterView.invalidate();
        }
        bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are set again each time the window regains focus, such as after a
        // dialog closes.
        if (hasFocus)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
