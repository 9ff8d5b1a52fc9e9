/*
 * Runs NFC reader mode on the activity and emits an nfcTagScanned event per tag. startScan sets
 * scanning and enables reader mode on the UI thread; handleOnPause always disables it, and
 * handleOnResume enables it again only while scanning is still set. A scan therefore survives the
 * app leaving the foreground until stopScan clears the flag. load must run first, because it
 * captures the adapter and callback the other methods use.
 */
package com.milatix.app;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor bridge for the native NFC stack.
 *
 * Uses reader mode to report tag UIDs and tech lists to the WebView.
 * No NDEF payload is ever requested.
 */
@CapacitorPlugin(name = "NfcReader")
public class NfcReaderPlugin extends Plugin {
    /**
     * Polls the four listed technologies and mutes platform sounds, so a tap makes no system beep.
     */
    private static final int READER_FLAGS =
        NfcAdapter.FLAG_READER_NFC_A |
        NfcAdapter.FLAG_READER_NFC_B |
        NfcAdapter.FLAG_READER_NFC_F |
        NfcAdapter.FLAG_READER_NFC_V |
        // Only the UID is needed, so the NDEF check is skipped.
        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK |
        NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;

    /**
     * Null on devices without NFC; every method checks it before use.
     */
    private NfcAdapter adapter;
    private NfcAdapter.ReaderCallback readerCallback;
    // Set while the web code wants a scan, so that resuming the app turns reader mode back on.
    private volatile boolean scanning;

    @Override
    public void load() {
        adapter = NfcAdapter.getDefaultAdapter(getContext());
        // Called on a binder thread.
        readerCallback = this::onTagDiscovered;
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        result.put("supported", adapter != null);
        result.put("enabled", adapter != null && adapter.isEnabled());
        call.resolve(result);
    }

    @PluginMethod
    public void startScan(PluginCall call) {
        if (adapter == null) {
            call.reject("NFC_UNSUPPORTED");
            return;
        }
        if (!adapter.isEnabled()) {
            call.reject("NFC_DISABLED_ON_DEVICE");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("NO_ACTIVITY");
            return;
        }

        // Set before the UI-thread post, and the call resolves without waiting for reader mode to
        // be enabled.
        scanning = true;
        activity.runOnUiThread(() -> startReaderMode(activity));
        call.resolve();
    }

    private void startReaderMode(Activity activity) {
        Bundle extras = new Bundle();
        // Presence check delay in milliseconds.
        extras.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 500);
        adapter.enableReaderMode(activity, readerCallback, READER_FLAGS, extras);
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        // Clearing the flag is what keeps handleOnResume from turning reader mode back on.
        scanning = false;
        stopReaderMode();
        call.resolve();
    }

    private void stopReaderMode() {
        Activity activity = getActivity();
        if (adapter != null && activity != null) {
            activity.runOnUiThread(() -> adapter.disableReaderMode(activity));
        }
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Reader mode belongs to the foreground activity, so it is switched off on pause while
        // scanning stays set.
        stopReaderMode();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        Activity activity = getActivity();
        // Lifecycle callbacks already run on the UI thread, so startReaderMode is called directly
        // here.
        if (scanning && adapter != null && activity != null) startReaderMode(activity);
    }

    /**
     * Tech class names are cut after the last dot, for example android.nfc.tech.NfcA becomes NfcA.
     */
    private void onTagDiscovered(Tag tag) {
        JSObject event = new JSObject();
        event.put("uid", bytesToHex(tag.getId()));
        JSArray techs = new JSArray();
        for (String tech : tag.getTechList()) {
            techs.put(tech.substring(tech.lastIndexOf('.') + 1));
        }
        event.put("techs", techs);
        notifyListeners("nfcTagScanned", event);
    }

    /**
     * Each byte becomes two upper-case hex digits, with negative bytes printed as unsigned: -1
     * prints as FF, and bytes {0x04, -1} give 04FF. A null id gives an empty string.
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
