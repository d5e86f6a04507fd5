/*
 * Runs one HTTP transfer on the calling thread through a shared OkHttpClient: it downloads a
 * response into a SQLite database via SqliteHelper.readJson, downloads a file to disk, or uploads
 * a local file as a multipart form. The constructor used fixes the transfer type and inputs. run()
 * then resolves url and path, checks the queue's interrupt flag in TransferCallback, builds a GET,
 * form POST or multipart request, executes it synchronously and reports progress or errors through
 * the callback. cancelTag cancels any queued or running call whose request tag equals the given
 * tag.
 */
package com.zalrevio.plugin.downloader;

import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.JSONUtils;
import com.zalrevio.core.utils.StrUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TransferRunnable implements Runnable {

    public static final String PARAM_URL = "url";
    public static final String PARAM_PATH = "path";

    private static final int TYPE_DOWNLOAD_DATA = 0;
    private static final int TYPE_DOWNLOAD_FILE = 1;
    private static final int TYPE_UPLOAD_FILE = 2;

    private static final String PARAM_METHOD = "httpMethod";

    public static final int GET_METHOD = 1;
    public static final int POST_METHOD = 2;

    /**
     * Static, so every instance shares one dispatcher; this is what lets cancelTag find calls
     * started by any runnable. Timeouts are long because whole files pass through a single call.
     */
    private static final OkHttpClient sOkHttpClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .build();

    private int type;
    private JSONObject obj;
    private JSONObject optionObj;
    private int index;
    private String queueId;
    private int total;
    private TransferCallback callback;
    private String url;
    private String path;

    // 单个文件上传或下载时使用
    private JSONArray params;
    /**
     * Set only by the queue-id-plus-array constructor; run() then reads obj and optionObj out of
     * params instead of receiving them directly.
     */
    private boolean isSingle;


    /**
     * 下载 DownloadData
     */
    public TransferRunnable(JSONArray args, TransferCallback callback) throws JSONException {
        // The layout of args is url at 0, database path at 1 and options at 2. queueId stays null,
        // so run() skips the interrupt check and callError uses the message-only error overload.
        type = TYPE_DOWNLOAD_DATA;
        this.callback = callback;
        url = args.getString(0);
        optionObj = args.optJSONObject(2);
        // 本地数据库文件地址
        path = FileUtils.getAbsolutePath(args.getString(1));
        File file = new File(path);
        // A missing database file fails at construction, before anything is queued;
        // TransferUtils.downloadData catches this and reports it.
        if (!file.exists()) {
            throw new RuntimeException(path + "文件不存在！");
        }
    }

    /**
     * Matching uses tag.equals on each request's tag; a null tag returns without cancelling
     * anything. Only multipart uploads are built with a tag (the queue id as a string).
     */
    public static void cancelTag(Object tag) {
        if (tag == null) {
            return;
        }

        // Both lists are scanned because a call may still be waiting in the dispatcher or may
        // already be executing.
        for (Call call : sOkHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }

        for (Call call : sOkHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * 上传 or 下载多个文件 都这样调用
     */
    public TransferRunnable(int index, int total, String queueId, boolean isDownload, JSONObject obj, JSONObject optionObj, TransferCallback callback) {
        // Used for batch transfers: obj must carry the "url" and "path" keys, and index and total
        // give this file's place within the queue.
        type = isDownload? TYPE_DOWNLOAD_FILE : TYPE_UPLOAD_FILE;
        this.index = index;
        this.total = total;
        this.queueId = queueId;
        this.obj = obj;
        this.optionObj = optionObj;

        this.callback = callback;
    }


    /**
     * 上传or下载 传过来一个数组对象 但是只包含一个
     */
    public TransferRunnable(String queueId, boolean isDownload, JSONArray args, TransferCallback callback) {
        // Single transfers fix total at 1, which makes downloadFile report byte-level progress
        // through onSingleProgress.
        type = isDownload? TYPE_DOWNLOAD_FILE : TYPE_UPLOAD_FILE;
        this.index = 0;
        this.total = 1;
        this.queueId = queueId;
        this.params = args;
        this.callback = callback;
        isSingle = true;
    }

    @Override
    public void run() {
        Timber.d("start newTask index = " + index + " queueId = " + queueId);
        // Checked before any network work. In single mode obj has not been read from params yet,
        // so the error carries a null object.
        if (queueId != null && TransferCallback.isInterrupt(queueId)) {
            callback.error(obj, 1001, "已取消", queueId);
            return;
        }

        try {
            if (isSingle) {
                // For single transfers onStart is sent from the worker thread here; for batches
                // TransferUtils sends it before queuing.
                JSONObject payload = new JSONObject();
                payload.put("queueId", queueId);
                callback.onStart(payload);
                obj = params.optJSONObject(0);
                optionObj = params.optJSONObject(1);
                if (obj == null) {
                    callback.error(params, 1001, "文件参数为空", queueId);
                    return;
                }
            }
            // An empty object lets the later opt* lookups return defaults instead of failing on
            // null.
            if (optionObj == null) {
                optionObj = new JSONObject();
            }
            if (type == TYPE_DOWNLOAD_FILE ||
                    type == TYPE_UPLOAD_FILE) {
                try {
                    // getString throws when a key is missing, and a null obj (a null entry in a
                    // batch list) throws here too; both cases are reported as empty file
                    // parameters.
                    path = FileUtils.getAbsolutePath(obj.getString(PARAM_PATH));
                    url = obj.getString(PARAM_URL);
                } catch (Exception e) {
                    callback.error(obj, 1001, "文件参数为空", queueId);
                    return;
                }
            }

            // Only "post" in any case selects POST; an absent or other value gives GET. Uploads
            // ignore this choice.
            int httpMethod = getMethod(optionObj);
            Map<String, String> headers = JSONUtils.toMap(optionObj.optJSONObject("httpHeaderFields"));

            Request request = null;
            if (type == TYPE_UPLOAD_FILE) {
                File f = new File(path);
                if (!f.exists()) {
                    callError(1001, path + " 文件不存在");
                    return;
                }
                // The file is always sent in a part named "file" with type image/jpeg. Extra form
                // fields come from obj's "params" object, and the tag is the queue id string so
                // cancelTag can match it.
                request = getMultipartRequest(url, "file", f, "image/jpeg", JSONUtils.toMap(obj.optJSONObject("params")), headers, queueId + "");
            } else if (httpMethod == GET_METHOD) {
                Request.Builder builder = new Request.Builder();
                // Header values go through getValueEncoded, so they are sent URL-encoded with
                // newlines removed.
                if (headers != null && headers.size() > 0) {
                    for (Map.Entry<String, String> item : headers.entrySet()) {
                        builder.addHeader(item.getKey(), getValueEncoded(item.getValue()));
                    }
                }
                request = builder
                        .url(url)
                        .get()
                        .build();

            } else if (httpMethod == POST_METHOD) {
                // With no httpBodyFields, getFormRequest sets no body, so the builder's default
                // GET is sent.
                request = getFormRequest(url, JSONUtils.toMap(optionObj.optJSONObject("httpBodyFields")), headers, null);
            }

            // execute blocks this worker thread until the response headers arrive or a timeout
            // fires.
            Response res = sOkHttpClient.newCall(request).execute();
            if (res != null && res.isSuccessful() && res.body() != null) {
                InputStream is = null;
                try {
                    switch (type) {
                        case TYPE_DOWNLOAD_FILE:
                            is = res.body().byteStream();
                            // contentLength is -1 when the server gives no length; that value is
                            // passed on as the progress total.
                            int length = (int) res.body().contentLength();
                            downloadFile(is, length);
                            break;
                        case TYPE_UPLOAD_FILE:
                            callback.onFileProgress(total, queueId, obj);
                            break;
                        case TYPE_DOWNLOAD_DATA:
                            is = res.body().byteStream();
                            boolean compatibleNotExist = optionObj.optBoolean("compatibleNotExist", false);
                            boolean rollback = optionObj.optBoolean("rollback", true);
                            // Options default to compatibleNotExist false and rollback true when
                            // absent.
                            SqliteHelper.readJson(path, is, compatibleNotExist, rollback);
                            break;
                        default:
                            break;
                    }
                } finally {
                    // The stream and response are closed even if readJson or downloadFile throws;
                    // that exception then reaches the outer catch.
                    close(is);
                    close(res);
                }
            } else {
                // For a non-2xx status or missing body, the HTTP status code becomes the error
                // code.
                callError(res.code(), "接口请求失败：" + res.message());
                close(res);
            }
        } catch (Exception e) {
            // Any exception, including JSON and I/O failures, is reported with code 1001 and its
            // converted text.
            callError(1001, StrUtils.transformThrowable(e));
        } finally {
            // Data downloads signal onComplete whatever the outcome, so the caller learns the run
            // ended even after an error.
            if (type == TYPE_DOWNLOAD_DATA) {
                callback.onComplete();
            }
        }
    }

    /**
     * Queued transfers report with the file object and queue id; data downloads have no queue id
     * and send only the message.
     */
    private void callError(int code, String message) {
        if (queueId != null) {
            callback.error(obj, code, message, queueId);
        } else {
            callback.error(message);
        }
    }

    /**
     * Copies in 1 KB chunks. A 3000-byte body reads 1024, 1024 and 952 bytes, so a single transfer
     * reports current as 1024, 2048 and 3000. The interrupt flag is checked before each write, and
     * cancellation is reported with code 200.
     */
    private void downloadFile(InputStream is, int length) {
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            int current = 0;
            while ((len = is.read(buf)) != -1) {
                if (TransferCallback.isInterrupt(queueId)) {
                    callback.error(obj, 200, "已取消", queueId);
                    break;
                }
                fos.write(buf, 0, len);
                current += len;
                if (total == 1) {

                    callback.onSingleProgress(obj, current, length);
                }
            }
            fos.flush();
            // Checked again after the loop: a cancelled file is only marked for deletion at JVM
            // exit; otherwise onFileProgress counts this file as done for its queue.
            if (TransferCallback.isInterrupt(queueId)) {
                file.deleteOnExit();
            } else {
                callback.onFileProgress(total, queueId, obj);
            }
        } catch (Exception e) {
            callback.error(obj,200, StrUtils.transformThrowable(e), queueId);
        } finally {
            close(fos);
        }
    }

    /**
     * A null value becomes the literal text "null". Otherwise newlines are stripped and the text
     * is URL-encoded as UTF-8, so "Bearer x\n" becomes "Bearer+x".
     */
    private static String getValueEncoded(String value) {
        if (value == null) {
            return "null";
        }
        String data = value.replace("\n", "");
        try {
            return URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Form values are added raw because FormBody does its own encoding; only the header values
     * pass through getValueEncoded.
     */
    private static Request getFormRequest(String url, Map<String, String> params,
                                                      Map<String, String> headers, String tag) {
        Request.Builder builder = new Request.Builder()
                .url(url);
        builder.tag(tag);
        if (params != null) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
            builder.post(formBuilder.build());
        }

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), getValueEncoded(entry.getValue()));
            }
        }

        return builder.build();
    }


    /**
     * Unlike getFormRequest, the extra form field values here are URL-encoded too. The file part
     * is added after the fields, so it comes last in the body.
     */
    private static Request getMultipartRequest(String url,
                                      String fileKey, File file, String contentType,
                                      Map<String, String> params,
                                      Map<String, String> headers, String tag) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.tag(tag);
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        //add params
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bodyBuilder.addFormDataPart(entry.getKey(), getValueEncoded(entry.getValue()));
            }
        }
        //add file
        bodyBuilder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MediaType.parse(contentType), file));

        builder.post(bodyBuilder.build());

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), getValueEncoded(entry.getValue()));
            }
        }

        return builder.build();
    }

    /**
     * optString returns "" for a missing key, and that value falls through to GET.
     */
    private int getMethod(JSONObject optionObj) {
        String method = "get";
        if (optionObj != null) {
            method = optionObj.optString(PARAM_METHOD);
        }
        return "post".equalsIgnoreCase(method) ? POST_METHOD : GET_METHOD;
    }

    /**
     * Skips null and logs IOException instead of throwing, so it can run in finally blocks;
     * TransferUtils also uses it.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
