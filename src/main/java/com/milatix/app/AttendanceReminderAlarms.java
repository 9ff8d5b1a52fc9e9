/*
 * Keeps attendance reminders as a JSON array string in private shared preferences and arms one
 * AlarmManager alarm per stored reminder, each broadcasting ACTION_FIRE to
 * AttendanceReminderReceiver. replaceAll cancels the alarms of the stored list, writes the new
 * list and then calls armAll, which prunes stale entries and re-arms the rest. Every PendingIntent
 * uses the reminder id as its request code, so ids must be unique: two reminders sharing an id
 * share one alarm, and the later arm replaces the earlier. The methods that rewrite the list are
 * synchronized on the class, so their load-modify-save sequences do not interleave.
 */
package com.milatix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native reminders for Attendance.
 *
 * Reminders are persisted in shared preferences and armed with AlarmManager,
 * using AlarmClock for exact delivery when the app is allowed to.
 */
final class AttendanceReminderAlarms {
    /**
     * Action of the broadcast an armed alarm sends; the receiver returns at once for any other
     * action.
     */
    static final String ACTION_FIRE = "com.milatix.app.ATTENDANCE_REMINDER_FIRE";
    static final String EXTRA_ID = "milatixReminderId";
    /**
     * Marks the activity intent opened from a reminder; the plugin reports a tap only for intents
     * carrying this action, then overwrites it.
     */
    static final String ACTION_OPEN = "com.milatix.app.OPEN_ATTENDANCE_REMINDER";
    static final String EXTRA_TYPE = "milatixReminderType";
    static final String EXTRA_DATE_KEY = "milatixReminderDateKey";

    private static final String PREFS = "milatix_attendance_reminders";
    private static final String KEY_ITEMS = "items";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms. armAll drops reminders whose time is more than this far in
     * the past, and the receiver skips reminders delivered more than this late.
     */
    static final long STALE_AFTER_MS = 30L * 60L * 1000L;

    /**
     * at is an epoch-millisecond time compared against System.currentTimeMillis, and id serves as
     * the PendingIntent request code and the notification id.
     */
    static final class Reminder {
        int id;
        long at;
        String title;
        String body;
        String type;
        String dateKey;

        JSONObject toJson() throws JSONException {
            JSONObject out = new JSONObject();
            out.put("id", id);
            out.put("at", at);
            out.put("title", title);
            out.put("body", body);
            out.put("type", type);
            out.put("dateKey", dateKey);
            return out;
        }

        /**
         * id, at, title and body are required and throw JSONException when absent or mistyped;
         * type and dateKey default to an empty string, so entries stored without them still load.
         */
        static Reminder fromJson(JSONObject in) throws JSONException {
            Reminder reminder = new Reminder();
            reminder.id = in.getInt("id");
            reminder.at = in.getLong("at");
            reminder.title = in.getString("title");
            reminder.body = in.getString("body");
            reminder.type = in.optString("type", "");
            reminder.dateKey = in.optString("dateKey", "");
            return reminder;
        }
    }

    private AttendanceReminderAlarms() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty list when nothing is stored or the whole string fails to parse; a malformed
     * entry is skipped while the others are kept, so it is gone after the next save.
     */
    static List<Reminder> load(Context context) {
        List<Reminder> out = new ArrayList<>();
        String raw = prefs(context).getString(KEY_ITEMS, null);
        if (raw == null) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i += 1) {
                try {
                    out.add(Reminder.fromJson(arr.getJSONObject(i)));
                } catch (JSONException ignored) {}
            }
        } catch (JSONException ignored) {}
        return out;
    }

    /**
     * Replaces the whole stored array with the given list.
     */
    private static void save(Context context, List<Reminder> reminders) {
        JSONArray arr = new JSONArray();
        for (Reminder reminder : reminders) {
            try { arr.put(reminder.toJson()); } catch (JSONException ignored) {}
        }
        // commit, not apply: the list is written synchronously before returning.
        prefs(context).edit().putString(KEY_ITEMS, arr.toString()).commit();
    }

    /**
     * Searches a fresh load and returns the first reminder with this id, or null when none matches
     * or nothing is stored.
     */
    static Reminder find(Context context, int id) {
        for (Reminder reminder : load(context)) {
            if (reminder.id == id) return reminder;
        }
        return null;
    }

    /**
     * Only rewrites the stored list and never cancels an alarm; the receiver calls it after that
     * alarm has already fired.
     */
    static synchronized void remove(Context context, int id) {
        List<Reminder> next = new ArrayList<>();
        for (Reminder reminder : load(context)) {
            if (reminder.id != id) next.add(reminder);
        }
        save(context, next);
    }

    /**
     * Old alarms are cancelled before saving because their ids are read from the stored list,
     * which the save overwrites. Ids present in both lists are cancelled and then armed again.
     * Returns armAll's exact flag.
     */
    static synchronized boolean replaceAll(Context context, List<Reminder> reminders) {
        for (Reminder old : load(context)) cancelAlarm(context, old.id);
        save(context, reminders);
        return armAll(context);
    }

    /**
     * The empty list cancels every stored alarm and leaves an empty array in storage.
     */
    static void clear(Context context) {
        replaceAll(context, new ArrayList<Reminder>());
    }

    /**
     * Also run by the restore receiver. Example at now = 10:00: a reminder at 09:20 is dropped
     * because it is older than 09:30, one at 09:45 is armed for 10:00:03 (now + 3000 ms), and one
     * at 11:00 is armed for 11:00. The result is true only when exact scheduling is allowed and
     * every reminder armed exactly; with no reminders it is canScheduleExact alone.
     */
    static synchronized boolean armAll(Context context) {
        long now = System.currentTimeMillis();
        List<Reminder> future = new ArrayList<>();
        boolean exactAll = canScheduleExact(context);
        for (Reminder reminder : load(context)) {
            if (reminder.at < now - STALE_AFTER_MS) continue;
            future.add(reminder);
            boolean exact = arm(context, reminder, Math.max(reminder.at, now + 3000));
            exactAll = exactAll && exact;
        }
        // Saving only the kept reminders is what removes stale ones from storage.
        save(context, future);
        return exactAll;
    }

    /**
     * Prefers setAlarmClock, which delivers exactly and shows open as the alarm's show intent.
     * Without exact permission, or when setAlarmClock throws SecurityException, the code falls
     * back to setAndAllowWhileIdle and returns false. It also returns false, arming nothing, when
     * the AlarmManager service is missing.
     */
    private static boolean arm(Context context, Reminder reminder, long triggerAt) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return false;

        PendingIntent fire = firePendingIntent(context, reminder.id, PendingIntent.FLAG_UPDATE_CURRENT);
        if (canScheduleExact(context)) {
            try {
                PendingIntent open = PendingIntent.getActivity(
                    context,
                    reminder.id,
                    openAppIntent(context, reminder),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                manager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, open), fire);
                return true;
            } catch (SecurityException ignored) {}
        }

        // Exact alarms are not available: fall back to an inexact alarm that
        // may still fire while the device is idle.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, fire);
        return false;
    }

    /**
     * FLAG_NO_CREATE yields null when no matching PendingIntent exists, so ids that were never
     * armed are skipped. Cancelling the PendingIntent itself as well keeps later FLAG_NO_CREATE
     * lookups from finding it.
     */
    private static void cancelAlarm(Context context, int id) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent fire = firePendingIntent(context, id, PendingIntent.FLAG_NO_CREATE);
        if (fire == null) return;
        if (manager != null) manager.cancel(fire);
        fire.cancel();
    }

    /**
     * Extras take no part in PendingIntent matching, so the request code, which is the id, is what
     * keeps one reminder's alarm apart from another's.
     */
    private static PendingIntent firePendingIntent(Context context, int id, int flags) {
        Intent intent = new Intent(context, AttendanceReminderReceiver.class)
            .setAction(ACTION_FIRE)
            .putExtra(EXTRA_ID, id);
        return PendingIntent.getBroadcast(
            context,
            id,
            intent,
            flags | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Used for both the alarm clock's show intent and the notification tap. CLEAR_TOP with
     * SINGLE_TOP brings an existing MainActivity forward, so the intent arrives as a new intent
     * rather than starting another instance.
     */
    static Intent openAppIntent(Context context, Reminder reminder) {
        return new Intent(context, MainActivity.class)
            .setAction(ACTION_OPEN)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_TYPE, reminder.type)
            .putExtra(EXTRA_DATE_KEY, reminder.dateKey);
    }

    /**
     * Below Android 12 (API 31) there is no exact-alarm permission, so the result is true; from
     * then on it is AlarmManager's answer, and false when the service is missing.
     */
    static boolean canScheduleExact(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return manager != null && manager.canScheduleExactAlarms();
    }
}
