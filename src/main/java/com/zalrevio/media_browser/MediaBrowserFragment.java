/*
 * Shows a swipeable pager of image and video pages built from the static mBrowserSources list. A
 * top bar holds close, a page counter and save, and an optional bottom bar holds two configurable
 * text buttons. The list must be set before the fragment is created, and onDestroy clears it.
 * Child pages report taps and save progress back through the OnFragmentInteractionListener
 * callbacks. Per-page flags in saveState decide whether the save button or a progress bar shows.
 * User actions and page changes go out as numbered MediaEvent posts on the EventBus, and an
 * incoming code 9 event replaces the image path of one page.
 */
package com.zalrevio.media_browser;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrevio.media_browser.base.BaseFragment;
import com.zalrevio.media_browser.base.PreviewViewPager;
import com.zalrevio.media_browser.bean.MediaBrowserConfig;
import com.zalrevio.media_browser.bean.MediaBrowserSource;
import com.zalrevio.media_browser.bean.TextPropertyConfig;
import com.zalrevio.media_browser.event.MediaEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 图片、视频预览Fragment
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MediaBrowserFragment extends Fragment implements BaseFragment.OnFragmentInteractionListener {

    /**
     * Generated once when the class loads, so every instance of this fragment shares the same view
     * id.
     */
    public final static int FRAGMENT_ID = View.generateViewId();

    private static final String EXTRA_CURRENT_INDEX = "extra_current_index";
    private static final String EXTRA_BROWSER_CONFIG = "extra_browser_config";
    private static final String EXTRA_SAVE_STATE = "extra_save_state";
    /**
     * Shared static input read by toBundle, initView and updatePageSelected; index i of this list
     * is the source of pager page i.
     */
    public static ArrayList<MediaBrowserSource> mBrowserSources;

    private PreviewViewPager viewPager;
    private FrameLayout topBar;
    private ImageView closeBtn;
    private TextView pageNumber;
    private TextView saveBtn;
    private ProgressBar saveProgress;
    private LinearLayout bottomBar;
    private TextView bottomLeft;
    private TextView bottomRight;
    private FragmentStatePagerAdapter browserAdapter;
    /**
     * One page fragment per source, in source order; the adapter hands these exact instances to
     * the pager.
     */
    private List<BaseFragment> browserFragments = new ArrayList<>();

    private int currentIndex;
    private MediaBrowserConfig browserConfig;
    /**
     * One flag per source, true while that page's save is running, indexed by page position.
     */
    private boolean[] saveState;
    /**
     * Whether the bars are currently shown; flipped by tap callbacks from the child pages.
     */
    private boolean isShowBar = true;

    public static MediaBrowserFragment newInstance(int position, MediaBrowserConfig browserConfig) {
        MediaBrowserFragment fragment = new MediaBrowserFragment();
        Bundle args = toBundle(position, browserConfig);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clamps position into the list range: -3 becomes 0, and 7 with 5 sources becomes 4. With an
     * empty list the result is -1. mBrowserSources must already be non-null here, since size() is
     * called on it.
     */
    protected static Bundle toBundle(int position, MediaBrowserConfig browserConfig) {

        if (position < 0) {
            position = 0;
        }

        if (position >= mBrowserSources.size()) {
            position = mBrowserSources.size() - 1;
        }

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_CURRENT_INDEX, position);
        bundle.putParcelable(EXTRA_BROWSER_CONFIG, browserConfig);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_media_browser, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, so a
        // refilled browserFragments list is shown instead of the old fragments.
        browserAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return browserFragments.get(position);
            }

            @Override
            public int getCount() {
                return browserFragments.size();
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                return POSITION_NONE;
            }
        };

        // Registration happens before any event is posted, so replies to the event posted next can
        // reach onMediaEvent. onDestroyView undoes it.
        EventBus.getDefault().register(this);
        // Posts code 1 only after the subscriber is registered.
        MediaEvent.post(1);

        // On first creation the index and config come from the arguments, and every save flag
        // starts false. After recreation the saved index, config and flags are read back from the
        // saved state instead.
        if (savedInstanceState == null) {
            currentIndex = getArguments().getInt(EXTRA_CURRENT_INDEX, 0);
            browserConfig = getArguments().getParcelable(EXTRA_BROWSER_CONFIG);
            if (mBrowserSources != null) {
                saveState = new boolean[mBrowserSources.size()];
            }
        } else {
            currentIndex = savedInstanceState.getInt(EXTRA_CURRENT_INDEX, 0);
            browserConfig = savedInstanceState.getParcelable(EXTRA_BROWSER_CONFIG);
            saveState = savedInstanceState.getBooleanArray(EXTRA_SAVE_STATE);
        }

        // initView must run before addListener, because the listeners are attached to views that
        // initView looks up.
        initView(view);
        addListener();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_CURRENT_INDEX, currentIndex);
        outState.putParcelable(EXTRA_BROWSER_CONFIG, browserConfig);
        outState.putBooleanArray(EXTRA_SAVE_STATE, saveState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared source list, so a later newInstance needs the list set again first.
        mBrowserSources = null;
    }

    private void initView(View rootView) {
        viewPager = rootView.findViewById(R.id.view_pager);
        topBar = rootView.findViewById(R.id.top_bar);
        closeBtn = rootView.findViewById(R.id.close_btn);
        pageNumber = rootView.findViewById(R.id.page_number);
        saveBtn = rootView.findViewById(R.id.save_btn);
        saveProgress = rootView.findViewById(R.id.save_progress);
        bottomBar = rootView.findViewById(R.id.bottom_bar);
        bottomLeft = rootView.findViewById(R.id.tv_bottom_left);
        bottomRight = rootView.findViewById(R.id.tv_bottom_right);

        viewPager.setAdapter(browserAdapter);

        // With no sources (none or an empty list) the pager is left empty. The bar setup and page
        // selection below are skipped, so updatePageSelected is never reached with a null
        // saveState or an index of -1.
        if (mBrowserSources == null || mBrowserSources.isEmpty()) {
            return;
        }

        // Page i always maps to mBrowserSources index i. The onSave callbacks and setNewPathPhoto
        // depend on that mapping, so a view made again starts from no pages.
        browserFragments.clear();
        for (int i = 0; i < mBrowserSources.size(); i++) {
            MediaBrowserSource browserSource = mBrowserSources.get(i);
            if (browserSource.isVideo()) {
                browserFragments.add(VideoFragment.newInstance(browserSource, i));
            } else {
                browserFragments.add(ImageFragment.newInstance(browserSource, browserConfig, i));
            }
        }
        browserAdapter.notifyDataSetChanged();

        // Only the config decides the bottom bar's visibility here; updatePageSelected then
        // narrows it per page.
        if (browserConfig.isShowBottomBar()) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        // Clamped again because a restored index may not fit the rebuilt page count.
        if (currentIndex < 0) {
            currentIndex = 0;
        }

        if (currentIndex >= browserAdapter.getCount()) {
            currentIndex = browserAdapter.getCount() - 1;
        }

        // The page listener is only added later in addListener, so the first page's counter and
        // bars are set by calling updatePageSelected directly.
        viewPager.setCurrentItem(currentIndex, false);
        updatePageSelected(currentIndex);

        // Color strings may use a 0x prefix, which is turned into # for Color.parseColor: 0xFFFFFF
        // becomes #FFFFFF. A null or unparsable color falls back to white.
        if (browserConfig != null && browserConfig.getLeftBtn() != null) {
            TextPropertyConfig config = browserConfig.getLeftBtn();
            bottomLeft.setText(config.getText());
            try {
                bottomLeft.setTextColor(Color.parseColor(config.getColor().replace("0x", "#")));
            } catch (Exception e) {
                e.printStackTrace();
                bottomLeft.setTextColor(Color.WHITE);
            }
            bottomLeft.setTextSize(config.getSize());
        }

        // Same setup as the left button, applied to the right button.
        if (browserConfig != null && browserConfig.getRightBtn() != null) {
            TextPropertyConfig config = browserConfig.getRightBtn();
            bottomRight.setText(config.getText());
            try {
                bottomRight.setTextColor(Color.parseColor(config.getColor().replace("0x", "#")));
            } catch (Exception e) {
                e.printStackTrace();
                bottomRight.setTextColor(Color.WHITE);
            }
            bottomRight.setTextSize(config.getSize());
        }
    }

    private void addListener() {

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Posts code 8 with the new index, then refreshes the counter, bottom bar and save
                // controls for that page.
                MediaEvent.post(8, position);
                updatePageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaEvent.post(4);
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is delegated to the visible page's fragment, which reports progress back
                // through onSaveBegin and onSaveEnd.
                BaseFragment fragment = browserFragments.get(viewPager.getCurrentItem());
                fragment.onSave();
            }
        });

        bottomLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bottom buttons post codes 12 (left) and 13 (right).
                MediaEvent.post(12);
            }
        });

        bottomRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaEvent.post(13);
            }
        });
    }

    /**
     * Takes a JSONArray of [path, index] from a code 9 event. Problems post code 11 with error
     * 1001, and success posts code 10. On success the path is stored in the shared source entry
     * and in the page's own source, and matching loaded image pages reload.
     */
    public void setNewPathPhoto(Object object) {

        JSONArray jsonArray = (JSONArray) object;

        try {
            String path = jsonArray.getString(0);
            int index = jsonArray.getInt(1);
            // With 3 pages, an index of -1 or 3 is rejected here.
            if ((index < 0) || (index >= browserFragments.size()) || path == null) {
                MediaEvent.post(11,MediaEvent.errorJSON(1001,"入参错误"));
                return;
            }

            // Only image pages can be replaced; a video page at the index is reported as an error.
            if (!(browserFragments.get(index) instanceof ImageFragment)) {
                MediaEvent.post(11,MediaEvent.errorJSON(1001,"替换位置入参错误，android目前只支持图片替换"));
                return;
            }

            ImageFragment fragment = (ImageFragment) browserFragments.get(index);
            MediaBrowserSource mediaBrowserSource = mBrowserSources.get(index);

            // 普通修改源数据里面的图片路径

            mediaBrowserSource.setImageSource(path);

            // 修改显示中的相片，包括当前显示的 fragment，将要显示的fragment（将要滑过去的fragment）

            if (fragment.browserSource == null) {
                // 还未加载的情况下，不用管，直接修改源数据即可。
                ImageFragment.newInstance(mediaBrowserSource, browserConfig, index);
            } else {
                // 已加载的改 tag 重新 load。

                fragment.browserSource.setImageSource(path);
                fragment.tag = System.currentTimeMillis();

                // Reloads every loaded image page whose source now equals the new path, which
                // includes the page just changed.
                for (BaseFragment item : browserFragments) {
                    if (item instanceof ImageFragment) {

                        if (item.browserSource == null) {
                            continue;
                        }

                        if (path.equals(item.browserSource.getImageSource())) {
                            ((ImageFragment) item).setImageSource(path);
                        }
                    }
                }
            }

            MediaEvent.post(10);

        } catch (JSONException e) {
            e.printStackTrace();
            MediaEvent.post(11,MediaEvent.errorJSON(1001,"入参错误"));

        }
    }


    @Override
    public void onImageSingleTapConfirmed() {
        // A tap on an image flips both bars; the bottom bar comes back only if the config enables
        // it.
        isShowBar = !isShowBar;

        if (isShowBar) {
            topBar.setVisibility(View.VISIBLE);
            if (browserConfig.isShowBottomBar()) {
                bottomBar.setVisibility(View.VISIBLE);
            }
        } else {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVideoControllerChange() {
        // Video taps toggle only the top bar, sharing the isShowBar flag with image taps.
        isShowBar = !isShowBar;
        topBar.setVisibility(isShowBar ? View.VISIBLE : View.GONE);
    }

    @Override
    public synchronized void onSaveBegin(int index) {
        // Called by a page when its save starts; synchronized with onSaveEnd because both write
        // saveState. Only the visible page's controls are refreshed.
        saveState[index] = true;

        if (index == viewPager.getCurrentItem()) {
            updatePageSelected(index);
        }
    }

    @Override
    public synchronized void onSaveEnd(int index) {
        saveState[index] = false;

        if (index == viewPager.getCurrentItem()) {
            updatePageSelected(index);
        }
    }

    /**
     * The counter is 1-based: position 2 of 5 shows 3/5. The bottom bar shows only on image pages,
     * and only when it is enabled and the bars are visible. A non-empty image description replaces
     * the right button text. While that page saves, the save button is made invisible, keeping its
     * space, and the spinner shows.
     */
    private void updatePageSelected(int position) {
        if (mBrowserSources == null) {
            return;
        }
        pageNumber.setText((position + 1) + "/" + mBrowserSources.size());

        MediaBrowserSource browserSource = mBrowserSources.get(position);
        if (browserConfig.isShowBottomBar() && isShowBar && !browserSource.isVideo()) {
            bottomBar.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(browserSource.getImageDesc())) {
                bottomRight.setText(browserSource.getImageDesc());
            }
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        if (saveState[position]) {
            saveBtn.setVisibility(View.INVISIBLE);
            saveProgress.setVisibility(View.VISIBLE);
        } else {
            saveBtn.setVisibility(View.VISIBLE);
            saveProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Delivered on the main thread; only code 9 is handled, and other codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaEvent(MediaEvent mediaEvent) {
        switch (mediaEvent.code) {
            case 9:
                setNewPathPhoto(mediaEvent.obj);
                break;

        }

    }

}
