// Stands in for the picker library Matisse (com.zhihu.android:matisse, a fork of it; not on Maven Central): written from this project's calls.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import com.zhihu.matisse.ui.MatisseActivity;

import java.util.List;
import java.util.Set;

/**
 * Entry of the picker: from(activity).choose(types) starts a new selection spec, which
 * MatisseActivity (and EditPreviewActivity) then read.
 */
public final class Matisse {

    private Matisse() {
    }

    public static Matisse from(Activity activity) {
        // Ignores activity, while Matisse keeps it to start the picker.
        return new Matisse();
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(mimeTypes);
    }

    /**
     * The paths MatisseActivity returned, in the order they were picked.
     */
    public static List<String> obtainPathResult(Intent data) {
        return data.getStringArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION_PATH);
    }
}
