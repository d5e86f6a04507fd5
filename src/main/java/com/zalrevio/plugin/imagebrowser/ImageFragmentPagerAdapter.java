/*
 * Supplies the image pager with one fragment per media item, copying the given list so later
 * changes to the caller's list do not affect the count. Items with a video URL become
 * VideoFragment pages. Image items become ToolbarImageFragment pages when global toolbar params
 * exist or the item has a description, and plain ImageFragment pages otherwise.
 */
package com.zalrevio.plugin.imagebrowser;

import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalrevio.core.L;

import java.util.ArrayList;
import java.util.List;

public class ImageFragmentPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = "ImagePagerAdapter";
    private List<MImageBrowser.MediaObj> mMediaObjs = new ArrayList<>();

    public ImageFragmentPagerAdapter(FragmentManager fragmentManager, List<MImageBrowser.MediaObj> mediaObjs) {
        super(fragmentManager);
        mMediaObjs.addAll(mediaObjs);
    }

    @Override
    public Fragment getItem(int i) {
        MImageBrowser.MediaObj mediaObj = mMediaObjs.get(i);
        L.i(TAG, "getItem: mediaObj.head=" + mediaObj.isShowHeadProgress());
        if (TextUtils.isEmpty(mediaObj.getVideoUrl())) {
            if (GlobalImageBrowserParams.getInstance().getToolbarParams() != null || !TextUtils.isEmpty(mediaObj.getDescription())) {
                L.i(TAG, "getItem() called with: ToolbarImageFragment = [" + i + "]");
                // Each page gets its index and the list size, so its title shows index plus one
                // over the total.
                return ToolbarImageFragment.create(mediaObj, i, mMediaObjs.size());
            } else {
                return ImageFragment.create(mediaObj, i, mMediaObjs.size());
            }
        } else {
            return VideoFragment.create(mediaObj, i, mMediaObjs.size());
        }
    }

    @Override
    public int getCount() {
        return mMediaObjs.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        L.i(TAG, "destroyItem: ");
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
