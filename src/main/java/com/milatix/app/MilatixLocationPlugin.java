/*
 * Exposes native Android location to a Capacitor web layer. getFix answers from the newest
 * buffered tracking fix, then from the providers' last-known locations, and otherwise runs an
 * active sampling collection; every path ends in resolve, which adds fix metadata and device facts
 * (developer and ADB flags, root indicators, debuggable flag, signing-certificate hash, Wi-Fi
 * BSSID). startTracking, stopTracking and the pause/resume hooks manage one long-lived listener
 * that fills a bounded buffer under trackingLock and emits locationUpdate events. Settings and
 * root checks are cached in a snapshot that expires after two minutes or on resume, while the
 * signature and debuggable flag are loaded once.
 */
package com.milatix.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The "location" alias groups fine and coarse permission, while "coarseLocation" covers coarse
 * alone; every read path below still demands fine permission before returning coordinates.
 */
@CapacitorPlugin(
    name = "MilatixLocation",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        ),
        @Permission(
            alias = "coarseLocation",
            strings = { Manifest.permission.ACCESS_COARSE_LOCATION }
        )
    }
)
public class MilatixLocationPlugin extends Plugin {
    // A collection waits for a short grace period so the receiver can improve
    // accuracy before the best fix is resolved.
    private static final float TARGET_ACCURACY_METERS = 40f;
    // Default windowMs for a collection: when it elapses, the collection ends only if the best fix
    // already meets TARGET_ACCURACY_METERS.
    private static final long SAMPLE_WINDOW_MS = 3_000L;
    // Lower bound of the grace deadline, which is max(windowMs, 12000); a 3000 ms window waits
    // until 12000 ms, while a 20000 ms window waits until 20000 ms.
    private static final long ACCURACY_WAIT_MS = 12_000L;
    // Hard deadline for a collection: finish runs regardless, and with no samples at all resolve
    // rejects with TIMEOUT.
    private static final long FIRST_FIX_TIMEOUT_MS = 25_000L;
    private static final long SNAPSHOT_TTL_MS = 2 * 60_000L;
    // Age bound for last-known provider fixes (further capped by the caller's maxAgeMs) and for
    // the tracked samples that are attached to a result or seeded into a collection.
    private static final long MAX_CACHED_FIX_AGE_MS = 30_000L;
    // Caps the sample list of one collection; later fixes can still become bestFix but are no
    // longer appended.
    private static final int MAX_SAMPLES = 12;
    // Placeholder BSSID reported when the real one is redacted.
    // Treat it as unavailable and never report it as a usable router field.
    private static final String REDACTED_BSSID = "02:00:00:00:00:00";

    // Size of the tracking ring buffer; on overflow the oldest entry at index 0 is dropped.
    private static final int MAX_TRACKING_SAMPLES = 12;
    // Used when startTracking gets no intervalMs; any requested interval is clamped to at least
    // 1000 ms.
    private static final long TRACKING_DEFAULT_INTERVAL_MS = 5_000L;
    // Default maxAccuracyMeters for getFix, looser than the 40 m target used by the cache and by
    // collection.
    private static final float TRACKING_MAX_ACCURACY_METERS = 100f;

    // Minimum sample count before a collection may end early on target accuracy.
    private static final int MIN_SAMPLES_FOR_EARLY_EXIT = 2;
    // Default freshness bound for buffered tracking fixes served by getFix.
    private static final long TRACKING_MAX_FIX_AGE_MS = 15_000L;

    // Some fields never change while the app runs (signing cert, debug flag) and
    // some are externally mutable but change rarely.
    private final Object snapshotLock = new Object();
    // Guarded by snapshotLock; null means the next deviceSnapshot() call rebuilds it.
    private DeviceSnapshot deviceSnapshot = null;
    // Written by ensureDeviceConstants before constantsLoaded, so a reader that sees the volatile
    // flag as true also sees both values.
    private volatile String cachedSignatureSha256 = null;
    private volatile Boolean cachedAppDebuggable = null;
    private volatile boolean constantsLoaded = false;

    // Guards trackingListener, trackingWanted, trackingIntervalMs and trackingSamples.
    private final Object trackingLock = new Object();
    private LocationListener trackingListener = null;
    // Holds the caller's intent across lifecycle changes: handleOnPause removes the listener but
    // leaves this true, so handleOnResume can register again.
    private boolean trackingWanted = false;
    private long trackingIntervalMs = TRACKING_DEFAULT_INTERVAL_MS;
    // Ordered oldest to newest, because onTrackingFix appends and trims from the front.
    private final List<Location> trackingSamples = new ArrayList<>();

    // Tries three sources in order and stops at the first that yields a fix. Options are maxAgeMs
    // (default 15000), maxAccuracyMeters (default 100), collect (default true) and windowMs
    // (default 3000).
    @PluginMethod
    public void getFix(final PluginCall call) {
        Context context = getContext();
        // Coordinates require fine permission; coarse-only is rejected with its own
        // APPROXIMATE_ONLY code so the caller can tell it apart from no permission.
        if (!hasFineLocationPermission(context)) {
            if (hasCoarseLocationPermission(context)) {
                call.reject("فقط دسترسی موقعیت تقریبی داده شده است.", "APPROXIMATE_ONLY");
            } else {
                call.reject("دسترسی موقعیت مکانی داده نشده است.", "PERMISSION_DENIED");
            }
            return;
        }

        final LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            call.reject("سرویس موقعیت مکانی در دسترس نیست.", "UNAVAILABLE");
            return;
        }

        final long maxAgeMs = call.getLong("maxAgeMs", TRACKING_MAX_FIX_AGE_MS);
        final float maxAccuracyMeters = call.getFloat("maxAccuracyMeters", TRACKING_MAX_ACCURACY_METERS);
        final boolean collect = call.getBoolean("collect", true);

        // 1) Active session track: reuse a buffered fix when it is fresh and accurate enough.
        final Location tracked = trackingFix(maxAgeMs, maxAccuracyMeters);
        if (tracked != null) {
            // Attaches every tracked sample up to 30 s old; if the chosen fix is older than that
            // (maxAgeMs 60000 with a 40 s old fix), the list is empty and the fix itself becomes
            // the only sample.
            List<Location> trackedSamples = freshTrackingSamples(MAX_CACHED_FIX_AGE_MS);
            if (trackedSamples.isEmpty()) trackedSamples.add(tracked);
            final FixTelemetry telemetry = new FixTelemetry("session");
            // Marked at once, so timeToFirstSampleMs for a session or cache result is close to
            // zero.
            telemetry.markFirstSample();
            resolve(call, trackedSamples, tracked, manager, telemetry);
            return;
        }

        // 2) A recent, accurate last-known location from the system providers.
        final Location cached = freshCachedFix(manager, Math.min(MAX_CACHED_FIX_AGE_MS, maxAgeMs));
        if (cached != null) {
            List<Location> cachedSamples = new ArrayList<>();
            cachedSamples.add(cached);
            final FixTelemetry telemetry = new FixTelemetry("cache");
            telemetry.markFirstSample();
            resolve(call, cachedSamples, cached, manager, telemetry);
            return;
        }

        // Without collection only tracked or cached fixes are served.
        if (!collect) {
            // With collect=false the call never starts providers and rejects with NO_FRESH_FIX.
            call.reject("موقعیت تازه\u200cای آماده نیست.", "NO_FRESH_FIX");
            return;
        }

        final long windowMs = call.getLong("windowMs", SAMPLE_WINDOW_MS);
        collect(call, manager, windowMs);
    }

    // Checks GPS before network and keeps the most accurate fix that is fresh and within 40 m; on
    // equal accuracy the GPS fix wins because the comparison is strict. A provider whose lookup
    // throws is skipped, and null means neither qualified.
    private Location freshCachedFix(LocationManager manager, long maxAgeMs) {
        Location best = null;
        for (final String provider : new String[] {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
        }) {
            try {
                final Location location = manager.getLastKnownLocation(provider);
                if (location == null
                        || fixAgeMs(location) > maxAgeMs
                        || !location.hasAccuracy()
                        || location.getAccuracy() > TARGET_ACCURACY_METERS) {
                    continue;
                }
                if (best == null || location.getAccuracy() < best.getAccuracy()) {
                    best = location;
                }
            } catch (Exception ignored) {
                // A failing provider lookup is skipped.
            }
        }
        return best;
    }

    /** Returns fresh-enough device facts without repeating the settings/root scan on every call. */
    private DeviceSnapshot deviceSnapshot() {
        synchronized (snapshotLock) {
            DeviceSnapshot snapshot = deviceSnapshot;
            if (snapshot != null && !snapshot.expired()) return snapshot;
        }

        DeviceSnapshot refreshed = new DeviceSnapshot(
                globalFlag(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED),
                globalFlag(Settings.Global.ADB_ENABLED),
                rootIndicators()
        );
        synchronized (snapshotLock) {
            deviceSnapshot = refreshed;
            return refreshed;
        }
    }

    private void invalidateDeviceSnapshot() {
        // Forces the next resolve to read developer, ADB and root state afresh.
        synchronized (snapshotLock) { deviceSnapshot = null; }
    }

    private void ensureDeviceConstants() {
        // Loaded once per plugin instance; these values are not refreshed by
        // invalidateDeviceSnapshot.
        if (constantsLoaded) return;
        cachedSignatureSha256 = signatureSha256();
        cachedAppDebuggable = isDebuggable();
        constantsLoaded = true;
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Developer/ADB state can change in Settings without restarting the app.
        invalidateDeviceSnapshot();
        registerTracking();
    }

    /**
     * Start background location updates. While tracking is active, getFix can resolve
     * immediately from the in-memory track instead of cold-starting.
     */

    @PluginMethod
    public void startTracking(final PluginCall call) {
        // A changed interval only takes effect when a new listener is created: if one is already
        // installed, registerTracking returns true without re-registering it.
        final long intervalMs = call.getLong("intervalMs", TRACKING_DEFAULT_INTERVAL_MS);
        synchronized (trackingLock) {
            trackingWanted = true;
            // An interval of 200 ms becomes 1000 ms.
            trackingIntervalMs = Math.max(1_000L, intervalMs);
        }
        // Reports false when fine permission, the location service or every provider registration
        // is missing, though the intent stays recorded for the next resume.
        final boolean active = registerTracking();
        final JSObject ret = statusObject();
        ret.put("tracking", active);
        call.resolve(ret);
    }

    /**
     * Stop background tracking and remove the registered location listener.
     */

    @PluginMethod
    public void stopTracking(final PluginCall call) {
        // Intent is cleared before removal so that a later resume does not register again;
        // buffered samples are kept and can still serve getFix within its age bounds.
        synchronized (trackingLock) { trackingWanted = false; }
        unregisterTracking();
        call.resolve();
    }

    @PluginMethod
    public void getSecurityStatus(final PluginCall call) {
        final JSObject ret = new JSObject();
        // Read directly from Settings on each call, not from the cached snapshot.
        put(ret, "developerMode", globalFlag(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
        call.resolve(ret);
    }

    /** Side-effect-free location diagnostics for providers, permission, and active sampling. */

    @PluginMethod
    public void getStatus(final PluginCall call) {
        final JSObject ret = statusObject();
        // True only while a listener is installed, so it is false after pause even if tracking is
        // still wanted.
        synchronized (trackingLock) { ret.put("tracking", trackingListener != null); }
        call.resolve(ret);
    }

    private JSObject statusObject() {
        Context context = getContext();
        JSObject ret = new JSObject();
        // The manager may be null here; providerEnabled then reports false for both providers.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        ret.put("gpsEnabled", providerEnabled(manager, LocationManager.GPS_PROVIDER));
        ret.put("networkEnabled", providerEnabled(manager, LocationManager.NETWORK_PROVIDER));
        ret.put("permission", hasFineLocationPermission(context) ? "precise"
                : hasCoarseLocationPermission(context) ? "approximate" : "none");
        return ret;
    }

    private boolean providerEnabled(LocationManager manager, String provider) {
        if (manager == null) return false;
        // A provider lookup that throws counts as disabled.
        try { return manager.isProviderEnabled(provider); } catch (Exception ignored) { return false; }
    }

    // Returns whether at least one provider accepted the listener. The listener is published under
    // the lock before registration, so concurrent callers see it and return true instead of
    // creating a second one.
    private boolean registerTracking() {
        final Context context = getContext();
        if (context == null || !hasFineLocationPermission(context)) return false;
        final LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return false;

        final long interval;
        final LocationListener listener;
        synchronized (trackingLock) {
            if (!trackingWanted) return false;
            // Already tracking: nothing is re-registered, and the stored interval is not
            // reapplied.
            if (trackingListener != null) return true;
            interval = trackingIntervalMs;
            listener = new LocationListener() {
                @Override public void onLocationChanged(Location location) { onTrackingFix(location); }
                @Override public void onProviderEnabled(String provider) {
                    // Provider toggles push a fresh status object so the web layer can react
                    // without polling.
                    notifyListeners("providerChange", statusObject());
                }
                @Override public void onProviderDisabled(String provider) {
                    notifyListeners("providerChange", statusObject());
                }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            };
            trackingListener = listener;
        }

        boolean registered = false;
        // Providers absent on the device are skipped instead of letting requestLocationUpdates
        // fail.
        final List<String> providers = manager.getAllProviders();
        for (String provider : new String[] {
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
        }) {
            if (!providers.contains(provider)) continue;
            try {
                // Minimum distance 0, so updates depend only on the interval; callbacks arrive on
                // the main thread.
                manager.requestLocationUpdates(provider, interval, 0f, listener, Looper.getMainLooper());
                registered = true;
            } catch (Exception ignored) {
                // A managed/unsupported provider must not cancel the other sources.
            }
        }
        // Clears the listener only if it is still the one installed here, because
        // unregisterTracking may have swapped it out in the meantime; a swapped-out listener
        // that got registered is removed here, as nothing else refers to it any more.
        final boolean orphaned;
        synchronized (trackingLock) {
            // With no successful registration the slot is freed, so a later resume or
            // startTracking can try again.
            if (!registered && trackingListener == listener) trackingListener = null;
            orphaned = registered && trackingListener != listener;
        }
        if (orphaned) {
            try { manager.removeUpdates(listener); } catch (Exception ignored) {}
        }
        return registered;
    }

    // Takes the listener out under the lock, then removes it from the manager outside the lock; a
    // null listener means nothing is registered.
    private void unregisterTracking() {
        final LocationListener listener;
        synchronized (trackingLock) {
            listener = trackingListener;
            trackingListener = null;
        }
        if (listener == null) return;
        final Context context = getContext();
        final LocationManager manager = context == null ? null
                : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            try { manager.removeUpdates(listener); } catch (Exception ignored) {}
        }
    }

    private void onTrackingFix(Location location) {
        if (location == null) return;
        synchronized (trackingLock) {
            // Trims after adding, so the buffer never exceeds 12 entries once this returns.
            trackingSamples.add(location);
            while (trackingSamples.size() > MAX_TRACKING_SAMPLES) trackingSamples.remove(0);
        }
        final JSObject event = new JSObject();
        event.put("latitude", location.getLatitude());
        event.put("longitude", location.getLongitude());
        put(event, "accuracyMeters", location.hasAccuracy() ? (double) location.getAccuracy() : null);
        event.put("provider", location.getProvider());
        // Age is measured at delivery, so it is usually near zero for live updates.
        put(event, "ageMs", (double) fixAgeMs(location));
        notifyListeners("locationUpdate", event);
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Only the listener is removed; trackingWanted and the buffer stay as they are.
        unregisterTracking();
    }

    /** Return the freshest buffered fix that meets the caller's freshness and accuracy bounds. */
    private Location trackingFix(long maxAgeMs, float maxAccuracyMeters) {
        synchronized (trackingLock) {
            for (int i = trackingSamples.size() - 1; i >= 0; i--) {
                final Location sample = trackingSamples.get(i);
                if (fixAgeMs(sample) <= maxAgeMs
                        && sample.hasAccuracy()
                        && sample.getAccuracy() <= maxAccuracyMeters) return sample;
            }
        }
        return null;
    }

    // Returns a new list in buffer order, oldest first, so callers can change it without holding
    // trackingLock.
    private List<Location> freshTrackingSamples(long maxAgeMs) {
        final List<Location> fresh = new ArrayList<>();
        synchronized (trackingLock) {
            for (final Location sample : trackingSamples) {
                if (fixAgeMs(sample) <= maxAgeMs) fresh.add(sample);
            }
        }
        return fresh;
    }

    private boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCoarseLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    // Runs one sampling session driven by the listener and three main-thread timers (window,
    // grace, hard deadline); finish ends the session exactly once, and everything it shares is
    // touched only from the main looper.
    @SuppressLint("MissingPermission")
    private void collect(
            final PluginCall call,
            final LocationManager manager,
            final long windowMs
    ) {
        final FixTelemetry telemetry = new FixTelemetry("collect");
        final List<Location> tracked = freshTrackingSamples(MAX_CACHED_FIX_AGE_MS);
        // Seed the collection with the latest tracked samples.
        final List<Location> samples =
                new ArrayList<>(tracked.subList(Math.max(0, tracked.size() - MIN_SAMPLES_FOR_EARLY_EXIT), tracked.size()));
        // Single-element arrays let the lambdas and the anonymous listener change shared state
        // that must be captured as final.
        final Location[] bestFix = new Location[] { null };
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final boolean[] settled = new boolean[] { false };
        final boolean[] graceExpired = new boolean[] { false };
        final LocationListener[] listenerHolder = new LocationListener[1];

        final Runnable finish = () -> {
            // settled keeps finish idempotent, because the listener and up to three timers may all
            // trigger it.
            if (settled[0]) return;
            settled[0] = true;
            final LocationListener listener = listenerHolder[0];
            if (listener != null) manager.removeUpdates(listener);
            resolve(call, samples, bestFix[0], manager, telemetry);
        };

        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Drops callbacks that are already queued when the session has settled.
                if (settled[0]) return;
                telemetry.markFirstSample();

                if (isBetterFix(location, bestFix[0])) bestFix[0] = location;
                // Seeds count toward this cap and toward MIN_SAMPLES_FOR_EARLY_EXIT.
                if (samples.size() < MAX_SAMPLES) samples.add(location);
                notifyProgress(bestFix[0], samples.size());

                if (graceExpired[0]) {
                    // After the grace deadline the next fix ends the collection.
                    mainHandler.post(finish);
                } else if (hasTargetAccuracy(bestFix[0]) && samples.size() >= MIN_SAMPLES_FOR_EARLY_EXIT) {
                    mainHandler.post(finish);
                }
            }

            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        listenerHolder[0] = listener;

        boolean providerAvailable = false;
        for (final String provider : new String[] {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
        }) {
            // Only enabled providers are started; a disabled GPS with network enabled still
            // collects.
            if (manager.isProviderEnabled(provider)) {
                providerAvailable = true;
                manager.requestLocationUpdates(
                    provider,
                    0,
                    0f,
                    listener,
                    Looper.getMainLooper()
                );
            }
        }
        if (!providerAvailable) {
            // No timers have been posted yet, so nothing else settles this call.
            call.reject("موقعیت مکانی دستگاه خاموش است.", "LOCATION_DISABLED");
            return;
        }

        // Example with the default window: if only 60 m fixes arrive, the 3000 ms check does
        // nothing and the 12000 ms check finishes with the best 60 m fix.
        final long graceMs = Math.max(windowMs, ACCURACY_WAIT_MS);
        mainHandler.postDelayed(() -> {
            // The window only ends the session early when the target accuracy is already met;
            // seeded samples alone never satisfy this, since bestFix starts null.
            if (!settled[0] && hasTargetAccuracy(bestFix[0])) finish.run();
        }, windowMs);
        mainHandler.postDelayed(() -> {
            if (settled[0]) return;
            // Seeded samples make this non-empty, so a seeded session ends at the grace deadline
            // even if no new fix arrived.
            if (!samples.isEmpty()) finish.run();
            else graceExpired[0] = true;
        }, graceMs);
        // Unconditional, so a silent provider still settles by 25 s at the latest.
        mainHandler.postDelayed(finish, FIRST_FIX_TIMEOUT_MS);
    }

    // Fixes without accuracy never become best, a best without accuracy is always replaced, and
    // ties keep the earlier fix.
    private boolean isBetterFix(Location candidate, Location currentBest) {
        if (candidate == null || !candidate.hasAccuracy()) return false;
        if (currentBest == null || !currentBest.hasAccuracy()) return true;
        return candidate.getAccuracy() < currentBest.getAccuracy();
    }

    private boolean hasTargetAccuracy(Location location) {
        return location != null
            && location.hasAccuracy()
            && location.getAccuracy() <= TARGET_ACCURACY_METERS;
    }

    // accuracyMeters is JSON null until some fix with accuracy has arrived.
    private void notifyProgress(Location bestFix, int sampleCount) {
        final JSObject progress = new JSObject();
        put(progress, "accuracyMeters",
            bestFix == null || !bestFix.hasAccuracy() ? null : (double) bestFix.getAccuracy());
        progress.put("targetMeters", TARGET_ACCURACY_METERS);
        progress.put("sampleCount", sampleCount);
        notifyListeners("locationProgress", progress);
    }

    // Builds the success payload from one representative fix plus metadata; an empty sample list
    // is the only rejection.
    private void resolve(
        PluginCall call,
        List<Location> samples,
        Location representativeFix,
        LocationManager manager,
        FixTelemetry telemetry
    ) {
        if (samples.isEmpty()) {
            call.reject("در زمان مجاز موقعیتی دریافت نشد.", "TIMEOUT");
            return;
        }

        // Without a chosen fix, fall back to the most accurate delivered sample.
        Location representative = representativeFix;
        // Trace with samples [A without accuracy, B at 20 m, C at 10 m]: A is kept at first, B
        // replaces it since A lacks accuracy, and C replaces B since 10 < 20.
        if (representative == null) {
            representative = samples.get(0);
            for (Location candidate : samples) {
                if (!representative.hasAccuracy()
                    || (candidate.hasAccuracy()
                    && candidate.getAccuracy() < representative.getAccuracy())) {
                    representative = candidate;
                }
            }
        }
        final JSObject ret = new JSObject();
        ret.put("latitude", representative.getLatitude());
        ret.put("longitude", representative.getLongitude());
        put(ret, "accuracyMeters", representative.hasAccuracy() ? (double) representative.getAccuracy() : null);

        final JSObject meta = new JSObject();
        meta.put("platform", "android_native");
        put(meta, "isMock", isMock(representative));
        put(meta, "altitude", representative.hasAltitude() ? representative.getAltitude() : null);
        put(meta, "altitudeAccuracyMeters", verticalAccuracy(representative));
        put(meta, "headingDegrees", representative.hasBearing() ? (double) representative.getBearing() : null);
        put(meta, "speedMetersPerSecond", representative.hasSpeed() ? (double) representative.getSpeed() : null);
        put(meta, "speedAccuracyMetersPerSecond", speedAccuracy(representative));
        // capturedAtMs is wall-clock time from the fix, while elapsedRealtimeNanos and fixAgeMs
        // use the monotonic clock.
        put(meta, "capturedAtMs", (double) representative.getTime());
        put(meta, "elapsedRealtimeNanos", (double) representative.getElapsedRealtimeNanos());
        put(meta, "fixAgeMs", (double) fixAgeMs(representative));
        // Measured at this point, so it includes the whole wait from getFix or collect.
        put(meta, "fixDurationMs", (double) telemetry.durationMs());
        put(meta, "fixSource", telemetry.source);
        final Long firstSampleMs = telemetry.timeToFirstSampleMs();
        put(meta, "timeToFirstSampleMs", firstSampleMs == null ? null : firstSampleMs.doubleValue());

        // May be up to two minutes old; snapshotAgeMs tells the consumer how old.
        final DeviceSnapshot device = deviceSnapshot();
        put(meta, "developerMode", device.developerMode);
        put(meta, "adbEnabled", device.adbEnabled);
        put(meta, "snapshotAgeMs", (double) device.ageMs());

        // Read on every resolve rather than cached, since the connected network can change at any
        // time.
        final BssidResult bssid = connectedBssid();
        put(meta, "bssid", bssid.bssid);
        put(meta, "bssidStatus", bssid.status);

        final List<String> rootIndicators = device.rootIndicators;
        // rooted is true when at least one indicator was found.
        put(meta, "rooted", !rootIndicators.isEmpty());
        final JSArray rootArray = new JSArray();
        for (final String indicator : rootIndicators) {
            rootArray.put(indicator);
        }
        meta.put("rootIndicators", rootArray);

        // Loaded here, on the first successful resolve, rather than at plugin load.
        ensureDeviceConstants();
        put(meta, "appDebuggable", cachedAppDebuggable);
        put(meta, "signatureSha256", cachedSignatureSha256);

        // Include every raw sample alongside the representative fix.
        final JSArray samplesArray = new JSArray();
        // Samples come out in list order: oldest first for tracked samples, arrival order for a
        // collection.
        for (Location sample : samples) {
            final JSObject sampleObject = new JSObject();
            sampleObject.put("latitude", sample.getLatitude());
            sampleObject.put("longitude", sample.getLongitude());
            put(sampleObject, "accuracyMeters", sample.hasAccuracy() ? (double) sample.getAccuracy() : null);
            put(sampleObject, "atMs", (double) sample.getTime());
            samplesArray.put(sampleObject);
        }
        meta.put("samples", samplesArray);

        ret.put("locationMeta", meta);
        call.resolve(ret);
    }

    /** API 31 exposes mock status directly; older releases expose only the deprecated flag. */
    private Boolean isMock(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return location.isMock();
        }
        @SuppressWarnings("deprecation")
        final boolean legacyMock = location.isFromMockProvider();
        return legacyMock;
    }

    /** Vertical accuracy of the provider's estimate when the vendor reports it (O+). */
    private Double verticalAccuracy(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
            return (double) location.getVerticalAccuracyMeters();
        }
        return null;
    }

    /** O+ only; absent on older frameworks/vendors rather than a false claim of certainty. */
    private Double speedAccuracy(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasSpeedAccuracy()) {
            return (double) location.getSpeedAccuracyMetersPerSecond();
        }
        return null;
    }

    // A stored 1 maps to true, any other value or an unset key (default 0) to false; a read that
    // throws yields null, which put emits as JSON null.
    private Boolean globalFlag(String key) {
        try {
            final int value = Settings.Global.getInt(getContext().getContentResolver(), key, 0);
            return value == 1;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads the connected Wi-Fi BSSID and SSID. Requires ACCESS_FINE_LOCATION,
     * without which the BSSID is redacted.
     */
    @PluginMethod
    public void getWifi(final PluginCall call) {
        // Fine permission is checked before any Wi-Fi read, the same rule as for coordinates.
        if (!hasFineLocationPermission(getContext())) {
            call.reject("دسترسی موقعیت مکانی برای خواندن شبکه لازم است.", "PERMISSION_DENIED");
            return;
        }
        final JSObject ret = new JSObject();
        final BssidResult bssid = connectedBssid();
        put(ret, "bssid", bssid.bssid);
        put(ret, "bssidStatus", bssid.status);
        put(ret, "ssid", connectedSsid());
        call.resolve(ret);
    }

    private long fixAgeMs(Location location) {
        // Uses the monotonic clock, so wall-clock changes do not affect it; a fix stamped at
        // 8000000000 ns read at 10500000000 ns is 2500 ms old.
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
    }

    private boolean isUsableBssid(String candidate) {
        return candidate != null
            && !candidate.isEmpty()
            && !REDACTED_BSSID.equals(candidate);
    }

    // On Q and later it reads the active network's capabilities first; a non-Wi-Fi active network
    // returns not_wifi at once, while a missing or unusable WifiInfo falls through to WifiManager.
    // The status tells which path produced the value or why there is none.
    private BssidResult connectedBssid() {
        final Context context = getContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                final ConnectivityManager connectivity =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final Network network = connectivity == null ? null : connectivity.getActiveNetwork();
                final NetworkCapabilities capabilities = network == null
                    ? null
                    : connectivity.getNetworkCapabilities(network);

                if (capabilities != null) {
                    // Answers without asking WifiManager.
                    if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return new BssidResult(null, "not_wifi");
                    }

                    final Object transportInfo = capabilities.getTransportInfo();
                    if (transportInfo instanceof WifiInfo) {
                        final String value = ((WifiInfo) transportInfo).getBSSID();
                        if (isUsableBssid(value)) {
                            return new BssidResult(value, "ok_capabilities");
                        }
                    }
                }
            } catch (Exception ignored) {
                // Fall back to WifiManager below.
            }
        }

        try {
            final WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return new BssidResult(null, "no_wifi_service");

            final WifiInfo info = wifi.getConnectionInfo();
            if (info == null) return new BssidResult(null, "no_connection_info");

            final String raw = info.getBSSID();
            if (isUsableBssid(raw)) {
                return new BssidResult(raw, "ok_wifimanager");
            }
            return new BssidResult(
                null,
                REDACTED_BSSID.equals(raw) ? "redacted" : "empty"
            );
        } catch (Exception ignored) {
            return new BssidResult(null, "error_wifimanager");
        }
    }

    // Same source order as connectedBssid, except that on Q and later a WifiInfo from the
    // capabilities is final even when its cleaned SSID is null; any exception yields null.
    private String connectedSsid() {
        try {
            final Context context = getContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final ConnectivityManager connectivity =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final Network network = connectivity == null ? null : connectivity.getActiveNetwork();
                final NetworkCapabilities capabilities = network == null
                    ? null
                    : connectivity.getNetworkCapabilities(network);
                final Object transportInfo = capabilities == null ? null : capabilities.getTransportInfo();
                if (transportInfo instanceof WifiInfo) {
                    return cleanSsid(((WifiInfo) transportInfo).getSSID());
                }
            }

            final WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            final WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            return info == null ? null : cleanSsid(info.getSSID());
        } catch (Exception ignored) {
            return null;
        }
    }

    // Strips one pair of surrounding quotes: "\"Home\"" becomes Home. A lone quote passes both
    // prefix tests but fails the length check and is kept; blank results and "<unknown ssid>"
    // become null.
    private String cleanSsid(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
            value = value.substring(1, value.length() - 1);
        }
        if (value.isEmpty() || value.equals("<unknown ssid>")) return null;
        return value;
    }

    /** Simple root indicators: common su-binary locations and test-keys builds. */
    private List<String> rootIndicators() {
        final List<String> found = new ArrayList<>();
        try {
            final String[] paths = {
                "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/vendor/bin/su", "/su/bin/su", "/system/sd/xbin/su"
            };
            for (final String path : paths) {
                if (new File(path).exists()) {
                    found.add("su-binary");
                    break;
                }
            }
        } catch (Exception ignored) {
            // Scanning storage is best-effort only.
        }
        try {
            final String tags = Build.TAGS;
            if (tags != null && tags.contains("test-keys")) found.add("test-keys");
        } catch (Exception ignored) {}
        return found;
    }

    // Null when the application info cannot be read, emitted as JSON null in the result.
    private Boolean isDebuggable() {
        try {
            return (getContext().getApplicationInfo().flags
                    & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** SHA-256 fingerprint of the signing certificate, as lowercase hex. */
    private String signatureSha256() {
        try {
            final Context context = getContext();
            final PackageManager pm = context.getPackageManager();
            final String pkg = context.getPackageName();
            final Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final SigningInfo signingInfo = pm.getPackageInfo(
                        pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                if (signingInfo == null) return null;
                signatures = signingInfo.hasMultipleSigners()
                        ? signingInfo.getApkContentsSigners()
                        : signingInfo.getSigningCertificateHistory();
            } else {
                signatures = pm.getPackageInfo(
                        pkg, PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0) return null;

            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(signatures[0].toByteArray());
            final StringBuilder hex = new StringBuilder(digest.length * 2);
            for (final byte value : digest) {
                // The mask makes negative bytes safe: byte -1 shifted right is still -1, masked to
                // 15, so 0xFF becomes "ff" and 0x3A becomes "3a".
                hex.append(Character.forDigit((value >> 4) & 0xF, 16));
                hex.append(Character.forDigit(value & 0xF, 16));
            }
            return hex.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Stores null explicitly; JSObject.put ignores null values instead of emitting JSON null. */
    private void put(JSObject object, String key, Object value) {
        object.put(key, value == null ? JSONObject.NULL : value);
    }

    // Timing for one getFix: started when constructed, first sample stored once with -1 as the
    // not-yet-seen marker, and duration taken when resolve reads it.
    private static final class FixTelemetry {
        final long startedAt = SystemClock.elapsedRealtime();
        final String source;
        long firstSampleAt = -1L;
        FixTelemetry(String source) { this.source = source; }
        void markFirstSample() {
            // Only the first call counts; later samples leave the value unchanged.
            if (firstSampleAt < 0L) firstSampleAt = SystemClock.elapsedRealtime();
        }
        long durationMs() { return SystemClock.elapsedRealtime() - startedAt; }
        Long timeToFirstSampleMs() {
            return firstSampleAt < 0L ? null : firstSampleAt - startedAt;
        }
    }

    // Immutable device facts stamped on the monotonic clock at construction; expired() turns true
    // once more than 120000 ms have passed.
    private static final class DeviceSnapshot {
        final long capturedAt = SystemClock.elapsedRealtime();
        final Boolean developerMode;
        final Boolean adbEnabled;
        final List<String> rootIndicators;

        DeviceSnapshot(
                Boolean developerMode,
                Boolean adbEnabled,
                List<String> rootIndicators
        ) {
            this.developerMode = developerMode;
            this.adbEnabled = adbEnabled;
            this.rootIndicators = rootIndicators;
        }

        long ageMs() { return SystemClock.elapsedRealtime() - capturedAt; }
        boolean expired() { return ageMs() > SNAPSHOT_TTL_MS; }
    }

    // Pairs a BSSID with its status; bssid is non-null only for the ok_capabilities and
    // ok_wifimanager statuses.
    private static final class BssidResult {
        final String bssid;
        final String status;
        BssidResult(String bssid, String status) {
            this.bssid = bssid;
            this.status = status;
        }
    }
}
