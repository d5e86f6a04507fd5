package com.zalrevio.core.utils;

/**
 * Backed by the SharedPreferences file "AppPrefs" (see PrefsHelper.getPrefs): isAgreePrivacy()
 * reads the boolean key "agreePrivacy", getIdentifier() the string key "identifier".
 */
public interface AppPrefs {

    /**
     * 是否已同意隐私政策
     */
    boolean isAgreePrivacy();

    /**
     * The id whose subfolder of the www dir holds the web content; empty for the www dir itself.
     */
    String getIdentifier();
}
