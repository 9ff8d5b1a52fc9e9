/*
 * Exercises the MilatixReminders plugin, with the alarm, receiver and boot handling behind it,
 * through AppBridge, and checks system state through Robolectric shadows. Each test starts a fresh
 * activity with exact alarms allowed and records now from the played clock, so schedule's offsets
 * become absolute trigger times that later assertions compare exactly. An alarm is fired by
 * sending its stored PendingIntent after ShadowSystemClock has moved time, and app.pump then lets
 * the main looper deliver the resulting work. AttendanceReminderAlarms.load reads the stored
 * reminder list, which the tests use to see what was kept, dropped or cancelled.
 */
package com.milatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 9 to 13: reminders are scheduled, fire, are tapped and survive a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceReminderTest {
    /**
     * Milliseconds in one minute.
     */
    private static final long MINUTE = 60_000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private AppBridge app;
    private long now;

    @Before
    public void startApp() {
        // Exact alarms are allowed for every test unless one turns them off, as the inexact test
        // does.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app = AppBridge.start();
        // The app's System.currentTimeMillis, as Robolectric plays it.
        now = ShadowSystem.currentTimeMillis();
    }

    /**
     * Builds one reminder per offset with ids 101, 102, ... and at = now + offset; the first is
     * typed checkIn and the rest checkOut. For example, schedule(5 * MINUTE, 10 * MINUTE) stores
     * ids 101 and 102, due five and ten minutes from now.
     */
    private JSONObject schedule(long... offsets) throws Exception {
        JSONArray reminders = new JSONArray();
        for (int i = 0; i < offsets.length; i += 1) {
            reminders.put(new JSONObject()
                .put("id", 101 + i)
                .put("at", now + offsets[i])
                .put("title", "Check in " + i)
                .put("body", "Shift starts " + i)
                .put("type", i == 0 ? "checkIn" : "checkOut")
                .put("dateKey", "2026-12-16"));
        }
        return app.call("MilatixReminders", "schedule", new JSONObject().put("reminders", reminders).toString());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class));
    }

    /**
     * Broadcasts are delivered on the main looper, so pump must run before their effects are
     * checked.
     */
    private void send(Intent broadcast) {
        context.sendBroadcast(broadcast);
        app.pump();
    }

    @Test
    public void scheduleArmsAndListsRemindersAndCancelAllClearsThem() throws Exception {
        JSONObject reply = schedule(10 * MINUTE, 60 * MINUTE);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertEquals(2, reply.getJSONObject("data").getInt("count"));
        assertTrue(reply.getJSONObject("data").getBoolean("exact"));

        // Index 0 is the first reminder, as its trigger time below confirms; a non-null
        // AlarmClockInfo marks the exact path.
        List<ScheduledAlarm> armed = alarms().getScheduledAlarms();
        assertEquals(2, armed.size());
        assertNotNull(armed.get(0).getAlarmClockInfo());
        assertEquals(now + 10 * MINUTE, armed.get(0).getTriggerAtMs());
        assertEquals(now + 60 * MINUTE, armed.get(1).getTriggerAtMs());

        JSONObject status = app.call("MilatixReminders", "getStatus", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("notifications"));
        assertTrue(status.getBoolean("exactAlarm"));
        JSONArray scheduled = status.getJSONArray("scheduled");
        assertEquals(2, scheduled.length());
        assertEquals(101, scheduled.getJSONObject(0).getInt("id"));
        assertEquals("checkOut", scheduled.getJSONObject(1).getString("type"));

        assertTrue(app.call("MilatixReminders", "cancelAll", "{}").getBoolean("success"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // cancelAll clears the stored list as well as the armed alarms.
        assertTrue(AttendanceReminderAlarms.load(context).isEmpty());
    }

    @Test
    public void scheduleRejectsBadInputAndFallsBackToInexactAlarms() throws Exception {
        JSONObject missing = app.call("MilatixReminders", "schedule", "{}");
        assertFalse(missing.getBoolean("success"));
        assertEquals("reminders is required", missing.getJSONObject("error").getString("message"));

        // A reminder without a title rejects the whole call, and nothing is armed.
        JSONObject invalid = app.call("MilatixReminders", "schedule",
            "{\"reminders\":[{\"id\":1,\"at\":" + (now + MINUTE) + ",\"body\":\"no title\"}]}");
        assertFalse(invalid.getBoolean("success"));
        assertEquals("invalid reminder", invalid.getJSONObject("error").getString("message"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // When exact alarms are refused, scheduling still succeeds: it reports exact false and
        // arms allow-while-idle alarms without AlarmClockInfo.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        JSONObject inexact = schedule(10 * MINUTE, 20 * MINUTE).getJSONObject("data");
        assertFalse(inexact.getBoolean("exact"));
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            assertNull(alarm.getAlarmClockInfo());
            assertTrue(alarm.isAllowWhileIdle());
        }
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void openExactAlarmSettingsStartsTheSystemScreenForThisPackage() {
        assertTrue(app.call("MilatixReminders", "openExactAlarmSettings", "{}").optBoolean("success"));
        Intent started = shadowOf(app.activity().getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.getAction());
        assertEquals("package:com.milatix.app", started.getDataString());
    }

    @Test
    public void firedAlarmPostsItsNotificationOnceAndSkipsStaleOrUnknownOnes() throws Exception {
        schedule(5 * MINUTE, 10 * MINUTE);
        List<ScheduledAlarm> armed = alarms().getScheduledAlarms();

        // Moving the played clock to the due time before sending keeps the first alarm on time, so
        // it is shown.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5 * MINUTE));
        armed.get(0).operation.send();
        app.pump();

        Notification shown = notifications().getNotification(101);
        assertNotNull(shown);
        assertEquals("milatix_attendance", shown.getChannelId());
        assertEquals("Check in 0", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shift starts 0", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_mainlogo2, shown.getSmallIcon().getResId());
        assertEquals(context.getColor(R.color.notification_color), shown.color);
        // The saved intent is the one a tap would start; its component shows that taps open
        // MainActivity.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Firing removes only the fired reminder from the store; 102 is left.
        assertEquals(1, AttendanceReminderAlarms.load(context).size());

        // The second reminder fires more than 30 minutes late: dropped, not shown.
        ShadowSystemClock.advanceBy(Duration.ofMillis(40 * MINUTE));
        // The clock now stands at 45 minutes against a due time of 10, so the alarm is 35 minutes
        // late; only 101 stays shown and the store is emptied.
        armed.get(1).operation.send();
        app.pump();
        assertEquals(1, notifications().size());
        assertTrue(AttendanceReminderAlarms.load(context).isEmpty());

        // A fire intent for id 101, which is no longer stored, posts nothing new, and the count
        // stays 1.
        send(new Intent(context, AttendanceReminderReceiver.class)
            .setAction(AttendanceReminderAlarms.ACTION_FIRE)
            .putExtra(AttendanceReminderAlarms.EXTRA_ID, 101));
        assertEquals(1, notifications().size());
    }

    @Test
    public void tappedReminderReachesTheWebCodeOnce() throws Exception {
        schedule(MINUTE);
        // Sent without moving the clock, one minute before it is due, and the notification is
        // still posted, as the next line relies on.
        alarms().getScheduledAlarms().get(0).operation.send();
        app.pump();
        Intent tap = shadowOf(notifications().getNotification(101).contentIntent).getSavedIntent();

        // Cold start from the notification; the web code listens after start.
        AppBridge opened = AppBridge.start(new Intent(tap));
        // This passes only if the tap is kept from start-up until a listener registers, since
        // listen is called after start.
        JSONObject event = opened.awaitReply(opened.listen("MilatixReminders", "reminderTapped"));
        assertEquals("checkIn", event.getJSONObject("data").getString("type"));
        assertEquals("2026-12-16", event.getJSONObject("data").getString("dateKey"));

        // After recreate, a new listener gets no event, so the tap is delivered once and not
        // replayed. The getStatus round trip gives a late event time to arrive before replies is
        // checked.
        opened.controller.recreate();
        String again = opened.listen("MilatixReminders", "reminderTapped");
        opened.call("MilatixReminders", "getStatus", "{}");
        assertTrue(opened.replies(again).isEmpty());

        // A tap while the app runs arrives as a new intent.
        opened.controller.newIntent(new Intent(tap));
        // The listener registered after recreate receives the tap that arrives through newIntent.
        assertEquals("checkIn", opened.awaitReply(again).getJSONObject("data").getString("type"));
    }

    @Test
    public void bootRearmsFutureRemindersAndDropsStaleOnes() throws Exception {
        schedule(MINUTE, 120 * MINUTE);
        // At 40 minutes the first reminder is 39 minutes overdue, while the two-hour one is still
        // ahead.
        ShadowSystemClock.advanceBy(Duration.ofMillis(40 * MINUTE));
        // A reboot leaves no alarm armed.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Cancelling through AlarmManager empties the shadow's list, so only the alarms armed
            // at boot are counted.
            context.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }

        // An implicit ACTION_BOOT_COMPLETED reaches the app's receivers that are declared for it.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<AttendanceReminderAlarms.Reminder> stored = AttendanceReminderAlarms.load(context);
        assertEquals(1, stored.size());
        assertEquals(102, stored.get(0).id);
        List<ScheduledAlarm> armed = alarms().getScheduledAlarms();
        assertEquals(1, armed.size());
        // Re-armed at its stored absolute time, not shifted by the 40 minutes that passed.
        assertEquals(now + 120 * MINUTE, armed.get(0).getTriggerAtMs());
    }
}
