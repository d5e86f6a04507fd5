/*
 * Activity that throws an uncaught RuntimeException right after onCreate's super call, so the
 * default uncaught-exception handler runs.
 */
package com.zalrevio.fastlib;

import android.app.Activity;
import android.os.Bundle;

/**
 * 闪退测试
 */
public class CrashTestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        throw new RuntimeException("空空空指针");

    }

}
