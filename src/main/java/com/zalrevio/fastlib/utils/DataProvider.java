/*
 * Collects device and app facts into a DeviceInfo and turns them, together with a CrashInfo, into
 * the crash report JSON. The report's "base" object comes from the device info, overlaid with the
 * keys of the JSON stored under EXTRA_LOG. Its "items" array holds one "crash" entry. A nested
 * Root class probes once, at class load, for signs that the device is rooted.
 */
package com.zalrevio.fastlib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.zalrevio.fastlib.bean.CrashInfo;
import com.zalrevio.fastlib.bean.DeviceInfo;
import com.zalrevio.fastlib.bean.ReportInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataProvider {
    private DataProvider() {
    }

    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        // Reading Root.ON first triggers Root's static probes, which start processes and may wait
        // for su to exit.
        deviceInfo.setIsRoot(Root.ON ? 1 : 0);
        deviceInfo.setCpu(Utils.getCpu());
        deviceInfo.setChannel(Utils.getChannel(context));
        deviceInfo.setApplicationId(context.getPackageName());
        deviceInfo.setVersion(Utils.getVersionName(context));
        // Orientations other than landscape and portrait leave the field unset.
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            deviceInfo.setOrientation("landscape");
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            deviceInfo.setOrientation("portrait");
        }

        deviceInfo.setNetwork(Utils.getNetwork(context));

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(outInfo);
            // Converts bytes to whole megabytes by integer division: 3221225472 bytes gives 3072.
            deviceInfo.setAvailableRam(outInfo.availMem / 1024 / 1024);
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File pathFile = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(pathFile.getPath());
            // Both factors are widened to long before multiplying, so large volumes do not
            // overflow int: 4096-byte blocks times 2000000 free blocks is 8192000000 bytes, or
            // 7812 MB.
            long availSize = (long) statFs.getBlockSize() * (long) statFs.getAvailableBlocks() / 1024 / 1024;
            deviceInfo.setAvailableRom(availSize);
        }
        deviceInfo.setManufacturer(
                isHarmonyOs() ? "Harmony" : Build.MANUFACTURER);
        deviceInfo.setModel(Build.MODEL);
        deviceInfo.setDeviceId(DeviceIdentifier.getDeviceId(context));

        return deviceInfo;
    }

    public static boolean isHarmonyOs() {
        // Any failure, such as an absent class, a missing method or a null brand, ends in the
        // catch and means false; getOsBrand is invoked with the class itself as receiver.
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Exception e) {
            return false;
        }
    }

    public static JSONObject getReportInfo(Context context, DeviceInfo deviceInfo, CrashInfo crashInfo) {
        ReportInfo reportInfo = new ReportInfo(deviceInfo);
        reportInfo.setCrashInfo(crashInfo);

        JSONObject json = null;
        JSONObject base = null;
        try {
            json = new JSONObject();
            base = new JSONObject(Utils.toJson(deviceInfo));
            json.put("base", base);
            // 每条分析日志
            JSONObject crash = new JSONObject();
            crash.put("e", "crash");
            crash.put("t", crashInfo.getCapturedTime());
            JSONObject g = new JSONObject(Utils.toJson(crashInfo));
            // An empty plugins string becomes an empty object; otherwise it must parse as a JSON
            // object, or the JSONException ends the item building.
            if (TextUtils.isEmpty(crashInfo.getPlugins())) {
                g.put("plugins", new JSONObject());
            } else {
                g.put("plugins", new JSONObject(crashInfo.getPlugins()));
            }
            crash.put("g", g);
            // 组装所有分析日志
            JSONArray items = new JSONArray();
            items.put(0, crash);
            json.put("items", items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 合并自定义base
        SharedPreferences preferences = PrefsMgr.get(context);
        String extraLog = preferences.getString(PrefsMgr.EXTRA_LOG, "");
        // Keys from EXTRA_LOG are put into base last, so they overwrite device fields with the
        // same name; a bad EXTRA_LOG string is only printed and leaves base as built.
        if (!TextUtils.isEmpty(extraLog)) {
            try {
                JSONObject jsonObject = new JSONObject(extraLog);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key != null) {
                        base.put(key, jsonObject.get(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    public static class Root {
        /**
         * Evaluated once, when Root is first used; || stops at the first probe that succeeds, so
         * the process-starting probes run only when no su file is found.
         */
        static final boolean ON = checkRootFile().exists() || checkSuFile() || checkRootExecutable();

        private Root() {
        }

        private static File checkRootFile() {
            // If no path exists, the loop leaves the last path tried, so the caller's exists()
            // check is false.
            File root = null;
            String[] paths = {
                    "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su"
            };
            for (String path : paths) {
                root = new File(path);
                if (root.exists()) {
                    break;
                }
            }
            return root;
        }

        private static boolean checkSuFile() {
            boolean su = false;
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    // Any line printed by which counts as su being found; failing to run it leaves
                    // false.
                    su = in.readLine() != null;
                }
            } catch (Exception ignored) {
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
            return su;
        }

        private static boolean checkRootExecutable() {
            Process process = null;
            try {
                process = Runtime.getRuntime().exec("su");
                // Sends exit to the su shell so it ends; an exit code of 0 means su ran and
                // returned normally, which counts as root.
                try (DataOutputStream os = new DataOutputStream(process.getOutputStream())) {
                    os.writeBytes("exit\n");
                    os.flush();
                }
                int exitValue = process.waitFor();
                return exitValue == 0;
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();//设置中断状态
                }
                e.printStackTrace();
                return false;
            } finally {
                if (process != null) {
                    try {
                        process.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
