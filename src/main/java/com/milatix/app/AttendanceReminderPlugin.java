/*
 * Exposes the reminder store to the web code as the MilatixReminders plugin. schedule parses the
 * supplied array and passes it to AttendanceReminderAlarms.replaceAll, cancelAll clears the store,
 * and getStatus reports permissions with the stored reminders. ACTION_OPEN intents, whether they
 * launched the activity or arrived later, become a retained reminderTapped event.
 */
package com.milatix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

@CapacitorPlugin(name = "MilatixReminders")
public class AttendanceReminderPlugin extends Plugin {

    @Override
    public void load() {
        // Covers a cold start from a reminder: the launching intent is already on the activity
        // when the plugin loads.
        if (getActivity() != null) deliverTap(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        deliverTap(intent);
    }

    /**
     * Missing extras are reported as null. Passing true retains the event, so a listener that
     * registers after this call still receives it.
     */
    private void deliverTap(Intent intent) {
        if (intent == null || !AttendanceReminderAlarms.ACTION_OPEN.equals(intent.getAction())) return;
        JSObject data = new JSObject();
        data.put("type", intent.getStringExtra(AttendanceReminderAlarms.EXTRA_TYPE));
        data.put("dateKey", intent.getStringExtra(AttendanceReminderAlarms.EXTRA_DATE_KEY));
        // Consume the event so an Activity recreation cannot replay it.
        intent.setAction(Intent.ACTION_MAIN);
        notifyListeners("reminderTapped", data, true);
    }

    /**
     * If any entry lacks id, at, title or body, the whole call is rejected and nothing stored
     * changes. An empty array is accepted and cancels everything. count is the number of entries
     * received, not the number armAll keeps after dropping stale ones.
     */
    @PluginMethod
    public void schedule(PluginCall call) {
        JSArray rawReminders = call.getArray("reminders");
        if (rawReminders == null) {
            call.reject("reminders is required");
            return;
        }
        List<AttendanceReminderAlarms.Reminder> reminders = new ArrayList<>();
        try {
            for (int i = 0; i < rawReminders.length(); i += 1) {
                reminders.add(AttendanceReminderAlarms.Reminder.fromJson(rawReminders.getJSONObject(i)));
            }
        } catch (JSONException error) {
            call.reject("invalid reminder", error);
            return;
        }

        // Cancel the old alarms, store the new list and arm it.
        boolean exact = AttendanceReminderAlarms.replaceAll(getContext(), reminders);
        JSObject out = new JSObject();
        out.put("count", reminders.size());
        out.put("exact", exact);
        call.resolve(out);
    }

    @PluginMethod
    public void cancelAll(PluginCall call) {
        AttendanceReminderAlarms.clear(getContext());
        call.resolve();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Built from storage, so it lists what armAll kept that has not fired yet; titles and
        // bodies are left out.
        JSArray scheduled = new JSArray();
        for (AttendanceReminderAlarms.Reminder reminder : AttendanceReminderAlarms.load(getContext())) {
            JSObject item = new JSObject();
            item.put("id", reminder.id);
            item.put("at", reminder.at);
            item.put("type", reminder.type);
            item.put("dateKey", reminder.dateKey);
            scheduled.put(item);
        }
        JSObject out = new JSObject();
        out.put("notifications", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        out.put("exactAlarm", AttendanceReminderAlarms.canScheduleExact(getContext()));
        out.put("scheduled", scheduled);
        call.resolve(out);
    }

    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        // Below Android 12 no such settings page exists, so nothing opens. The call resolves in
        // every case, whatever the user then chooses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent(
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + getContext().getPackageName())
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        call.resolve();
    }
}
