/*
 * Holds the keys and defaults for the library's settings, all stored in one private
 * SharedPreferences file, and answers which log kinds are enabled. The enabled kinds live as one
 * comma-separated string under CAPTURE_LEVEL_STRING. Each isOpen method asks getCaptureLevel
 * whether a CaptureType's lower-cased name appears in that string, with event and crash on by
 * default.
 */
package com.zalrevio.fastlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * describe:配置文件管理类
 */

public class PrefsMgr {

    private static final String PREFS_NAME = "fast_prefs";

    /**
     * 日志捕获级别所有的类型
     */
    public static final String[] LEVEL_LIST = {"event", "crash", "anr"};
    /**
     * 捕获级别
     */
    public static final String CAPTURE_LEVEL_STRING = "capture_level_string";

    public enum CaptureType {
        EVENT, ANR, CRASH, RECORD
    }

    /**
     * 日志存储的路径
     */
    public static final String LOG_PATH = "log_path";

    public static final String START_TIMESTAMP = "start_timestamp";

    /**
     * 设置上报配置文件信息
     */
    public final static String FAST_CONFIG = "fast_config";

    /**
     * 每个日志最大的size
     */
    public static final String MAX_LOG_SIZE = "max_log_size";
    /**
     * 一次上报的event日志最大数量
     */
    public static final String MAX_ZIP_EVENT_COUNT = "max_zip_event_count";
    /**
     * 一次上报的record日志最大数量
     */
    public static final String MAX_ZIP_RECORD_COUNT = "max_zip_record_count";

    /**
     * 默认每个日志最大的size
     * 200
     */
    public static final long DEF_LOG_SIZE = 200;
    /**
     * 默认一次上报的event日志最大数量
     * 10
     */
    public static final int DEF_ZIP_EVENT_COUNT = 10;
    /**
     * 默认一次上报的record日志最大数量
     * 5
     */
    public static final int DEF_ZIP_RECORD_COUNT = 5;

    public final static String EXTRA_LOG = "extra_log";


    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }


    public static boolean getCaptureLevel(Context context, CaptureType captureType) {
        SharedPreferences preferences = get(context);
        // For example, with nothing saved the string is event,crash, so EVENT and CRASH return
        // true and ANR returns false. The test is a substring match, not a split on commas.
        String capture = preferences.getString(CAPTURE_LEVEL_STRING, "event,crash");
        // A stored empty string disables every kind, unlike a missing key, which gets the default.
        if (!TextUtils.isEmpty(capture)) {
            return capture.contains(captureType.name().toLowerCase());
        }
        return false;
    }


    /**
     * 是否开启捕获闪退日志
     */
    public static boolean isOpenCrashLog(Context context) {
        return PrefsMgr.getCaptureLevel(context, PrefsMgr.CaptureType.CRASH);
    }

    /**
     * 是否开启捕获事件日志
     */
    public static boolean isOpenEventLog(Context context) {
        return PrefsMgr.getCaptureLevel(context, PrefsMgr.CaptureType.EVENT);
    }

    /**
     * 是否开启捕获ANR日志
     */
    public static boolean isOpenANRLog(Context context) {
        return PrefsMgr.getCaptureLevel(context, PrefsMgr.CaptureType.ANR);
    }

    /**
     * 是否开启记录日志（闪退或事件日志开启时）
     */
    public static boolean isOpenRecordLog(Context context) {
        // RECORD has no entry of its own, so it follows the crash and event flags.
        return PrefsMgr.getCaptureLevel(context, PrefsMgr.CaptureType.CRASH) ||
                PrefsMgr.getCaptureLevel(context, PrefsMgr.CaptureType.EVENT);
    }


}
