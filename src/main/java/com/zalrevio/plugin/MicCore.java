package com.zalrevio.plugin;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's core service: setAgreePrivacy writes the "agreePrivacy" that BaseCordovaPlugin checks
 * before the actions of the privacy table.
 */
public class MicCore extends BaseCordovaPlugin {

    @Override
    protected boolean onExecute(String action, JSONArray params, CallbackWrapper callback) throws JSONException {
        if ("setAgreePrivacy".equals(action)) {
            // Stored in the preferences named after AppPrefs. A missing first param stores false.
            PrefsHelper.getSharePrefs(AppPrefs.class.getSimpleName()).edit().putBoolean("agreePrivacy", params.optBoolean(0)).apply();
            callback.success();
        } else {
            callback.defError("not support " + action);
        }
        // Returns true for every action, so an unknown action reaches the page as an error
        // callback.
        return true;
    }
}
