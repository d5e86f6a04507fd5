/*
 * Shows a full-screen, swipeable pager of images and videos. The list comes from the launching
 * intent as plain URLs or as parcelled media objects, or from the static field when the intent
 * carries none. The list feeds a fragment pager adapter, and the start index is clamped before the
 * pager is moved to it. Each creation reconfigures the shared image loader with a disk cache
 * folder taken from the intent or the default images folder. Page fragments register weakly held
 * listeners to hear page changes, and errors they report go out as local broadcasts that the
 * plugin relays to JavaScript.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.util.StorageUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ImagePagerActivity extends FragmentActivity implements BaseLoadImageFragment.OnFragmentInteractionListener {
    /**
     * Hand-off for lists of 200 or more items, which the plugin places here instead of in the
     * intent; initData reads it only when the intent has no parcelled list, and onDestroy clears
     * it.
     */
    public static ArrayList<MImageBrowser.MediaObj> sMediaObjList;


    private static final String STATE_POSITION = "STATE_POSITION";
    protected static final String TAG = "ImagePagerActivity";
    private HackyViewPager viewPager;
    private ArrayList<MImageBrowser.MediaObj> mediaObjList;
    private ImageFragmentPagerAdapter mImageFragmentPagerAdapter;
    private TranslateAnimation mHiddenAction;
    private TranslateAnimation mShowAction;
    private int selectIndex = 0;
    /**
     * Listeners are held weakly so this set does not keep a registered fragment alive; cleared
     * references are skipped when notifying.
     */
    private Set<WeakReference<OnActivityInteractionListener>> mOnActivityInteractionListeners = new HashSet<>();
    /**
     * True when the intent carries plain URL strings under "picList" rather than media objects.
     */
    private boolean isFromOutsideBrowser = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResourceUtils.layout(this, "activity_image_pager"));


        // initData must run first: initView builds the adapter from the list and moves the pager
        // to the clamped index that initData sets.
        initData();
        initView();

        if (savedInstanceState != null) {
            this.selectIndex = savedInstanceState.getInt(STATE_POSITION);
        }
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        isFromOutsideBrowser = bundle.getBoolean("isFromOutsideBrowser", false);
        if (isFromOutsideBrowser) {
            // Each URL becomes an image-only item with no video URL.
            ArrayList<String> tempPicList = bundle.getStringArrayList("picList");
            mediaObjList = new ArrayList<>();
            for (String url : tempPicList) {
                MImageBrowser.MediaObj obj = new MImageBrowser.MediaObj(url);
                mediaObjList.add(obj);
            }
        } else {
            mediaObjList = bundle.getParcelableArrayList("mediaObjList");
            if (mediaObjList == null) {
                mediaObjList = sMediaObjList;
            }
        }

        String customPath = bundle.getString("customCacheDir", "");
        initImageLoader(this, ImageLoader.getInstance(), customPath);
        selectIndex = bundle.getInt("selectIndex", 0);

        // Keep the start index within the list bounds
        if(selectIndex<0)
            selectIndex=0;
        else if(selectIndex+1 >= mediaObjList.size()) {
            // For example, with 5 items a start index of 7 becomes 2; the last index, 4, also
            // lands here and stays 4.
            selectIndex = selectIndex % mediaObjList.size();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.d(TAG, "onDestroy()");
        // 清理该activity所使用的缓存
        ImageLoader.getInstance().clearMemoryCache();
        // 清理静态资源; a rotation's new instance still reads the list from it
        if (!isChangingConfigurations()) {
            sMediaObjList = null;
        }
    }

    private void initView() {
        viewPager = findViewById(ResourceUtils.id(this, "view_pager"));
        mImageFragmentPagerAdapter = new ImageFragmentPagerAdapter(getSupportFragmentManager(),
                mediaObjList);
        viewPager.setAdapter(mImageFragmentPagerAdapter);
        // Only page selection is forwarded to the registered fragments; scroll events are ignored.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                L.i(TAG, "onPageSelected: " + position);
                notifyPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setCurrentItem(selectIndex);

        // Slides a view up by its own full height over 300 ms; mShowAction below is the reverse,
        // sliding it down from above into place.
        mHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);

        mHiddenAction.setDuration(300);

        mShowAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        mShowAction.setDuration(300);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current page so a recreated activity can read it back under STATE_POSITION.
        outState.putInt(STATE_POSITION, viewPager.getCurrentItem());
    }

    public void initImageLoader(Context context, ImageLoader imageLoader, String customPath) {
        // An empty or null custom path falls back to the default images folder.
        String cacheDir = !TextUtils.isEmpty(customPath) ?
                customPath : (StorageUtils.getAvailableImagesDir(getApplicationContext()));
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .discCache(new UnlimitedDiskCache(new File(cacheDir), null, new CustomFileName()))
                .writeDebugLogs()
                .build();
        if (imageLoader.isInited()) {
            imageLoader.destroy(); // init keeps an earlier configuration
        }
        imageLoader.init(config);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String videoPath = intent.getStringExtra("videoPath");
        String downloadPath = intent.getStringExtra("downloadPath");
        L.i(TAG, "onNewIntent: " + videoPath);

        // Finds the first item whose video URL equals the path; if none matches, position ends at
        // the list size and nothing is updated.
        int position = 0;
        for (; position < mediaObjList.size(); position++) {
            if (videoPath.equals(mediaObjList.get(position).getVideoUrl())) {
                break;
            }
        }

        if (position < mediaObjList.size()) {
            // The page fragment is looked up by the tag form android:switcher:<pager id>:<item
            // id>; when no fragment exists for that page the lookup yields null, and the
            // instanceof check skips it.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" +
                    viewPager.getId() + ":" + mImageFragmentPagerAdapter.getItemId(position));
            if (fragment instanceof VideoFragment) {
                VideoFragment videoFragment = ((VideoFragment) fragment);
                videoFragment.updateHeadState(false, downloadPath);
            }
        }
    }


    @Override
    public void register(OnActivityInteractionListener l) {
        mOnActivityInteractionListeners.add(new WeakReference<OnActivityInteractionListener>(l));
    }

    @Override
    public void unregister(OnActivityInteractionListener l) {
        Iterator<WeakReference<OnActivityInteractionListener>> iterator = mOnActivityInteractionListeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<OnActivityInteractionListener> r = iterator.next();
            // Matches by identity and removes only the first reference that holds this listener.
            if (r.get() == l) {
                iterator.remove();
                break;
            }
        }
    }

    // 处理下载出错再保存之类的错误
    @Override
    public void onError(int errorCode, String errorMessage) {
        // Always reports error code -1; the given code is not forwarded.
        sendErrorReceiver(-1, "save fail :" + errorMessage);
    }

    /**
     * Sent with MImageBrowser.ERROR_ACTION, which the plugin's receiver turns into an error
     * callback when a callback is set.
     */
    private void sendErrorReceiver(int errorCode, String message) {
        Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("errorMsg", message);
        intent.setAction(MImageBrowser.ERROR_ACTION);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void notifyPageSelected(int position) {
        for (WeakReference<OnActivityInteractionListener> r : mOnActivityInteractionListeners) {
            OnActivityInteractionListener l = r.get();
            if (l != null) {
                l.onPageSelected(position);
            }
        }
    }

    // 自定义文件命名规则
    private class CustomFileName implements FileNameGenerator {
        @Override
        public String generate(String imageUrl) {
            // The cache file name is the decimal String.hashCode of the URL, so it may start with
            // a minus sign.
            return String.valueOf(imageUrl.hashCode());
        }
    }

    /**
     * Implemented by page fragments that register through the fragment interaction listener to
     * learn which page is selected.
     */
    public interface OnActivityInteractionListener {
        void onPageSelected(int position);
    }
}
