// Stands in for the picker library Matisse (com.zhihu.android:matisse, a fork of it; not on Maven Central): written from this project's calls.
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.ui.EditPreviewActivity;
import com.zhihu.matisse.internal.ui.GridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The picker: the media store's files of the spec's types, newest first; a tap picks or unpicks
 * within the spec's limits, "确定" returns the picked paths (through the editor first when the
 * spec says isEdit).
 */
public class MatisseActivity extends Activity {
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";
    private static final int REQUEST_EDIT = 1;

    private SelectionSpec spec;
    private final List<String> paths = new ArrayList<>();
    private final List<Boolean> images = new ArrayList<>();
    private final ArrayList<Integer> picked = new ArrayList<>();
    private GridAdapter adapter;
    private TextView count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        spec = SelectionSpec.getInstance();
        if (spec.themeId != 0) {
            setTheme(spec.themeId);
        }
        super.onCreate(savedInstanceState);
        setRequestedOrientation(spec.orientation);
        load();
        adapter = new GridAdapter(this, spec) {
            @Override
            protected Uri uriAt(int position) {
                return Uri.fromFile(new File(paths.get(position)));
            }

            @Override
            protected String markAt(int position) {
                int order = picked.indexOf(position);
                return order < 0 ? null : spec.countable ? String.valueOf(order + 1) : "✓";
            }

            @Override
            public int getCount() {
                return paths.size();
            }
        };
        GridView grid = adapter.createGrid();
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(position));
        count = new TextView(this);
        Button apply = new Button(this);
        apply.setText("确定");
        apply.setOnClickListener(v -> apply());
        LinearLayout bar = new LinearLayout(this);
        bar.addView(count, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(apply);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        showCount();
    }

    private void load() {
        List<String> types = new ArrayList<>();
        for (MimeType type : spec.mimeTypes) {
            types.add(type.getMimeType());
        }
        String selection = MediaStore.MediaColumns.MIME_TYPE + " IN (" + TextUtils.join(",", Collections.nCopies(types.size(), "?")) + ")";
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};
        try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), projection,
                selection, types.toArray(new String[0]), MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile()) {
                    paths.add(path);
                    images.add(cursor.getString(1).startsWith("image/"));
                }
            }
        }
    }

    private void toggle(int position) {
        if (!picked.remove(Integer.valueOf(position))) {
            String limit = limit(images.get(position));
            if (limit != null) {
                Toast.makeText(this, limit, Toast.LENGTH_SHORT).show();
                return;
            }
            picked.add(position);
        }
        adapter.notifyDataSetChanged();
        showCount();
    }

    /**
     * Why one more image (or video) may not be picked; null when it may.
     */
    private String limit(boolean image) {
        int pickedImages = 0;
        for (int position : picked) {
            pickedImages += images.get(position) ? 1 : 0;
        }
        if (spec.maxVPSize > 0 && picked.size() >= spec.maxVPSize) {
            return "最多只能选择" + spec.maxVPSize + "个文件";
        }
        if (spec.maxImageSelectable > 0 && spec.maxVideoSelectable > 0) {
            if (image && pickedImages >= spec.maxImageSelectable) {
                return "最多只能选择" + spec.maxImageSelectable + "张图片";
            }
            if (!image && picked.size() - pickedImages >= spec.maxVideoSelectable) {
                return "最多只能选择" + spec.maxVideoSelectable + "个视频";
            }
            return null;
        }
        return picked.size() >= spec.maxSelectable ? "最多只能选择" + spec.maxSelectable + "个文件" : null;
    }

    private void showCount() {
        count.setText("已选" + picked.size());
    }

    private void apply() {
        if (picked.isEmpty()) {
            return;
        }
        if (spec.isEdit) {
            ArrayList<String> toEdit = new ArrayList<>();
            for (int position : picked) {
                if (images.get(position)) {
                    toEdit.add(paths.get(position));
                }
            }
            Intent intent = EditPreviewActivity.generateStarter(this, toEdit);
            if (intent != null) {
                startActivityForResult(intent, REQUEST_EDIT);
                return;
            }
        }
        finishWith(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK && data != null) {
            finishWith(data.getParcelableArrayListExtra(EditPreviewActivity.EXTRA_RESULT));
        }
    }

    /**
     * Returns the picked paths in pick order, each replaced by its edited copy where there is one.
     */
    private void finishWith(List<EditPreviewActivity.EditPathGroup> edited) {
        ArrayList<String> result = new ArrayList<>();
        for (int position : picked) {
            String path = paths.get(position);
            if (edited != null) {
                for (EditPreviewActivity.EditPathGroup group : edited) {
                    if (group.srcPath.equals(path)) {
                        path = group.editedPath;
                    }
                }
            }
            result.add(path);
        }
        // In this stub the result carries only the list of picked file paths, under
        // EXTRA_RESULT_SELECTION_PATH. Matisse also returns the picked items as a list of content
        // Uris under EXTRA_RESULT_SELECTION, which is what Matisse.obtainResult reads. In this
        // stub that method would find nothing.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH, result));
        finish();
    }
}
