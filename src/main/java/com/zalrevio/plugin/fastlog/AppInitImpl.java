/*
 * At application start, reads the sdkVersionCode string from the app's manifest meta-data and
 * installs CrashCaptor only when that value is missing or empty; attachBaseContext does nothing.
 */
package com.zalrevio.plugin.fastlog;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.fastlib.crash.CrashCaptor;

public class AppInitImpl implements AppInit {
    @Override
    public void onCreate(Application application) {
        // Stays null if the lookup throws or the meta-data bundle is absent, so both of those
        // cases also lead to crash capture.
        String versionCode = null;
        try {
            Bundle  bundle = application.getPackageManager().
                    getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (null != bundle){
                versionCode = bundle.getString("sdkVersionCode");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        //寻找无版本号的宿主，进行日志拦截
        if (TextUtils.isEmpty(versionCode)){
            CrashCaptor.init(application);
        }
    }

    @Override
    public void attachBaseContext(Context base) {

    }
}
