package com.zalrevio.plugin.imagebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;

/**
 * Subclasses supply the layout, the ImageView to load into and the spinner; saving and page
 * selection are optional hooks that do nothing here.
 */
public abstract class BaseLoadImageFragment extends Fragment {
    private static final String TAG = "BaseLoadImageFragment";
    public static final String PARAM_MEDIA = "MediaObj";
    public static final String PARAM_POSITION = "position";
    public static final String PARAM_TOTAL = "total";
    protected int mPosition;
    private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类
    protected MImageBrowser.MediaObj mMediaObj;
    protected Activity mActivity;
    private int mTotal; // 总条数
    private boolean isLocal; // 是否是本地照片
    protected OnFragmentInteractionListener mOnFragmentInteractionListener;
    protected ProgressBar mHeadLoading;
    /**
     * One instance per fragment, so the object passed to register in onStart is the same one
     * unregister receives in onStop.
     */
    private final OnActivityInteractionListenerImpl mOnActivityInteractionListener = new OnActivityInteractionListenerImpl();

    protected View btn_back;
    protected ImageView mIvMore;
    protected TextView tv_title;
    private QMUIBottomSheet mBottomSheet;

    @NonNull
    public static Bundle getBundle(MImageBrowser.MediaObj mediaObj, int position, int total) {
        Bundle args = new Bundle();
        args.putParcelable(PARAM_MEDIA, mediaObj);
        args.putInt(PARAM_POSITION, position);
        args.putInt(PARAM_TOTAL, total);
        return args;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the interaction listener only if it implements
        // OnFragmentInteractionListener; otherwise error reports and page-selection events are not
        // delivered.
        mActivity = getActivity();
        if (mActivity instanceof OnFragmentInteractionListener) {
            mOnFragmentInteractionListener = (OnFragmentInteractionListener) mActivity;
        }
        // Requires arguments built by getBundle; setDisplayImageOptions reads mMediaObj and
        // mActivity, so it must run after both are set.
        Bundle arguments = getArguments();
        mMediaObj = arguments.getParcelable(PARAM_MEDIA);
        mPosition = arguments.getInt(PARAM_POSITION);
        mTotal = arguments.getInt(PARAM_TOTAL);
        setDisplayImageOptions();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: ");
        // Registration is tied to the started state, so only pages between onStart and onStop
        // receive page-selection events.
        if (mOnFragmentInteractionListener != null)
            mOnFragmentInteractionListener.register(mOnActivityInteractionListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop: ");
        if (mOnFragmentInteractionListener != null)
            mOnFragmentInteractionListener.unregister(mOnActivityInteractionListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mOnFragmentInteractionListener != null)
            mOnFragmentInteractionListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: " + this);
        View v = onCreateMainView(inflater, container, savedInstanceState);
        // Views are looked up by resource name; btn_back, tv_title and iv_more are used without
        // null checks, so the layout from onCreateMainView must contain them.
        btn_back = v.findViewById(ResourceUtils.id(mActivity, "btn_back"));
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mActivity != null)
                    mActivity.finish();
            }
        });
        tv_title = v.findViewById(ResourceUtils.id(mActivity, "tv_title"));
        mIvMore = v.findViewById(ResourceUtils.id("iv_more"));
        mHeadLoading = v.findViewById(ResourceUtils.id("head_loading"));
        // The more button is only made visible here for ImageFragment pages, including subclasses,
        // when toolbar parameters were set globally; otherwise it keeps the visibility from the
        // layout.
        if (GlobalImageBrowserParams.getInstance().getToolbarParams() != null && this instanceof ImageFragment)
            mIvMore.setVisibility(View.VISIBLE);
        // The counter is one-based: the third of five items has mPosition 2 and total 5, so the
        // title reads 3/5.
        tv_title.setText((mPosition + 1) + "/" + mTotal);
        mIvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenuDialog();
            }
        });
        // getProgressBar and getImageView are called after onCreateMainView returns, so subclasses
        // must have found these views there; the spinner is final so the listener below can toggle
        // it.
        final ProgressBar spinner = getProgressBar();

        String imgUrl = mMediaObj.getImgUrl();
        ImageLoader.getInstance().displayImage(imgUrl, getImageView(), options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A fail type outside the listed cases leaves message null, which then appears as
                // the text null in the log and in the broadcast.
                String message = null;
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "Input/Output error";
                        break;
                    case DECODING_ERROR:
                        message = "Image can't be decoded";
                        break;
                    case NETWORK_DENIED:
                        message = "Downloads are denied";
                        break;
                    case OUT_OF_MEMORY:
                        message = "Out Of Memory error";
                        break;
                    case UNKNOWN:
                        message = "Unknown error";
                        break;
                }
                L.w(TAG, "message:" + message);
                spinner.setVisibility(View.GONE);
                if (mActivity != null) {
                    Intent intent = new Intent();
                    intent.putExtra("url", "error://" + message);
                    intent.setAction(MImageBrowser.IMAGE_BROWSER_ACTION);
                    LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);
                if (mActivity != null) {
                    Intent intent = new Intent();
                    intent.putExtra("url", imageUri);
                    intent.setAction(MImageBrowser.IMAGE_BROWSER_ACTION);
                    LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);
                }
            }
        });
        return v;
    }

    /**
     * Save is always offered, while share is offered for images and for videos only under the
     * condition below. Both items call onSaveImpl and differ only in the share flag; the sheet is
     * dismissed after any tap.
     */
    protected void showMenuDialog() {
        if (mActivity == null) return;

        QMUIBottomSheet.BottomListSheetBuilder bottomListSheetBuilder = new QMUIBottomSheet.BottomListSheetBuilder(mActivity)
                .addItem("保存");
        if (TextUtils.isEmpty(mMediaObj.getVideoUrl())) {
            bottomListSheetBuilder.addItem("分享");
        } else if (!TextUtils.isEmpty(mMediaObj.getDownloadPath()) || !mMediaObj.getVideoUrl().startsWith("http")) {
            // 视频需要已保存过或是非网络视频才能分享
            bottomListSheetBuilder.addItem("分享");
        }
        // The tag is compared with the same text passed to addItem, so the strings here and above
        // must stay in sync. mBottomSheet is assigned before show, so the listener can dismiss it.
        mBottomSheet = bottomListSheetBuilder.setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
            if (TextUtils.equals(tag, "保存")) {
                onSaveImpl(mMediaObj, false);
            } else if (TextUtils.equals(tag, "分享")) {
                onSaveImpl(mMediaObj, true);
            }
            mBottomSheet.dismiss();
        }).build();
        mBottomSheet.show();
    }

    /**
     * 保存图片或视频
     */
    protected void onSaveImpl(MImageBrowser.MediaObj mediaObj, boolean isShare) {
    }

    protected void onPageSelectedImpl(int position) {
    }

    protected abstract View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract ImageView getImageView();

    public abstract ProgressBar getProgressBar();

    private void setDisplayImageOptions() {
        isLocal = !isNetworkImages(mMediaObj.getImgUrl());
        // 加载图片
        int placeholder = ResourceUtils.drawable(mActivity, "mimagebrowser_photo");
        // The same placeholder drawable is shown for an empty URI and for a failed load; the view
        // is reset before each load so a recycled view does not keep an old image.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().
                showImageForEmptyUri(placeholder).//设置图片Uri为空或是错误的时候显示的图片
                showImageOnFail(placeholder).//设置图片加载/解码过程中错误时候显示的图片
                resetViewBeforeLoading(true).
                cacheInMemory(true).//设置下载的图片是否缓存在内存中
                cacheOnDisc(true).//设置下载的图片是否缓存在SD卡中
                imageScaleType(ImageScaleType.EXACTLY_STRETCHED).//设置图片以如何的编码方式显示
                bitmapConfig(Bitmap.Config.RGB_565).//设置图片的解码类型
                displayer(new FadeInBitmapDisplayer(300));//是否图片加载好后渐入的动画时间

        // This final cacheOnDisc call overrides the earlier one, so only network images are cached
        // on disk; memory caching applies to both.
        if (isLocal) {
            options = builder.cacheOnDisc(false).build();
        } else {
            options = builder.cacheOnDisc(true).build();
        }
    }

    private boolean isNetworkImages(String url) {
        // The check is case-sensitive and a null URL counts as local.
        return (url != null && (url.startsWith("http") || url.startsWith("ftp")));
    }

    /**
     * Forwards to the host only while attached, because onDetach clears the listener.
     */
    public void notifyError(int errorCode, String errorMessage) {
        if (mOnFragmentInteractionListener != null)
            mOnFragmentInteractionListener.onError(errorCode, errorMessage);
    }

    /**
     * 没在播放时候的标题控制
     */
    protected void controllerNotStartPlayTitleBar() {
        if (btn_back.getVisibility() == View.VISIBLE) {
            btn_back.setVisibility(View.GONE);
            mIvMore.setVisibility(View.GONE);
            tv_title.setVisibility(View.VISIBLE);
        } else {
            btn_back.setVisibility(View.VISIBLE);
            mIvMore.setVisibility(View.VISIBLE);
            tv_title.setVisibility(View.GONE);
        }
    }

    protected void controllerPlayTitleBar() {
        // 在播放时候的标题控制
        if (btn_back.getVisibility() == View.VISIBLE) {
            btn_back.setVisibility(View.GONE);
            mIvMore.setVisibility(View.GONE);
            tv_title.setVisibility(View.GONE);
        } else {
            btn_back.setVisibility(View.VISIBLE);
            mIvMore.setVisibility(View.VISIBLE);
            tv_title.setVisibility(View.GONE);
        }
    }

    protected void hideTitle() {
        tv_title.setVisibility(View.GONE);
    }

    protected void showTitle() {
        tv_title.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the back button hidden, so the next call to either toggle method shows back and more
     * again.
     */
    protected void hideAllTitleBar() {
        btn_back.setVisibility(View.GONE);
        mIvMore.setVisibility(View.GONE);
        tv_title.setVisibility(View.GONE);
    }

    /**
     * The host activity implements this; register and unregister are called from onStart and
     * onStop with the fragment's own inner listener.
     */
    public interface OnFragmentInteractionListener {

        void onError(int errorCode, String errorMessage);

        void register(ImagePagerActivity.OnActivityInteractionListener listener);

        void unregister(ImagePagerActivity.OnActivityInteractionListener listener);
    }

    /**
     * Forwards page selection from the activity to the overridable onPageSelectedImpl hook.
     */
    private class OnActivityInteractionListenerImpl implements ImagePagerActivity.OnActivityInteractionListener {
        @Override
        public void onPageSelected(int position) {
            onPageSelectedImpl(position);
        }
    }
}
