/*
 * Every callback helper sends status OK, even for error codes, so the JS side reads the code from
 * the array's first item. success and error use Cordova's plain result calls instead. Plugins
 * implement only onExecute; execute forwards to it unchanged.
 */
package com.zalrevio.core;

import android.content.Context;

import com.zalrevio.core.base.CallbackWrapper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin base that hands each call to onExecute and sends results as [code] or [code, data].
 */
public abstract class MCordovaPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return onExecute(action, args, callbackContext);
    }

    public abstract boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException;

    /**
     * The Activity hosting Cordova serves as the Context.
     */
    public Context getContext() {
        return cordova.getActivity();
    }

    /**
     * With keep true the JS callback stays registered, so later results can arrive on the same
     * callbackContext.
     */
    public void callback(int code, CallbackContext callbackContext, boolean keep) {
        send(new JSONArray().put(code), callbackContext, keep);
    }

    public void callback(int code, CallbackContext callbackContext, boolean keep, Object data) {
        // Example: code 0 with data {"a":1} sends [0,{"a":1}].
        send(new JSONArray().put(code).put(data), callbackContext, keep);
    }

    private void send(JSONArray array, CallbackContext callbackContext, boolean keep) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, array);
        result.setKeepCallback(keep);
        callbackContext.sendPluginResult(result);
    }

    public void success(CallbackContext callbackContext) {
        callbackContext.success();
    }

    public void error(CallbackContext callbackContext, String message) {
        callbackContext.error(message);
    }

    public JSONObject getErrJson(int code, String msg) {
        return CallbackWrapper.errorJSON(code, msg);
    }
}
