/*
 * Gives the web code two store helpers. getInstallSource reports the installing package name, or
 * an empty string when unknown. open launches an https link or one of two other accepted schemes:
 * it tries the given URL first, optionally pinned to a package, then an https fallbackUrl, and
 * rejects only when neither can start an activity.
 */
package com.milatix.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MilatixStore")
public class MilatixStorePlugin extends Plugin {

    @PluginMethod
    public void getInstallSource(PluginCall call) {
        String installer = null;
        try {
            String packageName = getContext().getPackageName();
            // getInstallSourceInfo exists from Android 11 (API 30). Any exception, such as an
            // unknown package, leaves installer null, which is reported as an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = getContext().getPackageManager()
                    .getInstallSourceInfo(packageName)
                    .getInstallingPackageName();
            } else {
                installer = getContext().getPackageManager().getInstallerPackageName(packageName);
            }
        } catch (Exception ignored) {}

        JSObject out = new JSObject();
        out.put("installer", installer == null ? "" : installer);
        call.resolve(out);
    }

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Compares against lower-case literals, so a URL whose scheme is written in upper case is
        // rejected.
        if (!"https".equals(scheme) && !"bazaar".equals(scheme) && !"myket".equals(scheme)) {
            call.reject("unsupported url");
            return;
        }

        // Any action value other than "edit", including none, opens with ACTION_VIEW.
        String action = "edit".equals(call.getString("action")) ?
            Intent.ACTION_EDIT :
            Intent.ACTION_VIEW;
        Intent intent = new Intent(action, uri);
        String packageName = call.getString("packageName");
        // When the pinned package is not installed, start fails with ActivityNotFoundException,
        // which leads to the fallback.
        if (packageName != null) intent.setPackage(packageName);

        if (start(intent)) {
            call.resolve();
            return;
        }

        String fallbackUrl = call.getString("fallbackUrl");
        // The fallback is never pinned to a package, so any app that handles https links may open
        // it.
        if (fallbackUrl != null && fallbackUrl.startsWith("https://")) {
            Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
            if (start(fallback)) {
                call.resolve();
                return;
            }
        }

        call.reject("no app can open this url");
    }

    /**
     * Adds NEW_TASK to the caller's intent and reports failure as false instead of throwing.
     */
    private boolean start(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }
}
