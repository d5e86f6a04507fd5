/*
 * Wraps a Cordova CallbackContext with typed success and error senders and a set of numeric error
 * codes. Each typed sender builds a PluginResult, stamps it with the current keepCallback flag and
 * sends it through the context. Coded errors are sent as a JSON object holding errCode and errMsg,
 * and Throwables are first turned into text by StrUtils.transformThrowable.
 */
package com.zalrevio.core.base;

import com.zalrevio.core.utils.StrUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description js回调包装类
 */
public class CallbackWrapper {

    public BaseCordovaPlugin plugin;
    public CallbackContext callbackContext;
    public String action;
    public JSONArray params;
    /**
     * Applies to every typed result sent after keep sets it; it starts false, so by default the
     * first result closes the JS callback.
     */
    private boolean keepCallback;

    public CallbackWrapper(BaseCordovaPlugin plugin, String action, JSONArray params, CallbackContext callbackContext) {
        this.plugin = plugin;
        this.action = action;
        this.params = params;
        this.callbackContext = callbackContext;
    }

    /**
     * Mirrors the underlying context, which becomes finished once a result without keepCallback
     * has been sent.
     */
    public boolean isFinished() {
        return callbackContext.isFinished();
    }

    public boolean isChangingThreads() {
        return callbackContext.isChangingThreads();
    }

    public String getCallbackId() {
        return callbackContext.getCallbackId();
    }

    /**
     * Sends the result as given; raw results bypass the keepCallback flag, so callers must set it
     * themselves.
     */
    public void sendPluginResult(PluginResult pluginResult) {
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Returns this so calls can chain, e.g. keep(true).success(data) sends data while leaving the
     * callback open for later results.
     */
    public CallbackWrapper keep(boolean keepCallback) {
        this.keepCallback = keepCallback;
        return this;
    }

    public void success() {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    /**
     * successMessage 传递各类型数据 回调到js侧的参数列表
     */
    public void success(String message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    public void success(JSONArray array) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, array);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    public void success(JSONObject object) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, object);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    public void success(int value) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, value);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    public void success(float value) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, value);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    public void success(boolean value) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, value);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    public void success(byte[] data) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    /**
     * Sends a success array with the code first and the params after it in order; success(0, "a",
     * 2) sends [0,"a",2], and success(0) sends [0].
     */
    public void success(int errCode, Object... params) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(errCode);
        if (params != null) {
            for (Object o : params) {
                jsonArray.put(o);
            }
        }
        success(jsonArray);
    }

    public void error() {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    /**
     * 同success中，参数用于回调并在文档中描述
     * @param message
     */
    public void error(String message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, message);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    public void error(JSONArray array) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, array);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    public void error(JSONObject object) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, object);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    public void error(int value) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, value);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    public void error(float value) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, value);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    public void error(boolean value) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, value);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    public void error(byte[] data) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, data);
        pluginResult.setKeepCallback(keepCallback);
        sendPluginResult(pluginResult);
    }

    /**
     * Codes placed in errCode by the coded error helpers below; the two permission codes are also
     * used by BaseCordovaPlugin.requestPermission.
     */
    public static final int OTHER_ERROR_CODE = -1;// 其它异常错误
    public static final int PARAMS_ERROR_CODE = 1001;// 请求参数错误
    public static final int NET_TIMEOUT_CODE = 2102;// 超时错误
    public static final int PERMISSION_DENIED_CODE = 1100;// 权限未授权（被拒绝）
    public static final int PERMISSION_CANCEL_CODE = 1101;// 权限未授权（被取消）
    public static final int CANCEL_CODE = 999;// 操作被取消

    /**
     * Sends an error object; error(1001, "bad") sends {"errCode":1001,"errMsg":"bad"}.
     */
    public void error(int errCode, String errMsg) {
        error(errorJSON(errCode, errMsg));
    }

    public void error(int errCode, Throwable throwable) {
        error(errCode, StrUtils.transformThrowable(throwable));
    }

    /**
     * defError, paramsError, netTimeout and cancel only choose the code: -1, 1001, 2102 and 999
     * respectively.
     */
    public void defError(String errMsg) {
        error(OTHER_ERROR_CODE, errMsg);
    }

    public void defError(Throwable throwable) {
        error(OTHER_ERROR_CODE, throwable);
    }

    public void paramsError(String errMsg) {
        error(PARAMS_ERROR_CODE, errMsg);
    }

    public void paramsError(Throwable throwable) {
        error(PARAMS_ERROR_CODE, throwable);
    }

    public void netTimeout(String errMsg) {
        error(NET_TIMEOUT_CODE, errMsg);
    }

    public void netTimeout(Throwable throwable) {
        error(NET_TIMEOUT_CODE, throwable);
    }

    /**
     * Unlike the coded overloads, this sends the throwable's text as a plain string, with no
     * errCode.
     */
    public void error(Throwable throwable) {
        error(StrUtils.transformThrowable(throwable));
    }

    public void cancel(String errMsg) {
        error(CANCEL_CODE, errMsg);
    }

    public void cancel(Throwable throwable) {
        error(CANCEL_CODE, throwable);
    }

    /**
     * With a null msg, org.json's put removes the key, so the object carries errCode only; the
     * catch only logs, and the object is returned either way.
     */
    public static JSONObject errorJSON(int code, String msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("errCode", code);
            jsonObject.put("errMsg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
