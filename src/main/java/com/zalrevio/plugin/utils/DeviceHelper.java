/*
 * Reads device facts from Android system services and build constants, each in a stateless static
 * call. RAM comes from ActivityManager, internal storage from StatFs on the data directory, the
 * primary ABI from Build, and a root guess from a fixed list of su paths.
 */
package com.zalrevio.plugin.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Pair;

import java.io.File;

/**
 * Memory, storage and CPU facts of the device; sizes are in bytes.
 */
public final class DeviceHelper {

    private DeviceHelper() {
    }

    /**
     * (available, total) RAM.
     */
    public static Pair<Long, Long> getMemoryPair(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return new Pair<>(info.availMem, info.totalMem);
    }

    /**
     * (available, total) of the internal storage.
     */
    public static Pair<Long, Long> getStoragePair() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return new Pair<>(statFs.getAvailableBytes(), statFs.getTotalBytes());
    }

    public static String getCpuType() {
        // SUPPORTED_ABIS lists ABIs in preference order, so index 0 is the primary one; CPU_ABI is
        // read only when that list is empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }

    public static boolean isRoot() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su"};
        // Stops at the first path that exists; the result is false only when none of the six paths
        // are present.
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
