/*
 * Lays out the library's log folders and names the files in them. The root is under the app's
 * external files dir, or the app's private data dir when that is unavailable, and holds event_log,
 * crash_log and record_log subfolders that are re-created on every lookup. The create methods only
 * build a File with a random UUID name and the matching prefix and extension; they do not touch
 * the disk. The zip and crash listings share upZipFilesCopyOnWriteList as a set of names already
 * handed out, so a listed file is skipped by later listings until UploadMgr releases its name.
 */
package com.zalrevio.fastlib.utils;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * describe:文件管理
 */

public class FileMgr {
    private static final String CRASH_LOG = "crash_log_";
    private static final String RECORD_LOG = "record_log_";
    private static final String EVENT_LOG = "event_log_";
    /**
     * Names of files currently handed to an upload. The listing filters add to it, and UploadMgr
     * removes or clears entries; only bare names are compared, across all three folders.
     */
    public static CopyOnWriteArrayList<String> upZipFilesCopyOnWriteList = new CopyOnWriteArrayList<>();

    private FileMgr() {
    }

    public static void mkdirs(File file) {
        // A plain file occupying the folder path is removed first, otherwise mkdirs would fail and
        // no log could be created there.
        if (file.exists() && file.isFile()) {
            //文件存在并且不是文件夹，则删除这个文件
            file.delete();
        }
        if (!file.exists()) {
            //创建这个文件夹
            file.mkdirs();
        }
    }

    public static File getSaveDir(Context context) {
        File rootDir = context.getExternalFilesDir("mysoft");
        if (rootDir == null) {
            // getExternalFilesDir returns null when shared storage is unavailable; the parent of
            // getFilesDir is the app's private data folder.
            rootDir = new File(context.getFilesDir().getParent(), "mysoft");
        }
        //文件夹
        File dir = new File(rootDir, "fast");
        mkdirs(dir);
        return dir;
    }

    public static File getEventDir(Context context) {
        File rootDir = getSaveDir(context);
        File dir = new File(rootDir, "event_log");
        mkdirs(dir);
        return dir;
    }

    public static File createEventFile(Context context) {
        File dir = getEventDir(context);
        // Only the File object is built, and the caller creates the file on first write; the .txt
        // extension is what getEventFiles filters on.
        return new File(dir, String.format(Locale.CHINA, "%s.txt", UUID.randomUUID().toString()));
    }


    public static List<File> getEventFiles(Context context) {
        File[] files = getEventDir(context).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Files of 10 bytes or less count as empty and are left out; plain .txt logs are
                // not entered in the upload list.
                return file.getName().endsWith(".txt") && file.length() > 10;
            }
        });
        // listFiles returns null when the folder cannot be read, which becomes an empty list here.
        return Arrays.asList(files != null ? files : new File[0]);
    }

    public static File createEventZipFile(Context context) {
        File dir = getEventDir(context);
        return new File(dir, String.format(Locale.CHINA, "%s%s.zip", EVENT_LOG, UUID.randomUUID().toString()));
    }

    public static List<File> getEventZipFiles(Context context) {
        File[] files = getEventDir(context).listFiles(file -> {
            String name = file.getName();
            boolean canFilter = name.startsWith(EVENT_LOG) && name.endsWith(".zip") && file.length() > 10;
            // Marking the name inside the filter keeps two listings close together from both
            // returning the same zip. For example, event_log_X.zip stays excluded after its first
            // listing until its name is removed once its upload ends.
            if (!upZipFilesCopyOnWriteList.contains(name) && canFilter) {
                upZipFilesCopyOnWriteList.add(name);
                return true;
            }
            return false;
        });
        return Arrays.asList(files != null ? files : new File[0]);
    }


    public static File getCrashDir(Context context) {
        File rootDir = getSaveDir(context);
        File dir = new File(rootDir, "crash_log");
        mkdirs(dir);
        return dir;
    }

    public static File createCrashFile(Context context) {
        File dir = getCrashDir(context);
        return new File(dir, String.format(Locale.CHINA, "%s%s.crash", CRASH_LOG, UUID.randomUUID().toString()));
    }

    public static List<File> getCrashFiles(Context context) {
        File[] files = getCrashDir(context).listFiles(file -> {
            String name = file.getName();
            boolean canFilter = name.startsWith(CRASH_LOG) && name.endsWith(".crash") && file.length() > 10;
            if (!upZipFilesCopyOnWriteList.contains(name) && canFilter) {
                upZipFilesCopyOnWriteList.add(name);
                return true;
            }
            return false;
        });
        // The filtered array, which listFiles may return as null, goes to
        // Utils.descendingOrderAndDel with 10, and its result becomes the list.
        return Arrays.asList(Utils.descendingOrderAndDel(files, 10));
    }

    public static File getRecordDir(Context context) {
        File rootDir = getSaveDir(context);
        File dir = new File(rootDir, "record_log");
        mkdirs(dir);
        return dir;
    }

    public static File createRecordFile(Context context, String fileName) {
        File dir = getRecordDir(context);
        // The caller chooses the whole name; getRecordFiles picks the file up only if the name
        // ends in .txt and the file grows past 10 bytes.
        return new File(dir, fileName);
    }

    public static List<File> getRecordZipFiles(Context context) {
        File[] files = getRecordDir(context).listFiles(file -> {
            String name = file.getName();
            // Record zips need the record_log_ prefix that createRecordZipFile gives them.
            boolean canFilter = name.startsWith(RECORD_LOG) && name.endsWith(".zip") && file.length() > 10;
            if (!upZipFilesCopyOnWriteList.contains(name) && canFilter) {
                upZipFilesCopyOnWriteList.add(name);
                return true;
            }
            return false;
        });
        return Arrays.asList(files != null ? files : new File[0]);
    }


    public static File createRecordZipFile(Context context) {
        File dir = getRecordDir(context);
        return new File(dir, String.format(Locale.CHINA, "%s%s.zip", RECORD_LOG, UUID.randomUUID().toString()));
    }

    public static List<File> getRecordFiles(Context context) {
        File[] files = getRecordDir(context).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".txt") && file.length() > 10;
            }
        });
        return Arrays.asList(files != null ? files : new File[0]);
    }

}
