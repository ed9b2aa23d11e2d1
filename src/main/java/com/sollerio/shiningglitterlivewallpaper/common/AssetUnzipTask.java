/*
 * The task runs in three steps. onPreExecute shows a dialog on the UI thread that the user cannot
 * dismiss. doInBackground copies the asset to a cache file and extracts it with zip4j.
 * onPostExecute closes the dialog and either calls the listener or shows a toast. It uses
 * WallpaperUtils.dataDir as the target folder, so a WallpaperUtils instance must have been created
 * before the task runs.
 */
package com.sollerio.shiningglitterlivewallpaper.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extracts a password-protected zip from the assets into WallpaperUtils.dataDir behind a "Please
 * wait" dialog, then calls the listener. On failure it shows a toast and does not call it.
 */
public class AssetUnzipTask extends AsyncTask<Void, Void, Boolean> {

    public interface OnCompleteListener {
        void onComplete();
    }

    private final Context context;
    private final String assetName;
    private final String password;
    private final OnCompleteListener listener;
    /**
     * Set in onPreExecute and dismissed in onPostExecute, both on the UI thread.
     */
    private ProgressDialog progressDialog;

    public AssetUnzipTask(Context context, String assetName, String password, OnCompleteListener listener) {
        this.context = context;
        this.assetName = assetName;
        this.password = password;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // zip4j reads from a file, so the asset is copied to the cache first.
        File zip = new File(context.getCacheDir(), assetName);
        try {
            // The try-with-resources block closes both streams before zip4j opens the copy, so the
            // cache file is complete when it is read.
            try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(zip)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            // Any exception from the copy or the extraction, such as a bad password, makes the
            // task return false.
            new ZipFile(zip, password.toCharArray()).extractAll(WallpaperUtils.dataDir);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Removes the cache copy whether extraction succeeded or not.
            zip.delete();
        }
    }

    @Override
    protected void onPostExecute(Boolean extracted) {
        progressDialog.dismiss();
        // Unboxing cannot fail here, because doInBackground only returns true or false.
        if (extracted) {
            listener.onComplete();
        } else {
            Toast.makeText(context, "Unable to load data, please try again", Toast.LENGTH_SHORT).show();
        }
    }
}
