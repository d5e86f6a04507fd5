/*
 * Asks for runtime permissions by adding a headless Fragment to the Activity. The Fragment calls
 * requestPermissions when it is created, reports the outcome to a Callback, and removes itself.
 * Below API 23, or when every permission is already granted, onGranted runs synchronously inside
 * request() and no Fragment is created.
 */
package com.zalrevio.plugin.webviewplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequester {

    /**
     * The constructor takes arguments, which Lint would otherwise reject for a Fragment.
     */
    @SuppressLint("ValidFragment")
    public static class PermissionRequestFragment extends Fragment {
        private final List<String> permissions;
        private final Callback callback;

        public PermissionRequestFragment(List<String> permissions, Callback callback) {
            this.permissions = permissions;
            this.callback = callback;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A fixed request code of 0 is enough, because each Fragment instance handles only its
            // own single request.
            if (permissions != null && !permissions.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions.toArray(new String[0]), 0);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The fragment removes itself before reporting, so a callback that starts another
            // request does not find this one still attached.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // remove self
            getFragmentManager().beginTransaction().remove(this).commit();

            if (callback != null) {
                // An empty grantResults, as after a cancelled dialog, is reported as denied.
                boolean result = grantResults.length > 0;
                for (int value : grantResults) {
                    if (value != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                        break;
                    }
                }
                if (result) {
                    callback.onGranted();
                } else {
                    callback.onDenied();
                }
            }
        }
    }

    public static void request(Context context, String[] permissions, Callback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeedRequest = new ArrayList<>();

            for (String permission : permissions) {
                // Only permissions not yet granted are requested. For example, if CAMERA is
                // already granted, the list stays empty and onGranted runs at once.
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeedRequest.add(permission);
                }
            }

            if (permissionsNeedRequest.isEmpty()) {
                callback.onGranted();
            } else {
                // For a non-Activity context there is no FragmentManager, so neither callback
                // method runs.
                if (context instanceof Activity) {
                    FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
                    Fragment fragment = new PermissionRequestFragment(permissionsNeedRequest, callback);
                    // commitAllowingStateLoss lets the add go through even after the Activity has
                    // saved its state.
                    fragmentManager.beginTransaction().add(fragment, null).commitAllowingStateLoss();
                }
            }
        } else {
            callback.onGranted();
        }
    }

    /**
     * For an Activity context, each request ends in exactly one call: onGranted when every
     * requested permission is granted, otherwise onDenied.
     */
    public interface Callback {
        void onGranted();

        void onDenied();
    }
}
