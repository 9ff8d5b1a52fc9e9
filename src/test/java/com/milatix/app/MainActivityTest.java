package com.milatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebSettings;

import com.getcapacitor.Bridge;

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
        String sound = "android.resource://com.milatix.app/" + R.raw.milatix_notification;
        for (String id : new String[] { "milatix_messages", "milatix_events", "milatix_attendance" }) {
            NotificationChannel channel = manager.getNotificationChannel(id);
            assertNotNull(id, channel);
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
            assertTrue(channel.shouldVibrate());
            assertEquals(sound, String.valueOf(channel.getSound()));
        }

        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, app.webView().getSettings().getMixedContentMode());

        JSONObject reply = app.call("MilatixClock", "getStatus", "{}");
        assertTrue(reply.toString(), reply.getBoolean("success"));
    }
}
