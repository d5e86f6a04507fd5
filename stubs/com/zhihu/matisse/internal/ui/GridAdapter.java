// Stands in for the picker library Matisse (com.zhihu.android:matisse, a fork of it; not on Maven Central): written from this project's calls.
package com.zhihu.matisse.internal.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zhihu.matisse.internal.entity.SelectionSpec;

/**
 * The picker screens' grid: square thumbnails (named by their file for screen readers) with a
 * mark in the corner (a tick, an order number, "已编辑") on the chosen ones.
 */
public abstract class GridAdapter extends BaseAdapter {
    private final Context context;
    private final SelectionSpec spec;

    public GridAdapter(Context context, SelectionSpec spec) {
        this.context = context;
        this.spec = spec;
    }

    protected abstract Uri uriAt(int position);

    /**
     * The mark of the item, null for none.
     */
    protected abstract String markAt(int position);

    public GridView createGrid() {
        GridView grid = new GridView(context);
        grid.setNumColumns(spec.spanCount);
        grid.setAdapter(this);
        return grid;
    }

    @Override
    public Object getItem(int position) {
        return uriAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int size = parent.getWidth() / spec.spanCount;
        FrameLayout cell = new FrameLayout(context);
        cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(size, 1)));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Uri uri = uriAt(position);
        image.setContentDescription(uri.getLastPathSegment());
        cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (spec.imageEngine != null && size > 0) {
            spec.imageEngine.loadThumbnail(context, Math.max((int) (size * spec.thumbnailScale), 1),
                    new ColorDrawable(Color.LTGRAY), image, uri);
        }
        String mark = markAt(position);
        if (mark != null) {
            TextView label = new TextView(context);
            label.setText(mark);
            label.setTextColor(Color.WHITE);
            label.setBackgroundColor(0xFF1E88E5);
            label.setPadding(8, 2, 8, 2);
            cell.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        return cell;
    }
}
