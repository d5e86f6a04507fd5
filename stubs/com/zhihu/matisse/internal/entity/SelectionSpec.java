// Stands in for the picker library Matisse (com.zhihu.android:matisse, a fork of it; not on Maven Central): written from this project's calls.
package com.zhihu.matisse.internal.entity;

import android.content.pm.ActivityInfo;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.ImageEngine;

import java.util.Set;

import me.alnerix.imaging.EditConfig;

/**
 * The one selection in progress, as Matisse.choose(...) set it up.
 */
public final class SelectionSpec {
    private static SelectionSpec instance = new SelectionSpec();

    public Set<MimeType> mimeTypes = MimeType.ofImage(false);
    /**
     * This is 0 here, taken as no theme, while Matisse defaults it to its Zhihu style.
     */
    public int themeId;
    public int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public boolean countable;
    public int spanCount = 3;
    public float thumbnailScale = 0.5f;
    public ImageEngine imageEngine;
    public int maxSelectable = 1;
    /**
     * Both above 0: separate limits per type instead of maxSelectable.
     */
    public int maxImageSelectable;
    public int maxVideoSelectable;
    public int maxVPSize;
    public boolean isEdit;
    public EditConfig editConfig;

    public static SelectionSpec getInstance() {
        return instance;
    }

    public static SelectionSpec getCleanInstance() {
        instance = new SelectionSpec();
        return instance;
    }
}
