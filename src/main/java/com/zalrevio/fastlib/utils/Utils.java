/*
 * Static helpers that gather device, network, thread, plugin and app facts as plain strings or
 * numbers. Both network methods go through activeNetwork. Channel, version and JSON are handed on
 * to SystemHelper and GsonInit. A failed read comes back as "none", null or "" rather than as an
 * exception.
 */
package com.zalrevio.fastlib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.SystemHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Utils {

    private Utils() {
    }

    public static boolean isNetworkValid(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Requires a connected network, not just an active one: a network that is still connecting
        // gives false.
        return info != null && info.isConnected();
    }

    /**
     * "wifi", the mobile subtype (e.g. "LTE"; "mobile" when unknown) or "none".
     */
    public static String getNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Any connected type other than Wi-Fi reaches this line, so a non-cellular link with no
        // subtype name also reports "mobile".
        return TextUtils.isEmpty(info.getSubtypeName()) ? "mobile" : info.getSubtypeName();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static String getStackTraceInfo(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        // Reached when no listed process has the pid, for example one that has already exited.
        return null;
    }

    /**
     * 线程总数和未命名（Thread-N）线程数
     */
    public static Pair<Integer, Integer> getThreadCount() {
        int total = 0;
        int anonymous = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            total++;
            // Counts threads that kept the default name Thread-N; a thread deliberately named with
            // that prefix also counts.
            if (thread.getName().startsWith("Thread-")) {
                anonymous++;
            }
        }
        return new Pair<>(total, anonymous);
    }

    /**
     * The plugin metadata (id → version) of www/cordova_plugins.js, or "" when there is none.
     */
    public static String getPluginsInfo(Context context) {
        try (InputStream in = context.getAssets().open("www/cordova_plugins.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Stops when read returns -1 at end of stream; a non-empty buffer never yields 0.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            String js = new String(out.toByteArray(), StandardCharsets.UTF_8);
            int top = js.indexOf("// TOP OF METADATA");
            int bottom = js.indexOf("// BOTTOM OF METADATA");
            // Both markers must be present and in order; since top is at least 0 here, bottom <
            // top also catches bottom == -1.
            if (top < 0 || bottom < top) {
                return "";
            }
            String metadata = js.substring(top, bottom);
            // Keeps the outermost braces of the object between the markers. With no '{',
            // substring(-1, …) throws, and the catch turns that into "".
            return metadata.substring(metadata.indexOf('{'), metadata.lastIndexOf('}') + 1);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Newest first; the files past max are deleted. A null array gives an empty one.
     */
    public static File[] descendingOrderAndDel(File[] files, int max) {
        if (files == null) {
            return new File[0];
        }
        // Sorting a copy leaves the caller's array order untouched, though the files themselves
        // past max are still deleted.
        File[] sorted = files.clone();
        Arrays.sort(sorted, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        // With max 3 and five files, indexes 3 and 4 (the two oldest) are deleted and the newest
        // three are returned; a failed delete is ignored.
        for (int i = max; i < sorted.length; i++) {
            sorted[i].delete();
        }
        return sorted.length > max ? Arrays.copyOf(sorted, max) : sorted;
    }

    public static String getCpu() {
        // Build.SUPPORTED_ABIS lists the device's ABIs, most preferred first.
        return TextUtils.join(",", Build.SUPPORTED_ABIS);
    }

    public static String getChannel(Context context) {
        return SystemHelper.getChannel(context);
    }

    public static String getVersionName(Context context) {
        return SystemHelper.getVersionName(context);
    }

    public static String toJson(Object obj) {
        return GsonInit.toJson(obj);
    }
}
