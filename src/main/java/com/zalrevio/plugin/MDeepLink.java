/*
 * Passes deep-link query strings to JavaScript. A link is taken from the launch intent when
 * JavaScript calls "registerCallback", and from later intents in onNewIntent. An intent matches
 * only when the scheme of its data URI equals the string resource "deep_link_scheme". After a
 * match is sent through the plugin's callback field, the activity's intent is set to null so the
 * same link is not sent twice.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.ResFinder;

import org.json.JSONArray;
import org.json.JSONException;

public class MDeepLink extends BaseCordovaPlugin {
    @Override
    protected boolean onExecute(String action, JSONArray data, CallbackWrapper callback) throws JSONException {
        // The action name is compared without regard to case. Any other action returns false.
        if ("registerCallback".equalsIgnoreCase(action)) {
            Intent intent = activity.getIntent();
            if (isMDeepLinkScheme(intent)) {
                dispatchIntent(intent);
                // Clearing the intent stops a second "registerCallback" from sending the launch
                // link again.
                activity.setIntent(null);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isMDeepLinkScheme(intent)) {
            dispatchIntent(intent);
            this.activity.setIntent(null);
        }
    }

    /**
     * Returns false when the scheme resource is missing or empty, when the intent is null, or when
     * the intent has no data URI. The comparison with the URI's scheme is case-sensitive.
     */
    private boolean isMDeepLinkScheme(Intent intent) {
        String scheme = "";
        try {
            scheme = ResFinder.string(activity, "deep_link_scheme");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(scheme)) return false;
        if (null == intent) return false;
        Uri intentData = intent.getData();
        if (intentData == null) {
            return false;
        } else {
            return scheme.equals(intentData.getScheme());
        }
    }

    private void dispatchIntent(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            callback.keep(true).success(data.getQuery());
        } else {
            callback.keep(true).success("应用宝打开");
        }
    }

}
