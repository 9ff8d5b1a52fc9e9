/*
 * Starts the app once through AppBridge and checks the start-up wiring that MainActivity leaves
 * behind: the five plugins on the bridge, the three notification channels, the permissions the
 * package requests, the WebView's mixed-content mode, and one working round trip through the
 * bridge.
 */
package com.milatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;

import com.getcapacitor.Bridge;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app starts with its bridge, plugins, channels and WebView settings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsBridgeWithPluginsChannelsAndMixedContent() throws Exception {
        AppBridge app = AppBridge.start();
        MainActivity activity = app.activity();
        Bridge bridge = activity.getBridge();

        assertNotNull(bridge);
        for (String plugin : new String[] {
            "NfcReader", "MilatixLocation", "MilatixClock", "MilatixReminders", "MilatixStore"
        }) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The expected sound URI is built from the package name and the raw resource id, the same
        // way the channel's URI is formed. String.valueOf turns a missing sound into "null", which
        // fails the comparison.
        String sound = "android.resource://com.milatix.app/" + R.raw.milatix_notification;
        for (String id : new String[] { "milatix_messages", "milatix_events", "milatix_attendance" }) {
            NotificationChannel channel = manager.getNotificationChannel(id);
            assertNotNull(id, channel);
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
            assertTrue(channel.shouldVibrate());
            assertEquals(sound, String.valueOf(channel.getSound()));
        }

        // The device grants the plugins and receivers nothing that the manifest does not ask for.
        PackageInfo installed = activity.getPackageManager()
            .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        // containsAll lets the manifest request more than this list without failing.
        assertTrue(Arrays.asList(installed.requestedPermissions).containsAll(Arrays.asList(
            "android.permission.POST_NOTIFICATIONS", "android.permission.SCHEDULE_EXACT_ALARM",
            "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.VIBRATE",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.NFC")));

        // MIXED_CONTENT_ALWAYS_ALLOW lets a secure page load insecure subresources.
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, app.webView().getSettings().getMixedContentMode());

        // A successful reply proves the message path works end to end, not only that the plugin is
        // registered.
        JSONObject reply = app.call("MilatixClock", "getStatus", "{}");
        assertTrue(reply.toString(), reply.getBoolean("success"));
    }
}
