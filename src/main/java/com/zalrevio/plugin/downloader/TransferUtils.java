/*
 * Holds one lazily created instance that wraps transfer requests in TransferRunnable and sends
 * them to one of four pools. Database data downloads use a single-thread pool so imports run one
 * at a time; batch downloads, batch uploads and single-file transfers each get five threads. Batch
 * and single transfers register their task count with TransferCallback before submitting, and
 * interruptDownload sets the flag the runnables check. downloadDataFromFile runs on the caller's
 * thread and imports local JSON files into the database one after another.
 */
package com.zalrevio.plugin.downloader;

import android.text.TextUtils;

import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.utils.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferUtils {

    /**
     * Each pool queues up to 4,194,304 waiting tasks; past that, execute throws
     * RejectedExecutionException.
     */
    private final int MAX_CAPACITY = 1024 * 1024 * 4;
    private final ThreadPoolExecutor mDownloadExecutor;
    private final ThreadPoolExecutor mDownloadDataExecutor;
    private final ThreadPoolExecutor mSingleDownloadExecutor;
    private final ThreadPoolExecutor mUploadExecutor;
    private static volatile TransferUtils sInstance;

    private TransferUtils() {
        // Runs once, when the singleton is first created.
        TransferCallback.init();
        mDownloadExecutor = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(MAX_CAPACITY));
        // With core timeout allowed, idle threads exit after 60 seconds, so an unused pool holds
        // no threads.
        mDownloadExecutor.allowCoreThreadTimeOut(true);
        mDownloadDataExecutor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(MAX_CAPACITY));
        mDownloadDataExecutor.allowCoreThreadTimeOut(true);
        mSingleDownloadExecutor = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(MAX_CAPACITY));
        mSingleDownloadExecutor.allowCoreThreadTimeOut(true);
        mUploadExecutor = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(MAX_CAPACITY));
        mUploadExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Double-checked locking; sInstance is volatile, so no thread sees a partly built instance.
     */
    public static TransferUtils getInstance() {
        if (sInstance == null) {
            synchronized (TransferUtils.class) {
                if (sInstance == null) {
                    sInstance = new TransferUtils();
                }
            }
        }
        return sInstance;
    }

    /**
     * 下载数据并入库
     */
    public void downloadData(JSONArray args, TransferCallback callback) {
        try {
            // The constructor throws when the database file is missing, and that message goes to
            // the message-only error callback.
            TransferRunnable runnable = new TransferRunnable(args, callback);
            mDownloadDataExecutor.execute(runnable);
        } catch (Exception e) {
            callback.error(StrUtils.transformThrowable(e));
        }
    }

    /**
     * 上传或下载文件
     */
    public void transferFile(JSONArray args, boolean isDownload, String queueId, TransferCallback callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("queueId", queueId);
            callback.onStart(payload);
            // The layout of args is the file list at 0 and one options object at 1, shared by
            // every file.
            JSONArray list = args.optJSONArray(0);
            JSONObject options = args.optJSONObject(1);
            if (list == null || list.length() == 0) {
                callback.error(args, 1001, "文件参数为空", queueId);
                return;
            }
            int length = list.length();
            // Registered before any runnable is submitted, so each file's report finds the queue's
            // count already set.
            TransferCallback.addTask(queueId, length);
            for (int i = 0; i < length; i++) {
                JSONObject obj = list.optJSONObject(i);
                // Null list entries are still queued; their runnables report them as empty
                // parameters.
                TransferRunnable runnable = new TransferRunnable(i, length, queueId, isDownload, obj,options, callback);
                if (isDownload) {
                    mDownloadExecutor.execute(runnable);
                } else {
                    mUploadExecutor.execute(runnable);
                }
            }
        } catch (Exception e) {
            callback.onError(StrUtils.transformThrowable(e));
        }
    }

    /**
     * 上传或下载单个文件
     */
    public void transferSingleFile(JSONArray args, boolean isDownload, String queueId, TransferCallback callback) {

        // onStart is not sent here; the runnable sends it once a worker picks it up.
        TransferCallback.addTask(queueId, 1);
        TransferRunnable runnable = new TransferRunnable(queueId, isDownload, args, callback);
        mSingleDownloadExecutor.execute(runnable);

    }

    /**
     * The layout of args is file paths at 0, database path at 1 and options at 2. Missing files
     * and failed imports are each reported and skipped, so the remaining files still run; no
     * completion callback is sent.
     */
    public void downloadDataFromFile(JSONArray args, TransferCallback callback) {
        JSONArray list = args.optJSONArray(0);
        if (list == null || list.length() == 0) {
            callback.onError("文件参数为空");
            return;
        }
        String dbPathSource = args.optString(1);
        String dbPath = FileUtils.getAbsolutePath(dbPathSource);

        if (TextUtils.isEmpty(dbPath) || !FileUtils.isExistFile(dbPath)) {
            callback.onError(dbPath + " dbFile does not exist");
            return;
        }

        JSONObject options = args.optJSONObject(2);
        if (options == null) {
            options = new JSONObject();
        }
        boolean compatibleNotExist = options.optBoolean("compatibleNotExist", false);
        boolean rollback = options.optBoolean("rollback", true);
        for (int i = 0; i < list.length(); i++) {
            String fileNameSource = list.optString(i);
            String fileName = FileUtils.getAbsolutePath(fileNameSource);
            if (TextUtils.isEmpty(fileName) || !FileUtils.isExistFile(fileName)) {
                callback.onError(fileName + " file does not exist");
                continue;
            }

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(new File(fileName));
                SqliteHelper.readJson(dbPath, fis, compatibleNotExist, rollback);
            } catch (Exception e) {
                callback.onError(fileNameSource + "处理失败：" + StrUtils.transformThrowable(e));
            } finally {
                TransferRunnable.close(fis);
            }

        }
    }

    /**
     * Only sets the queue's flag; runnables stop at their next check rather than at once.
     */
    public void interruptDownload(String queueId) {
        TransferCallback.interrupt(queueId);
    }


}
