/*
 * Resolves resource ids and Resources for a plain Context host by casting the host directly. A
 * Context has no view hierarchy, so view lookup is not supported.
 */
package com.zalrevio.bindview.finder;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

public class ContextFinder implements Finder {
    public ContextFinder() {
    }

    public Context context(Object host) {
        return (Context)host;
    }

    public int resourceId(Object host, String resName, String resType) {
        Context context = this.context(host);
        return context.getResources().getIdentifier(resName, resType, context.getPackageName());
    }

    public Resources getResources(Object host) {
        return this.context(host).getResources();
    }

    public View findView(Object host, String resName) {
        // Any injector that binds views through this finder fails here at runtime.
        throw new RuntimeException("ContextFinder no 'findView' method !");
    }
}
