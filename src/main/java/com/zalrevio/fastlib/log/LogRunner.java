/*
 * Runs one LogTask on a background thread: action 0 appends the task's JSON line to a local file,
 * and action 1 uploads pending crash, event and record logs in that order. Event lines go to a
 * rolling file whose path is kept in preferences under LOG_PATH, so successive runners keep
 * appending to it until it exceeds the configured size. Record lines go to a file named by the
 * task. Uploads zip pending log files in batches, delete the originals, and hand the zips FileMgr
 * lists to UploadMgr, with each step gated by PrefsMgr's capture switches.
 */
package com.zalrevio.fastlib.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zalrevio.fastlib.utils.FileMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;
import com.zalrevio.fastlib.utils.UploadMgr;
import com.zalrevio.fastlib.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

public class LogRunner implements Runnable {

    private static final String TAG = "LogRunner";
    private Context context;
    private LogTask task;
    private long logSize;
    private FileWriter mLogWriter;

    public LogRunner(Context context, LogTask task) {
        this.context = context;
        this.task = task;
    }

    @Override
    public void run() {
        if (task == null) {
            return;
        }

        try {
            // Actions other than 0 and 1 do nothing. An IOException, including the zip steps'
            // ZipException since it is caught here, stops the remaining uploads of that run.
            switch (task.getAction()) {
                case 0:
                    writeLog(task);
                    break;
                case 1:
                    uploadCrashLog();
                    uploadLog();
                    uploadRecordLog();
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeRecordLog(LogTask task) throws IOException {
        // Record lines are written only while the record switch is on; each line is appended to
        // the file FileMgr creates or opens for the task's filename.
        if (task.getEventType() == 2 && !PrefsMgr.isOpenRecordLog(context)) {
            Log.d(TAG, "uploadLog: capture_level不满足写入等级 normal");
            return;
        }
        File file = FileMgr.createRecordFile(context, task.getFilename());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(task.getContent());
            writer.write("\n");
            writer.flush();
        }
    }

    private void writeLog(LogTask task) throws IOException {
        if (task.getEventType() == 2) {
            writeRecordLog(task);
            return;
        }
        if (task.getEventType() == 0 && !PrefsMgr.isOpenEventLog(context)) {
            Log.d(TAG, "uploadLog: capture_level不满足写入等级 normal");
            return;
        }
        if (task.getEventType() == 1 && !PrefsMgr.isOpenANRLog(context)) {
            Log.d(TAG, "uploadLog: capture_level不满足写入等级 anr");
            return;
        }
        SharedPreferences preferences = PrefsMgr.get(context);
        // For example, a stored limit of 200 becomes 204800 bytes.
        long maxSize = preferences.getLong(PrefsMgr.MAX_LOG_SIZE, PrefsMgr.DEF_LOG_SIZE) * 1024; // KB单位,默认200K
        if (logSize > maxSize) {
            mLogWriter.close();
            mLogWriter = null;
            logSize = 0;
        }
        // 创建FileWriter
        if (mLogWriter == null) {
            String path = preferences.getString(PrefsMgr.LOG_PATH, "");
            File file;
            // The stored file is reused only while it exists, is a regular file and is not over
            // the limit; for example, a 205000-byte file against a 204800-byte limit starts a new
            // event file.
            if (TextUtils.isEmpty(path)) {
                file = FileMgr.createEventFile(context);
            } else {
                file = new File(path);
                if (!file.exists() || !file.isFile() || file.length() > maxSize) {
                    file = FileMgr.createEventFile(context);
                }
            }
            // Saving the path lets the next runner, which starts with no writer, append to this
            // same file.
            preferences.edit().putString(PrefsMgr.LOG_PATH, file.getAbsolutePath()).apply();
            mLogWriter = new FileWriter(file, true);
            logSize = file.length();
        }
        String content = task.getContent();
        mLogWriter.write(content);
        mLogWriter.write("\n");
        // Each task gets a new runner, so the writer is closed (and flushed) after its one line.
        mLogWriter.close();
        mLogWriter = null;

        logSize += content.getBytes().length;
    }

    private void uploadLog() throws IOException {
        if (!Utils.isNetworkValid(context)) {
            Log.d(TAG, "uploadLog: 网络不可用，等待下一次上传");
            return;
        }
        SharedPreferences preferences = PrefsMgr.get(context);
        int maxZipEventCount = preferences.getInt(PrefsMgr.MAX_ZIP_EVENT_COUNT, PrefsMgr.DEF_ZIP_EVENT_COUNT);
        if (!PrefsMgr.isOpenEventLog(context) && !PrefsMgr.isOpenANRLog(context)) {
            Log.d(TAG, "uploadLog: capture_level不满足上传等级");
            return;
        }
        // The open writer is closed and the size counter reset so the current event file is
        // complete before it is zipped and deleted.
        if (mLogWriter != null) {
            mLogWriter.close();
            mLogWriter = null;
        }
        logSize = 0;

        List<File> files = FileMgr.getEventFiles(context);
        int fileCount = files.size();
        // Ceiling division into batches: 7 files with a batch size of 3 give 3 pages covering
        // indices 0-3, 3-6 and 6-7, with the end index clamped to the file count.
        int pageCount = (int) Math.ceil(fileCount * 1.0f / maxZipEventCount);
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
        // 按页压缩上传
        for (int i = 0; i < pageCount; i++) {
            int fromIndex = i * maxZipEventCount;
            int toIndex = fromIndex + maxZipEventCount;
            toIndex = toIndex > fileCount ? fileCount : toIndex;
            List<File> subFiles = files.subList(fromIndex, toIndex);
            File zipFile = FileMgr.createEventZipFile(context);
            ZipFile eventZip = new ZipFile(zipFile);
            eventZip.setCharset(StandardCharsets.UTF_8);
            // With setRunInThread(false) each addFile finishes before returning, so the source
            // file can be deleted right after it is stored.
            eventZip.setRunInThread(false);
            for (File logFile : subFiles) {
                eventZip.addFile(logFile, zipParameters);
                logFile.delete();
            }
        }
        // Whatever FileMgr lists as event zips at this point is passed to UploadMgr in one call;
        // nothing is sent when the list is empty.
        List<File> zipFiles = FileMgr.getEventZipFiles(context);
        if (!zipFiles.isEmpty()) {
            UploadMgr.execute(context, PrefsMgr.CaptureType.EVENT, zipFiles);
        }
    }

    private void uploadCrashLog() {
        // Unlike the event and record uploads, this one neither checks the network nor zips: the
        // crash files are handed to UploadMgr as they are.
        if (!PrefsMgr.isOpenCrashLog(context)) {
            return;
        }
        List<File> files = FileMgr.getCrashFiles(context);
        if (!files.isEmpty()) {
            UploadMgr.execute(context, PrefsMgr.CaptureType.CRASH, files);
        }
    }

    private void uploadRecordLog() throws ZipException {
        if (!Utils.isNetworkValid(context)) {
            Log.d(TAG, "uploadLog: 网络不可用，等待下一次上传");
            return;
        }
        SharedPreferences preferences = PrefsMgr.get(context);
        int maxZipRecordCount = preferences.getInt(PrefsMgr.MAX_ZIP_RECORD_COUNT, PrefsMgr.DEF_ZIP_RECORD_COUNT);
        if (!PrefsMgr.isOpenRecordLog(context)) {
            Log.d(TAG, "uploadLog: capture_level不满足上传等级");
            return;
        }

        List<File> files = FileMgr.getRecordFiles(context);
        int fileCount = files.size();
        // Same batching as uploadLog, using the record batch size and record zip files.
        int pageCount = (int) Math.ceil(fileCount * 1.0f / maxZipRecordCount);
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
        // 按页压缩上传
        for (int i = 0; i < pageCount; i++) {
            int fromIndex = i * maxZipRecordCount;
            int toIndex = fromIndex + maxZipRecordCount;
            toIndex = toIndex > fileCount ? fileCount : toIndex;
            List<File> subFiles = files.subList(fromIndex, toIndex);
            File zipFile = FileMgr.createRecordZipFile(context);
            ZipFile recordZip = new ZipFile(zipFile);
            recordZip.setCharset(StandardCharsets.UTF_8);
            recordZip.setRunInThread(false);
            for (File logFile : subFiles) {
                recordZip.addFile(logFile, zipParameters);
                logFile.delete();
            }
        }
        List<File> zipFiles = FileMgr.getRecordZipFiles(context);
        if (!zipFiles.isEmpty()) {
            UploadMgr.execute(context, PrefsMgr.CaptureType.RECORD, zipFiles);
        }
    }

}
