/*
 * Base class for transfer listeners that also keeps static, process-wide task bookkeeping: each
 * task id maps to a countdown of outstanding items, and interrupted ids are kept in a list. init
 * must run before any other static method because it creates both collections. Each onFileProgress
 * or error call counts a task down by one; at zero the task's entries are removed and onComplete
 * fires.
 */
package com.zalrevio.plugin.downloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public abstract class TransferCallback {

    private static Map<String, AtomicInteger> sTaskMap;
    private static List<String> sInterruptLst;

    public static void init() {
        sInterruptLst = Collections.synchronizedList(new ArrayList<String>());
        sTaskMap = new ConcurrentHashMap<>();
    }

    public static boolean isInterrupt(String taskId) {
        return sInterruptLst.contains(taskId);
    }

    public static void interrupt(String taskId) {
        // Only registered tasks are marked; the id also serves as the tag TransferRunnable cancels
        // by.
        if (sTaskMap.containsKey(taskId)) {
            sInterruptLst.add(taskId);
            TransferRunnable.cancelTag(taskId);
        }
    }

    public static void addTask(String taskId, int count) {
        // A repeated addTask for a live id keeps its existing count.
        if (!sTaskMap.containsKey(taskId)) {
            AtomicInteger taskInt = new AtomicInteger(count);
            sTaskMap.put(taskId, taskInt);
        }
    }

    public void onStart(JSONObject param) {
    }

    public void onProgress(JSONObject param, int current, int total) {
    }

    public void onSingleProgress(JSONObject param, int current, int total){
    }

    public void onFileProgress(int total, String taskId, JSONObject result) {
        AtomicInteger taskInt = sTaskMap.get(taskId);
        if (taskInt != null) {
            synchronized (taskInt) {
                // When total equals the count passed to addTask, successive calls report 0, 1 and
                // 2 for a total of 3.
                int current = total - taskInt.get();
                onProgress(result, current, total);
                if (taskInt.decrementAndGet() == 0) {
                    sTaskMap.remove(taskId);
                    sInterruptLst.remove(taskId);
                    onComplete();
                }
            }
        }
    }

    public void onError(Object param, JSONObject result) {
    }

    public void error(Object param, int errCode, String errMsg, String taskId) {
        JSONObject result = new JSONObject();
        try {
            result.put("errCode", errCode);
            result.put("errMsg", errMsg);
        } catch (JSONException e) {
            Timber.e(e);
        }
        onError(param, result);

        AtomicInteger taskInt = sTaskMap.get(taskId);
        if (taskInt != null) {
            if (taskInt.decrementAndGet() == 0) {
                sTaskMap.remove(taskId);
                sInterruptLst.remove(taskId);
                onComplete();
            }
        } else {
            onComplete();
        }
    }

    public abstract void onError(String errMsg);

    public void error(String errMsg) {
        onError(errMsg);
    }

    public void onComplete() {
    }
}
