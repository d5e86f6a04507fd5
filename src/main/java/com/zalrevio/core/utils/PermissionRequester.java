package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.apache.cordova.CordovaPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime permissions through Cordova. The plugin must forward onRequestPermissionResult to
 * onRequestPermissionsResult (BaseCordovaPlugin does).
 * <p>
 * Outcome of a request that was not fully granted:
 * - denied: at least one refused permission has shouldShowRequestPermissionRationale false, i.e.
 * the user chose "don't ask again" (or policy forbids it), so asking again shows nothing;
 * - cancel: every refused permission may still be asked again (rationale true), or the request
 * was interrupted (empty results).
 * Only one of the two is called, with the permissions of that kind.
 */
public class PermissionRequester {
    private final CordovaPlugin plugin;
    private final Map<Integer, Callback> callbacks = new HashMap<>();
    /**
     * Request codes start at 100 and grow by one for each request that reaches the system. Each
     * code maps to its callback until the result for it arrives.
     */
    private int nextRequestCode = 100;

    public PermissionRequester(CordovaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * With no permissions, or with all of them already held, granted runs at once on the calling
     * thread and nothing is requested.
     */
    public void execute(Callback callback, String... permissions) {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (!plugin.cordova.hasPermission(permission)) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            callback.granted();
            return;
        }
        int requestCode;
        // The counter and the map change together under one lock, so two requests never share a
        // code.
        synchronized (callbacks) {
            requestCode = nextRequestCode++;
            callbacks.put(requestCode, callback);
        }
        plugin.cordova.requestPermissions(plugin, requestCode, permissions);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Callback callback;
        synchronized (callbacks) {
            // The callback is removed before it is called, so it runs at most once. A result for
            // an unknown or already answered code is ignored.
            callback = callbacks.remove(requestCode);
        }
        if (callback == null) {
            return;
        }
        // With empty results, every requested permission goes to cancel.
        if (grantResults.length == 0) {
            callback.cancel(permissions);
            return;
        }
        Activity activity = plugin.cordova.getActivity();
        List<String> denied = new ArrayList<>();
        List<String> cancelled = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // Only refused permissions are sorted here. Granted ones land in neither list.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    cancelled.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                }
            }
        }
        // denied wins over cancel when both kinds were refused. granted runs only when every
        // result was granted.
        if (!denied.isEmpty()) {
            callback.denied(denied.toArray(new String[0]));
        } else if (!cancelled.isEmpty()) {
            callback.cancel(cancelled.toArray(new String[0]));
        } else {
            callback.granted();
        }
    }

    public static abstract class Callback {
        public abstract void granted();

        public void denied(String[] deniedPermissions) {
        }

        public void cancel(String[] cancelledPermissions) {
        }
    }
}
