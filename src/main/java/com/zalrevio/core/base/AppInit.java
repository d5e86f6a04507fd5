/*
 * Two-step startup hook: base context attachment, then application creation.
 */
package com.zalrevio.core.base;

import android.app.Application;
import android.content.Context;

public interface AppInit {

    void attachBaseContext(Context base);

    void onCreate(Application application);
}
