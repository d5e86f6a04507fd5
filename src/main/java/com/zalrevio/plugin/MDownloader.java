/*
 * Connects the JavaScript transfer actions to the TransferUtils singleton. Each transfer keeps its
 * callback open and sends staged messages whose first value is a stage code: START (1), then
 * PROGRESS (4) and, for multi-file downloads, also PROGRESS_FILE (5), and finally SUCCESS (2).
 * Errors arrive as a JSON array built by callbackError, or as code 1001 for the data actions. Each
 * transfer is registered under its Cordova callback id, and "interruptDownload" or
 * "interruptUpload" takes that id to stop the transfer.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.plugin.downloader.SqliteHelper;
import com.zalrevio.plugin.downloader.TransferCallback;
import com.zalrevio.plugin.downloader.TransferUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MDownloader extends BaseCordovaPlugin {
    /**
     * Stage codes sent as the first value of each message so JavaScript can tell the events apart.
     */
    private static final int START = 1;
    private static final int SUCCESS = 2;
    private static final int PROGRESS = 4;
    private static final int PROGRESS_FILE = 5;

    @Override
    protected boolean onExecute(String action, JSONArray data, CallbackWrapper callback) throws JSONException {
        if ("downloadData".equals(action)) {
            downloadData(callback, data);
            return true;
        } else if ("downloadFile".equals(action)) {
            transferFile(callback, data, true);
            return true;
        } else if ("uploadFile".equals(action)) {
            transferFile(callback, data, false);
            return true;
        } else if ("downloadSingleFile".equals(action)) {
            transferSingleFile(callback, data, true);
            return true;
        } else if ("downloadDataFromFiles".equals(action)) {
            downloadDataFromFiles(callback, data);
            return true;
        } else if ("interruptDownload".equals(action) || "interruptUpload".equals(action)) {
            interruptDownload(callback, data);
            return true;
        } else if ("clearCompatibleCache".equals(action)) {
            clearCompatibleCache(callback);
            return true;
        }

        return false;
    }

    private void downloadData(final CallbackWrapper callback, JSONArray data) {
        // START is sent with keep(true) before the transfer begins, so the later SUCCESS or error
        // reaches the same callback.
        callback.keep(true).success(START, "start");
        TransferUtils.getInstance().downloadData(data, new TransferCallback() {
            @Override
            public void onError(String message) {
                callback.error(1001, message);
            }

            @Override
            public void onComplete() {
                // The final SUCCESS is sent without keep(true), unlike the start and progress
                // messages.
                callback.success(SUCCESS, "success");
            }
        });
    }

    /**
     * 传输文件（下载或上传）
     */
    private void transferFile(final CallbackWrapper callback, final JSONArray fileList, final boolean isDownload) {
        TransferCallback transferCallback = new TransferCallback() {
            @Override
            public void onStart(JSONObject result) {
                callback.keep(true).success(START, result);
            }

            @Override
            public void onComplete() {
                callback.success(SUCCESS, "success");
            }

            @Override
            public void onProgress(JSONObject result, int current, int total) {
                // current is sent plus one. For downloads, the same progress is sent a second
                // time under PROGRESS_FILE.
                callback.keep(true).success(PROGRESS, result, current + 1, total);
                if (isDownload) {
                    callback.keep(true).success(PROGRESS_FILE, result, current + 1, total);
                }
            }

            @Override
            public void onSingleProgress(JSONObject result, int size, int length) {
                // Single-file progress passes size and length through unchanged, with no plus-one.
                callback.keep(true).success(PROGRESS, result, size, length);
            }

            @Override
            public void onError(Object originObj, JSONObject obj) {
                Timber.e("下载失败：" + obj + ", obj:" + originObj);
                // The error payload is the array [originObj, obj], built by callbackError.
                callbackError(callback, originObj, obj);
            }

            @Override
            public void onError(String errMsg) {
                // A plain error message is paired with the whole request list, giving [fileList,
                // errMsg].
                callbackError(callback, fileList, errMsg);
            }
        };

        // The callback id is passed so that an interrupt call with this id can find this transfer.
        TransferUtils.getInstance().transferFile(fileList, isDownload, callback.callbackContext.getCallbackId(), transferCallback);
    }

    /**
     * 下载文件(单个文件)
     */
    private void transferSingleFile(final CallbackWrapper callback, final JSONArray fileList, final boolean isDownload) {
        TransferCallback transferCallback = new TransferCallback() {
            @Override
            public void onStart(JSONObject result) {
                callback.keep(true).success(START, result);
            }

            @Override
            public void onComplete() {
                callback.success(SUCCESS, "success");
            }

            @Override
            public void onSingleProgress(JSONObject result, int size, int length) {
                callback.keep(true).success(PROGRESS, result, size, length);
            }

            @Override
            public void onError(Object originObj, JSONObject obj) {
                callbackError(callback, originObj, obj);
            }

            @Override
            public void onError(String errMsg) {
                callbackError(callback, fileList, errMsg);
            }
        };

        // Same staging as transferFile, but progress arrives only through onSingleProgress, so
        // PROGRESS_FILE is never sent.
        TransferUtils.getInstance().transferSingleFile(fileList, isDownload, callback.callbackContext.getCallbackId(), transferCallback);
    }

    /**
     * 从文件读取数据
     */
    private void downloadDataFromFiles(CallbackWrapper callback, JSONArray fileList) {
        // This runs on the thread pool. SUCCESS is sent after downloadDataFromFile returns, only
        // if onError reported no 1001.
        cordova.getThreadPool().submit(() -> {
            callback.keep(true).success(START, "start");
            // A one-element array, because the anonymous callback cannot assign a captured local.
            // Only onError calls made before downloadDataFromFile returns can stop the SUCCESS
            // message.
            final boolean[] failed = {false};
            TransferUtils.getInstance().downloadDataFromFile(fileList, new TransferCallback() {
                @Override
                public void onError(String message) {
                    failed[0] = true;
                    callback.error(1001, message);
                }
            });
            if (!failed[0]) callback.keep(true).success(SUCCESS, "success");
        });
    }

    private void interruptDownload(CallbackWrapper callback, JSONArray args) {
        // The first argument is the callback id of the transfer to stop. If it is missing,
        // optString gives an empty string.
        String callbackId = args.optString(0);
        TransferUtils.getInstance().interruptDownload(callbackId);
        callback.success();
    }

    /**
     * 清除兼容缓存数据
     */
    private void clearCompatibleCache(CallbackWrapper callback) {
        // Clears the data through SqliteHelper and then reports success with no result value.
        SqliteHelper.clearCompatibleCache();
        callback.success();
    }

    /**
     * Puts each argument into a JSON array in order, e.g. (cb, list, "timeout") gives [list,
     * "timeout"]. A null varargs array gives an empty array. The callback is kept open afterwards.
     */
    public static void callbackError(CallbackWrapper callback, Object... error) {
        JSONArray jsonArray = new JSONArray();
        if (error != null) {
            for (Object err : error) {
                jsonArray.put(err);
            }
        }
        callback.keep(true).error(jsonArray);
    }
}
