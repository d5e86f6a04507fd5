package com.zalrevio.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

public final class SystemHelper {

    private SystemHelper() {
    }

    /**
     * An intent for the action, bound to the first system app that handles it (e.g. the system
     * camera); when none is found the intent stays unbound and the chooser decides.
     */
    public static Intent generateSystemIntent(Context context, String action) {
        Intent intent = new Intent(action);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                intent.setPackage(info.activityInfo.packageName);
                break;
            }
        }
        return intent;
    }
}
