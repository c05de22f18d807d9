/*
 * Helpers for local notifications. One builds prefixed names for scheduled notifications. The
 * other registers the default notification channel, with a localized name and description, on
 * Android 8 and newer.
 */
package tech.pritafen.eitri.android.internal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import tech.pritafen.eitri.eitri_android.R;

public abstract class NotificationChannelHelper {
    public static String buildScheduledNotificationName(String name) {
        // For example, daily becomes ScheduledNotifications_daily.
        return "ScheduledNotifications_" + name;
    }

    public static void createDefaultNotificationChannel(Context context) {
        // Notification channels exist only from API 26. On older versions nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is fixed.
            NotificationChannel channel = new NotificationChannel("default_local_push_channel_id", context.getString(R.string.eitri_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.eitri_notification_channel_description));
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists updates its name and description but
            // keeps its importance, so calling this again is harmless.
            manager.createNotificationChannel(channel);
        }
    }
}
