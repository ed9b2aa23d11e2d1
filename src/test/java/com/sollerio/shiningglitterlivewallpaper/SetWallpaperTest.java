/*
 * Tests the Set button on the wallpaper settings screen and what it stores. When the app is not
 * exempt from battery optimisation, the first press asks for an exemption (request 104). After
 * that, or at once if exempt, it opens the system live-wallpaper picker for this app's service
 * (request 101), having saved the CUSTOM style and the renderer's texturePath. The photo is stored
 * as the background, with a toast and the screen closing, only when our service is the wallpaper
 * afterwards. setUp resets static state and makes a fresh own photo current, so each test starts
 * with the battery question not yet asked.
 */
package com.sollerio.shiningglitterlivewallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.GlitterWallpaperService;
import com.sollerio.shiningglitterlivewallpaper.wallpaper.SparkleWallpaperRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetWallpaperTest {
    private Application app;
    /**
     * The component name of the wallpaper service, which is what the picker intent must carry and
     * what counts as our wallpaper being set.
     */
    private ComponentName ours;
    /**
     * Absolute path of the own photo made current in setUp, expected as the stored background.
     */
    private String photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new WallpaperUtils(app);
        // batteryRequested is a private static flag that would outlive a test, so reflection sets
        // it back to false and each test starts with the battery question not yet asked.
        Field asked = WallpaperUtils.class.getDeclaredField("batteryRequested");
        asked.setAccessible(true);
        asked.set(null, false);
        // Cleared so the tests can see the screen set it to the photo before the picker opens and
        // clear it again after a result.
        SparkleWallpaperRenderer.texturePath = "";
        ours = new ComponentName(app, GlitterWallpaperService.class);
        photo = SetScreenTest.ownPhoto("p1.jpg");
    }

    private void exemptFromBatteryOptimisation() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The shadow PowerManager then reports the app as exempt, so Set skips the battery
        // request.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** The system's live wallpaper picker makes our service the wallpaper. */
    private void pickerChoosesOurs() {
        String permission = "android.permission.SET_WALLPAPER_COMPONENT";
        // The permission is granted only around setWallpaperComponent and taken away again, so the
        // rest of the test runs without it.
        shadowOf(app).grantPermissions(permission);
        WallpaperManager.getInstance(app).setWallpaperComponent(ours);
        shadowOf(app).denyPermissions(permission);
    }

    /**
     * Checks the picker request and the state saved before it opens: the CUSTOM style in
     * preferences and the photo as texturePath.
     */
    private ShadowActivity.IntentForResult assertPickerStarted(GlitterSetWallpaperActivity a) {
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(101, picker.requestCode);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.intent.getAction());
        assertEquals(ours, picker.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals("CUSTOM", PreferenceManager.getDefaultSharedPreferences(app).getString("key_style_enum", ""));
        assertEquals(photo, SparkleWallpaperRenderer.texturePath);
        return picker;
    }

    @Test
    public void pickerThatChoseOurServiceStoresThePhoto() {
        exemptFromBatteryOptimisation();
        GlitterSetWallpaperActivity a = SetScreenTest.open();
        a.findViewById(R.id.tvSet).performClick();
        ShadowActivity.IntentForResult picker = assertPickerStarted(a);
        pickerChoosesOurs();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertEquals(photo, WallpaperUtils.getBackgroundImage());
        assertEquals("Set wallpaper successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("", SparkleWallpaperRenderer.texturePath);
        assertTrue(a.isFinishing());
    }

    @Test
    public void batteryAskedOnceAndPickerLeftWithoutOurServiceStoresNothing() {
        GlitterSetWallpaperActivity a = SetScreenTest.open();
        a.findViewById(R.id.tvSet).performClick();
        ShadowActivity.IntentForResult battery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(104, battery.requestCode);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.getAction());
        assertEquals("package:" + app.getPackageName(), battery.intent.getDataString());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        shadowOf(a).receiveResult(battery.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult picker = assertPickerStarted(a);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", WallpaperUtils.getBackgroundImage());
        assertEquals("", SparkleWallpaperRenderer.texturePath);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // A second press goes straight to the picker: the battery question is asked once.
        a.findViewById(R.id.tvSet).performClick();
        assertPickerStarted(a);
    }

    @Test
    public void setWhileOurWallpaperIsActiveStoresAtOnceAndCloses() {
        exemptFromBatteryOptimisation();
        pickerChoosesOurs();
        GlitterSetWallpaperActivity a = SetScreenTest.open();
        a.findViewById(R.id.tvSet).performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(photo, WallpaperUtils.getBackgroundImage());
        assertEquals("Set wallpaper successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
