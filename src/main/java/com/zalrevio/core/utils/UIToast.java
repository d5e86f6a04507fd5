package com.zalrevio.core.utils;

import android.content.Context;
import android.widget.Toast;

public final class UIToast {

    private UIToast() {
    }

    /**
     * A short toast; call it on the UI thread.
     */
    public static void show(Context context, CharSequence text) {
        // The application context keeps the toast from holding a finished Activity.
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
