/*
 * Previews the glitter live wallpaper and lets the user tune its speed, size, density and
 * parallax, set it as the system wallpaper, or record the preview as a GIF to share. If the
 * current image sits in the MyWallpaper folder, the settings are stored per image in
 * GlitterDatabase. Otherwise they go to the global settings in WallpaperUtils. Changes reach the
 * running wallpaper through static fields on GlitterWallpaperRenderer and SparkleWallpaperRenderer
 * (currentImagePath, texturePath, reloadRequested, reloadPending). GIF recording alternates
 * between a delayed Runnable that requests screenshots from the preview renderer and a listener
 * that collects them. A background thread then encodes the frames and opens the share chooser.
 */
package com.sollerio.shiningglitterlivewallpaper;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.sollerio.shiningglitterlivewallpaper.common.GifEncoder;
import com.sollerio.shiningglitterlivewallpaper.common.GlitterDatabase;
import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.GlitterWallpaperService;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.WallpaperPreview;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.SparkleWallpaperRenderer;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.GlitterWallpaperRenderer;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.WallpaperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Which settings store a handler writes to is decided by drawButton's visibility, which onCreate
 * sets to VISIBLE only for images in the MyWallpaper folder.
 */
public class GlitterSetWallpaperActivity extends AppCompatActivity{

    ImageView backButton,drawButton,changeButton,shareButton,previewImage,parallaxButton,settingButton;
    TextView setButton,speedText,sizeText,densityText;
    LinearLayout previewLayout,settingLayout,densityLayout;
    RelativeLayout bottomLayout;
    SeekBar speedSeekBar,sizeSeekBar,densitySeekBar;

    WallpaperPreview wallpaperPreview;

    /**
     * Holds per-image speed, size, density, raw density position and parallax, keyed by image file
     * name; used only in the MyWallpaper case.
     */
    GlitterDatabase settingsStore;

    Handler handler;
    Runnable frameRunnable;
    /**
     * The last encoded GIF, which the share button reuses while it exists. Settings changes, the
     * draw and change results, and onDestroy all delete it, so a share never sends frames rendered
     * with old settings.
     */
    File gifFile;
    ArrayList<Bitmap> frames;
    /**
     * frameIndex counts screenshot requests up to frameCount, and frameDelay is the minimum gap in
     * milliseconds between requests. progress counts captured plus encoded frames and drives the
     * dialog percentage.
     */
    int frameCount=20,frameIndex=0,frameDelay=400,progress=0;
    /**
     * finished drops screenshots that arrive after the last one. frameReady tells the runnable a
     * bitmap has arrived. waiting tells the listener that the runnable stopped rescheduling itself
     * and must be posted again.
     */
    boolean finished=false,frameReady=false,waiting=false;

    ProgressDialog progressDialog;

    InterstitialAd interstitialAd;

    /**
     * Hides the density row when the image has a non-blank bitmap at Mask/<name> or any file at
     * bg_mask/<name>. Otherwise the row is shown.
     */
    private void updateDensityVisibility(){
        String fileName=new File(GlitterWallpaperRenderer.currentImagePath).getName();
        File file=new File(WallpaperUtils.dataDir,"Mask/"+fileName);
        if((file.exists() && !WallpaperUtils.isBlank(BitmapFactory.decodeFile(file.getAbsolutePath()))) || new File(WallpaperUtils.dataDir,"bg_mask/"+WallpaperUtils.getFileName(GlitterWallpaperRenderer.currentImagePath)).exists()){
            densityLayout.setVisibility(View.GONE);
        }else{
            densityLayout.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener createClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // One listener type serves every button; it dispatches on the identity of the
                // clicked view.
                if(v==backButton){
                    onBackPressed();
                }else if(v==previewLayout){
                    // Activating the preview toggle hides the bottom bar and the set button so the
                    // wallpaper can be seen alone; toggling again restores them.
                    previewImage.setActivated(!previewImage.isActivated());
                    previewImage.setImageResource(previewImage.isActivated() ? R.drawable.ic_chk_1 : R.drawable.ic_chk_0);
                    bottomLayout.setVisibility(previewImage.isActivated() ? View.GONE : View.VISIBLE);
                    setButton.setVisibility(previewImage.isActivated() ? View.GONE : View.VISIBLE);
                }else if(v==setButton){
                    // When this returns false, the set step is skipped. The result for request 104
                    // then comes back in onActivityResult, which clicks set again.
                    if(WallpaperUtils.ensureBatteryUnrestricted(GlitterSetWallpaperActivity.this,104)){
                        WallpaperInfo wallpaperInfo=((WallpaperManager)getSystemService(Context.WALLPAPER_SERVICE)).getWallpaperInfo();
                        // If this app's service is already the live wallpaper, only the background
                        // image and reload flag change, and no system picker is opened.
                        if(wallpaperInfo!=null && wallpaperInfo.getServiceName().equals(GlitterSetWallpaperActivity.this.getPackageName()+".wallpaper.GlitterWallpaperService")){
                            WallpaperUtils.setBackgroundImage(GlitterWallpaperRenderer.currentImagePath);
                            SparkleWallpaperRenderer.reloadPending = true;
                            Toast.makeText(GlitterSetWallpaperActivity.this,"Set wallpaper successfully",Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            onBackPressed();
                        }else{
                            try{
                                WallpaperUtils.setStyle(WallpaperMode.CUSTOM.name());
                                // texturePath is read back in onActivityResult for request 101
                                // once the picker closes.
                                SparkleWallpaperRenderer.texturePath = GlitterWallpaperRenderer.currentImagePath;
                                SparkleWallpaperRenderer.reloadPending = true;
                                Intent intent=new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,new ComponentName(GlitterSetWallpaperActivity.this,GlitterWallpaperService.class));
                                startActivityForResult(intent,101);
                            }catch(Exception e){
                                // If the direct picker intent fails to launch, the generic live
                                // wallpaper chooser is tried with the same request code, so the
                                // same result handling applies.
                                try{
                                    startActivityForResult(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER),101);
                                }catch(Exception e2){
                                    e2.printStackTrace();
                                }
                            }
                        }
                    }
                }else if(v==shareButton){
                    // Reuses a GIF left from an earlier recording instead of capturing again.
                    if(gifFile!=null && gifFile.exists()){
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, "Set wallpaper using this amazing app " + getString(R.string.app_name)+". Download it from here.\n" + "https://play.google.com/store/apps/details?id=" + getPackageName());
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gifFile));
                        intent.setType("image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, "Share using"));
                    }else if(WallpaperUtils.checkPermissions(GlitterSetWallpaperActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101)){
                        // All capture state is reset so a second recording starts from frame 0
                        // with an empty progress count.
                        frameIndex=0;progress=0;finished=false;frameReady=false;waiting=false;
                        progressDialog.setMessage("Please wait preparing gif 0%");
                        progressDialog.show();
                        // lockTilt stays set until the encoding thread clears it.
                        // screenshotRequested asks the renderer for the first frame, answered
                        // while frameIndex is 0.
                        wallpaperPreview.renderer.lockTilt=true;
                        wallpaperPreview.renderer.screenshotRequested=true;
                        handler.postDelayed(frameRunnable,frameDelay);
                    }
                }else if(v==parallaxButton){
                    // Per-image mode re-saves every value with the parallax flag flipped: 1
                    // becomes 0, and anything else becomes 1. The icon is then read back from
                    // storage.
                    if(drawButton.getVisibility()==View.VISIBLE){
                        int densityProgress=(int)WallpaperUtils.interpolate(100,densitySeekBar.getProgress(),-10.0f,50.0f);
                        // Density is stored twice: the value derived from the bar position on a
                        // -10 to 50 scale, and the raw bar position, so the bar can be restored
                        // exactly.
                        settingsStore.saveGlitterValues(WallpaperUtils.getFileName(GlitterWallpaperRenderer.currentImagePath),speedSeekBar.getProgress()-50,sizeSeekBar.getProgress()-50,densityProgress,densitySeekBar.getProgress(),settingsStore.getParallax(WallpaperUtils.getFileName(GlitterWallpaperRenderer.currentImagePath))==1?0:1);
                        parallaxButton.setImageResource(settingsStore.getParallax(WallpaperUtils.getFileName(GlitterWallpaperRenderer.currentImagePath))==1?R.drawable.parallaxon:R.drawable.parallaxoff);
                        GlitterWallpaperRenderer.reloadRequested=true;
                        SparkleWallpaperRenderer.reloadPending = true;
                    }else{
                        // Global mode flips the shared parallax setting and needs no reload flags
                        // here.
                        WallpaperUtils.setParallaxEnabled(!WallpaperUtils.isParallaxEnabled());
                        parallaxButton.setImageResource(WallpaperUtils.isParallaxEnabled()?R.drawable.parallaxon:R.drawable.parallaxoff);
                    }
                }else if(v==settingButton){
                    // Toggles the settings panel, and the icon shows the pressed state while the
                    // panel is open.
                    settingLayout.setVisibility(settingLayout.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
                    settingButton.setImageResource(settingLayout.getVisibility()==View.VISIBLE?R.drawable.setting_press:R.drawable.setting_normal);
                }else if(v==drawButton){
                    // A result of RESULT_OK for request 102 refreshes density visibility, because
                    // drawing may add or change a mask.
                    startActivityForResult(new Intent(GlitterSetWallpaperActivity.this,DrawGlitterActivity.class),102);
                }else if(v==changeButton){
                    // The change screen receives the current image's file name under "iNm"; its
                    // result is handled under request 103.
                    Intent intent=new Intent(GlitterSetWallpaperActivity.this, SelectGlitterActivity.class);
                    intent.putExtra("isFromChange",true);
                    intent.putExtra("iNm",WallpaperUtils.getFileName(GlitterWallpaperRenderer.currentImagePath));
                    startActivityForResult(intent,103);
                }
            }
        };
    }

    private SeekBar.OnSeekBarChangeListener createSeekBarListener(){
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the percentage labels change while dragging; values are saved once the drag
                // ends, in onStopTrackingTouch.
                if(seekBar==speedSeekBar){
                    speedText.setText((int)WallpaperUtils.interpolate(70,speedSeekBar.getProgress(),0.0f,100.0f)+"%");
                }else if(seekBar==sizeSeekBar){
                    sizeText.setText(sizeSeekBar.getProgress()+"%");
                }else if(seekBar==densitySeekBar){
                    densityText.setText(densitySeekBar.getProgress()+"%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Per-image mode saves all three bars together whichever one moved, keeping the
                // current parallax flag. Global mode writes only the setting of the bar that
                // moved.
                if(drawButton.getVisibility()==View.VISIBLE){
                    int densityProgress=(int)WallpaperUtils.interpolate(100,densitySeekBar.getProgress(),-10.0f,50.0f);
                    // Speed and size are stored as bar position minus 50, so position 50 stores 0
                    // and position 35 stores -15. onCreate adds the 50 back.
                    settingsStore.saveGlitterValues(WallpaperUtils.getFileName(GlitterWallpaperRenderer.currentImagePath),speedSeekBar.getProgress()-50,sizeSeekBar.getProgress()-50,densityProgress,densitySeekBar.getProgress(),settingsStore.getParallax(WallpaperUtils.getFileName(GlitterWallpaperRenderer.currentImagePath)));
                    GlitterWallpaperRenderer.reloadRequested=true;
                    SparkleWallpaperRenderer.reloadPending = true;
                }else{
                    if(seekBar==speedSeekBar){
                        WallpaperUtils.setGlitterSpeed(speedSeekBar.getProgress()-50);
                    }else if(seekBar==sizeSeekBar){
                        WallpaperUtils.setGlitterSize(sizeSeekBar.getProgress()-50);
                    }else if(seekBar==densitySeekBar){
                        WallpaperUtils.setGlitterDensityProgress(densitySeekBar.getProgress());
                        WallpaperUtils.setGlitterDensity((int)WallpaperUtils.interpolate(100,densitySeekBar.getProgress(),-10.0f,50.0f));
                    }
                }
                // The GIF no longer matches the new settings, so the next share records a fresh
                // one.
                deleteGifFile();
            }
        };
    }

    /**
     * Does nothing when no GIF has been recorded or it is already gone.
     */
    private void deleteGifFile(){
        if(gifFile!=null && gifFile.exists()){
            gifFile.delete();
        }
    }

    /**
     * Request 101 is the live wallpaper picker, 102 the draw screen, 103 the change screen and 104
     * the battery check. Results for 101 and 103 fall through to the final reloadPending line,
     * while the others return first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==101){
            // The picker's result code is not used. Success is judged by whether this app's
            // service is now the active live wallpaper.
            WallpaperInfo wallpaperInfo=((WallpaperManager)getSystemService(Context.WALLPAPER_SERVICE)).getWallpaperInfo();
            if(wallpaperInfo!=null && wallpaperInfo.getServiceName().equals(GlitterSetWallpaperActivity.this.getPackageName()+".wallpaper.GlitterWallpaperService")){
                WallpaperUtils.setBackgroundImage(SparkleWallpaperRenderer.texturePath);
                Toast.makeText(this,"Set wallpaper successfully",Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                onBackPressed();
            }
            // Cleared whether or not the wallpaper was applied, so a later reload does not pick up
            // a stale texture.
            SparkleWallpaperRenderer.texturePath = "";
        }else if(resultCode==RESULT_OK && requestCode==102){
            deleteGifFile();
            updateDensityVisibility();
            return;
        }else if(requestCode==103){
            deleteGifFile();
            GlitterWallpaperRenderer.reloadRequested=true;
        }else if(requestCode==104){
            setButton.callOnClick();
            return;
        }else{
            return;
        }
        SparkleWallpaperRenderer.reloadPending = true;
    }

    /**
     * When launched with isFromHome, MyWallpaperActivity is started before this activity finishes.
     * The interstitial is shown only if one has finished loading.
     */
    @Override
    public void onBackPressed() {
        if(getIntent().getBooleanExtra("isFromHome",false)){
            startActivity(new Intent(GlitterSetWallpaperActivity.this,MyWallpaperActivity.class));
        }
        super.onBackPressed();
        if(interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }

    /**
     * Sets up ads and views. Then it picks per-image or global settings from the image's folder,
     * fills the bars, and wires the screenshot listener and frame runnable that record the GIF.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glitter_set_wallpaper);

        MobileAds.initialize(this,getString(R.string.shining_app_id));
        interstitialAd=new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.shining_full_ads));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // Each closed interstitial starts loading the next one, so a later back press can show an
        // ad again.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Only the constructor's side effects are needed; the instance is not kept.
        new WallpaperUtils(this);
        settingsStore=new GlitterDatabase(this);
        // Sizes the spacer view to the status bar height, because the window is laid out full
        // screen under the system bars.
        findViewById(R.id.ivSb).getLayoutParams().height=WallpaperUtils.getStatusBarHeight(this);
        backButton=findViewById(R.id.ivBack);
        setButton=findViewById(R.id.tvSet);
        drawButton=findViewById(R.id.ivDraw);
        changeButton=findViewById(R.id.ivChange);
        shareButton=findViewById(R.id.ivShare);
        parallaxButton=findViewById(R.id.ivParallax);
        settingLayout=findViewById(R.id.llSetting);
        settingButton=findViewById(R.id.ivSetting);
        previewLayout=findViewById(R.id.llPreview);
        previewImage=findViewById(R.id.ivPreview);
        previewImage.setActivated(false);
        // The bottom margin equals the navigation bar height, which keeps the bottom bar clear of
        // the navigation bar in the hide-navigation layout set in onWindowFocusChanged.
        bottomLayout=findViewById(R.id.rl1);
        ((RelativeLayout.LayoutParams)bottomLayout.getLayoutParams()).bottomMargin=WallpaperUtils.getNavigationBarHeight(this);
        speedSeekBar=findViewById(R.id.sbSpeed);
        speedText=findViewById(R.id.tvSpeed);
        sizeSeekBar=findViewById(R.id.sbSize);
        sizeText=findViewById(R.id.tvSize);
        densityLayout=findViewById(R.id.llDensity);
        densitySeekBar=findViewById(R.id.sbDensity);
        densityText=findViewById(R.id.tvDensity);
        wallpaperPreview=findViewById(R.id.wallpaperPreview);

        // Each view gets its own listener from the factory; all instances behave the same because
        // they dispatch on the view.
        backButton.setOnClickListener(createClickListener());
        setButton.setOnClickListener(createClickListener());
        shareButton.setOnClickListener(createClickListener());
        parallaxButton.setOnClickListener(createClickListener());
        settingButton.setOnClickListener(createClickListener());
        previewLayout.setOnClickListener(createClickListener());
        drawButton.setOnClickListener(createClickListener());
        changeButton.setOnClickListener(createClickListener());

        speedSeekBar.setOnSeekBarChangeListener(createSeekBarListener());
        sizeSeekBar.setOnSeekBarChangeListener(createSeekBarListener());
        densitySeekBar.setOnSeekBarChangeListener(createSeekBarListener());

        // Per-image mode applies only when the image's parent folder matches dataDir/MyWallpaper,
        // ignoring case.
        if(new File(GlitterWallpaperRenderer.currentImagePath).getParent().equalsIgnoreCase(WallpaperUtils.dataDir+"/MyWallpaper")){
            drawButton.setVisibility(View.VISIBLE);
            changeButton.setVisibility(View.VISIBLE);
            updateDensityVisibility();
            HashMap<String,Integer> glitterValues=settingsStore.getGlitterValues(WallpaperUtils.getFileName(GlitterWallpaperRenderer.currentImagePath));
            // On the first visit to an image, defaults are saved and then read back. Speed -15
            // puts the speed bar at 35, size 0 puts the size bar at 50, the density bar starts at
            // 18, and parallax is on.
            if(glitterValues==null){
                settingsStore.saveGlitterValues(WallpaperUtils.getFileName(GlitterWallpaperRenderer.currentImagePath),-15, 0, 0, 18,1);
                glitterValues=settingsStore.getGlitterValues(WallpaperUtils.getFileName(GlitterWallpaperRenderer.currentImagePath));
            }
            speedSeekBar.setProgress(glitterValues.get("speed")+50);
            sizeSeekBar.setProgress(glitterValues.get("size")+50);
            densitySeekBar.setProgress(glitterValues.get("densityProgress"));
            parallaxButton.setImageResource(settingsStore.getParallax(WallpaperUtils.getFileName(GlitterWallpaperRenderer.currentImagePath))==1?R.drawable.parallaxon:R.drawable.parallaxoff);
        }else{
            // In global mode only bg_mask is checked; the Mask folder check in
            // updateDensityVisibility is not applied.
            if(new File(WallpaperUtils.dataDir,"bg_mask/"+WallpaperUtils.getFileName(GlitterWallpaperRenderer.currentImagePath)).exists()){
                densityLayout.setVisibility(View.GONE);
            }else{
                densityLayout.setVisibility(View.VISIBLE);
            }
            drawButton.setVisibility(View.GONE);
            changeButton.setVisibility(View.GONE);
            speedSeekBar.setProgress(WallpaperUtils.getGlitterSpeed()+50);
            sizeSeekBar.setProgress(WallpaperUtils.getGlitterSize()+50);
            densitySeekBar.setProgress(WallpaperUtils.getGlitterDensityProgress());
            parallaxButton.setImageResource(WallpaperUtils.isParallaxEnabled()?R.drawable.parallaxon:R.drawable.parallaxoff);
        }
        // setProgress calls the listener only when the value changes, so labels are written here
        // for bars already at their stored value.
        speedText.setText((int)WallpaperUtils.interpolate(70,speedSeekBar.getProgress(),0.0f,100.0f)+"%");
        sizeText.setText(sizeSeekBar.getProgress()+"%");
        densityText.setText(densitySeekBar.getProgress()+"%");

        progressDialog=new ProgressDialog(this);
        // Not cancelable, so recording cannot be interrupted from the dialog; it is dismissed
        // after encoding.
        progressDialog.setCancelable(false);

        frames=new ArrayList<>();
        // Receives each screenshot the preview renderer produces after screenshotRequested is set.
        wallpaperPreview.renderer.setScreenshotListener(new GlitterWallpaperRenderer.ScreenshotListener() {
            @Override
            public void onBitmapReady(final Bitmap bitmap) {
                // Once the last frame has been taken, any later bitmap is ignored so the list does
                // not change during encoding.
                if(finished)return;
                frameReady=true;
                progress=progress+1;
                // The dialog text is changed through runOnUiThread, so the update runs on the main
                // thread whichever thread delivers the bitmap.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int progressPercent=(int)WallpaperUtils.interpolate(42,progress,0.0f,100.0f);
                        progressDialog.setMessage("Please wait preparing gif "+progressPercent+"%");
                    }
                });
                frames.add(bitmap);
                // A bitmap that arrives when frameIndex equals frameCount answers the last
                // request. Requests go out for indexes 0 through 20, so 21 frames are collected.
                // With one encode step per frame, progress reaches 42, the upper bound used for
                // the percentage.
                if(frameIndex==frameCount){
                    finished=true;
                    // Encoding and writing run on a separate thread so the main thread stays free
                    // while the dialog is showing.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Directory that holds the shared gif
                            gifFile = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
                            gifFile.mkdirs();
                            gifFile = new File(gifFile, "Wallpaper.gif");
                            // An older GIF is removed first, so the new encoding replaces it.
                            if(gifFile.exists()){
                                gifFile.delete();
                            }
                            // Encode the captured frames into the gif
                            GifEncoder gifEncoder=new GifEncoder();
                            try (FileOutputStream outputStream = new FileOutputStream(gifFile)) {
                                gifEncoder.start(outputStream,-1,-1);
                                // Each encoded frame adds 1 to progress, continuing from 21 after
                                // capture up to 42.
                                for(int i=0;i<frames.size();i++){
                                    progress=progress+1;
                                    gifEncoder.addFrame(outputStream,frames.get(i));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int progressPercent=(int)WallpaperUtils.interpolate(42,progress,0.0f,100.0f);
                                            progressDialog.setMessage("Please wait preparing gif "+progressPercent+"%");
                                        }
                                    });
                                }
                                gifEncoder.finish(outputStream);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                // A partial gif is removed, so neither this share nor the next one
                                // sends it.
                                gifFile.delete();
                            }
                            try{
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_TEXT, "Set wallpaper using this amazing app " + getString(R.string.app_name)+". Download it from here.\n" + "https://play.google.com/store/apps/details?id=" + getPackageName());
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gifFile));
                                intent.setType("image/*");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The chooser opens only if the file survived encoding, since the
                                // failure path deletes it.
                                if(gifFile.exists())
                                    startActivity(Intent.createChooser(intent, "Share using"));
                            }catch(Exception e){

                            }
                            progressDialog.dismiss();
                            wallpaperPreview.renderer.lockTilt=false;
                            // A new list replaces the old one, so the next recording starts empty.
                            frames=new ArrayList<>();
                        }
                    }).start();
                }else{
                    // If the runnable already ran, found no frame ready and stopped rescheduling,
                    // this post restarts the chain. If waiting is false, a pending runnable will
                    // see frameReady on its own.
                    if(waiting){
                        handler.postDelayed(frameRunnable,frameDelay);
                    }
                }
            }
        });
        // Created after the listener is registered; the listener uses it only once a recording has
        // started.
        handler=new Handler();
        // Requests the next frame once the previous one has been captured
        frameRunnable=new Runnable() {
            @Override
            public void run() {
                // Scheduling stops once frameCount requests have been made; the listener then
                // detects the last frame.
                if(frameIndex<frameCount){
                    waiting=true;
                    // Without a ready frame, waiting stays true and nothing is posted, so the next
                    // bitmap resumes the loop. Requests are therefore at least 400 ms apart, and
                    // 20 gaps take at least 8000 ms.
                    if(frameReady){
                        frameReady=false;
                        waiting=false;
                        frameIndex=frameIndex+1;
                        wallpaperPreview.renderer.screenshotRequested=true;
                        handler.postDelayed(frameRunnable,frameDelay);
                    }
                }
            }
        };
    }

    /**
     * Releases the preview renderer and deletes the GIF, so a recording lasts only as long as this
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        wallpaperPreview.releaseRenderer();
        deleteGifFile();
    }

    /**
     * Paired with resumeRendering in onResume, so the preview renders only while the activity is
     * in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        wallpaperPreview.pauseRendering();
    }

    /**
     * The immersive flags are applied again each time the window regains focus, for example after
     * a dialog or another activity closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        String rationalePermission="";
        boolean permissionDenied=false,permissionGranted=false;
        // permissionDenied is set if any result was denied, and rationalePermission holds the last
        // denied permission. permissionGranted reflects only the final entry of grantResults.
        for (int i = 0; i < grantResults.length; i++) {
            permissionGranted=grantResults[i]==PackageManager.PERMISSION_GRANTED;
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                permissionDenied=true;
                rationalePermission=permissions[i];
            }
        }

        if (permissionDenied) {
            // No rationale is expected for the denied permission, so the app's own permission
            // dialog is shown instead of the retry prompt.
            if(!shouldShowRequestPermissionRationale(rationalePermission)){
                WallpaperUtils.showPermissionDialog(this);
            }else{
                // RE-TRY asks again for the same permissions with the same request code, so a
                // grant still reaches the share retry below.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permission Denied");
                builder.setMessage("Without this permission the app is unable to share wallpaper");
                builder.setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        WallpaperUtils.checkPermissions(GlitterSetWallpaperActivity.this, permissions,requestCode);
                    }
                });
                builder.show();
            }
        }
        // After a grant for request 101, share is clicked again after 500 ms. checkPermissions
        // then starts the recording.
        if(permissionGranted && requestCode==101){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    shareButton.callOnClick();
                }
            },500);
        }
    }

    /**
     * Restarts the preview rendering that onPause stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        wallpaperPreview.resumeRendering();
    }
}
