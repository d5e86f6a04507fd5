/*
 * Sends log files to the endpoint held in the saved config JSON, one asynchronous multipart POST
 * per file, with a hashkey header chosen by capture type. A success deletes the file. A failed zip
 * is deleted when older than two days, or else renamed with a growing retry counter until its
 * third failure deletes it. The end of each request removes the file's name from FileMgr's
 * in-flight list, and a bad config clears that list entirely, so listed files become eligible for
 * the next listing.
 */
package com.zalrevio.fastlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * describe:上传文件管理类
 */

public class UploadMgr {
    private static final String TAG = "UploadMgr";

    private UploadMgr() {
    }

    public static void execute(Context context, PrefsMgr.CaptureType captureType, File file) {
        execute(context, captureType, Collections.singletonList(file));
    }

    public static void execute(Context context, PrefsMgr.CaptureType captureType, List<File> files) {
        // With no config saved, nothing is sent and the names of these files stay in the in-flight
        // list.
        SharedPreferences preferences = PrefsMgr.get(context);
        String config = preferences.getString(PrefsMgr.FAST_CONFIG, "");
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject configObj = new JSONObject(config);
                String server = configObj.optString("endpoint");
                String eventHashkey = configObj.optString("eventHashkey");
                String recordHashkey = configObj.optString("recordHashkey");
                // Only RECORD uses recordHashkey; EVENT, CRASH and ANR all share eventHashkey.
                // optString gives an empty string for a missing key, which uploadLog rejects.
                String hashkey = captureType == PrefsMgr.CaptureType.RECORD ? recordHashkey : eventHashkey;
                uploadLog(server, hashkey, files);

            } catch (JSONException e) {
                e.printStackTrace();
                // Clearing the whole list, not just these names, lets every pending file be listed
                // again on the next pass.
                FileMgr.upZipFilesCopyOnWriteList.clear();
            }
        }
    }

    /**
     * 开始上传日志文件
     */
    private static void uploadLog(String server, String hashkey, List<File> files) {
        if (TextUtils.isEmpty(server) || TextUtils.isEmpty(hashkey)) {
            FileMgr.upZipFilesCopyOnWriteList.clear();
            return;
        }
        for (File file : files) {
            // Each request runs asynchronously and the loop does not wait, so callbacks for
            // several files can arrive in any order.
            OkGo.<String>post(server)//
                    .headers("hashkey", hashkey)//
                    .params("file", file)
                    .isMultipart(true)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            // The file is deleted only after the server accepts it.
                            boolean result = file.delete();
                            Log.d(TAG, "uploadOss: onSuccess" + file.getName() + (result ? "已删除" : "删除失败"));

                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            Log.d(TAG, "uploadOss: onError: " + file.getName() + "上传失败");
                            uploadError(file);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // The old name is released even after uploadError renamed the file.
                            // The new name was never listed, so either way the file can be picked
                            // up again.
                            boolean result = FileMgr.upZipFilesCopyOnWriteList.remove(file.getName());
                            Log.d(TAG, "uploadOss: onFinish" + file.getName() + (result ? "移除成功" : "移除失败"));

                        }
                    });
        }
    }


    private static void uploadError(File file) {
        // Only zips are retried or aged out; a failed non-zip file is left untouched.
        if (!file.getName().endsWith(".zip")) {
            return;
        }
        // 60 * 1000 * 60 * 24 * 2 is 172,800,000 ms, which is two days and fits in an int; the age
        // is measured from the file's last modification time.
        boolean uploadMoreTwoDays = System.currentTimeMillis() - file.lastModified() > 60 * 1000 * 60 * 24 * 2;
        if (uploadMoreTwoDays) {
            //上传超过两天的文件失败，删除
            boolean result = file.delete();
            Log.d(TAG, "uploadOss: onError" + file.getName() + (result ? "上传超过两天的文件失败，删除成功" : "上传超过两天的文件失败，删除失败"));
            return;
        }
        String path = file.getAbsolutePath();
        String back = path;
        int retryCount = 0;
        // The pattern captures the text between retry_count_ and the zip extension, which is the
        // counter left by an earlier rename.
        Pattern pattern = Pattern.compile("(?<=retry_count_).*(?=.zip)");
        Matcher matcher = pattern.matcher(path);
        if (matcher.find()) {
            String count = matcher.group(0);
            retryCount = Integer.parseInt(count);
            retryCount += 1;
            back = matcher.replaceFirst(retryCount + "");
        } else {
            // Worked example: on the first failure, event_log_X.zip becomes
            // event_log_Xretry_count_1.zip while retryCount stays 0. The second failure reads 1,
            // makes 2 and renames to retry_count_2. The third reads 2, makes 3 and deletes the
            // file below.
            back = path.replace(".zip", "retry_count_" + 1 + ".zip");
        }
        if (retryCount >= 3) {
            boolean result = file.delete();
            //上传失败，删除
            Log.d(TAG, "uploadOss: onError" + file.getName() + (result ? "上传超过三次的文件删除成功" : "上传超过三次的文件删除失败"));
            return;
        }
        // The renamed file keeps its prefix and zip extension, so the next zip listing returns it
        // for another attempt.
        boolean result = file.renameTo(new File(back));
        Log.d(TAG, "uploadOss: onError: " + (result ? "重命名成功" : "重命名失败"));
    }
}
