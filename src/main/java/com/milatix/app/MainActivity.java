/*
 * Hosts the Capacitor bridge, creates the messages, events and attendance notification channels
 * with the bundled sound, and sets the WebView's mixed-content mode, which it sets again in every
 * onStart. buildAttendanceChannel and notificationSoundUri are static so the reminder receiver can
 * rebuild the same channel without an activity.
 */
package com.milatix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Notification channel ids.
    static final String CHANNEL_ATTENDANCE = "milatix_attendance";
    private static final String CHANNEL_MESSAGES = "milatix_messages";
    private static final String CHANNEL_EVENTS = "milatix_events";
    /** Notification sound bundled in res/raw. */
    private static final int NOTIFICATION_SOUND_RES = R.raw.milatix_notification;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because the bridge is built there from
        // the registered list.
        registerPlugin(com.milatix.app.NfcReaderPlugin.class);
        registerPlugin(com.milatix.app.MilatixLocationPlugin.class);
        registerPlugin(com.milatix.app.MilatixClockPlugin.class);
        registerPlugin(com.milatix.app.AttendanceReminderPlugin.class);
        registerPlugin(com.milatix.app.MilatixStorePlugin.class);
        super.onCreate(savedInstanceState);
        createNotificationChannels();
        allowCleartextAndMixedContent();
    }

    @Override
    public void onStart() {
        super.onStart();
        allowCleartextAndMixedContent();
    }

    /** android.resource URI of the bundled notification sound. */
    static Uri notificationSoundUri(Context context) {
        // Built from the numeric resource id. The same URI goes on every channel and on
        // notifications before Android 8, so all of them play one sound.
        return Uri.parse(
            "android.resource://" + context.getPackageName() + "/" + NOTIFICATION_SOUND_RES
        );
    }

    /**
     * Notification usage with sonification content makes the system treat the sound as a
     * notification tone for volume and routing.
     */
    private static AudioAttributes notificationAudioAttributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    }

    private void applyNotificationSound(NotificationChannel channel) {
        channel.setSound(notificationSoundUri(this), notificationAudioAttributes());
    }

    /**
     * Once a channel exists on a device, creating it again with the same id updates only its name
     * and description, so changes to sound, vibration or importance here reach existing installs
     * only after the channel is deleted.
     */
    static NotificationChannel buildAttendanceChannel(Context context) {
        // IMPORTANCE_HIGH gives the channel heads-up banners on Android 8+.
        NotificationChannel attendance = new NotificationChannel(
            CHANNEL_ATTENDANCE,
            "یادآوری تردد",
            NotificationManager.IMPORTANCE_HIGH
        );
        attendance.setDescription("یادآوری ورود و خروج بر اساس شیفت کاری");
        attendance.enableVibration(true);
        attendance.setSound(notificationSoundUri(context), notificationAudioAttributes());
        return attendance;
    }

    /** Pre-create channels so notifications posted while the app is closed
     *  attach to a properly configured channel (sound + vibration + importance). */
    private void createNotificationChannels() {
        // Channels do not exist before Android 8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;

        NotificationChannel messages = new NotificationChannel(
            CHANNEL_MESSAGES,
            "پیام\u200cها",
            NotificationManager.IMPORTANCE_HIGH
        );
        messages.setDescription("اعلان پیام\u200cهای جدید");
        messages.enableVibration(true);
        applyNotificationSound(messages);

        // Calendar events channel.
        NotificationChannel events = new NotificationChannel(
            CHANNEL_EVENTS,
            "رویدادها",
            NotificationManager.IMPORTANCE_HIGH
        );
        events.setDescription("اعلان رویدادهای تقویم");
        events.enableVibration(true);
        applyNotificationSound(events);

        // Built through the shared static method so it matches the channel the receiver creates
        // when it finds none.
        NotificationChannel attendance = buildAttendanceChannel(this);

        // Recreating existing channels on every onCreate leaves their user-visible settings as
        // they are.
        manager.createNotificationChannel(messages);
        manager.createNotificationChannel(events);
        manager.createNotificationChannel(attendance);
    }

    /** Allow mixed content in the WebView. */
    private void allowCleartextAndMixedContent() {
        // Runs from both onCreate and onStart and returns quietly when the bridge or its WebView
        // is not there yet.
        if (getBridge() == null) return;
        WebView webView = getBridge().getWebView();
        if (webView == null) return;
        WebSettings settings = webView.getSettings();
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }
}
