/*
 * Installs a process-wide uncaught-exception handler that turns a crash into a CrashInfo and hands
 * it to CrashReportService. init puts the new handler in front of any existing default handler, so
 * the crash is recorded before the previous handler runs. It also registers
 * ActivitySavedStateCaptor, whose static bundleData is appended to the report. Recording is
 * skipped when crash logging is off in the preferences.
 */
package com.zalrevio.fastlib.crash;

import android.app.Application;
import android.text.TextUtils;
import android.util.Pair;

import com.zalrevio.fastlib.bean.CrashInfo;
import com.zalrevio.fastlib.utils.PrefsMgr;
import com.zalrevio.fastlib.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CrashCaptor {

    private CrashCaptor() {
    }


    public static void init(Application application) {
        Thread.UncaughtExceptionHandler originalHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        ExceptionHandler handler = new ExceptionHandler(application);
        // With no previous handler there is nothing to delegate to, so only the recording handler
        // is installed.
        if (originalHandler == null) // null originalHandler is the worst case
        {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        } else {
            Thread.setDefaultUncaughtExceptionHandler(
                    new HandlerWrapper(originalHandler, handler));
        }


        // 记录Activity保存的状态信息，崩溃时一并写入报告
        application.registerActivityLifecycleCallbacks(new ActivitySavedStateCaptor());
    }

    private static final class HandlerWrapper implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler base;
        private final ExceptionHandler handler;

        private HandlerWrapper(Thread.UncaughtExceptionHandler base, ExceptionHandler handler) {
            this.base = base;
            this.handler = handler;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Recording runs first because the base handler may end the process; the base handler
            // still runs when recording returns early.
            handler.uncaughtException(t, e);
            base.uncaughtException(t, e);
        }
    }

    private static class ExceptionHandler implements Thread.UncaughtExceptionHandler {

        private Application application;

        private ExceptionHandler(Application application) {
            this.application = application;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            if(!PrefsMgr.isOpenCrashLog(application)){
                //没有开启崩溃日志记录
                return;
            }
            CrashInfo info = new CrashInfo();
            //当前时间
            info.setCapturedTime(String.valueOf(System.currentTimeMillis()));
            //异常要记录三个位置 第一个是进程名称，第二个是线程名称，第三个是线程个数
            info.setExceptionType(e.getClass().getCanonicalName());
            info.setExceptionReason(e.getMessage());

            List<String> frameList = new ArrayList<>();
            info.setTraceFrames(frameList);
            // Example: a trace "java.lang.X: m\n\tat a.B.c(B.java:5)" splits into two entries, and
            // the second is trimmed to "at a.B.c(B.java:5)".
            String stackTrace = Utils.getStackTraceInfo(e);
            String[] traces = stackTrace.split("\n");
            for (String line : traces) {
                frameList.add(line.trim());
            }
            //添加扩展溢出栈
            frameList.add("************** extra begin **************");
            frameList.add("processName: " + Utils.getProcessName(application, android.os.Process.myPid()));
            frameList.add("threadName: " + t.getName());
            Pair<Integer, Integer> threadCounts = Utils.getThreadCount();
            frameList.add("totalThreadCount: " + threadCounts.first);
            frameList.add("anonymityThreadCount: " + threadCounts.second);

            // bundleData is read at crash time, so it holds the last value
            // ActivitySavedStateCaptor stored; it is left out when null or empty.
            String data = ActivitySavedStateCaptor.bundleData;
            if(!TextUtils.isEmpty(data)){
                frameList.add("bundleData: " + data);
            }
            frameList.add("************** extra end **************");

            info.setPlugins(Utils.getPluginsInfo(application));
            //start service for reporting crash log
            CrashReportService.start(application, info);
        }
    }

}
