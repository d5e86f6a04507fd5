package com.zalrevio.plugin.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PermissionRequester;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * checkPermission: asks for the permissions named in args[0] (one name or an array). When the
 * user has refused them for good, the app's settings page opens and the answer comes when the app
 * resumes: success if they are now granted, else the permission-denied error.
 */
public final class PermissionChecker {
    /**
     * The call that waits for the return from the settings page. Only one waits at a time: a later
     * denial replaces it.
     */
    private static BaseCordovaPlugin pendingPlugin;
    private static CallbackWrapper pendingCallback;
    private static String[] pendingPermissions;

    private PermissionChecker() {
    }

    public static void execute(BaseCordovaPlugin plugin, JSONArray args, CallbackWrapper callback) {
        // args[0] is read as an array, else as a single name. A missing or empty name gives the
        // params error.
        JSONArray array = args.optJSONArray(0);
        List<String> names = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                names.add(array.optString(i));
            }
        } else if (!args.optString(0).isEmpty()) {
            names.add(args.optString(0));
        }
        if (names.isEmpty()) {
            callback.paramsError("permissions不能为空");
            return;
        }
        String[] permissions = names.toArray(new String[0]);
        plugin.requestPermission(new PermissionRequester.Callback() {
            @Override
            public void granted() {
                callback.success();
            }

            @Override
            public void denied(String[] deniedPermissions) {
                // posted: the resume that follows the permission dialog comes first and must not answer
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Kept so that onResume can answer once the user comes back from settings.
                    pendingPlugin = plugin;
                    pendingCallback = callback;
                    pendingPermissions = permissions;
                    plugin.activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", plugin.activity.getPackageName(), null)));
                });
            }

            @Override
            public void cancel(String[] cancelledPermissions) {
                // The cancelled names go back as a JSON array string.
                callback.error(CallbackWrapper.PERMISSION_CANCEL_CODE, new JSONArray(Arrays.asList(cancelledPermissions)).toString());
            }
        }, permissions);
    }

    /**
     * Back from the settings page: answers the waiting call.
     */
    public static void onResume() {
        // Nothing pending means an ordinary resume, which is left alone.
        if (pendingCallback == null) {
            return;
        }
        JSONArray denied = new JSONArray();
        // Each permission is checked again, because the user may have granted only some of them in
        // settings.
        for (String permission : pendingPermissions) {
            if (!pendingPlugin.cordova.hasPermission(permission)) {
                denied.put(permission);
            }
        }
        if (denied.length() == 0) {
            pendingCallback.success();
        } else {
            pendingCallback.error(CallbackWrapper.PERMISSION_DENIED_CODE, denied.toString());
        }
        // Cleared so that the next resume does not answer the same call again.
        pendingPlugin = null;
        pendingCallback = null;
        pendingPermissions = null;
    }
}
