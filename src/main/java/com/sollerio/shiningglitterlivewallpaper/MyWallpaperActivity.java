/*
 * Lists the user's own glitter wallpapers from the MyWallpaper data folder as a two-column grid,
 * lets the user select and delete them, and runs the flow that creates a new one. Creation passes
 * through request codes in order: 101 for a gallery pick or 102 for a camera capture, then 103 for
 * the crop, then 104 for glitter selection. After that the cropped bitmap is saved as a JPEG and
 * the set-wallpaper screen opens. Bitmaps move between screens through the static
 * CropActivity.currentBitmap, not through intents. wallpaperPaths and selectedFlags are parallel
 * lists indexed by grid position, and the selection bar's visibility marks whether selection mode
 * is on.
 */
package com.sollerio.shiningglitterlivewallpaper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.sollerio.shiningglitterlivewallpaper.common.AssetUnzipTask;
import com.sollerio.shiningglitterlivewallpaper.common.GlitterDatabase;
import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.GlitterWallpaperRenderer;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.SparkleWallpaperRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;

public class MyWallpaperActivity extends AppCompatActivity
{
    /**
     * Absolute paths of the listed wallpapers, newest first. Index i here matches index i of
     * selectedFlags and adapter position i.
     */
    ArrayList<String> wallpaperPaths;
    RecyclerView recyclerView;
    LinearLayout emptyView;
    ImageView createButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallpaper);

        // Initialises the Mobile Ads SDK with the app id from resources before the banner below
        // requests an ad.
        MobileAds.initialize(this, getString(R.string.shining_app_id));

        /*Adview*/
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // An image kept under this name is the one moved aside when a wallpaper in live use is
        // deleted. loadWallpapers skips it so it never appears in the grid.
        maskFile = new File(WallpaperUtils.dataDir, "MyWallpaper/MyPhotoRemove.png");

        database = new GlitterDatabase(this);

        backButton = findViewById(R.id.ivBack);
        selectModeButton = findViewById(R.id.ivSl);
        selectionBar = findViewById(R.id.llSl);
        selectAllButton = findViewById(R.id.ivSl2);
        deleteButton = findViewById(R.id.ivDel);
        recyclerView = findViewById(R.id.rcMyWallpaper);
        // Two columns. WallpaperViewHolder sizes each thumbnail to half the screen width.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        emptyView = findViewById(R.id.llEmpty);
        createButton = findViewById(R.id.ivCreateWallpaper);

        // Each button gets its own listener instance, but they all share one logic, which tells
        // buttons apart by comparing the clicked view with these fields.
        backButton.setOnClickListener(createClickListener());
        selectModeButton.setOnClickListener(createClickListener());
        selectAllButton.setOnClickListener(createClickListener());
        deleteButton.setOnClickListener(createClickListener());
        createButton.setOnClickListener(createClickListener());

        loadWallpapers();
    }

    /**
     * Syncs the select-all icon and the delete button with selectedCount. The tag is the state the
     * select-all handler reads: "1" when every item is selected and "0" otherwise. With three
     * wallpapers, selecting all three sets tag "1" and the checked icon, while selecting two of
     * three sets "0". The delete button shows whenever the count is above zero.
     */
    private void refreshSelectionUi()
    {
        if (selectedCount == selectedFlags.size()) {
            selectAllButton.setTag("1");
            selectAllButton.setImageResource(R.drawable.ic_chk_1);
        } else {
            selectAllButton.setTag("0");
            selectAllButton.setImageResource(R.drawable.ic_chk_0);
        }
        deleteButton.setVisibility(selectedCount > 0 ? View.VISIBLE : View.GONE);
    }


    /**
     * Rebuilds both lists from the MyWallpaper folder, installs a fresh adapter, and switches
     * between the grid and the empty state. It runs after deletes and after saving a new image,
     * and every call resets each selection flag to false.
     */
    private void loadWallpapers()
    {
        wallpaperPaths = new ArrayList<>();
        selectedFlags = new ArrayList<>();

        File myWallpaperDir = new File(WallpaperUtils.dataDir, "MyWallpaper");
        if (myWallpaperDir.exists())
        {
            // requireNonNull turns a failed directory listing into a NullPointerException instead
            // of an empty grid.
            for (File f : Objects.requireNonNull(myWallpaperDir.listFiles()))
            {
                // Skips the preserved in-use image so it cannot be shown, selected or deleted from
                // here.
                if (maskFile.exists() && maskFile.getAbsolutePath().equalsIgnoreCase(f.getAbsolutePath()))
                {
                    continue;
                }
                wallpaperPaths.add(f.getAbsolutePath());
                selectedFlags.add(false);
            }
        }

        // Sorts paths by last-modified time ascending. The comparator returns only the sign of the
        // long difference instead of casting it to int, which could overflow. Only the paths are
        // reordered, and the lists stay aligned because every flag is still false at this point.
        Collections.sort(wallpaperPaths, new Comparator<String>()
        {
            @Override
            public int compare(String o1, String o2)
            {
                long l = new File(o1).lastModified() - new File(o2).lastModified();
                if (l > 0) {
                    return 1;
                }
                if (l == 0) {
                    return 0;
                }
                return -1;
            }
        });

        // Turns the ascending order into newest first. Files modified at times 100 and 200 sort to
        // [100, 200] and then reverse to [200, 100].
        Collections.reverse(wallpaperPaths);

        // A new adapter makes every cell rebind against the rebuilt lists.
        recyclerView.setAdapter(new WallpaperAdapter());

        // With no wallpapers, the grid and the select button are hidden, and the empty message and
        // the create button are shown.
        if (wallpaperPaths.isEmpty())
        {
            recyclerView.setVisibility(View.GONE);
            selectModeButton.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            createButton.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
            createButton.setVisibility(View.GONE);
            selectModeButton.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Name of the image being created. It is set when the crop returns (103) and read later by the
     * glitter-screen intent and by the save task (104).
     */
    String photoName;
    ImageView backButton;
    ImageView selectModeButton;
    LinearLayout selectionBar;
    ImageView selectAllButton;
    ImageView deleteButton;
    GlitterDatabase database;
    /**
     * Number of true entries in selectedFlags. The checkbox, select-all and select-mode handlers
     * keep it by hand instead of recounting the flags.
     */
    int selectedCount = 0;
    ArrayList<Boolean> selectedFlags;
    File maskFile;

    /**
     * Builds the shared click handler. Back leaves selection mode or the screen, select-mode
     * enters selection mode, select-all toggles every flag, delete confirms and removes files, and
     * create offers gallery or camera. Back, select-mode and select-all fall through to the final
     * notifyDataSetChanged so cells rebind and show or hide their checkboxes. Delete and create
     * return early.
     */
    private View.OnClickListener createClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (view == backButton)
                {
                    // Outside selection mode the back button acts like system back. Inside it, the
                    // bar closes and every flag is cleared.
                    if (selectionBar.getVisibility() != View.VISIBLE) {
                        onBackPressed();
                        return;
                    }
                    selectionBar.setVisibility(View.GONE);
                    selectModeButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.GONE);
                    for (int i = 0; i < selectedFlags.size(); i++) {
                        selectedFlags.set(i, false);
                    }
                }
                else if (view == selectModeButton)
                {
                    // Selection mode starts with nothing selected. refreshSelectionUi then hides
                    // delete and, when the list is nonempty, sets the tag to "0".
                    selectModeButton.setVisibility(View.GONE);
                    selectionBar.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.GONE);
                    selectedCount = 0;
                    refreshSelectionUi();
                }
                else if (view == selectAllButton)
                {
                    // Tag "0" means not everything is selected, so this click selects everything;
                    // tag "1" clears everything. The tag is read before refreshSelectionUi
                    // overwrites it, so the count and the flags follow the same state.
                    if (selectAllButton.getTag().toString().equals("0")) {
                        selectedCount = wallpaperPaths.size();
                    } else {
                        selectedCount = 0;
                    }
                    for (int i = 0; i < selectedFlags.size(); i++) {
                        selectedFlags.set(i, selectAllButton.getTag().toString().equals("0"));
                    }
                    refreshSelectionUi();
                }
                else if (view == deleteButton)
                {
                    // Checks the flags rather than selectedCount, so the prompt opens only when at
                    // least one flag is actually set.
                    boolean noneSelected = true;
                    for (boolean selected : selectedFlags)
                    {
                        if (selected)
                        {
                            noneSelected = false;
                            break;
                        }
                    }

                    if (noneSelected)
                    {
                        Toast.makeText(MyWallpaperActivity.this, "Please select a wallpaper", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MyWallpaperActivity.this);
                    dialogBuilder.setCancelable(false);
                    // The message uses the plural wording when the count is above one.
                    dialogBuilder.setMessage("Are you sure you want to delete " + (selectedCount > 1 ? "all selected wallpapers?" : "wallpaper?"));
                    dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            File selectedFile;
                            HashMap<String, Integer> glitterValues;
                            // Walks the flags by index, so wallpaperPaths must still line up with
                            // selectedFlags here; both are cleared only after the loop. Each
                            // image's mask lives under Mask/ with the same file name.
                            for (int i = 0; i < selectedFlags.size(); i++) {
                                if (selectedFlags.get(i))
                                {
                                    selectedFile = new File(wallpaperPaths.get(i));
                                    File selectedMaskFile = new File(WallpaperUtils.dataDir, "Mask/" + selectedFile.getName());

                                    if (selectedFile.exists())
                                    {
                                        // When the image is the current background and this app's
                                        // glitter service is the active live wallpaper, the
                                        // running wallpaper still uses it. The image is then
                                        // renamed to MyPhotoRemove.png and its glitter name,
                                        // values and parallax are copied to that name. The
                                        // background path is pointed at it, its mask moves to
                                        // Mask/MyPhotoRemove.png, and the renderer is flagged to
                                        // reload.
                                        if (WallpaperUtils.getBackgroundImage().equals(selectedFile.getAbsolutePath())) {
                                            WallpaperInfo wallpaperInfo =
                                                    ((WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE)).getWallpaperInfo();

                                            if (wallpaperInfo != null &&
                                                    wallpaperInfo.getServiceName().equals(getPackageName() + ".wallpaper.GlitterWallpaperService")) {
                                                File newImageFile = new File(WallpaperUtils.dataDir, "MyWallpaper/MyPhotoRemove.png");
                                                // Any earlier preserved image is replaced, so at
                                                // most one is kept at a time.
                                                if (newImageFile.exists()) {
                                                    //noinspection ResultOfMethodCallIgnored
                                                    newImageFile.delete();
                                                }
                                                selectedFile.renameTo(newImageFile);
                                                database.saveGlitter(newImageFile.getName(), database.getGlitterName(selectedFile.getName()));
                                                glitterValues = database.getGlitterValues(selectedFile.getName());
                                                database.saveGlitterValues(newImageFile.getName(), glitterValues.get("speed"), glitterValues.get("size"), glitterValues.get("density"), glitterValues.get("densityProgress"), database.getParallax(selectedFile.getName()));
                                                WallpaperUtils.setBackgroundImage(newImageFile.getAbsolutePath());
                                                File newMaskFile = new File(WallpaperUtils.dataDir, "Mask/MyPhotoRemove.png");
                                                if (newMaskFile.exists()) {
                                                    //noinspection ResultOfMethodCallIgnored
                                                    newMaskFile.delete();
                                                }
                                                if (selectedMaskFile.exists()) {
                                                    selectedMaskFile.renameTo(newMaskFile);
                                                }
                                                SparkleWallpaperRenderer.reloadPending = true;
                                            }
                                        }
                                        //noinspection ResultOfMethodCallIgnored
                                        selectedFile.delete();
                                        //noinspection ResultOfMethodCallIgnored
                                        selectedMaskFile.delete();
                                        // Database rows are keyed by file name and removed in both
                                        // cases, because a preserved image's settings were copied
                                        // under its new name. After a successful rename, the
                                        // delete calls above find no file left at the old path.
                                        database.deleteGlitter(selectedFile.getName());
                                        database.deleteGlitterValues(selectedFile.getName());

                                        // Removes the media store row whose _data column holds
                                        // this file's path. It tries the canonical path first and,
                                        // if no row was deleted and the absolute path differs,
                                        // tries that as well, so an entry recorded under either
                                        // form is matched.
                                        ContentResolver resolver = getContentResolver();
                                        String deletedPath;
                                        try {
                                            deletedPath = selectedFile.getCanonicalPath();
                                        } catch (IOException ignored) {
                                            deletedPath = selectedFile.getAbsolutePath();
                                        }

                                        Uri mediaUri = MediaStore.Files.getContentUri("external");
                                        int deleted = resolver.delete(mediaUri, "_data=?", new String[]{deletedPath});

                                        if (deleted == 0) {
                                            String absolutePath = selectedFile.getAbsolutePath();
                                            if (!absolutePath.equals(deletedPath)) {
                                                resolver.delete(mediaUri, "_data=?", new String[]{absolutePath});
                                            }
                                        }
                                    }
                                }
                            }
                            // Empties the lists and refreshes the grid before the reload, so no
                            // cell binds against stale indexes in between.
                            wallpaperPaths.clear();
                            selectedFlags.clear();
                            //noinspection ConstantConditions
                            recyclerView.getAdapter().notifyDataSetChanged();
                            selectModeButton.setVisibility(View.GONE);

                            // The selection bar is still visible here, so this runs the back
                            // branch: it closes selection mode instead of leaving the screen.
                            backButton.callOnClick();
                            Toast.makeText(MyWallpaperActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
                            loadWallpapers();
                            // RESULT_OK tells the calling screen that wallpapers were removed.
                            setResult(RESULT_OK);
                        }
                    });
                    dialogBuilder.setNegativeButton("No", null);
                    dialogBuilder.show();
                    return;
                }
                else if (view == createButton)
                {
                    // Shows an untitled popup with gallery, camera and close. Any of the three
                    // dismisses it, after starting its action if it has one.
                    final Dialog dialog = new Dialog(MyWallpaperActivity.this);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_select_image);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                    ImageView closeButton = dialog.findViewById(R.id.ivClose);
                    final ImageView galleryButton = dialog.findViewById(R.id.ivGallery);
                    final ImageView cameraButton = dialog.findViewById(R.id.ivCamera);

                    View.OnClickListener listener = new View.OnClickListener() {
                        public void onClick(View view) {
                            if (view == galleryButton)
                            {
                                openGallery();
                            }
                            else if (view == cameraButton)
                            {
                                openCamera();
                            }

                            dialog.dismiss();
                        }
                    };

                    closeButton.setOnClickListener(listener);
                    galleryButton.setOnClickListener(listener);
                    cameraButton.setOnClickListener(listener);
                    dialog.show();
                    return;
                }
                //noinspection ConstantConditions
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        };
    }

    /**
     * Camera output location, kept in fields because the result arrives in onActivityResult after
     * the camera app returns.
     */
    private File cameraFile;
    private Uri cameraUri;

    /**
     * Proceeds only when WallpaperUtils.checkPermissions reports write access. The same 102 is
     * matched in onRequestPermissionsResult to reopen the camera after a grant.
     */
    private void openCamera()
    {
        if (WallpaperUtils.checkPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102))
        {
            // The camera writes the full-size photo to photo.jpg at the external storage root. The
            // 102 result reads it back and then deletes it.
            cameraFile = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
            cameraUri = Uri.fromFile(cameraFile);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            startActivityForResult(cameraIntent, 102);
        }
    }

    /**
     * Gallery counterpart of openCamera. Code 101 is used both for the permission check and for
     * the pick result.
     */
    private void openGallery()
    {
        if (WallpaperUtils.checkPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101))
        {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 101);
        }
    }

    /**
     * Drives the creation chain. 101 decodes the picked image off the main thread and 102 decodes
     * the camera file; both put a mutable copy in CropActivity.currentBitmap and open the crop
     * screen as 103. 103 names the new image and opens glitter selection as 104, unpacking bundled
     * data first if that has not been done. 104 saves the cropped bitmap. Any result other than
     * RESULT_OK does nothing.
     */
    @SuppressLint("StaticFieldLeak")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 101)
            {
                final Uri uri = intent.getData();
                new AsyncTask<Void, Void, Void>()
                {
                    Bitmap bitmap;
                    ProgressDialog progressDialog;

                    protected Void doInBackground(Void... voids)
                    {
                        try
                        {
                            // A full-size decode of a large photo can throw OutOfMemoryError,
                            // which is caught together with exceptions.
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        } catch (Exception | OutOfMemoryError e)
                        {
                            try
                            {
                                // Retries at 1/8 of each dimension, which is 1/64 of the pixels: a
                                // 4000x3000 photo decodes as 500x375. If this also fails, bitmap
                                // stays null and onPostExecute shows the invalid-image toast.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 8;
                                bitmap = WallpaperUtils.decodeBitmapFromUri(getContentResolver(), uri, options);
                            } catch (Exception e2)
                            {
                                bitmap = null;
                            }
                        }
                        if (WallpaperUtils.getRealPathFromUri(MyWallpaperActivity.this, uri) != null)
                        {
                            try
                            {
                                bitmap = WallpaperUtils.fixOrientation(MyWallpaperActivity.this, bitmap, uri);
                            } catch (IOException e3)
                            {
                                e3.printStackTrace();
                            }
                        }
                        return null;
                    }

                    protected void onPostExecute(Void aVoid)
                    {
                        super.onPostExecute(aVoid);
                        progressDialog.dismiss();
                        if (bitmap == null)
                        {
                            Toast.makeText(MyWallpaperActivity.this, "Invalid image", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A mutable copy is handed over so the crop screen gets a bitmap it can
                        // edit.
                        CropActivity.currentBitmap = bitmap.copy(bitmap.getConfig(), true);
                        startActivityForResult(new Intent(MyWallpaperActivity.this, CropActivity.class), 103);
                    }

                    protected void onPreExecute()
                    {
                        super.onPreExecute();
                        progressDialog = new ProgressDialog(MyWallpaperActivity.this);
                        progressDialog.setMessage("Please wait");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }.execute();
            } else if (requestCode == 102)
            {
                try
                {
                    // The photo file is deleted only after the bitmap has been decoded and handed
                    // to CropActivity. Any exception before that shows the invalid-image toast.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), cameraUri);
                    if (cameraUri != null)
                    {
                        bitmap = WallpaperUtils.fixOrientation(MyWallpaperActivity.this, bitmap, cameraUri);
                    }
                    CropActivity.currentBitmap = bitmap.copy(bitmap.getConfig(), true);
                    startActivityForResult(new Intent(MyWallpaperActivity.this, CropActivity.class), 103);
                    if (cameraFile != null)
                    {
                        //noinspection ResultOfMethodCallIgnored
                        cameraFile.delete();
                    }
                } catch (Exception e)
                {
                    Toast.makeText(this, "Invalid image", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 103)
            {
                // The millisecond timestamp keeps names unique, as in MyPhoto-<millis>.jpg. As the
                // newest file, it sorts first in loadWallpapers.
                photoName = "MyPhoto-" + System.currentTimeMillis() + ".jpg";
                // isSaveData records whether Data.zip has been unpacked. The first time,
                // AssetUnzipTask extracts it and its completion callback sets the flag, so the
                // glitter screen opens only after extraction finishes.
                if (WallpaperUtils.isSaveData())
                {
                    Intent glitterIntent = new Intent(MyWallpaperActivity.this, SelectGlitterActivity.class);
                    glitterIntent.putExtra("iNm", photoName);
                    startActivityForResult(glitterIntent, 104);
                } else
                {
                    new AssetUnzipTask(this, "Data.zip", "zbdfdcdluyeae0663xg0u", new AssetUnzipTask.OnCompleteListener()
                    {
                        public void onComplete()
                        {
                            WallpaperUtils.setSaveData(true);
                            Intent glitterIntent = new Intent(MyWallpaperActivity.this, SelectGlitterActivity.class);
                            glitterIntent.putExtra("iNm", photoName);
                            startActivityForResult(glitterIntent, 104);
                        }
                    }).execute();
                }
            } else if (requestCode == 104)
            {
                // Saves the cropped bitmap to MyWallpaper/photoName in the background, then
                // refreshes the grid and opens the set-wallpaper screen for it.
                new AsyncTask<Void, Void, Boolean>()
                {
                    Bitmap photo;
                    File imageFile;
                    ProgressDialog progressDialog;

                    protected Boolean doInBackground(Void... voids)
                    {
                        // The folder is created first because FileOutputStream does not create
                        // missing directories.
                        imageFile = new File(WallpaperUtils.dataDir, "MyWallpaper");
                        if (!imageFile.exists())
                        {
                            //noinspection ResultOfMethodCallIgnored
                            imageFile.mkdirs();
                        }
                        imageFile = new File(imageFile, photoName);
                        try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile))
                        {
                            // JPEG at quality 100. A failed write or any exception returns false
                            // and shows the toast asking for another image.
                            if (!photo.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream))
                            {
                                return false;
                            }
                            fileOutputStream.flush();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    }

                    protected void onPostExecute(Boolean result)
                    {
                        super.onPostExecute(result);
                        if (result)
                        {
                            loadWallpapers();
                            // Points the renderer at the new file and flags a reload, so the
                            // set-wallpaper screen shows this image.
                            GlitterWallpaperRenderer.currentImagePath = imageFile.getAbsolutePath();
                            GlitterWallpaperRenderer.reloadRequested = true;
                            Intent intent = new Intent(MyWallpaperActivity.this, GlitterSetWallpaperActivity.class);
                            startActivity(intent);
                        } else
                        {
                            Toast.makeText(MyWallpaperActivity.this, "Please select another image", Toast.LENGTH_SHORT).show();
                        }
                        progressDialog.dismiss();
                    }

                    protected void onPreExecute()
                    {
                        super.onPreExecute();
                        try
                        {
                            progressDialog = new ProgressDialog(MyWallpaperActivity.this);
                            progressDialog.setMessage("Please wait");
                            progressDialog.setCancelable(true);
                            progressDialog.show();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // Reads the cropped bitmap on the main thread before doInBackground
                        // compresses it.
                        photo = CropActivity.currentBitmap;
                    }
                }.execute();
            }
        }
    }

    /**
     * In selection mode, system back only closes selection, through the back button handler.
     */
    public void onBackPressed()
    {
        if (selectionBar.getVisibility() == View.VISIBLE) {
            backButton.callOnClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles both storage requests, 101 for the gallery and 102 for the camera. A denial either
     * opens the general permission dialog or explains the need and offers a retry. A grant reruns
     * the action that asked.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String permission = "";
        boolean deny = false;
        boolean granted = false;
        for (int i = 0; i < grantResults.length; i++)
        {
            // granted reflects only the last result. With an empty array, as after an
            // interrupted request, neither flag is set and nothing happens.
            granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            // permission keeps the last denied entry, which is the one the rationale check below
            // uses.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
            {
                deny = true;
                permission = permissions[i];
            }
        }
        if (deny)
        {
            // shouldShowRequestPermissionRationale returns false after the user has chosen not to
            // be asked again. In that case the app cannot prompt, so WallpaperUtils' permission
            // dialog is shown instead.
            if (!shouldShowRequestPermissionRationale(permission)) {
                WallpaperUtils.showPermissionDialog(MyWallpaperActivity.this);
            } else {
                String message;
                if (requestCode == 102) {
                    message = "Without this permission the app is unable to open camera";
                } else {
                    message = "Without this permission the app is unable to select photo from gallery";
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(MyWallpaperActivity.this);
                dialog.setTitle("Permission Denied");
                dialog.setMessage(message);
                dialog.setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        // RE-TRY checks again with the same permissions and request code, which
                        // leads back into this method.
                        WallpaperUtils.checkPermissions(MyWallpaperActivity.this, permissions, requestCode);
                    }
                });
                dialog.show();
            }
        }
        if(granted) {
            if(requestCode == 101) {
               openGallery();
            }else if(requestCode == 102){
               openCamera();
            }
        }
    }

    /**
     * Binds each path to a grid cell with a Glide thumbnail and a checkbox that shows only in
     * selection mode. A tap on the tile either toggles selection or opens the set-wallpaper
     * screen.
     */
    private class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder>
    {
        @NonNull
        @Override
        public WallpaperViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new WallpaperViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_wallpaper, parent, false));
        }

        /**
         * The last cell gets an 8dp bottom margin and all others get none. The margin is set on
         * every bind because recycled cells keep their old layout params.
         */
        @Override
        public void onBindViewHolder(@NonNull final WallpaperViewHolder holder, final int position) {
            ((RelativeLayout.LayoutParams) holder.frame.getLayoutParams()).bottomMargin = position == wallpaperPaths.size() - 1 ? WallpaperUtils.dpToPx(8) : 0;
            Glide.with(MyWallpaperActivity.this).load(wallpaperPaths.get(position)).into(holder.thumbnail);

            // Cells copy the selection bar's visibility, which is why the handlers call
            // notifyDataSetChanged after entering or leaving selection mode.
            holder.selectionIcon.setVisibility(selectionBar.getVisibility());
            holder.checkBox.setVisibility(selectionBar.getVisibility());
            holder.checkBox.setImageResource(selectedFlags.get(position) ? R.drawable.ic_chk_1 : R.drawable.ic_chk_0);

            View.OnClickListener clickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    // In selection mode a tap on the tile toggles the checkbox. Otherwise, once
                    // clickPending is set, taps within 1000 ms of the last open are dropped, so a
                    // quick double tap starts only one set-wallpaper screen.
                    if (view == holder.setButton) {
                        if (holder.checkBox.getVisibility() == View.VISIBLE) {
                            holder.checkBox.callOnClick();
                        } else if (SystemClock.elapsedRealtime() - lastClickTime < 1000 && clickPending) {
                        } else {
                            lastClickTime = SystemClock.elapsedRealtime();
                            clickPending = true;
                            GlitterWallpaperRenderer.currentImagePath = wallpaperPaths.get(position);
                            GlitterWallpaperRenderer.reloadRequested = true;
                            Intent intent = new Intent(MyWallpaperActivity.this, GlitterSetWallpaperActivity.class);
                            startActivity(intent);
                        }
                    } else if (view == holder.checkBox) {
                        // Flips the flag and moves selectedCount by one to match, then redraws the
                        // select-all state and every cell.
                        selectedFlags.set(position, !selectedFlags.get(position));
                        selectedCount = selectedFlags.get(position) ? selectedCount + 1 : selectedCount - 1;
                        refreshSelectionUi();
                        notifyDataSetChanged();
                    }
                }
            };
            holder.setButton.setOnClickListener(clickListener);
            holder.checkBox.setOnClickListener(clickListener);
        }

        @Override
        public int getItemCount()
        {
            return wallpaperPaths.size();
        }

        /**
         * Holds the cell's views. Its constructor fixes the thumbnail height once per inflated
         * cell, not on each bind.
         */
        private class WallpaperViewHolder extends RecyclerView.ViewHolder
        {
            ImageView checkBox;
            ImageView setButton;
            ImageView selectionIcon;
            ImageView thumbnail;
            FrameLayout frame;

            public WallpaperViewHolder(View itemView)
            {
                super(itemView);

                frame = itemView.findViewById(R.id.fl1);
                thumbnail = itemView.findViewById(R.id.iv1);
                setButton = itemView.findViewById(R.id.iv2);
                selectionIcon = itemView.findViewById(R.id.iv3);
                checkBox = itemView.findViewById(R.id.iv4);

                // Each thumbnail is half the screen width minus 8dp, with height at a 720:950
                // ratio. On a screen 1080 pixels wide where dpToPx(8) gives 24, the width is 540 -
                // 24 = 516 and the height is 516 * 950 / 720 = 680 after integer division.
                // Multiplying before dividing keeps truncation to a single step.
                int imageWidth = (getResources().getDisplayMetrics().widthPixels / 2) - WallpaperUtils.dpToPx(8);
                thumbnail.getLayoutParams().height = imageWidth * 950 / 720;
            }
        }
    }

    /**
     * Elapsed-realtime timestamp of the last tile tap that opened the set-wallpaper screen, plus a
     * flag that such an open has happened. Together they drop repeat taps within one second.
     */
    private long lastClickTime = 0;
    private boolean clickPending = false;
    private AdView adView;
}
