/*
 * Broadcast receiver that posts a high-priority notification asking the user to set the live
 * wallpaper; tapping it opens MainActivity. It reads and clears a flag kept by WallpaperUtils:
 * when the flag is set, the broadcast only clears it and posts nothing, so a set flag suppresses
 * exactly one notification. Any exception thrown while building or posting the notification is
 * printed and swallowed.
 */
package com.sollerio.shiningglitterlivewallpaper.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.sollerio.shiningglitterlivewallpaper.MainActivity;
import com.sollerio.shiningglitterlivewallpaper.R;

public class GlitterNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The instance is not kept; the constructor is called only for its effect with this
        // context before the static flag calls below.
        new WallpaperUtils(context);
        if (WallpaperUtils.isNotificationEnabled()) {
            WallpaperUtils.setNotificationEnabled(false);
            return;
        }
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras each time the notification is posted.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Notification channels exist only from Android O onward; on every version the builder
            // below names the "default" channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("default", "Channel name", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("Channel description");
                notificationManager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setContentTitle(context.getResources().getString(R.string.app_name));
            builder.setContentText("Set live wallpaper using " + context.getResources().getString(R.string.app_name) + " app");
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(pendingIntent);
            // Because the id is fixed at 101, a new post replaces any earlier notification from
            // this receiver instead of adding another.
            notificationManager.notify(101, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
