/*
 * Resolves resource names for an Activity host: the Activity's resources and package name turn a
 * name and type into an id, and findView looks that id up in the Activity's view hierarchy.
 */
package com.zalrevio.bindview.finder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

public class ActivityFinder implements Finder {
    public ActivityFinder() {
    }

    public Context context(Object host) {
        return (Activity)host;
    }

    public int resourceId(Object host, String resName, String resType) {
        Context context = this.context(host);
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(resName, resType, context.getPackageName());
    }

    public Resources getResources(Object host) {
        return this.context(host).getResources();
    }

    public View findView(Object host, String resName) {
        return ((Activity)host).findViewById(this.resourceId(host, resName, "id"));
    }
}
