/*
 * Drives the MilatixLocation plugin through AppBridge against Robolectric's location, connectivity
 * and Wi-Fi shadows. Each test starts the app with the GPS and network providers enabled but no
 * location permission, so grant decides how far a call gets. fix stamps fixes with the played
 * clocks, which makes their age follow ShadowSystemClock. Cached fixes come from
 * setLastKnownLocation, and live fixes come from simulateLocation once awaitCollection has seen
 * the plugin listening. code asserts that a reply failed and returns the error code the tests
 * compare.
 */
package com.milatix.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 4 to 7: location fixes, tracking, security status and Wi-Fi through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MilatixLocationTest {
    private static final String PLUGIN = "MilatixLocation";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's LocationManager; tests steer providers, cached fixes and
     * simulated updates through it and read the registered listeners back.
     */
    private final ShadowLocationManager locations =
        shadowOf(context.getSystemService(LocationManager.class));
    private AppBridge app;

    @Before
    public void startApp() {
        app = AppBridge.start();
        // Both providers start enabled, so a test must switch them off to reach LOCATION_DISABLED.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Longitude is fixed and only latitude varies, so tests tell fixes apart by latitude. Both
     * timestamps come from the played clocks, so a fix ages only by what
     * ShadowSystemClock.advanceBy adds afterwards.
     */
    private static Location fix(String provider, double latitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(51.4);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static String code(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("code");
    }

    /** Waits until the collection listens and has set its deadlines, the last of them 25 s ahead. */
    private void awaitCollection() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Gives up silently after 2,000 rounds of 5 ms, about 10 s, and leaves the following
        // assertions to show the failure.
        for (int tries = 0; tries < 2_000
                && looper.getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 25_000; tries += 1) {
            Thread.sleep(5);
        }
    }

    @Test
    public void getFixRejectsWhatItCannotServeAndAnswersFromTheCache() throws Exception {
        // Permission is checked in steps: no grant fails PERMISSION_DENIED, coarse alone fails
        // APPROXIMATE_ONLY, and fine lets the call reach the fix lookup.
        assertEquals("PERMISSION_DENIED", code(app.call(PLUGIN, "getFix", "{}")));
        grant(ACCESS_COARSE_LOCATION);
        assertEquals("APPROXIMATE_ONLY", code(app.call(PLUGIN, "getFix", "{}")));

        grant(ACCESS_FINE_LOCATION);
        // collect false limits the call to cached fixes, and none exists yet.
        assertEquals("NO_FRESH_FIX", code(app.call(PLUGIN, "getFix", "{\"collect\":false}")));

        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 35.1, 35f));
        // The GPS fix is more accurate, 12 m against 35 m, and is the one answered, with latitude
        // 35.2.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 35.2, 12f));
        JSONObject cached = app.call(PLUGIN, "getFix", "{\"collect\":false}").getJSONObject("data");
        assertEquals(35.2, cached.getDouble("latitude"), 1e-9);
        assertEquals(12.0, cached.getDouble("accuracyMeters"), 1e-6);
        JSONObject meta = cached.getJSONObject("locationMeta");
        assertEquals("cache", meta.getString("fixSource"));
        // samples holds a single entry for this cached answer, though two cached fixes existed.
        assertEquals(1, meta.getJSONArray("samples").length());
        assertFalse(meta.getBoolean("isMock"));
        assertTrue(meta.has("developerMode"));
        assertTrue(meta.has("bssidStatus"));

        // Older than the caller's bound: no longer served from the cache.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        // The fixes are now 20 s old, over maxAgeMs of 10000, so the cache is refused.
        assertEquals("NO_FRESH_FIX", code(app.call(PLUGIN, "getFix", "{\"collect\":false,\"maxAgeMs\":10000}")));

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, a collecting call fails with LOCATION_DISABLED.
        assertEquals("LOCATION_DISABLED", code(app.call(PLUGIN, "getFix", "{}")));
    }

    @Test
    public void collectingAnswersTheMostAccurateFixWithProgressOrTimesOut() throws Exception {
        grant(ACCESS_FINE_LOCATION);
        // Registered before the call, so progress events are captured from the first sample.
        String progress = app.listen(PLUGIN, "locationProgress");
        // post returns at once; call would wait for a reply that needs the fixes simulated below.
        String call = app.post(PLUGIN, "getFix", "{\"windowMs\":3000}");
        // Fixes simulated before the plugin registers its listener would reach no one, so the test
        // waits for the collection to start.
        awaitCollection();
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 35.6, 30f));
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 35.7, 8f));

        // The 8 m GPS fix beats the 30 m network one; both count as samples, and each produced one
        // progress event.
        JSONObject data = app.awaitReply(call).getJSONObject("data");
        assertEquals(35.7, data.getDouble("latitude"), 1e-9);
        assertEquals("collect", data.getJSONObject("locationMeta").getString("fixSource"));
        assertEquals(2, data.getJSONObject("locationMeta").getJSONArray("samples").length());
        List<JSONObject> events = app.replies(progress);
        assertEquals(2, events.size());
        assertEquals(2, events.get(1).getJSONObject("data").getInt("sampleCount"));
        // No listener is left registered once the collection answers.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // Once the simulated fixes are too old for the cache, a collection that hears nothing times out.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        // No windowMs, so the default collection runs, and awaitCollection waits for its deadline.
        String silent = app.post(PLUGIN, "getFix", "{}");
        awaitCollection();
        // Moving the played clock 25 s makes that deadline due, and the next pump inside
        // awaitReply runs it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        assertEquals("TIMEOUT", code(app.awaitReply(silent)));
        // A timeout also unregisters the location listener.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void trackingFeedsUpdatesAndLaterFixesAndFollowsThePauseAndResume() throws Exception {
        grant(ACCESS_FINE_LOCATION);
        String updates = app.listen(PLUGIN, "locationUpdate");
        // startTracking registers a GPS listener right away.
        assertTrue(app.call(PLUGIN, "startTracking", "{\"intervalMs\":2000}").getJSONObject("data").getBoolean("tracking"));
        assertFalse(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 35.9, 15f));
        // The pump delivers the locationUpdate event evaluated for the simulated fix.
        app.pump();
        JSONObject update = app.replies(updates).get(0).getJSONObject("data");
        assertEquals(35.9, update.getDouble("latitude"), 1e-9);
        assertEquals("gps", update.getString("provider"));

        // While tracking, a getFix without collecting answers the session's latest fix, marked
        // session rather than cache.
        JSONObject fix = app.call(PLUGIN, "getFix", "{\"collect\":false}").getJSONObject("data");
        assertEquals(35.9, fix.getDouble("latitude"), 1e-9);
        assertEquals("session", fix.getJSONObject("locationMeta").getString("fixSource"));

        JSONObject status = app.call(PLUGIN, "getStatus", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("tracking"));
        assertTrue(status.getBoolean("gpsEnabled"));
        assertTrue(status.getBoolean("networkEnabled"));
        // precise follows the fine location grant.
        assertEquals("precise", status.getString("permission"));

        // Tracking follows the activity lifecycle: pause removes every listener, and resume
        // registers again without a new startTracking.
        app.controller.pause();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        app.controller.resume();
        assertFalse(locations.getLocationUpdateListeners().isEmpty());

        // stopTracking removes the listeners, and status reports tracking false afterwards.
        app.call(PLUGIN, "stopTracking", "{}");
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertFalse(app.call(PLUGIN, "getStatus", "{}").getJSONObject("data").getBoolean("tracking"));
    }

    @Test
    public void securityStatusReportsDeveloperMode() throws Exception {
        // The setting is read on each call, so flipping it changes the next answer.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertTrue(app.call(PLUGIN, "getSecurityStatus", "{}").getJSONObject("data").getBoolean("developerMode"));
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        assertFalse(app.call(PLUGIN, "getSecurityStatus", "{}").getJSONObject("data").getBoolean("developerMode"));
    }

    /**
     * Publishes the same WifiInfo through both the active network's capabilities and WifiManager's
     * connection info, so the connection is visible to either lookup.
     */
    private void connectWifi(String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        // Like the device, WifiInfo answers the SSID in quotes.
        shadowOf(info).setSSID("Office");
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).setTransportInfo(info);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Test
    public void wifiAnswersTheConnectedNetworkButNeverTheRedactedBssid() throws Exception {
        connectWifi("a4:2b:b0:11:22:33");
        // Wi-Fi details need location permission, so the call fails even while connected.
        assertEquals("PERMISSION_DENIED", code(app.call(PLUGIN, "getWifi", "{}")));

        grant(ACCESS_FINE_LOCATION);
        JSONObject wifi = app.call(PLUGIN, "getWifi", "{}").getJSONObject("data");
        assertEquals("a4:2b:b0:11:22:33", wifi.getString("bssid"));
        assertEquals("ok_capabilities", wifi.getString("bssidStatus"));
        // The answered SSID carries no quotes, so the plugin removes them.
        assertEquals("Office", wifi.getString("ssid"));

        // For this address the plugin answers a null bssid and the redacted status instead of the
        // raw value.
        connectWifi("02:00:00:00:00:00");
        JSONObject redacted = app.call(PLUGIN, "getWifi", "{}").getJSONObject("data");
        assertTrue(redacted.isNull("bssid"));
        assertEquals("redacted", redacted.getString("bssidStatus"));
    }
}
