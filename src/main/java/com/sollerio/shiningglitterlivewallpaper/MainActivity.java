/*
 * Home screen of a glitter wallpaper app. One debounced click handler routes four image buttons:
 * ready-made wallpapers, creating a wallpaper from a photo, the user's saved wallpapers, and an
 * overflow menu. Creating runs as a chain of result codes. A gallery pick (101) or camera shot
 * (102) is decoded and oriented, then cropped (103), given glitter (104), and saved as a JPEG
 * before the set-wallpaper screen opens. Bitmaps pass between screens through the static
 * CropActivity.currentBitmap, and the extracted-assets flag in WallpaperUtils means Data.zip is
 * unzipped only when that flag is unset. Back presses show a rating prompt until the stored rate
 * count reaches 3, then open the exit screen.
 */
package com.sollerio.shiningglitterlivewallpaper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.sollerio.shiningglitterlivewallpaper.common.AssetUnzipTask;
import com.sollerio.shiningglitterlivewallpaper.common.GlitterNotification;
import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.GlitterWallpaperRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

	/**
	 * The shared click listener tells these four buttons apart by reference comparison with the
	 * clicked view.
	 */
	ImageView moreButton;
	ImageView wallpaperButton;
	ImageView createButton;
	ImageView myWallpapersButton;
	/**
	 * Parent-relative bounds of the view pressed last, captured on ACTION_DOWN and read on later
	 * MOVE/UP events to detect the finger leaving it.
	 */
	Rect touchBounds;
	/**
	 * Cleared by either button of the back-press rating prompt, so later back presses in this
	 * activity instance go straight to the exit screen.
	 */
	boolean showRateDialog = true;
	/**
	 * Camera output location, set in launchCamera and read when result 102 arrives; the file is
	 * deleted once its bitmap has been copied.
	 */
	private Uri cameraImageUri;
	private File cameraImageFile;


	/**
	 * Menu items carry only titles, and the click listener dispatches by comparing those same
	 * strings, so the titles here and below must match.
	 */
	private void showPopupMenu() {
		PopupMenu popup = new PopupMenu(this, moreButton);

		popup.getMenu().add("Rate App");
		popup.getMenu().add("Share App");
		popup.getMenu().add("Privacy Policy");


		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {


				if (item.getTitle().equals("Rate App")) {
					// Unlike the back-press prompt, this rating dialog hides the "later" button
					// and closes on an outside touch.
					final Dialog dialog = new Dialog(MainActivity.this);
					dialog.setCanceledOnTouchOutside(true);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.popup_rate);
					dialog.getWindow().setBackgroundDrawableResource(
							android.R.color.transparent);

					dialog.findViewById(R.id.ivLater).setVisibility(View.GONE);

					final TextView rateNow = dialog.findViewById(R.id.ivRateNow);
					rateNow.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							dialog.dismiss();
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
									+ getPackageName()));
							startActivity(browserIntent);
						}
					});

					// Purely visual press feedback; returning false leaves the event unconsumed so
					// the click listener above still fires.
					rateNow.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {

							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
								rateNow.setBackgroundColor(getResources().getColor(R.color.rate_0));
								rateNow.setTextColor(Color.BLACK);
							} else if ((event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) && (!touchBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()) || event.getAction() == MotionEvent.ACTION_UP)) {
								rateNow.setBackgroundColor(getResources().getColor(R.color.rate_1));
								rateNow.setTextColor(Color.WHITE);
							}

							return false;
						}
					});

					dialog.show();
				} else if (item.getTitle().equals("Share App")) {
					// Sends the store link as plain text to any ACTION_SEND handler, with no
					// chooser.
					Intent sharingIntent = new Intent();
					sharingIntent.setAction(Intent.ACTION_SEND);
					sharingIntent.putExtra(Intent.EXTRA_TEXT, "Try this amazing app. Download it from here.\nhttp://play.google.com/store/apps/details?id=" + getPackageName());
					sharingIntent.setType("text/plain");
					startActivity(sharingIntent);
				}else{
					// Any title other than the two above, which here is "Privacy Policy".
					startActivity(new Intent(MainActivity.this, PrivacyPolicyActivity.class));
				}

				return false;
			}
		});

		popup.show();
	}

	/**
	 * Debounce state shared by every listener createClickListener returns, so the 500 ms window
	 * spans all four buttons.
	 */
	private long lastClickTime = 0;
	private boolean clickLocked = false;

	private View.OnClickListener createClickListener() {

		return new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Ignore repeated taps within 500 ms
				if (SystemClock.elapsedRealtime() - lastClickTime < 500 && clickLocked)
					return;

				// With clickLocked set, a tap at 1000 ms followed by one at 1300 ms is dropped,
				// while one at 1600 ms is handled.
				lastClickTime = SystemClock.elapsedRealtime();
				clickLocked = true;

				if (v == wallpaperButton) {
					// When the assets are missing, Data.zip is extracted first. The completion
					// callback sets the flag and clicks the button again, and that second pass
					// opens GlitterBgActivity.
					if (WallpaperUtils.isSaveData()) {
						startActivity(new Intent(MainActivity.this, GlitterBgActivity.class));
					} else {
						new AssetUnzipTask(MainActivity.this, "Data.zip", "zbdfdcdluyeae0663xg0u", new AssetUnzipTask.OnCompleteListener() {
							@Override
							public void onComplete() {
								WallpaperUtils.setSaveData(true);
								// Clearing the lock guarantees the programmatic click passes the
								// guard however soon the unzip finishes.
								clickLocked = false;
								wallpaperButton.callOnClick();
							}
						}).execute();
					}
				} else if (v == createButton) {
					final Dialog dialog = new Dialog(MainActivity.this);
					// The image-source dialog ignores outside touches; the close button shares the
					// listener and only reaches dismiss().
					dialog.setCanceledOnTouchOutside(false);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.popup_select_image);
					dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

					ImageView ivClose = dialog.findViewById(R.id.ivClose);
					final ImageView ivFromGallery = dialog.findViewById(R.id.ivGallery);
					final ImageView ivFromCamera = dialog.findViewById(R.id.ivCamera);


					OnClickListener listener = new OnClickListener() {

						@Override
						public void onClick(View v) {

							// Restarts the debounce window so a tap landing on a home button just
							// after a choice is dropped.
							lastClickTime = SystemClock.elapsedRealtime();

							if (v == ivFromGallery) {

								pickFromGallery();

							} else if (v == ivFromCamera) {

								launchCamera();
							}
							dialog.dismiss();
						}
					};

					ivClose.setOnClickListener(listener);
					ivFromGallery.setOnClickListener(listener);
					ivFromCamera.setOnClickListener(listener);

					dialog.show();

				} else if (v == myWallpapersButton) {
					startActivity(new Intent(MainActivity.this, MyWallpaperActivity.class));
				} else if (v == moreButton) {
					showPopupMenu();
				}
			}
		};
	}


	/**
	 * Request code 102 is used both for the permission check and for the capture, so
	 * onRequestPermissionsResult and onActivityResult both route it back to the camera path.
	 */
	private void launchCamera() {

		if (WallpaperUtils.checkPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102)) {
			cameraImageFile = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
			cameraImageUri = Uri.fromFile(cameraImageFile);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			startActivityForResult(intent, 102);
		}
	}


	/**
	 * Same pattern as launchCamera, using request code 101 for both the permission and the pick.
	 */
	private void pickFromGallery() {

		if (WallpaperUtils.checkPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101)) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 101);
		}
	}

	/**
	 * Sets a daily repeating alarm that broadcasts to GlitterNotification starting at 10:00:00
	 * today. If that time has already passed, AlarmManager fires the first broadcast at once.
	 */
	private void scheduleDailyNotification() {
		new WallpaperUtils(this);
		WallpaperUtils.setNotificationEnabled(true);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 10);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
		// each onCreate replaces the alarm instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(this, GlitterNotification.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, pendingIntent);
	}

	/**
	 * Name chosen when the crop returns (103), then passed to SelectGlitterActivity and used by
	 * the save step (104).
	 */
	String imageName;

	@SuppressLint("StaticFieldLeak")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results from every request are ignored.
		if (resultCode == RESULT_OK) {

			if (requestCode == 101) {

				final Uri selectedImageUri = data.getData();

				// Decoding runs off the UI thread behind a non-cancelable progress dialog, which
				// onPreExecute creates before the background work starts.
				new AsyncTask<Void, Void, Void>() {

					Bitmap bitmap;
					ProgressDialog pd;

					@Override
					protected Void doInBackground(Void... params) {

						try {
							bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
						} catch (Exception | OutOfMemoryError e) {
							try {
								// Fallback after an exception or out-of-memory error: inSampleSize
								// 8 shrinks each dimension eightfold, so 4000×3000 decodes to
								// 500×375, a 64th of the pixels.
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inSampleSize = 8;
								bitmap = WallpaperUtils.decodeBitmapFromUri(getContentResolver(), selectedImageUri, options);
							} catch (Exception e1) {
								bitmap = null;
							}
						}
						// Orientation is corrected only when the Uri resolves to a file path; if
						// fixOrientation throws, the unrotated bitmap is kept.
						String picturePath = WallpaperUtils.getRealPathFromUri(MainActivity.this, selectedImageUri);
						if (picturePath != null) {
							try {
								bitmap = WallpaperUtils.fixOrientation(MainActivity.this, bitmap, selectedImageUri);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						super.onPostExecute(aVoid);
						pd.dismiss();
						if (bitmap == null) {
							Toast.makeText(MainActivity.this, "Invalid image", Toast.LENGTH_SHORT).show();
						} else {
							// A mutable copy goes into the static hand-off field for CropActivity,
							// whose result comes back as 103.
							CropActivity.currentBitmap = bitmap.copy(bitmap.getConfig(), true);
							startActivityForResult(new Intent(MainActivity.this, CropActivity.class), 103);
						}

					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						pd = new ProgressDialog(MainActivity.this);
						pd.setMessage("Please wait");
						pd.setCancelable(false);
						pd.show();
					}
				}.execute();

			} else if (requestCode == 102) {
				try {
					// Any failure here, including a missing image, shows the toast and skips the
					// crop.
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), cameraImageUri);
					if (cameraImageUri != null)
						bitmap = WallpaperUtils.fixOrientation(MainActivity.this, bitmap, cameraImageUri);
					CropActivity.currentBitmap = bitmap.copy(bitmap.getConfig(), true);
					startActivityForResult(new Intent(MainActivity.this, CropActivity.class), 103);
					if (cameraImageFile != null)
						cameraImageFile.delete();
				} catch (Exception e) {
					Toast.makeText(MainActivity.this, "Invalid image", Toast.LENGTH_SHORT).show();
				}

			} else if (requestCode == 103) {

				// A millisecond timestamp keeps names distinct, for example
				// "MyPhoto-<millis>.jpg".
				imageName = "MyPhoto-" + System.currentTimeMillis() + ".jpg";

				// Same extract-once pattern as the wallpaper button; both branches end by opening
				// SelectGlitterActivity for result 104.
				if (WallpaperUtils.isSaveData()) {
					Intent intent = new Intent(MainActivity.this, SelectGlitterActivity.class);
					intent.putExtra("iNm", imageName);
					startActivityForResult(intent, 104);
				} else {
					new AssetUnzipTask(MainActivity.this, "Data.zip", "zbdfdcdluyeae0663xg0u", new AssetUnzipTask.OnCompleteListener() {
						@Override
						public void onComplete() {
							WallpaperUtils.setSaveData(true);
							Intent intent = new Intent(MainActivity.this, SelectGlitterActivity.class);
							intent.putExtra("iNm", imageName);
							startActivityForResult(intent, 104);
						}
					}).execute();
				}
			} else if (requestCode == 104) {

				new AsyncTask<Void, Void, Boolean>() {

					Bitmap bitmap;
					ProgressDialog pd;
					File saveFile;

					@Override
					protected Boolean doInBackground(Void... params) {

						// The result of mkdirs is not checked; if the directory can't be made,
						// opening the stream fails and the save returns false.
						saveFile = new File(WallpaperUtils.dataDir, "MyWallpaper");
						if (!saveFile.exists()) {
							saveFile.mkdirs();
						}
						saveFile = new File(saveFile, imageName);

						try (FileOutputStream out = new FileOutputStream(saveFile)) {
							// JPEG at quality 100. A false return from compress, like any
							// exception, becomes the "select another image" toast.
							if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
								return false;
							}
							out.flush();
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}

						return true;
					}

					@Override
					protected void onPostExecute(Boolean isSuccessful) {
						super.onPostExecute(isSuccessful);

						if (isSuccessful) {
							// The renderer's static path and reload flag are set before the
							// set-wallpaper screen opens, so the renderer picks up the new image.
							GlitterWallpaperRenderer.currentImagePath = saveFile.getAbsolutePath();
							GlitterWallpaperRenderer.reloadRequested = true;
							Intent intent = new Intent(MainActivity.this, GlitterSetWallpaperActivity.class);
							intent.putExtra("isFromHome", true);
							startActivity(intent);
						} else {
							Toast.makeText(MainActivity.this, "Please select another image", Toast.LENGTH_SHORT).show();
						}
						// pd stays null if creating the dialog threw in onPreExecute.
						if (pd != null)
							pd.dismiss();
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						try {
							pd = new ProgressDialog(MainActivity.this);
							pd.setMessage("Please wait");
							pd.setCancelable(true);
							pd.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Reads the shared bitmap on the UI thread, after SelectGlitterActivity
						// has returned.
						bitmap = CropActivity.currentBitmap;
					}
				}.execute();
			}
		}
	}

	/**
	 * super is never called, so back never finishes this activity directly; it shows either the
	 * rating prompt or ExitActivity.
	 */
	@Override
	public void onBackPressed() {

		final Dialog dialog = new Dialog(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_rate);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		final TextView ivLater = dialog.findViewById(R.id.ivLater);
		final TextView ivRateNow = dialog.findViewById(R.id.ivRateNow);

		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				showRateDialog = false;
				dialog.dismiss();

				if (v == ivLater) {

					// Each "later" tap adds one to the stored count. Starting from 0, three taps
					// reach 3 and the prompt stops appearing; "rate now" jumps straight to 3.
					WallpaperUtils.setRate(WallpaperUtils.getRate() + 1);

				} else if (v == ivRateNow) {

					WallpaperUtils.setRate(3);

					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
							+ getPackageName()));
					startActivity(browserIntent);
				}
			}
		};

		ivLater.setOnClickListener(listener);
		ivRateNow.setOnClickListener(listener);

		// For ivLater the normal look is rate_0 on black text and the pressed look is rate_1 on
		// white; ivRateNow uses the reverse.
		OnTouchListener touchListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

					if (v == ivLater) {
						ivLater.setBackgroundColor(getResources().getColor(R.color.rate_1));
						ivLater.setTextColor(Color.WHITE);
					} else if (v == ivRateNow) {
						ivRateNow.setBackgroundColor(getResources().getColor(R.color.rate_0));
						ivRateNow.setTextColor(Color.BLACK);
					}
				} else if ((event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) && (!touchBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()) || event.getAction() == MotionEvent.ACTION_UP)) {
					if (v == ivLater) {
						ivLater.setBackgroundColor(getResources().getColor(R.color.rate_0));
						ivLater.setTextColor(Color.BLACK);
					} else if (v == ivRateNow) {
						ivRateNow.setBackgroundColor(getResources().getColor(R.color.rate_1));
						ivRateNow.setTextColor(Color.WHITE);
					}
				}

				return false;
			}
		};

		ivLater.setOnTouchListener(touchListener);
		ivRateNow.setOnTouchListener(touchListener);


		// Shown only while the stored count is under 3 and no prompt button has been tapped in
		// this instance.
		if (WallpaperUtils.getRate() < 3 && showRateDialog)
			dialog.show();
		else
			startActivity(new Intent(this, ExitActivity.class));
	}

	private AdView bannerAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Initializes the ads SDK with the app id resource before loading the banner.
		MobileAds.initialize(this, getString(R.string.shining_app_id));
		bannerAd = findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		bannerAd.loadAd(adRequest);

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		// Runs on every creation; the alarm is replaced each time rather than stacked.
		scheduleDailyNotification();

		moreButton = findViewById(R.id.ivMore);
		wallpaperButton = findViewById(R.id.ivWallpaper);
		createButton = findViewById(R.id.ivCreate);
		myWallpapersButton = findViewById(R.id.ivMy);

		// Each button gets its own listener instance, but all of them use the activity's debounce
		// fields.
		moreButton.setOnClickListener(createClickListener());
		wallpaperButton.setOnClickListener(createClickListener());
		createButton.setOnClickListener(createClickListener());
		myWallpapersButton.setOnClickListener(createClickListener());
	}

	public static boolean isEnabled = true;
	public static boolean isAppVisible;

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		boolean permissionDenied = false;
		// Holds the name of the last denied permission, which decides the rationale check below.
		String deniedPermission = "";
		boolean allPermissionsGranted = false;

		// Only the last result decides whether the request is treated as granted
		for (int i = 0; i < grantResults.length; i++) {
			// An empty result array, as from an interrupted request, leaves both flags false and
			// nothing happens.
			allPermissionsGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				permissionDenied = true;
				deniedPermission = permissions[i];
			}
		}

		if (permissionDenied) {

			// After a denial, a false rationale result means the system will not ask again, so the
			// WallpaperUtils dialog is shown; otherwise an explanation with a retry button is
			// shown.
			if (!shouldShowRequestPermissionRationale(deniedPermission)) {
				WallpaperUtils.showPermissionDialog(this);
			} else {
				String message = "";
				if (requestCode == 102) {
					message = "Without this permission the app is unable to open camera";
				} else {
					message = "Without this permission the app is unable to select photo from gallery";
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("Permission Denied");
				builder.setMessage(message);
				builder.setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Retrying with the same permissions and request code sends the outcome
						// back through this method.
						WallpaperUtils.checkPermissions(MainActivity.this, permissions, requestCode);
					}
				});

				builder.show();
			}
		}

		// A grant re-enters the action that asked for it, matched by request code.
		if (allPermissionsGranted) {

			if (requestCode == 101) {

				pickFromGallery();

			} else if (requestCode == 102) {

				launchCamera();
			}
		}
	}
}
