// Stands in for the picker library Matisse (com.zhihu.android:matisse, a fork of it; not on Maven Central): written from this project's calls.
package com.zhihu.matisse;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.util.Set;

import me.alnerix.imaging.EditConfig;

/**
 * Fills the selection spec that the picker's screens read.
 */
public final class SelectionCreator {
    private final SelectionSpec spec;

    SelectionCreator(Set<MimeType> mimeTypes) {
        spec = SelectionSpec.getCleanInstance();
        spec.mimeTypes = mimeTypes;
    }

    public SelectionCreator theme(int themeId) {
        spec.themeId = themeId;
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        spec.orientation = orientation;
        return this;
    }

    /**
     * Picks show their order number instead of a tick.
     */
    public SelectionCreator countable(boolean countable) {
        spec.countable = countable;
        return this;
    }

    public SelectionCreator spanCount(int spanCount) {
        spec.spanCount = spanCount;
        return this;
    }

    /**
     * A thumbnail's size as a share of its grid cell.
     */
    public SelectionCreator thumbnailScale(float scale) {
        spec.thumbnailScale = scale;
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine engine) {
        spec.imageEngine = engine;
        return this;
    }

    /**
     * Nothing is checked here, while Matisse throws IllegalArgumentException for a value below 1.
     */
    public SelectionCreator maxSelectable(int maxSelectable) {
        spec.maxSelectable = maxSelectable;
        return this;
    }

    /**
     * Separate limits for images and videos, for a mixed pick.
     */
    public SelectionCreator maxSelectablePerMediaType(int maxImageSelectable, int maxVideoSelectable) {
        spec.maxImageSelectable = maxImageSelectable;
        spec.maxVideoSelectable = maxVideoSelectable;
        return this;
    }

    /**
     * At most this many images and videos together (0: no such limit).
     */
    public SelectionCreator maxVPSize(int maxVPSize) {
        spec.maxVPSize = maxVPSize;
        return this;
    }

    /**
     * The picked images go through the editor before they are returned.
     */
    public SelectionCreator isEdit(boolean isEdit) {
        spec.isEdit = isEdit;
        return this;
    }

    public SelectionCreator editConfig(EditConfig editConfig) {
        spec.editConfig = editConfig;
        return this;
    }

    /**
     * This picker has no type filter to hide: it shows the chosen types together.
     */
    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        return this;
    }

    /**
     * This picker has no full-screen preview, so no toolbar to hide.
     */
    public SelectionCreator autoHideToolbarOnSingleTap(boolean autoHide) {
        return this;
    }

    /**
     * This picker offers no camera cell.
     */
    public SelectionCreator capture(boolean enable) {
        return this;
    }
}
