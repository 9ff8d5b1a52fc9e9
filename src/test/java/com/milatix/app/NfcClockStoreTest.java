/*
 * Starts a fresh app for each test through AppBridge to check three plugins: NfcReader against the
 * NFC adapter shadow, MilatixClock against global settings, and MilatixStore against the package
 * manager's install source and resolvable activities. Each test sets device state before or after
 * start, as its case needs. Results are read from replies, or for store links from the
 * application's queue of started activities. error asserts that a reply failed and returns its
 * message text.
 */
package com.milatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPackageManager;

/** Jobs 2, 3, 8, 14 and 15: NFC, clock settings and store links through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class NfcClockStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void nfcWithoutHardwareIsUnsupported() throws Exception {
        // Cleared before start so the plugin sees no NFC hardware from the first call.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        AppBridge app = AppBridge.start();
        assertFalse(app.call("NfcReader", "isAvailable", "{}").getJSONObject("data").getBoolean("supported"));
        assertEquals("NFC_UNSUPPORTED", error(app.call("NfcReader", "startScan", "{}")));
    }

    @Test
    public void nfcScanReportsTagsInReaderModeUntilStoppedAndPausesWithTheApp() throws Exception {
        // The feature is declared before the app starts, so both the plugin and the adapter lookup
        // below see NFC hardware.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        AppBridge app = AppBridge.start();
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(context));
        adapter.setEnabled(false);
        // An adapter that is present but disabled fails with a message distinct from the one for
        // missing hardware.
        assertEquals("NFC_DISABLED_ON_DEVICE", error(app.call("NfcReader", "startScan", "{}")));

        adapter.setEnabled(true);
        JSONObject available = app.call("NfcReader", "isAvailable", "{}").getJSONObject("data");
        assertTrue(available.getBoolean("supported"));
        assertTrue(available.getBoolean("enabled"));

        // The listener is registered before scanning starts, so the first tag event is captured.
        String scans = app.listen("NfcReader", "nfcTagScanned");
        assertTrue(app.call("NfcReader", "startScan", "{}").getBoolean("success"));
        // Scanning uses reader mode, which the shadow records.
        assertTrue(adapter.isInReaderMode());
        // The plugin's uid and techs are checked against this tag's id bytes and its two
        // technologies, reported by short class name in the tag's order.
        adapter.dispatchTagDiscovered(Tag.createMockTag(
            new byte[] { 0x04, (byte) 0xa1, 0x2b, (byte) 0xfe },
            new int[] { TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT },
            new Bundle[] { new Bundle(), new Bundle() }, 0L));
        JSONObject tag = app.awaitReply(scans).getJSONObject("data");
        assertEquals("04A12BFE", tag.getString("uid"));
        assertEquals("NfcA", tag.getJSONArray("techs").getString(0));
        assertEquals("MifareUltralight", tag.getJSONArray("techs").getString(1));

        // stopScan leaves reader mode; a restarted scan then follows pause and resume.
        app.call("NfcReader", "stopScan", "{}");
        assertFalse(adapter.isInReaderMode());
        app.call("NfcReader", "startScan", "{}");
        app.controller.pause();
        assertFalse(adapter.isInReaderMode());
        app.controller.resume();
        assertTrue(adapter.isInReaderMode());
    }

    @Test
    public void clockStatusReadsTheGlobalSettings() throws Exception {
        // Set before start, and read again on each call, as the change below shows.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        AppBridge app = AppBridge.start();
        JSONObject status = app.call("MilatixClock", "getStatus", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("autoTime"));
        assertFalse(status.getBoolean("autoTimeZone"));

        // With AUTO_TIME_ZONE unset, the reply omits autoTimeZone rather than reporting false.
        Settings.Global.putString(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, null);
        status = app.call("MilatixClock", "getStatus", "{}").getJSONObject("data");
        assertFalse(status.has("autoTimeZone"));
    }

    @Test
    public void installSourceIsTheRecordedInstallerOrEmpty() throws Exception {
        AppBridge app = AppBridge.start();
        // With no install source recorded, installer is an empty string rather than absent.
        assertEquals("", app.call("MilatixStore", "getInstallSource", "{}").getJSONObject("data").getString("installer"));
        // Records an installer for this package, and the plugin answers with that installer's
        // name.
        shadowOf(context.getPackageManager()).setInstallSourceInfo("com.milatix.app", "com.farsitel.bazaar", "com.farsitel.bazaar");
        assertEquals("com.farsitel.bazaar",
            app.call("MilatixStore", "getInstallSource", "{}").getJSONObject("data").getString("installer"));
    }

    /**
     * Adds an activity in another package with a DEFAULT-category filter for the given actions and
     * scheme, so implicit intents for that scheme resolve to it.
     */
    private static void installActivity(ShadowPackageManager packages, String packageName, String scheme, String... actions) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        try {
            packages.addIntentFilterForActivity(component, filter);
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    @Test
    public void storeOpensItsPageOrTheFallbackOrRejects() throws Exception {
        AppBridge app = AppBridge.start();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // checkActivities makes startActivity throw when nothing resolves, so a successful open
        // proves that an installed handler matched.
        application.checkActivities(true);
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        installActivity(packages, "com.farsitel.bazaar", "bazaar", Intent.ACTION_VIEW, Intent.ACTION_EDIT);
        // Only an https browser is installed besides the store app, so any other scheme has no
        // handler.
        installActivity(packages, "com.android.browser", "https", Intent.ACTION_VIEW);

        // With packageName set, the started intent is bound to that package; with no action given,
        // it is VIEW.
        assertTrue(app.call("MilatixStore", "open",
            "{\"url\":\"bazaar://details?id=com.milatix.app\",\"packageName\":\"com.farsitel.bazaar\"}").getBoolean("success"));
        Intent view = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.farsitel.bazaar", view.getPackage());
        assertEquals("bazaar://details?id=com.milatix.app", view.getDataString());

        // action edit maps to ACTION_EDIT, which the store app's filter also declares.
        app.call("MilatixStore", "open",
            "{\"url\":\"bazaar://details?id=com.milatix.app\",\"action\":\"edit\",\"packageName\":\"com.farsitel.bazaar\"}");
        assertEquals(Intent.ACTION_EDIT, application.getNextStartedActivity().getAction());

        // No app handles the primary scheme, so the plugin opens fallbackUrl, which the https
        // browser takes.
        assertTrue(app.call("MilatixStore", "open",
            "{\"url\":\"myket://comment?id=com.milatix.app\",\"fallbackUrl\":\"https://myket.ir/app/com.milatix.app\"}").getBoolean("success"));
        assertEquals("https://myket.ir/app/com.milatix.app", application.getNextStartedActivity().getDataString());

        assertEquals("url is required", error(app.call("MilatixStore", "open", "{}")));
        // An http url is refused as unsupported even though a browser is installed.
        assertEquals("unsupported url", error(app.call("MilatixStore", "open", "{\"url\":\"http://example.com\"}")));
        // The same unhandled scheme without fallbackUrl fails.
        assertEquals("no app can open this url",
            error(app.call("MilatixStore", "open", "{\"url\":\"myket://comment?id=com.milatix.app\"}")));
        // None of the three rejected calls started an activity.
        assertNull(application.getNextStartedActivity());
    }
}
