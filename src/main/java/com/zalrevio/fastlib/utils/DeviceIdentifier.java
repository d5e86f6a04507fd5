/*
 * Supplies a per-install identifier, an upper-cased random UUID, kept in two places: private
 * SharedPreferences named by STORE_NAME, and a properties file of the same name under the external
 * storage's Android folder. getDeviceId reads the preferences first and falls back to the file. It
 * generates a new value only when both are empty, writing it to the file and then to the
 * preferences. The file methods need WRITE_EXTERNAL_STORAGE and mounted storage, and an empty
 * string stands for "no id" throughout.
 */
package com.zalrevio.fastlib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

/**
 * describe:获取设备唯一标识
 */

public class DeviceIdentifier {
    private DeviceIdentifier() {
    }

    /**
     * Serves as both the SharedPreferences name and the file name inside the external Android
     * folder.
     */
    private static final String STORE_NAME = ".mysoft_store";
    private static final String DEVICE_ID = "device_id";

    /**
     * 清除设备唯一标识
     */
    public static void clearDeviceId(Context context) {
        // Empty strings count as absent in getDeviceId, so after this the next call there
        // generates a fresh id when the permission is granted.
        saveDeviceIdToPrefs(context, "");
        saveDeviceIdToFile(context, "");
    }

    /**
     * 获取设备唯一标识
     */
    public static String getDeviceId(Context context) {
        String deviceId = getDeviceIdFromPrefs(context);
        if (TextUtils.isEmpty(deviceId)) {
            // Without the permission the file can be neither read nor written, so nothing is
            // cached and a later call tries again; the file methods repeat the same check.
            if (context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                //没有读写权限
                return "";
            }
            // An id found in the file is copied into the preferences only, since the file already
            // holds it.
            deviceId = getDeviceIdFromFile(context);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = generateDeviceId();
                saveDeviceIdToFile(context, deviceId);
            }
            saveDeviceIdToPrefs(context, deviceId);
        }
        return deviceId;
    }

    /**
     * 生成一个唯一标识
     */
    public static String generateDeviceId() {
        // The 36-character hyphenated UUID text is upper-cased, so its hex letters appear as A to
        // F.
        return UUID.randomUUID().toString().toUpperCase();
    }

    public static String getDeviceIdFromPrefs(Context context) {
        return context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).getString(DEVICE_ID, "");
    }

    public static void saveDeviceIdToPrefs(Context context, String deviceId) {
        context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit().putString(DEVICE_ID, deviceId).apply();
    }

    public static String getDeviceIdFromFile(Context context) {
        //没有读写权限
        if (context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED ||
                //判断sd卡是否准备好
                !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        //创建路径
        File file = new File(Environment.getExternalStorageDirectory(), "Android");
        // The folder is created even on a read, and the result is ignored because the existence
        // check below covers failure.
        file.mkdirs();

        //创建文件
        file = new File(file, STORE_NAME);
        // A missing file and a directory at that path both mean no stored id.
        if (!file.exists() || !file.isFile()) {
            //不存在或者不是文件
            return "";
        }

        Properties properties = new Properties();
        try (FileInputStream inputStream = new FileInputStream(file)) {
            properties.load(inputStream);
        } catch (IOException e) {
            // A read failure leaves the properties empty, so the method returns the blank default
            // rather than throwing.
            e.printStackTrace();
        }
        return properties.getProperty(DEVICE_ID, "");
    }

    public static void saveDeviceIdToFile(Context context, String deviceId) {
        //没有读写权限
        if (context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED ||
                //判断sd卡是否准备好
                !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }
        //创建路径
        File file = new File(Environment.getExternalStorageDirectory(), "Android");
        file.mkdirs();

        //创建文件
        file = new File(file, STORE_NAME);
        try {
            // File.delete removes only an empty directory, so a non-empty one stays in place and
            // opening the streams below ends in the catch.
            if (file.exists() && file.isDirectory()) {
                //文件存在，但是是一个文件夹，则删除它
                file.delete();
            }
            if (!file.exists()) {
                //文件不存在，则创建文件
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        Properties properties = new Properties();
        try (
                FileInputStream inputStream = new FileInputStream(file);
                FileOutputStream outputStream = new FileOutputStream(file);
        ) {
            properties.load(inputStream);
            properties.setProperty(DEVICE_ID, deviceId);
            // A null comment skips the header comment, though Properties.store still writes its
            // timestamp line before the entries.
            properties.store(outputStream, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
