/*
 * Lets JavaScript test whether another app or a deep link target exists, and launch it. It also
 * receives links that open this app through a scheme named by the string resource
 * "AppAvailabilityScheme". Such a link is forwarded to the callback kept from the registerCallback
 * action. It can come from the launch intent when the callback is registered, or later through
 * onNewIntent. After dispatch, the activity's intent is cleared so the same link is not delivered
 * twice.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.app_availability.OpenAppRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import timber.log.Timber;

/**
 * Check if an app is installed (Android version)
 */
public class AppAvailabilityPlugin extends BaseCordovaPlugin {

    private enum Action {
        check,//check if app is available
        openApp,//open a app
        registerCallback,//register a callback to receive intent
    }

    private CallbackWrapper registerCallback;

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper wrapper) throws JSONException {
        // An action name that matches no enum constant throws IllegalArgumentException and is
        // reported back as unsupported.
        Action act;
        try {
            act = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            return false;
        }

        switch (act) {
            // Also handles a link that started the app before the callback existed, by checking
            // the activity's current intent as soon as the callback is registered.
            case registerCallback: {
                registerCallback = wrapper;

                Intent intent = activity.getIntent();
                if (itselfScheme(intent)) {
                    dispatchIntent(intent);
                    activity.setIntent(null);
                }
                break;
            }

            case check:
                check(args, wrapper);
                break;

            case openApp:
                openApp(args, wrapper);
                break;
        }

        return true;
    }

    /**
     * Answers 1 or 0. A value containing ":" is treated as a URI and counts as available if any
     * activity resolves a view intent for it. Any other value is treated as a package name.
     */
    private void check(JSONArray args, CallbackWrapper wrapper) {
        String val = args.optString(0);
        if (StrUtils.isEmpty(val)) {
            wrapper.paramsError("params不能为空");
            return;
        }

        if (val.contains(":")) {
            //deep link scheme
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(val));
                List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
                wrapper.success(!list.isEmpty() ? 1 : 0);
            } catch (Exception e) {
                wrapper.defError(e.toString());
            }
        } else {
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(val, PackageManager.GET_ACTIVITIES);
                wrapper.success(info == null ? 0 : 1);
            } catch (Exception e) {
                // A missing package is a normal "not installed" answer, not a failure.
                if (e instanceof PackageManager.NameNotFoundException) {
                    wrapper.success(0);
                } else {
                    wrapper.defError(e.toString());
                }
            }
        }
    }

    /**
     * Accepts either a URI string, opened with a view intent, or an object that is parsed into
     * OpenAppRequest. For the object form, a missing activity name means the package's launch
     * intent is used. If that is null, the package is reported as not installed. Otherwise the
     * named component is targeted explicitly.
     */
    private void openApp(JSONArray args, CallbackWrapper wrapper) {
        Object params = args.opt(0);
        if (params == null) {
            wrapper.paramsError("params不能为空");
            return;
        }

        if (params instanceof String) {
            //deep link open
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) params));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                wrapper.success();
            } catch (Exception e) {
                wrapper.defError(e.toString());
            }
        } else if (params instanceof JSONObject) {
            OpenAppRequest openAppRequest = GsonInit.fromJson(params.toString(), OpenAppRequest.class);
            if (TextUtils.isEmpty(openAppRequest.getPkgName())) {
                wrapper.paramsError("pkgName不能为空");
                return;
            }

            Intent intent;
            if (TextUtils.isEmpty(openAppRequest.getAtyName())) {
                intent = activity.getPackageManager().getLaunchIntentForPackage(openAppRequest.getPkgName());
                if (intent == null) {
                    wrapper.paramsError(openAppRequest.getPkgName() + " 未安装");
                    return;
                }
            } else {
                intent = new Intent();
                intent.setClassName(openAppRequest.getPkgName(), openAppRequest.getAtyName());
            }

            // The token and extra values are attached in both object cases, whether the launch
            // intent or an explicit component is used.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("token", openAppRequest.getToken());
            intent.putExtra("mingyuan", openAppRequest.getExtra());
            try {
                activity.startActivity(intent);
                wrapper.success();
            } catch (Exception e) {
                wrapper.defError(e.toString());
            }
        } else {
            wrapper.paramsError("params无效");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (itselfScheme(intent)) {
            dispatchIntent(intent);
            activity.setIntent(null);
        }
    }

    /**
     * Matches only on the URI scheme. An empty or missing resource string disables matching, and
     * so does an intent without data.
     */
    private boolean itselfScheme(Intent intent) {
        String scheme = ResFinder.string(activity, "AppAvailabilityScheme");
        return !TextUtils.isEmpty(scheme) && intent != null && (intent.getData() != null && scheme.equals(intent.getData().getScheme()));
    }

    private void dispatchIntent(Intent intent) {
        if (registerCallback == null) {
            Timber.e("callback为空");
        } else {
            Uri uri = intent.getData();
            if (uri != null) {
                registerCallback.keep(true).success(uri.toString().replace(uri.getScheme() + "://", ""));
            }
        }
    }
}
