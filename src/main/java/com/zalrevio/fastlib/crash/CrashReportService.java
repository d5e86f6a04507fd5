/*
 * IntentService that turns a CrashInfo into a JSON report file, queues the file for upload and
 * then ends the process. start packs the CrashInfo as a Parcelable extra. onHandleIntent runs on
 * the service's worker thread, and onDestroy kills the process once the service is destroyed.
 */
package com.zalrevio.fastlib.crash;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zalrevio.fastlib.bean.CrashInfo;
import com.zalrevio.fastlib.bean.DeviceInfo;
import com.zalrevio.fastlib.utils.DataProvider;
import com.zalrevio.fastlib.utils.FileMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;
import com.zalrevio.fastlib.utils.UploadMgr;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * 崩溃上报
 */
public class CrashReportService extends IntentService {
    private static final String EXTRA_CRASH_INFO = "extra_crash_info";

    public static void start(Context cxt, CrashInfo info) {
        Intent intent = new Intent(cxt, CrashReportService.class);
        intent.putExtra(EXTRA_CRASH_INFO, info);
        cxt.startService(intent);
    }

    public CrashReportService() {
        super("CrashReportService");
    }

    @SneakyThrows
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        CrashInfo info = intent.getParcelableExtra(EXTRA_CRASH_INFO);
        DeviceInfo deviceInfo = DataProvider.getDeviceInfo(this);
        JSONObject reportInfo = DataProvider.getReportInfo(this, deviceInfo, info);
        File uploadFile = FileMgr.createCrashFile(this);
        // try-with-resources closes the writer even when the write fails; the failure is only
        // printed, and the size check below decides whether to upload.
        try (FileWriter fileWriter = new FileWriter(uploadFile)) {
            fileWriter.write(reportInfo.toString());
            fileWriter.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        //上传符合预期的文件才加入队列。
        if (uploadFile.exists() && uploadFile.isFile() && uploadFile.length() > 10
                && PrefsMgr.isOpenCrashLog(this)) {
            UploadMgr.execute(this, PrefsMgr.CaptureType.CRASH, uploadFile);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
