/*
 * Handles the broadcast from an armed reminder alarm. It looks up the reminder by id in storage,
 * removes it, and posts a notification on the attendance channel unless the reminder is gone,
 * stale, or notifications are off. Storage decides what fires, so an alarm whose reminder was
 * replaced or cleared only logs and returns.
 */
package com.milatix.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class AttendanceReminderReceiver extends BroadcastReceiver {
    private static final String TAG = "MilatixReminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AttendanceReminderAlarms.ACTION_FIRE.equals(intent.getAction())) return;

        // Integer.MIN_VALUE stands in when the extra is absent; find then returns null unless a
        // stored reminder has that id.
        int id = intent.getIntExtra(AttendanceReminderAlarms.EXTRA_ID, Integer.MIN_VALUE);
        AttendanceReminderAlarms.Reminder reminder = AttendanceReminderAlarms.find(context, id);
        if (reminder == null) {
            Log.i(TAG, "reminder " + id + " no longer scheduled; skipped");
            return;
        }

        // The reminder is one-shot: drop it from the stored list before posting.
        AttendanceReminderAlarms.remove(context, id);

        long now = System.currentTimeMillis();
        // Removal happens before this check, so a stale reminder is dropped as well. Example: a
        // reminder at 09:00 delivered at 09:31 is 31 minutes late, over the limit, and is skipped;
        // delivered at 09:29 it is shown.
        if (now - reminder.at > AttendanceReminderAlarms.STALE_AFTER_MS) {
            Log.i(TAG, "reminder " + id + " is stale; skipped");
            return;
        }

        show(context, reminder);
    }

    /**
     * The attendance channel is recreated if absent, because this can run when the app's activity
     * has not been opened since the channel was deleted or was never created.
     */
    private static void show(Context context, AttendanceReminderAlarms.Reminder reminder) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) {
            Log.w(TAG, "notifications disabled; reminder " + reminder.id + " not shown");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager systemManager = context.getSystemService(NotificationManager.class);
            if (systemManager != null && systemManager.getNotificationChannel(MainActivity.CHANNEL_ATTENDANCE) == null) {
                systemManager.createNotificationChannel(MainActivity.buildAttendanceChannel(context));
            }
        }

        // Same request code and intent as the alarm clock's show intent, so FLAG_UPDATE_CURRENT
        // refreshes that shared PendingIntent with this reminder's extras.
        PendingIntent open = PendingIntent.getActivity(
            context,
            reminder.id,
            AttendanceReminderAlarms.openAppIntent(context, reminder),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
            context,
            MainActivity.CHANNEL_ATTENDANCE
        )
            .setSmallIcon(R.drawable.ic_stat_mainlogo2)
            .setColor(ContextCompat.getColor(context, R.color.notification_color))
            .setContentTitle(reminder.title)
            .setContentText(reminder.body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(reminder.body))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(open);

        // Android versions before 8 have no channels, so sound, vibration and lights are set on
        // the notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(MainActivity.notificationSoundUri(context));
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        }

        try {
            // The reminder id is the notification id, so a later reminder with the same id
            // replaces this notification.
            manager.notify(reminder.id, builder.build());
        } catch (SecurityException error) {
            Log.w(TAG, "POST_NOTIFICATIONS revoked; reminder " + reminder.id + " not shown", error);
        }
    }
}
