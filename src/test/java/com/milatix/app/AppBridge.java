/*
 * Drives MainActivity under Robolectric and plays the web side of its Capacitor bridge. start
 * registers a WebView package, builds and sets up the activity, and pumps once. pump runs the main
 * looper's due tasks, and collect reads each newly evaluated script; scripts that begin with the
 * reply prefix are parsed into the shared messages list. post hands a JSON message straight to the
 * androidBridge interface under a fresh callback id. awaitReply and replies then remove matching
 * entries from messages, so each reply is taken at most once, and both pump first because replies
 * only appear as looper tasks run.
 */
package com.milatix.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric as the system does and talks to its Capacitor bridge
 * as the web code does: messages posted to the androidBridge interface, replies and events read
 * back from the scripts that the bridge evaluates in the WebView.
 */
final class AppBridge {
    /**
     * A script with this prefix carries one JSON reply as its only argument; collect drops the
     * prefix and the final character, the closing parenthesis.
     */
    private static final String REPLY_PREFIX = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    /**
     * Replies parsed but not yet taken, in arrival order; awaitReply and replies remove whatever
     * they return.
     */
    private final List<JSONObject> messages = new ArrayList<>();
    /**
     * Compared by reference in collect, so a script still reported as the last one is not parsed
     * twice across pumps.
     */
    private String lastScript;
    /**
     * Ids are the strings "1", "2", ... in the order post is called on this instance.
     */
    private int nextCallbackId = 1;

    private AppBridge(ActivityController<MainActivity> controller) {
        this.controller = controller;
    }

    static AppBridge start() {
        return start(null);
    }

    static AppBridge start(Intent intent) {
        // Capacitor checks the device's WebView version at start.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through create, start and resume; the pump that follows
        // delivers whatever the bridge posted while starting.
        AppBridge app = new AppBridge(Robolectric.buildActivity(MainActivity.class, intent).setup());
        app.pump();
        return app;
    }

    MainActivity activity() {
        return controller.get();
    }

    WebView webView() {
        return activity().getBridge().getWebView();
    }

    /** Posts a plugin call as the web code does and returns its callback id. */
    String post(String pluginId, String methodName, String optionsJson) {
        String callbackId = String.valueOf(nextCallbackId++);
        try {
            JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", new JSONObject(optionsJson));
            // The bridge registers its handler under androidBridge; calling postMessage directly
            // stands in for the web code's own call.
            MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
            handler.postMessage(message.toString());
        } catch (JSONException error) {
            // A malformed optionsJson fails the test, so callers never handle JSONException.
            throw new AssertionError(error);
        }
        return callbackId;
    }

    /** Posts a plugin call and waits for its reply. */
    JSONObject call(String pluginId, String methodName, String optionsJson) {
        return awaitReply(post(pluginId, methodName, optionsJson));
    }

    /** Registers an event listener as the web code does; events come back under its callback id. */
    String listen(String pluginId, String eventName) {
        // eventName is spliced in unescaped, so it must not contain quotes or backslashes.
        return post(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    /** Waits for the next reply under this callback id that has not been taken yet. */
    JSONObject awaitReply(String callbackId) {
        // Counted, not timed: the clock here is the one that Robolectric plays.
        for (int tries = 0; tries < 2_000; tries += 1) {
            pump();
            for (JSONObject message : messages) {
                if (callbackId.equals(message.optString("callbackId"))) {
                    // Removing and then returning at once means the for-each never continues over
                    // the changed list.
                    messages.remove(message);
                    return message;
                }
            }
            sleep();
        }
        // After 2,000 rounds of a pump and a 5 ms sleep, about 10 s of real time, the test fails;
        // the return is never reached.
        fail("no reply for callback " + callbackId);
        return null;
    }

    /** Takes every reply delivered so far under this callback id. */
    List<JSONObject> replies(String callbackId) {
        pump();
        List<JSONObject> out = new ArrayList<>();
        // Iterates a copy because matching entries are removed from messages inside the loop.
        for (JSONObject message : new ArrayList<>(messages)) {
            if (callbackId.equals(message.optString("callbackId"))) {
                messages.remove(message);
                out.add(message);
            }
        }
        return out;
    }

    /** Runs the main looper's due tasks one at a time, collecting each newly evaluated script. */
    void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Collecting before the loop catches a script evaluated since the last pump even when the
        // looper is already idle.
        collect();
        while (!looper.isIdle()) {
            // One task at a time, because getLastEvaluatedJavascript shows only the latest script;
            // running several tasks between checks would lose every reply but the last.
            looper.runOneTask();
            collect();
        }
    }

    private void collect() {
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        // Each script is a new string: identity tells a repeated reply from one already seen.
        if (script == null || script == lastScript) return;
        lastScript = script;
        // Scripts without the prefix are still remembered in lastScript, so they are skipped next
        // time.
        if (!script.startsWith(REPLY_PREFIX)) return;
        try {
            messages.add(new JSONObject(script.substring(REPLY_PREFIX.length(), script.length() - 1)));
        } catch (JSONException error) {
            throw new AssertionError(error);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException error) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
