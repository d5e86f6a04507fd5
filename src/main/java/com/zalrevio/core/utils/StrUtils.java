package com.zalrevio.core.utils;

public final class StrUtils {

    private StrUtils() {
    }

    /**
     * Both null and "" count as empty; whitespace does not.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * The message when there is one, else the throwable's toString (class name).
     */
    public static String transformThrowable(Throwable e) {
        String message = e.getMessage();
        // An empty message counts as missing too.
        return isEmpty(message) ? e.toString() : message;
    }
}
