/*
 * Drives the main screen under Robolectric to check three features: the More popup's rate, share
 * and privacy items, the rate dialog that back opens until it is answered, and the daily reminder
 * alarm. Each test builds MainActivity with setup(), then acts through clicks, raw touch events or
 * the alarm's PendingIntent. It reads results from Robolectric shadows: the latest dialog, the
 * next started activity, scheduled alarms and posted notifications. The rate count kept by
 * WallpaperUtils carries over from one main screen to the next within a test, and the back test
 * depends on that.
 */
package com.sollerio.shiningglitterlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sollerio.shiningglitterlivewallpaper.common.GlitterNotification;
import com.sollerio.shiningglitterlivewallpaper.common.WallpaperUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.Calendar;

/** Issue 7: the More menu, rating and exit on back, the daily reminder. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Store page address that both the rate intent's data and the last line of the shared text
     * must equal exactly.
     */
    private static final String STORE = "http://play.google.com/store/apps/details?id=com.sollerio.shiningglitterlivewallpaper";

    @Test
    public void moreMenuRatesSharesAndShowsPrivacyPolicy() {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // listeners exist before any click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        clickMenuItem(main, "Rate App");
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Opened from the menu, the rate dialog hides Later; the back-press dialog in the next
        // test still offers it.
        assertEquals(View.GONE, rate.findViewById(R.id.ivLater).getVisibility());
        TextView rateNow = rate.findViewById(R.id.ivRateNow);
        // Raw touch events are sent instead of performClick so the pressed colours can be checked
        // between down and up.
        touch(rateNow, MotionEvent.ACTION_DOWN);
        assertFace(rateNow, R.color.rate_0, Color.BLACK);
        touch(rateNow, MotionEvent.ACTION_UP);
        assertFace(rateNow, R.color.rate_1, Color.WHITE);
        idle(); // the release is a click
        // Once the looper has run the click, the dialog is closed and the store view intent is the
        // next started activity.
        assertFalse(rate.isShowing());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());

        // clickMenuItem waits a second of looper time before each opening, so this second menu tap
        // is not swallowed.
        clickMenuItem(main, "Share App");
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Only the end of the shared text is pinned, a newline followed by the store address; any
        // text before it may change.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + STORE));

        clickMenuItem(main, "Privacy Policy");
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
        // The privacy screen is built from the very intent the menu started, so it gets whatever
        // extras that click put in.
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get();
        assertEquals(page.getString(R.string.privacy_policy),
                ((TextView) page.findViewById(R.id.tvPrivacy)).getText().toString());
    }

    @Test
    public void backAsksUntilAnsweredThenExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The count starts at 0, so the first back press must ask instead of leaving.
        assertEquals(0, WallpaperUtils.getRate());
        main.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // While the dialog shows, back has started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        rate.findViewById(R.id.ivLater).performClick();
        assertFalse(rate.isShowing());
        // Later closes the dialog, raises the count by one and still does not leave.
        assertEquals(1, WallpaperUtils.getRate());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A second back on the same screen exits although the count is only 1, so this screen does
        // not ask again after Later.
        main.onBackPressed();
        assertExits(main);

        // A new main screen asks again while the count is under 3; Rate Now sets it to 3.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        second.onBackPressed();
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog object is shown, not the earlier one shown again.
        assertTrue(again != rate && again.isShowing());
        again.findViewById(R.id.ivRateNow).performClick();
        assertFalse(again.isShowing());
        assertEquals(3, WallpaperUtils.getRate());
        Intent store = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());

        // With the count at 3 a new main screen exits without asking.
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        third.onBackPressed();
        // The latest dialog is still the second screen's, which proves the third screen built no
        // dialog before exiting.
        assertEquals(again, ShadowDialog.getLatestDialog());
        assertExits(third);
    }

    @Test
    public void dailyReminderSkipsFirstBroadcastThenNotifies() {
        Application app = RuntimeEnvironment.getApplication();
        // Setting up the main screen is what schedules the reminder; nothing else touches the
        // alarm manager first.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm is scheduled, so the next scheduled alarm is that one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger falls at 10:00:00 local time on whatever day it lands, repeating daily with
        // a wake-up RTC alarm.
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));
        // The alarm's operation must be a broadcast aimed at the GlitterNotification receiver.
        ShadowPendingIntent operation = shadowOf(alarm.operation);
        assertTrue(operation.isBroadcast());
        assertEquals(GlitterNotification.class.getName(), operation.getSavedIntent().getComponent().getClassName());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // First delivery: nothing is posted under id 101, and afterwards the notification flag
        // reads false.
        fire(alarm);
        assertNull(shadowOf(manager).getNotification(101));
        assertFalse(WallpaperUtils.isNotificationEnabled());

        // Second delivery posts notification 101; its title is the app name and the text puts that
        // name into a fixed sentence.
        fire(alarm);
        Notification notification = shadowOf(manager).getNotification(101);
        String name = app.getString(R.string.app_name);
        assertEquals(name, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Set live wallpaper using " + name + " app",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open MainActivity through an activity PendingIntent.
        ShadowPendingIntent content = shadowOf(notification.contentIntent);
        assertTrue(content.isActivity());
        assertEquals(MainActivity.class.getName(), content.getSavedIntent().getComponent().getClassName());
    }

    /**
     * Opens the More popup and calls its click listener directly with the first item whose title
     * matches exactly; an unknown title fails the test instead of passing silently.
     */
    private static void clickMenuItem(MainActivity main, String title) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the tap debounce
        main.findViewById(R.id.ivMore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Sends one event at 2,2 inside the view with down and event time both now; it is recycled
     * afterwards because obtain takes it from a shared pool.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, 2, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The background must be a ColorDrawable or the cast fails; its colour is compared with the
     * resource resolved through the view's context, the text colour with a plain ARGB value.
     */
    private static void assertFace(TextView view, int background, int text) {
        assertEquals(view.getContext().getColor(background), ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(text, view.getCurrentTextColor());
    }

    /**
     * Exit shows up as ExitActivity being the next started screen; built from that intent with
     * create() only, it must already be finishing, so it closes itself in onCreate.
     */
    private static void assertExits(MainActivity main) {
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        ExitActivity activity = Robolectric.buildActivity(ExitActivity.class, exit).create().get();
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends the alarm's PendingIntent as the system would at trigger time; a failed send becomes a
     * test failure, and the looper then runs so the broadcast reaches its receiver.
     */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        try {
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /**
     * Runs every task due now on the main looper; tasks posted with a delay stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
