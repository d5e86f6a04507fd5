/*
 * Plays one video source in an ExoPlayer page of the media browser and saves the video on request.
 * The player is built lazily, once the view exists (init) and the page is visible
 * (setUserVisibleHint). It is released with the view, so a later view builds a new one. A press
 * held for a second without moving more than 20 pixels vibrates and opens the bottom dialog
 * through a weakly held handler. Saving downloads a remote video to external storage on an IO
 * thread, or uses a local path as it is, and reports start and end to the listener.
 */
package com.zalrevio.media_browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.FileConvert;
import com.zalrevio.media_browser.base.BaseFragment;
import com.zalrevio.media_browser.bean.MediaBrowserSource;
import com.zalrevio.media_browser.event.MediaEvent;
import com.zalrevio.media_browser.util.DataSource;
import com.zalrevio.media_browser.util.MediaHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;

import okhttp3.Response;

public class VideoFragment extends BaseFragment {

    private SimpleExoPlayer player;
    private PlayerView playerView;
    private ImageView playBtn;
    /**
     * Together with isPlayerInited this gates lazyInit; onDestroyView resets both so a recreated
     * view gets a new player.
     */
    private boolean isViewCreated;
    private boolean isPlayerInited;

    public static VideoFragment newInstance(MediaBrowserSource browserSource, int index) {
        VideoFragment fragment = new VideoFragment();
        // Video pages are given no browser config.
        Bundle args = toBundle(browserSource, null, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_video;
    }

    @Override
    protected void bindView(View rootView) {
        playerView = rootView.findViewById(R.id.player_view);
        playBtn = rootView.findViewById(R.id.play_btn);
    }

    @Override
    public void onDestroyView() {
        // The player is released and any pending save is disposed before the view goes away, so no
        // callback touches the old views.
        if (player != null)
            player.release();
        isViewCreated = false;
        isPlayerInited = false;

        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Leaving the screen pauses playback through the controller.
        if (isPlaying()) {
            pause();
        }
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager calls this whenever the page gains or loses focus, possibly before the view
        // exists, so playerView is checked and lazyInit waits for init.
        if (!getUserVisibleHint() && isPlaying() && playerView != null) {
            pause();
        }
        lazyInit();
    }

    @Override
    protected void init() {
        isViewCreated = true;
        lazyInit();
    }

    /**
     * Builds the player and its listeners only once per view, on the first call where the view
     * exists and the page is visible.
     */
    private void lazyInit() {
        if (isViewCreated && getUserVisibleHint()) {
            if (!isPlayerInited) {
                initPlayer();
                addListener();
                isPlayerInited = true;
            }
        }
    }

    private void initPlayer() {
        player = ExoPlayerFactory.newSimpleInstance(getLifecycleActivity(), new DefaultTrackSelector());
        // Audio attributes are set from Lollipop on; older versions get the music stream type
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(C.CONTENT_TYPE_MOVIE)
                    .build();
            player.setAudioAttributes(audioAttributes);
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        playerView.setPlayer(player);

        String source = browserSource.getVideoSource();
        Uri uri;
        // Sources starting with http play as URLs; anything else is treated as a local file path.
        if (source.startsWith("http")) {
            uri = Uri.parse(source);
        } else {
            File file = new File(source);
            uri = Uri.fromFile(file);
        }
        MediaSource mediaSource = DataSource.buildMediaSource(getLifecycleActivity(), uri, browserConfig.isNoCache());
        player.prepare(mediaSource);
    }

    private void addListener() {

        playerView.setControllerHideOnTouch(true);
        player.addListener(new Player.DefaultEventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The play button shows whenever the player is not actively playing, and always
                // once playback has ended.
                boolean isPlaying = isPlaying();
                playBtn.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
                if (player.getPlaybackState() == Player.STATE_ENDED) {
                    playBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e("VideoFragment", "toastError: " + error);
                // Playback errors post code 2 with 1000.
                MediaEvent.post(2, 1000);
            }

            private void toastError(Throwable error) {
                MediaEvent.post(2, 1000);
                Log.e("VideoFragment", "toastError: " + error);
            }
        });

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        initPlayerViewTouchListener();
    }

    /**
     * Touch-down point, used to measure how far a press has moved.
     */
    float downX;
    float downY;

    @SuppressLint("ClickableViewAccessibility")
    private void initPlayerViewTouchListener() {
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A down schedules message 0 after 1000 ms. Lifting, moving more than 20 px, or
                // any other action cancels it: 12 px right and 17 px down is about 20.8 px, enough
                // to cancel. Returning false lets the PlayerView still handle the touch for its
                // controller.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        longClickHandler.removeMessages(0);
                        if (mListener != null) {
                            // Each lift, short or long, toggles the top bar in the parent.
                            mListener.onVideoControllerChange();
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        longClickHandler.sendEmptyMessageDelayed(0, 1000);

                        break;
                    case MotionEvent.ACTION_MOVE:

                        double move = Math.sqrt((event.getX() - downX) * (event.getX() - downX) + (event.getY() - downY) * (event.getY() - downY));
                        if (move > 20) {
                            if (longClickHandler != null) {
                                longClickHandler.removeMessages(0);
                            }
                        }
                        break;
                    default:
                        longClickHandler.removeMessages(0);
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Counts as playing when the player is neither idle nor ended and is set to play when ready,
     * so buffering with play requested also counts.
     */
    private boolean isPlaying() {
        return player != null && player.getPlaybackState() != Player.STATE_ENDED &&
                player.getPlaybackState() != Player.STATE_IDLE && player.getPlayWhenReady();
    }

    /**
     * 播放
     */
    private void play() {
        if (playerView != null) {
            // Clicks the controller's own play button instead of calling the player directly.
            playerView.findViewById(R.id.exo_play).performClick();
        }
    }

    /**
     * 暂停
     */
    private void pause() {
        if (playerView != null) {
            playerView.findViewById(R.id.exo_pause).performClick();
        }
    }

    /**
     * 长按弹出底部菜单
     */
    private static class LongClickHandler extends Handler {
        /**
         * Holds the fragment weakly so a pending delayed message does not keep a destroyed
         * fragment; the handler returns early once it is gone or detached.
         */
        private final WeakReference<VideoFragment> fragmentRef;

        private LongClickHandler(VideoFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VideoFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getLifecycleActivity() == null) return;

            Vibrator vibrator = (Vibrator) fragment.getLifecycleActivity().
                    getSystemService(Context.VIBRATOR_SERVICE);
            // A 5 ms vibration marks the long press before the dialog opens.
            vibrator.vibrate(5);
            fragment.showBottomDialog();
        }
    }

    private LongClickHandler longClickHandler = new LongClickHandler(this);

    /**
     * Pending save work; disposed in onDestroyView.
     */
    private Disposable disposable;

    @Override
    public void onSave() {
        if (mListener == null) {
            return;
        }

        // subscribe returns before the IO work runs and results come back on the main thread, so
        // onSaveBegin below always runs before onSaveEnd. It returns at once when no listener is
        // set.
        disposable = Observable.just(browserSource)
                .map(new Function<MediaBrowserSource, File>() {
                    @Override
                    public File apply(MediaBrowserSource browserSource) throws Exception {
                        String videoSource = VideoFragment.this.browserSource.getVideoSource();
                        File file;
                        if (videoSource.startsWith("http")) {
                            file = null;
                            try {
                                // The file name is the text after the last slash, so
                                // .../clips/a.mp4 gives a.mp4, stored in a mysoft folder on
                                // external storage.
                                String fileName = videoSource.substring(videoSource.lastIndexOf("/") + 1);
                                File dir = new File(Environment.getExternalStorageDirectory(), "mysoft");
                                file = new File(dir.getAbsolutePath(), fileName);
                                Response response = OkGo.get(videoSource)
                                        .execute();
                                String contentLength = response.header("Content-Length");

                                // A file already there whose length equals the Content-Length
                                // header is reused without another download; the response is
                                // closed because its body is never read.
                                if (file.exists() && file.isFile() && TextUtils.equals(contentLength, "" + file.length())) {
                                    response.close();
                                    return file;
                                }

                                FileConvert fileConvert = new FileConvert(dir.getAbsolutePath(), fileName);
                                file = fileConvert.convertResponse(response);

                                // The downloaded file is passed to syncToAlbum.
                                MediaHelper.syncToAlbum(getLifecycleActivity(), file);
                            } catch (Throwable e) {
                                MediaEvent.post(2, 999);
                                Log.e("VideoFragment", "" + e);
                                // No file left at this path stands for this save; the null file
                                // ends the stream in the error consumer below
                                file = null;
                            }
                        } else {
                            file = new File(videoSource);
                        }

                        return file;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) throws Exception {
                        // Posts code 5 with the file path on success, or code 2 with 999
                        // otherwise. onSaveEnd runs in both cases so the page's spinner is
                        // cleared.
                        if (file == null || !file.exists() || !file.isFile()) {
                            MediaEvent.post(2, 999);
                        } else {
                            MediaEvent.post(5, file.getAbsolutePath());
                            Toast.makeText(getLifecycleActivity(), "保存成功", Toast.LENGTH_SHORT).show();
                        }

                        mListener.onSaveEnd(index);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures in the stream also post code 2 with 999 and end the save, so
                        // the save button comes back.
                        MediaEvent.post(2, 999);
                        mListener.onSaveEnd(index);
                    }
                });

        mListener.onSaveBegin(index);
    }
}
