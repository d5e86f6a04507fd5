package com.zalrevio.bindview.finder;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * Resolves resources and views by name for a host (Activity, View or Context).
 */
public interface Finder {

    Context context(Object host);

    /**
     * resType is an Android resource type name such as "id" or "layout".
     */
    int resourceId(Object host, String resName, String resType);

    Resources getResources(Object host);

    /**
     * resName is an id name, as given in BindView.
     */
    View findView(Object host, String resName);
}
