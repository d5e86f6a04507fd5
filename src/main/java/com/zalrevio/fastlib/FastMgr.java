/*
 * Static entry point that holds a shared executor and Context, wraps log writes and upload
 * requests in LogTask objects run by LogRunner on that executor, and stores settings in the
 * preferences returned by PrefsMgr. initStartTimestamp must run before any task is accepted,
 * because addTask drops tasks while either field is null. onDestroy nulls both fields again. The
 * shared Handler schedules the ANRRunner singleton: heart posts it, and removeANR or
 * setLogCaptureLevel cancel it when ANR logging is off.
 */
package com.zalrevio.fastlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.zalrevio.fastlib.bean.DeviceInfo;
import com.zalrevio.fastlib.log.ANRRunner;
import com.zalrevio.fastlib.log.LogRunner;
import com.zalrevio.fastlib.log.LogTask;
import com.zalrevio.fastlib.utils.DataProvider;
import com.zalrevio.fastlib.utils.FileMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;

import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FastMgr {

    /**
     * 工具类，不可实例化
     */
    private FastMgr() {
    }

    /**
     * Handler() binds to the Looper of the thread that first initializes this class, so ANRRunner
     * posts made through it run on that thread.
     */
    public static final Handler handler = new Handler();

    /**
     * 日志存储线程和上下文信息
     */
    public static ExecutorService executorService;
    /**
     * Both fields are set together by initStartTimestamp and cleared together by onDestroy, and
     * addTask needs both to be non-null.
     */
    public static Context context;

    /**
     * 初始化启动时间戳
     *
     * @param ctx                应用程序的Context
     * @param executorRecordImpl 用于处理sdk存储文件的线程池
     */
    public static void initStartTimestamp(Context ctx, ExecutorService executorRecordImpl) {
        // The value is epoch milliseconds stored as a decimal string, which getDeviceInfo later
        // reads back as start_timestamp.
        String timestamp = String.valueOf(System.currentTimeMillis());
        // 保存启动时间戳
        PrefsMgr.get(ctx).edit().putString(PrefsMgr.START_TIMESTAMP, timestamp).apply();
        // Setting these fields is what lets addTask submit work; before the first call, or after
        // onDestroy, every task is dropped.
        context = ctx;
        executorService = executorRecordImpl;
        //新的时间戳进来，之前的异步上传任务 全部无效
        FileMgr.upZipFilesCopyOnWriteList.clear();
    }

    /**
     * 上传任务
     */
    public static void upload() {
        // This goes through the same addTask gate, so an upload requested before initialization is
        // ignored.
        LogTask task = new LogTask(1);
        addTask(task);
    }

    /**
     * 添加任务
     *
     * @param task 任务
     */
    public static void addTask(LogTask task) {

        //线程未启动、上下文未启动，则直接退出写入。
        if (executorService != null && context != null) {
            // Each task gets its own LogRunner that shares the one stored Context; the run order
            // is left to the executor.
            LogRunner logRunner = new LogRunner(context, task);
            executorService.submit(logRunner);
        }
    }

    /**
     * 写入日志
     *
     * @param content 日志内容
     */
    public static void writeLog(String content) throws InterruptedException {
        // Null and empty strings return here, so no task is queued for them.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        LogTask task = new LogTask(0);
        task.setContent(content);
        addTask(task);
    }

    /**
     * 写入日志
     *
     * @param filecontent 日志内容
     */
    public static void writeLog(JSONArray filecontent) throws InterruptedException {
        if (filecontent == null) {
            return;
        }
        // Each array element becomes a separate task; optString yields an empty string when
        // filename or filecontent is missing.
        for (int i = 0; i < filecontent.length(); i++) {
            LogTask task = new LogTask(0);
            task.setEventType(2);
            try {
                task.setFilename(filecontent.getJSONObject(i).optString("filename"));
                task.setContent(filecontent.getJSONObject(i).optString("filecontent"));
                addTask(task);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 记录额外的日志文件信息
     *
     * @param context    保存的上下文
     * @param extralogs 要保存的配置文件字符串
     */
    public static void setExtraLogs(Context context, JSONObject extralogs) {
        SharedPreferences prefs = PrefsMgr.get(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        // A null extralogs throws NullPointerException here; otherwise its JSON text replaces any
        // earlier value.
        prefsEdit.putString(PrefsMgr.EXTRA_LOG, extralogs.toString());
        prefsEdit.apply();
    }

    /**
     * 记录快关注的一些配置
     *
     * @param context
     * @param fastconfig
     */
    public static void setFastConfig(Context context, JSONObject fastconfig) {
        SharedPreferences prefs = PrefsMgr.get(context);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString(PrefsMgr.FAST_CONFIG, fastconfig.toString());
        prefsEdit.apply();
    }

    /**
     * 获取设备信息
     *
     * @param context 上下文
     * @return 设备信息
     * @throws JSONException
     */
    public static JSONObject getDeviceInfo(Context context) throws JSONException {
        DeviceInfo info = DataProvider.getDeviceInfo(context);
        JSONObject deviceObj = new JSONObject();
        deviceObj.put("m_is_root", info.getIsRoot());
        deviceObj.put("m_cpu_architectures", info.getCpu());
        deviceObj.put("m_app_channel", info.getChannel());
        deviceObj.put("m_app_id", info.getApplicationId());
        deviceObj.put("m_app_version", info.getVersion());
        deviceObj.put("device_orientation", info.getOrientation());
        deviceObj.put("network", info.getNetwork());
        deviceObj.put("m_available_ram", info.getAvailableRam());
        deviceObj.put("m_available_rom", info.getAvailableRom());
        deviceObj.put("device_manufacturer", info.getManufacturer());
        deviceObj.put("device_model", info.getModel());
        deviceObj.put("user_id", info.getDeviceId());
        // 当前版本启动时间戳
        deviceObj.put("start_timestamp", PrefsMgr.get(context).getString(PrefsMgr.START_TIMESTAMP, ""));
        return deviceObj;
    }

    /**
     * 设置日志记录等级
     *
     * @param context
     * @param level   日志记录等级
     */
    public static void setLogCaptureLevel(Context context, String level) {
        // apply() updates the in-memory preferences at once, so a check below that reads the same
        // preferences sees the new level.
        PrefsMgr.get(context).edit().putString(PrefsMgr.CAPTURE_LEVEL_STRING, level).apply();
        if (!PrefsMgr.isOpenANRLog(context)) {
            //已经关闭了ANR监控，则移除其重复执行的任务
            FastMgr.removeANR();
        }
    }

    /**
     * 设置日志分配的大小
     *
     * @param context
     * @param kb      设置日志最大可使用的空间,若设置为0或者负数为默认的200
     */
    public static void setMaxLogSize(Context context, long kb) {
        // Example: kb = 0 or -5 stores DEF_LOG_SIZE, and kb = 512 stores 512.
        PrefsMgr.get(context).edit().putLong(PrefsMgr.MAX_LOG_SIZE,
                kb <= 0 ? PrefsMgr.DEF_LOG_SIZE : kb).apply();
    }

    /**
     * 判断是否支持的等级
     *
     * @param lev
     * @return
     */
    public static boolean isSupportLevel(String lev) {
        if (!TextUtils.isEmpty(lev)) {
            // Matching against LEVEL_LIST is exact and case-sensitive; null or empty input returns
            // false without scanning.
            for (String level : PrefsMgr.LEVEL_LIST) {
                if (TextUtils.equals(level, lev)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 设置上传文件最大数量
     *
     * @param eventZip  上传事件的zip最大值
     * @param recordZip 上传录屏信息回放的zip最大值
     */
    public static void setMaxZipCount(Context ctx, int eventZip, int recordZip) {
        // Each count is saved by its own apply(); a non-positive eventZip falls back to
        // DEF_ZIP_EVENT_COUNT, and a non-positive recordZip falls back to 10.
        PrefsMgr.get(ctx).edit().putInt(PrefsMgr.MAX_ZIP_EVENT_COUNT, eventZip <= 0 ? PrefsMgr.DEF_ZIP_EVENT_COUNT : eventZip).apply();
        PrefsMgr.get(ctx).edit().putInt(PrefsMgr.MAX_ZIP_RECORD_COUNT, recordZip <= 0 ? 10 : recordZip).apply();
    }

    /**
     * 启动ANR捕获的心跳
     *
     * @param context
     * @param decorView  最外层的布局
     * @param duration   启动间隔
     * @return true 启动成功 false 启动失败
     */
    public static boolean heart(Context context, View decorView, int duration) {
        if (!PrefsMgr.isOpenANRLog(context)) {
            //没有开启ANR监控无需进行相关监控
            return false;
        }
        //【必须先加入view，然后再执行判断】
        ANRRunner.getInstance().setView(decorView);
        // Any pending post of the runner is removed before the new one is added, so repeated heart
        // calls don't stack posts.
        handler.removeCallbacks(ANRRunner.getInstance());
        //延迟两倍间隔后执行检测
        handler.postDelayed(ANRRunner.getInstance(), duration * 2L);
        return true;
    }

    /**
     * 移除ANR检测任务
     */
    public static void removeANR() {
        handler.removeCallbacks(ANRRunner.getInstance());
    }

    /**
     * 回收资源
     */
    public static void onDestroy() {
        if (null != executorService) {
            // shutdown() lets already submitted runners finish but rejects new ones; nulling the
            // fields below makes addTask drop tasks instead of submitting them to the stopped
            // executor.
            executorService.shutdown();
        }
        FileMgr.upZipFilesCopyOnWriteList.clear();
        executorService = null;
        context = null;
    }

}
