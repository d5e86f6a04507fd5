/*
 * Resolves names for a View host through the Context the view was created with, and finds views by
 * searching that view's own subtree, the view itself included, rather than a whole window.
 */
package com.zalrevio.bindview.finder;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

public class ViewFinder implements Finder {

    public ViewFinder() {

    }

    public Context context(Object host) {
        return ((View)host).getContext();
    }

    public int resourceId(Object host, String resName, String resType) {
        Context context = this.context(host);
        return context.getResources().getIdentifier(resName, resType, context.getPackageName());
    }

    public Resources getResources(Object host) {
        return this.context(host).getResources();
    }

    public View findView(Object host, String resName) {
        return ((View) host).findViewById(this.resourceId(host, resName, "id"));
    }
}
