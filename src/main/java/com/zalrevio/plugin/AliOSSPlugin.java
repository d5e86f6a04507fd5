/*
 * Exposes object storage transfers to JavaScript: single and batch upload or download, plus a
 * metadata lookup, each run on the Cordova thread pool so the calling thread is not blocked.
 * Transfer actions stream numbered events back through one callback. A 1 is sent on start. A 2 is
 * sent for progress and a 4 for a failure, and these can repeat. A 3 on finish comes last and is
 * the only one sent with keep(false). The headObject action instead answers once with the result
 * or an error. Arguments are read the same way everywhere: index 0 holds the object description
 * and index 1 holds client options.
 */
package com.zalrevio.plugin;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.alioss.OSSHelper;
import com.zalrevio.plugin.alioss.OSSObjectBatchInfo;
import com.zalrevio.plugin.alioss.OSSObjectInfo;
import com.zalrevio.plugin.alioss.OSSOptionsInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AliOSSPlugin extends BaseCordovaPlugin {

    @Override
    protected boolean onExecute(final String action, final JSONArray args, final CallbackWrapper wrapper) throws JSONException {
        boolean isValidAction = true;

        switch (action) {
            case "putObject":
                /*
                    上传
                 */
                handleObject(true, args, wrapper);
                break;
            case "putObjects":
                /*
                    批量上传
                 */
                handleObjects(true, args, wrapper);
                break;

            case "getObject":
                /*
                    下载
                 */
                handleObject(false, args, wrapper);
                break;

            case "getObjects":
                /*
                    批量下载
                 */
                handleObjects(false, args, wrapper);
                break;

            case "headObject":
                /*
                    上传文件信息获取
                 */
                headObject(args, wrapper);
                break;

            default:
                isValidAction = false;
                break;
        }

        return isValidAction;
    }

    /**
     * Reports progress in bytes as the storage SDK supplies them. A transfer failure is sent as
     * event 4 carrying the original request JSON, and it does not stop the closing event 3.
     */
    private void handleObject(final boolean isUpload, final JSONArray args, final CallbackWrapper wrapper) {
        cordova.getThreadPool().submit(() -> {
            JSONObject dataJson = args.optJSONObject(0);
            OSSObjectInfo ossObjectInfo = OSSObjectInfo.withJson(dataJson);
            OSSOptionsInfo ossOptionsInfo = OSSOptionsInfo.withJson(args.optJSONObject(1));

            OSSClient ossClient = OSSHelper.getOSSClient(activity, ossObjectInfo.getEndPoint(), ossObjectInfo.getFederationAuthUrl(), ossOptionsInfo);
            // Start is announced only after the client is built, so the JavaScript side sees event
            // 1 before any progress event.
            onStart(wrapper);

            OSSProgressCallback listener = (request, currentSize, totalSize) ->
                    onProgress(wrapper, dataJson, currentSize, totalSize);

            try {
                if (isUpload) {
                    OSSHelper.resumeUpload(activity, ossClient, ossObjectInfo, listener);
                } else {
                    OSSHelper.resumeDownload(ossClient, ossObjectInfo, listener);
                }
            } catch (Exception e) {
                Timber.e(e);
                onError(wrapper, dataJson, StrUtils.transformThrowable(e));
            }

            // Runs after both success and a caught failure, closing the event stream.
            onFinish(wrapper);
        });
    }

    /**
     * Transfers the items of the "data" array one at a time with a single shared client. Progress
     * counts finished items, not bytes.
     */
    private void handleObjects(final boolean isUpload, final JSONArray args, final CallbackWrapper wrapper) {
        cordova.getThreadPool().submit(() -> {
            JSONObject dataJson = args.optJSONObject(0);
            OSSObjectBatchInfo ossObjectBatchInfo = OSSObjectBatchInfo.withJson(dataJson);
            OSSOptionsInfo ossOptionsInfo = OSSOptionsInfo.withJson(args.optJSONObject(1));

            // An empty or missing batch is reported as an error and finished before any client is
            // made.
            JSONArray arr = dataJson == null ? null : dataJson.optJSONArray("data");
            if (arr == null || arr.length() == 0) {
                Timber.e("data is empty");
                onError(wrapper, dataJson, "data is empty");
                onFinish(wrapper);
                return;
            }

            OSSClient ossClient = OSSHelper.getOSSClient(activity, ossObjectBatchInfo.getEndPoint(), ossObjectBatchInfo.getFederationAuthUrl(), ossOptionsInfo);
            onStart(wrapper);

            int len = arr.length();
            for (int i = 0; i < len; ++i) {
                JSONObject obj = arr.optJSONObject(i);
                try {
                    // A malformed item throws here and is handled like a failed transfer.
                    OSSObjectBatchInfo.OSSObject ossObject = OSSObjectBatchInfo.OSSObject.withJson(obj);

                    if (isUpload) {
                        OSSHelper.upload(ossClient, ossObject);
                    } else {
                        OSSHelper.download(ossClient, ossObject);
                    }

                    // Sent only after an item succeeds. For example, with 3 items where the second
                    // fails and interrupt is off, the stream is progress (1, 3), error, then
                    // progress (3, 3).
                    onProgress(wrapper, obj, i + 1, len);
                } catch (Exception e) {
                    Timber.e(e);
                    onError(wrapper, obj, StrUtils.transformThrowable(e));

                    // With interrupt on, the first failure skips every remaining item, but finish
                    // is still sent.
                    if (ossOptionsInfo.isInterrupt()) {
                        break;
                    }
                }
            }

            onFinish(wrapper);
        });
    }

    /**
     * Unlike the transfer actions, sends no start or finish events. Client creation sits inside
     * the try, so a bad endpoint or credential URL becomes an ordinary error reply.
     */
    private void headObject(final JSONArray args, final CallbackWrapper wrapper) {
        cordova.getThreadPool().submit(() -> {
            JSONObject dataJson = args.optJSONObject(0);
            OSSObjectInfo ossObjectInfo = OSSObjectInfo.withJson(dataJson);
            OSSOptionsInfo ossOptionsInfo = OSSOptionsInfo.withJson(args.optJSONObject(1));

            try {
                OSSClient ossClient = OSSHelper.getOSSClient(activity, ossObjectInfo.getEndPoint(), ossObjectInfo.getFederationAuthUrl(), ossOptionsInfo);
                wrapper.success(OSSHelper.head(ossClient, ossObjectInfo));
            } catch (Exception e) {
                Timber.e(e);
                wrapper.defError(e);
            }
        });
    }

    private void onStart(CallbackWrapper wrapper) {
        wrapper.keep(true).success(1, "onStart");
    }

    private void onProgress(CallbackWrapper wrapper, JSONObject jsonObject, long current, long total) {
        wrapper.keep(true).success(2, jsonObject, current, total);
    }

    private void onFinish(CallbackWrapper wrapper) {
        wrapper.keep(false).success(3, "onFinish");
    }

    private void onError(CallbackWrapper wrapper, JSONObject jsonObject, String error) {
        // Failures are delivered through success with code 4 rather than as a Cordova error, so
        // the callback stays open and later items can still report.
        wrapper.keep(true).success(4, jsonObject, CallbackWrapper.errorJSON(-1, error));
    }
}
