/*
 * Makes the FastMgr logging library available to JavaScript. Lifecycle hooks drive the library:
 * initialize records the start time on a new single-thread executor, onResume starts an upload,
 * onPause removes ANR tracking, and onDestroy shuts FastMgr down before the base class. Each
 * action reads its arguments from the JSONArray, checks them, calls FastMgr or PrefsMgr, and
 * answers with success, paramsError or defError. writeToFile only succeeds for a capture type that
 * PrefsMgr reports as open, and startUploadLog needs a stored FAST_CONFIG preference and a working
 * network.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.fastlib.CrashTestActivity;
import com.zalrevio.fastlib.FastMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;
import com.zalrevio.fastlib.utils.Utils;

import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MFastLog extends BaseCordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // A new single-thread executor is created each time the plugin is initialized.
        FastMgr.initStartTimestamp(this.activity, Executors.newSingleThreadExecutor());
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        FastMgr.upload();
    }

    @Override
    public void onDestroy() {
        FastMgr.onDestroy();
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray data, CallbackWrapper callback) {
        // Every branch returns true, so an unknown action is answered with defError, not with a
        // false return.
        switch (action) {
            case "setFastConfig":
                setFastConfig(data, callback);
                break;
            case "writeToFile":
                writeToFile(data, callback);
                break;
            case "getBasicInformation":
                getBasicInformation(callback);
                break;
            case "setLogLevelByJson":
                setLogLevelByJson(data, callback);
                break;
            case "startUploadLog":
                startUploadLog(callback);
                break;
            case "sendHeart":
                sendHeart(data, callback);
                break;
            case "test_crash_83jd9zPvM1":
                // Opens CrashTestActivity. This action sends no reply on its callback.
                activity.startActivity(new Intent(activity, CrashTestActivity.class));
                break;
            case "setLogMaxSize":
                setLogMaxSize(data, callback);
                break;
            case "setCompressionNumber":
                setCompressionNumber(data, callback);
                break;
            case "setExtraLogs":
                setExtraLogs(data, callback);
                break;
            default:
                callback.defError("invalid action, action is " + action);
        }
        return true;
    }

    /**
     * 配置日志参数
     */
    private void setFastConfig(JSONArray data, CallbackWrapper callback) {
        // The first argument must be a JSON object; if it is missing or not an object, the call
        // fails with paramsError.
        JSONObject fastConfig = data.optJSONObject(0);
        if (fastConfig == null) {
            //config空判断
            callback.paramsError("config不能为空");
            return;
        }
        FastMgr.setFastConfig(activity, fastConfig);
        callback.success();
    }

    /**
     * 写入日志
     */
    private void writeToFile(JSONArray data, CallbackWrapper callback) {
        // Arguments are [log text, type]. An empty or missing log fails with paramsError.
        String log = data.optString(0, "");
        String dataType = data.optString(1, "");
        if (StrUtils.isEmpty(log)) {
            callback.paramsError("log不能为空");
            return;
        }
        // The type must be the lowercase name of EVENT or RECORD ("event" or "record"). The check
        // is case-sensitive, so "EVENT" is rejected.
        if (StrUtils.isEmpty(dataType) || (
                !dataType.equals(PrefsMgr.CaptureType.EVENT.name().toLowerCase()) && !dataType.equals(PrefsMgr.CaptureType.RECORD.name().toLowerCase())
        )) {
            callback.paramsError("采集的日志类型出错");
            return;
        }
        // Each type has its own switch in PrefsMgr, and a closed switch fails with defError
        // without writing anything.
        if (dataType.equals(PrefsMgr.CaptureType.EVENT.name().toLowerCase()) && !PrefsMgr.isOpenEventLog(activity)) {
            callback.defError("未打开普通日志写入类型");
            return;
        }

        if (dataType.equals(PrefsMgr.CaptureType.RECORD.name().toLowerCase()) && !PrefsMgr.isOpenRecordLog(activity)) {
            callback.defError("需要使用setLogLevelByJson打开普通日志写入类型或者崩溃日志类型其中一种");
            return;
        }
        try {
            if (dataType.equals(PrefsMgr.CaptureType.EVENT.name().toLowerCase())) {
                FastMgr.writeLog(log);
            } else {
                // A record log must be the text of a JSON array, e.g. "[{\"a\":1}]". Text that
                // does not parse throws JSONException and goes to defError.
                FastMgr.writeLog(new JSONArray(log));
            }
            callback.success();
        } catch (JSONException | InterruptedException e) {
            e.printStackTrace();
            if (e instanceof InterruptedException) {
                // Restores the thread's interrupt flag, which catching InterruptedException
                // clears.
                Thread.currentThread().interrupt();
            }
            callback.defError(e.toString());
        }
    }

    /**
     * 获取日志基础信息
     */
    private void getBasicInformation(CallbackWrapper callback) {
        try {
            JSONObject jsonObject = FastMgr.getDeviceInfo(activity);
            callback.success(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.defError(e.toString());
        }
    }

    /**
     * 设置需要采集的日志类型
     */
    private void setLogLevelByJson(JSONArray data, CallbackWrapper callback) {

        JSONArray jsonArray = data.optJSONArray(0);
        if (jsonArray == null || jsonArray.length() == 0) { //当数组为空，关闭所有日志
            // A missing or empty array stores an empty level string.
            FastMgr.setLogCaptureLevel(activity, "");
            callback.success();
        } else {
            StringBuilder levels = new StringBuilder();
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each entry is lowercased and checked. The first unsupported one ends the
                    // call with nothing stored. ["Event","record"] is stored as "event,record,"
                    // with a trailing comma.
                    String str = jsonArray.getString(i).toLowerCase();
                    //检查配置的日志类型是否合法
                    if (!FastMgr.isSupportLevel(str)) {
                        callback.defError("不支持此日志类型：" + str);
                        return;
                    }
                    levels.append(str).append(",");
                }
            } catch (Exception e) {
                // Any exception while reading the entries, e.g. a null entry, is returned as its
                // message, and nothing is stored.
                callback.defError(e.getMessage());
                return;
            }
            FastMgr.setLogCaptureLevel(activity, levels.toString());
            callback.success();
        }
    }

    /**
     * 发送anr心跳
     */
    private void sendHeart(JSONArray data, CallbackWrapper callback) {
        // The heart interval defaults to 2500 when absent. heart returns false when the ANR switch
        // is off, and that becomes defError.
        int time = data.optInt(0, 2500);
        if (FastMgr.heart(activity, webView.getView(), time)) {
            Timber.d("LogRunner receiver anr heart");
            callback.success();
        } else {
            callback.defError("ANR日志开关未开启");
        }
    }

    /**
     * 设置日志上限
     */
    private void setLogMaxSize(JSONArray data, CallbackWrapper callback) {
        // The default, DEF_LOG_SIZE, is 200 KB when the argument is missing.
        long maxsize = data.optLong(0, PrefsMgr.DEF_LOG_SIZE);
        FastMgr.setMaxLogSize(activity, maxsize);
        callback.success();
    }

    /**
     * 设置日志最大压缩数量
     */
    private void setCompressionNumber(JSONArray data, CallbackWrapper callback) {
        JSONObject object = data.optJSONObject(0);
        if (object == null) {
            callback.paramsError("config不能为空");
            return;
        }
        // Missing "event" or "record" keys fall back to PrefsMgr's default zip counts on their
        // own, so either key can be given alone.
        int event = object.optInt("event", PrefsMgr.DEF_ZIP_EVENT_COUNT);
        int record = object.optInt("record", PrefsMgr.DEF_ZIP_RECORD_COUNT);
        FastMgr.setMaxZipCount(activity, event, record);
        callback.success();
    }

    /**
     * 设置额外日志
     */
    private void setExtraLogs(JSONArray data, CallbackWrapper callback) {
        // Same object check as setFastConfig, then the whole object is handed to
        // FastMgr.setExtraLogs unchanged.
        JSONObject extra = data.optJSONObject(0);
        if (extra == null) {
            callback.paramsError("config不能为空");
            return;
        }
        FastMgr.setExtraLogs(activity, extra);
        callback.success();
    }

    /**
     * 上传日志
     */
    private void startUploadLog(CallbackWrapper callback) {
        // Network is checked first, then a non-empty FAST_CONFIG preference. Each failure has its
        // own defError message.
        if (Utils.isNetworkValid(activity)) {
            if (!TextUtils.isEmpty(PrefsMgr.get(activity).getString(PrefsMgr.FAST_CONFIG, ""))) {
                FastMgr.upload();
                callback.success();
            } else {
                callback.defError("请先使用setFastConfig配置必要参数");
            }
        } else {
            callback.defError("网络不可用，上传失败");
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Stops ANR tracking when the app goes to the background.
        FastMgr.removeANR();
    }
}
