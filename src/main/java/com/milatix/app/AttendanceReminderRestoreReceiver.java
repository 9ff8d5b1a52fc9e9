/*
 * Re-arms every stored, non-stale reminder on any broadcast it receives, whatever the action.
 */
package com.milatix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AttendanceReminderRestoreReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AttendanceReminderAlarms.armAll(context);
    }
}
