/*
 * Debug-only logging helpers: every method does nothing in release builds and otherwise writes to
 * Android's log, to a file, or both. The error helpers that take a path write the message and full
 * stack trace to that file as well as to the log.
 */
package com.zalrevio.core;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@Deprecated
public final class L {
    /**
     * Computed once when the class loads, so every call uses the build type seen at that moment.
     */
    private static final boolean debug = !MBuildConfig.isRelease();

    public static final void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }

    }

    public static final void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }

    }

    public static final void e(String tag, String msg) {
        if (debug) {
            Log.e(tag, msg);
        }

    }

    public static final void v(String tag, String msg) {
        if (debug) {
            Log.v(tag, msg);
        }

    }

    public static final void w(String tag, String msg) {
        if (debug) {
            Log.w(tag, msg);
        }

    }

    public static final void e(String tag, String msg, Throwable e) {
        if (debug) {
            Log.e(tag, msg, e);
        }

    }

    public static final void ef(String tag, String path, String msg, Throwable e) {
        // Defaults to overwriting the file.
        ef(tag, path, msg, e, false);
    }

    public static final void ef(String tag, String path, String msg, Throwable e, boolean isAppend) {
        if (debug) {
            Log.e(tag, msg, e);
            f(tag, path, msg + "\n" + Log.getStackTraceString(e), isAppend);
        }

    }

    public static final void f(String tag, String path, String msg) {
        // Defaults to overwriting the file.
        f(tag, path, msg, false);
    }

    public static final void f(String tag, String path, String msg, boolean isAppend) {
        if (debug) {
            FileWriter writer = null;

            try {
                File file = new File(path);
                if (!file.getParentFile().exists()) {
                    // Creates every missing parent directory so the FileWriter can open the file.
                    file.getParentFile().mkdirs();
                }

                // With isAppend false the file is truncated, so each call replaces its earlier
                // content.
                writer = new FileWriter(file, isAppend);
                // Written as tag=msg with no newline added; for example tag "A" and msg "x" write
                // A=x.
                writer.write(tag + "=" + msg);
            } catch (IOException e) {
                // I/O failures are printed rather than thrown, so file logging never interrupts
                // the caller.
                e.printStackTrace();
            } finally {
                // writer stays null when the file could not be opened, so only an opened writer is
                // closed.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }

            }
        }

    }
}
