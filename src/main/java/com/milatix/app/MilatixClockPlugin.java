/*
 * Reports whether the device takes its time and time zone from the network by reading two global
 * settings. Each flag is true for 1, false for any other value, and null when the setting is
 * missing or cannot be read.
 */
package com.milatix.app;

import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MilatixClock")
public class MilatixClockPlugin extends Plugin {

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject out = new JSObject();
        out.put("autoTime", readGlobalFlag(Settings.Global.AUTO_TIME));
        out.put("autoTimeZone", readGlobalFlag(Settings.Global.AUTO_TIME_ZONE));
        call.resolve(out);
    }

    /**
     * Returns null rather than false, so an unreadable setting stays distinguishable from a
     * disabled one.
     */
    private Boolean readGlobalFlag(String key) {
        try {
            return Settings.Global.getInt(getContext().getContentResolver(), key) == 1;
        } catch (Settings.SettingNotFoundException | SecurityException ignored) {
            return null;
        }
    }
}
