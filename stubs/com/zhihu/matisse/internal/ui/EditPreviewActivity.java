// Stands in for the picker library Matisse (com.zhihu.android:matisse, a fork of it; not on Maven Central): written from this project's calls.
package com.zhihu.matisse.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.io.File;
import java.util.ArrayList;

import me.alnerix.imaging.IMGEditIntent;

/**
 * The images to edit: a tap opens one in the project's editor (again on the edited copy when it
 * was edited before); "完成" returns the edited ones under "extra_result" as EditPathGroups.
 */
public class EditPreviewActivity extends Activity {
    public static final String EXTRA_RESULT = "extra_result";
    private static final String EXTRA_PATHS = "extra_paths";

    private SelectionSpec spec;
    private ArrayList<String> paths;
    private String[] edited;
    private GridAdapter adapter;

    /**
     * null when there is nothing to edit.
     */
    public static Intent generateStarter(Context context, ArrayList<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return null;
        }
        return new Intent(context, EditPreviewActivity.class).putStringArrayListExtra(EXTRA_PATHS, paths);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        spec = SelectionSpec.getInstance();
        if (spec.themeId != 0) {
            setTheme(spec.themeId);
        }
        super.onCreate(savedInstanceState);
        setRequestedOrientation(spec.orientation);
        paths = getIntent().getStringArrayListExtra(EXTRA_PATHS);
        edited = new String[paths.size()];
        adapter = new GridAdapter(this, spec) {
            @Override
            protected Uri uriAt(int position) {
                return Uri.fromFile(new File(edited[position] != null ? edited[position] : paths.get(position)));
            }

            @Override
            protected String markAt(int position) {
                return edited[position] != null ? "已编辑" : null;
            }

            @Override
            public int getCount() {
                return paths.size();
            }
        };
        GridView grid = adapter.createGrid();
        grid.setOnItemClickListener((parent, view, position, id) -> edit(position));
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(v -> done());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void edit(int position) {
        String src = edited[position] != null ? edited[position] : paths.get(position);
        File dir = new File(getCacheDir(), "matisse_edit");
        dir.mkdirs();
        File dest = new File(dir, System.currentTimeMillis() + "_" + new File(paths.get(position)).getName());
        Intent intent = new IMGEditIntent().srcPath(src).destPath(dest.getPath()).editConfig(spec.editConfig).build(this);
        if (intent != null) {
            startActivityForResult(intent, position);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getStringExtra("result") != null) {
            edited[requestCode] = data.getStringExtra("result");
            adapter.notifyDataSetChanged();
        }
    }

    private void done() {
        ArrayList<EditPathGroup> groups = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (edited[i] != null) {
                groups.add(new EditPathGroup(paths.get(i), edited[i]));
            }
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_RESULT, groups));
        finish();
    }

    /**
     * An image as given and the file its edited copy was saved to.
     */
    public static class EditPathGroup implements Parcelable {
        public String srcPath;
        public String editedPath;

        public EditPathGroup(String srcPath, String editedPath) {
            this.srcPath = srcPath;
            this.editedPath = editedPath;
        }

        protected EditPathGroup(Parcel in) {
            srcPath = in.readString();
            editedPath = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(srcPath);
            dest.writeString(editedPath);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<EditPathGroup> CREATOR = new Creator<EditPathGroup>() {
            @Override
            public EditPathGroup createFromParcel(Parcel in) {
                return new EditPathGroup(in);
            }

            @Override
            public EditPathGroup[] newArray(int size) {
                return new EditPathGroup[size];
            }
        };
    }
}
