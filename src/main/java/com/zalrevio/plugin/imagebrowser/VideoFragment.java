/*
 * Shows a video page in the image browser pager, with a thumbnail over a player driven through
 * VideoPlayerHelper. The video opens in onStart or when its page is selected, and it stops in
 * onStop or when another page is selected. The playback position is kept, so a reopen seeks back
 * to it. Between onStart and onStop a connectivity receiver breaks remote playback on mobile data
 * or no network, and resumes it on wifi if it had been playing. Saving either registers a file
 * with the media store or broadcasts a download request, and a header progress shows until
 * updateHeadState ends it.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.core.L;
import com.zalrevio.core.util.NetWorkUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.utils.FileManager;

import java.io.File;

public class VideoFragment extends BaseLoadImageFragment implements VideoPlayerHelper.OnVideoPlayListener {

    private static final String TAG = "VideoFragment";
    private VideoPlayerHelper mVideoHelper;
    private ImageView mVideoThumb;
    private ProgressBar mProgressBar;
    /**
     * True from openVideo until stopVideo or breakVideo; it stops openVideo from opening the URL
     * twice and lets stopVideo skip a page that never opened.
     */
    private boolean mOpened = false;
    /**
     * 当前视频进度
     */
    private long lastPosition = 0;

    /**
     * 是否使用本地文件回放
     */
    private boolean mLocalPlayback;

    public static VideoFragment create(MImageBrowser.MediaObj mediaObj, int position, int total) {
        VideoFragment fragment = new VideoFragment();
        Bundle bundle = BaseLoadImageFragment.getBundle(mediaObj, position, total);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onVideoViewClick(View v) {
        // A tap on the video surface acts like a tap on the thumbnail, toggling either the
        // controller or the title bar.
        toggleMediaController();
    }

    @Override
    public void onPlayButtonClick(boolean videoPlaying) {
        // If playing, it pauses. Otherwise the thumbnail goes away, the bars hide only on the very
        // first start, any error overlay is cleared and playback starts.
        if (videoPlaying) {
            mVideoHelper.pause();
        } else { // 不是播放状态时
            if (mVideoThumb.getVisibility() == View.VISIBLE) {
                mVideoThumb.setVisibility(View.GONE);
            }
            if (mVideoHelper.isVideoIsStartPlay() == false) {
                hideAllTitleBar();
                mVideoHelper.hideMediaController();
            }
            mVideoHelper.hideError();
            mVideoHelper.play();
        }
    }

    @Override
    public void onPlayComplete() {
        if (mVideoHelper != null) {
            // Resets the helper and brings back the thumbnail and title, so the page looks as it
            // did before the first play.
            mVideoHelper.resumeInitState();
        }
        mVideoThumb.setVisibility(View.VISIBLE);
        mVideoHelper.hideMediaController();
        hideAllTitleBar();
        showTitle();

    }

    @Override
    protected View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.layout("item_pager_video"), null);
        mVideoThumb = view.findViewById(ResourceUtils.id(getContext(), "videoThumb"));
        mProgressBar = view.findViewById(ResourceUtils.id(getActivity(), "loading"));

        mVideoHelper = new VideoPlayerHelper(view, this);

        mVideoThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.i(TAG, "onClick() called with: v = [" + v + "]");
                toggleMediaController();
            }
        });

        // Returning true consumes the long press, so no click fires after it.
        mVideoThumb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 消费长按事件, 不做处理
                return true;
            }
        });

        // URLs starting with "http", https included, count as remote; anything else, such as a
        // plain file path, counts as local.
        mLocalPlayback = !mMediaObj.getVideoUrl().startsWith("http");
        return view;
    }


    /**
     * Example: after onStop saved a position of 15000, the next open seeks there; a fresh page
     * with 0 starts at the beginning.
     */
    public void openVideo() {
        if (!mOpened) {
            L.i(TAG, "openVideo() called lastPosition:" + lastPosition);
            mVideoHelper.open(mMediaObj.getVideoUrl());
            mOpened = true;
            if (lastPosition > 0) {
                mVideoHelper.seekTo(lastPosition);
            }
        }
    }

    private void toggleMediaController() {
        // If playback has neither started nor ended, only back, more and title toggle; otherwise
        // the media controller toggles along with back and more.
        if (mVideoHelper.isVideoIsStartPlay() == false
                && mVideoHelper.isVideoIsEndPlay() == false) {
            controllerNotStartPlayTitleBar();
            return;
        } else {
            if (mVideoHelper.isMediaControllerVisible()) {
                mVideoHelper.hideMediaController();
            } else {
                mVideoHelper.showMediaController();
            }
            controllerPlayTitleBar();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG, "onStart: "+mMediaObj.isShowHeadProgress());
        // A download still running from an earlier visit shows again as a header spinner in place
        // of the more button.
        if (mMediaObj.isShowHeadProgress()){
            mHeadLoading.setVisibility(View.VISIBLE);
            mIvMore.setVisibility(View.GONE);
        }
        openVideo();
        if (null != mActivity) {
            // Registered on the activity here and unregistered in onStop, so the receiver lives
            // only while the page is started and the two calls must stay paired.
            mActivity.registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        L.i(TAG, "onStop() called");
        // The position must be read before stopVideo, which stops and resets the helper.
        lastPosition = mVideoHelper.getCurrentPosition();
        L.i(TAG, "onPause() called lastPosition:" + lastPosition);
        stopVideo();
        if (null != mActivity) {
            mActivity.unregisterReceiver(mNetworkReceiver);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
    }

    public void stopVideo() {
        // Returns early when nothing is open, e.g. in onStop on a page that a page change already
        // stopped.
        if (!mOpened) {
            return;
        }
        if (mVideoHelper != null) {
            mOpened = false;
            mVideoHelper.stop();
            mVideoHelper.resumeInitState();
        }
        mVideoThumb.setVisibility(View.VISIBLE);
        mVideoHelper.hideMediaController();
        hideAllTitleBar();
        showTitle();
    }

    /**
     * Records the download state on the media object; false ends the download, clears
     * isDownloading so the more button can show again, and keeps downloadPath for later saves.
     */
    public void updateHeadState(boolean showProgress, String downloadPath) {
        mMediaObj.setShowHeadProgress(showProgress);
        mMediaObj.setDownloadPath(downloadPath);
        if (!showProgress) {
            isDownloading = false;
            mHeadLoading.setVisibility(View.GONE);
            mIvMore.setVisibility(View.VISIBLE);
        } else {
            mHeadLoading.setVisibility(View.VISIBLE);
            mIvMore.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPageSelectedImpl(int position) {
        // Every page gets this call with the selected index; only the page whose mPosition matches
        // opens, and all the others stop.
        if (mPosition != position) {
            stopVideo();
        } else {
            openVideo();
        }
    }

    @Override
    public ImageView getImageView() {
        return mVideoThumb;
    }

    @Override
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * 是否因为网络变化, 自动断开视频连接
     */
    private boolean autoBreak;
    /**
     * 下载loading
     */
    private boolean isDownloading;

    /**
     * Always clears the error overlay, but reopens only when a break interrupted active playback,
     * hiding the thumbnail so the resumed video shows.
     */
    private void onNetworkWifi() {
        mVideoHelper.hideError();
        if (autoBreak) {
            autoBreak = false;
            mVideoThumb.setVisibility(View.GONE);
            openVideo();
        }
    }

    private void onNoNetwork() {
        // autoBreak is set only while a video plays; the next switch to wifi reopens the video
        // and clears it.
        if (mVideoHelper.isPlaying()) {//视频正在播放
            autoBreak = true;
        }
        // The break runs whether or not the video was playing; only autoBreak records the
        // difference.
        breakVideo(false);
        mVideoHelper.showError("网络未连接, 请检查网络设置");
    }

    private void onNetworkMobile() {
        if (mVideoHelper.isPlaying()) {
            // Same as losing the network, except that breakVideo gets true for mobile data and the
            // message warns about data charges.
            autoBreak = true;
        }
        breakVideo(true);
        mVideoHelper.showError("您正在使用非wifi网络，播放将产生流量费用");
    }

    private void breakVideo(boolean mobile) {
        if (mVideoHelper != null) {
            // Saves the position and clears mOpened, so a later openVideo opens the URL again and
            // seeks back.
            lastPosition = mVideoHelper.getCurrentPosition();
            mOpened = false;
            mVideoHelper.stop();
            mVideoHelper.breakPlay(mobile);
            if (mVideoThumb.getVisibility() == View.VISIBLE) {
                mVideoThumb.setVisibility(View.GONE);
            }
        }
    }

    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.i(TAG, "mNetworkReceiver onReceive, LocalPlayback=" + mLocalPlayback);
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (mLocalPlayback) {//使用本地资源, 忽略网络变化
                    return;
                }
                // Checks run in order: no network first, then mobile, and anything else is treated
                // as wifi.
                if (NetWorkUtils.noNetwork(context)) {
                    onNoNetwork();
                } else if (NetWorkUtils.isMobile(context)) {
                    onNetworkMobile();
                } else {
                    onNetworkWifi();
                }
            }
        }
    };

    @Override
    protected void onSaveImpl(MImageBrowser.MediaObj mediaObj, boolean share) {
        if (mLocalPlayback) {//使用本地资源播放
            // Three cases: a local video is registered from its own path; a remote one without
            // downloadPath starts a download by broadcast and returns; a downloaded one is
            // registered from downloadPath. The share flag only takes effect in the two register
            // cases.
            updateSystemVideo(mediaObj.getVideoUrl(), share);
        } else if (TextUtils.isEmpty(mMediaObj.getDownloadPath())) {// 非本地视频并且没有保存视频
            //通知开始下载视频
            isDownloading = true;
            // While isDownloading is set, the title bar toggles keep the more button hidden until
            // updateHeadState(false) clears it.
            mMediaObj.setShowHeadProgress(true);
            mHeadLoading.setVisibility(View.VISIBLE);
            mIvMore.setVisibility(View.GONE);
            Intent saveBeginIntent = new Intent(MImageBrowser.IMAGE_BEFORE_SAVE_ACTION);
            saveBeginIntent.putExtra("videoPath", mMediaObj.getVideoUrl());
            LocalBroadcastManager.getInstance(mActivity.getApplicationContext())
                    .sendBroadcast(saveBeginIntent);
        } else {//保存
            updateSystemVideo(mediaObj.getDownloadPath(), share);//更新相册
        }
    }

    /**
     * 视频已开始播放时, 切换返回按钮和更多按钮的显示, 标题始终隐藏
     */
    @Override
    protected void controllerPlayTitleBar() {
        // Keyed on the back button: if it is visible, back, more and title all hide; if not, back
        // shows, more shows unless a download runs, and the title stays hidden.
        if (btn_back.getVisibility() == View.VISIBLE) {
            btn_back.setVisibility(View.GONE);
            mIvMore.setVisibility(View.GONE);
            tv_title.setVisibility(View.GONE);
        } else {
            btn_back.setVisibility(View.VISIBLE);
            if (!isDownloading) {
                mIvMore.setVisibility(View.VISIBLE);
            }
            tv_title.setVisibility(View.GONE);
        }
    }

    /**
     * 视频没有开始播放时, 在返回按钮/更多按钮与标题之间切换显示
     */
    @Override
    protected void controllerNotStartPlayTitleBar() {
        // The same toggle, except that the title shows when back and more hide.
        if (btn_back.getVisibility() == View.VISIBLE) {
            btn_back.setVisibility(View.GONE);
            mIvMore.setVisibility(View.GONE);
            tv_title.setVisibility(View.VISIBLE);
        } else {
            btn_back.setVisibility(View.VISIBLE);
            if (!isDownloading) {
                mIvMore.setVisibility(View.VISIBLE);
            }
            tv_title.setVisibility(View.GONE);
        }
    }

    /**
     * 保存视频到本地相册
     */
    private void updateSystemVideo(String videoPath, boolean share) {
        try {
            File file = new File(videoPath);
            ContentValues contentValues = new ContentValues();
            // DATA holds the absolute path, and every file is given the MIME type video/3gp.
            contentValues.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
            contentValues.put(MediaStore.Video.Media.TITLE, file.getName());
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
            // File.lastModified is in milliseconds: the added and modified dates take seconds,
            // the date taken milliseconds.
            contentValues.put(MediaStore.Video.Media.DATE_ADDED, file.lastModified() / 1000);
            contentValues.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
            contentValues.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());
            contentValues.put(MediaStore.Video.Media.SIZE, file.length());
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/3gp");
            getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            // 最后通知图库更新
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + videoPath)));

            Intent saveIntent = new Intent(MImageBrowser.IMAGE_SAVE_ACTION);
            // The local IMAGE_SAVE_ACTION broadcast goes out before the share chooser or the
            // toast.
            LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(saveIntent);

            if (share) {//分享
                Intent intent = new Intent(Intent.ACTION_SEND);
                /*取得视频Uri*/
                intent.putExtra(Intent.EXTRA_STREAM, FileManager.getUriForFile(mActivity, file));

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.setType("video/*");
                // setFlags replaces the read grant added above, which is why addFlags sets it
                // again on the next line.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mActivity.startActivity(Intent.createChooser(intent, "分享文件"));
            } else {//保存到本地
                Toast.makeText(mActivity, "已保存到系统相册", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Errors are only printed, so no save broadcast, share or toast follows and the caller
            // is not told.
            e.printStackTrace();
        }
    }

}
