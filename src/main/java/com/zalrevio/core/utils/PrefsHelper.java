package com.zalrevio.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrevio.core.MysoftMgr;

import java.lang.reflect.Proxy;

public final class PrefsHelper {

    private PrefsHelper() {
    }

    /**
     * Returns a view of the SharedPreferences named after the interface's simple name. A getter
     * reads the key named by the method without its "is"/"get" prefix, first letter lower-cased
     * (isAgreePrivacy → "agreePrivacy"): boolean getters default to false, others read a string
     * defaulting to "". Values are read on every call.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getPrefs(Class<T> cls) {
        // The file is opened once per view, but each getter reads it again.
        final SharedPreferences prefs = getSharePrefs(cls.getSimpleName());
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (proxy, method, args) -> {
            String name = method.getName();
            // Any name not starting with "is" loses three characters. For example, "getToken"
            // becomes "Token" and then "token".
            String key = name.substring(name.startsWith("is") ? 2 : 3);
            key = Character.toLowerCase(key.charAt(0)) + key.substring(1);
            // Only a primitive boolean return type reads a boolean; every other getter reads a
            // string.
            if (method.getReturnType() == boolean.class) {
                return prefs.getBoolean(key, false);
            }
            return prefs.getString(key, "");
        });
    }

    public static SharedPreferences getSharePrefs(String name) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return MysoftMgr.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
