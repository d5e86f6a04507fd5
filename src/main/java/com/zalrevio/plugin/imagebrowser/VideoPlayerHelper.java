/*
 * Drives a video preview inside a given root view. It finds the player, seek bar, loading spinner,
 * bottom bar, error text and two play buttons by resource name, wires their listeners, and keeps
 * the playback flags in step with what the views show. The caller calls open with a URL and then
 * play, pause, stop or breakPlay; button clicks and touches are passed to OnVideoPlayListener
 * rather than handled here. A main-thread handler runs a progress task that reposts itself to fill
 * the seek bar and time label. Pause, stop and completion clear that handler's queue, which ends
 * the task.
 */
package com.zalrevio.plugin.imagebrowser;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;

import java.util.Formatter;
import java.util.Locale;

public class VideoPlayerHelper {
    private static final String TAG = "VideoPlayerHelper";
    private VideoView mVideoView;
    private SeekBar mProgressbar;
    private ProgressBar mLoadingBar;
    private View mBottombar;
    private TextView mTextError;
    private ImageView mImagePlayView;
    private TextView mTextProgress;
    private TextView mTextTotal;
    private ImageView mBigPlayImageView;
    private RelativeLayout mRelativeLayout;
    /**
     * Set by showError and cleared by hideError; while it is true, showMediaController returns
     * without showing the bar.
     */
    private boolean showError;

    private static final int HIDE_CONTROLLER = 1;

    private View mRootView;

    /**
     * Bound to the main looper so that posted progress tasks can touch views; clearing its
     * callbacks and messages is how progress updates are stopped.
     */
    public Handler mMainHandler;
    /**
     * Reused buffer for stringForTime; mFormatter writes into it, so it must be emptied before
     * each call.
     */
    private StringBuilder mFormatBuilder;

    private Formatter mFormatter;

    /**
     * Scale of the seek bar: progress runs from 0 to 1000, so each step is one thousandth of the
     * duration.
     */
    private static final int MAX = 1000;
    /**
     * 视频播放中
     */
    private boolean mVideoPlaying = false;
    /**
     * 视频已经准备好
     */
    private boolean mPrepared = false;
    /**
     * 视频是否播放过
     */
    private boolean mVideoIsStartPlay = false;
    /**
     * 视频是否播放结束
     */
    private boolean mVideoIsEndPlay = false;

    private OnVideoPlayListener mListener;
    /**
     * The last URL passed to open, kept so the completion handler can reload the same video.
     */
    private String url;

    /**
     * Expects an inflated root that contains every view init looks up by name.
     */
    public VideoPlayerHelper(View root,OnVideoPlayListener l) {
        mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HIDE_CONTROLLER:
                        break;
                    default:
                        break;
                }
            }

        };
        mRootView = root;
        this.mListener = l;
        init(root);
    }

    public void init(View root) {
        mRelativeLayout = root.findViewById(ResourceUtils.id(root.getContext(),"rela_video"));
        mVideoView = root.findViewById(ResourceUtils.id(root.getContext(),"videoview"));
        mProgressbar = root.findViewById(ResourceUtils.id(root.getContext(),"seekbar"));
        mLoadingBar = root.findViewById(ResourceUtils.id(root.getContext(),"loading"));
        mBottombar = root.findViewById(ResourceUtils.id(root.getContext(),"bottombar"));
        mTextError = root.findViewById(ResourceUtils.id(root.getContext(),"text_error"));
        mImagePlayView = root.findViewById(ResourceUtils.id(root.getContext(),"image_play"));
        mTextProgress = root.findViewById(ResourceUtils.id(root.getContext(),"text_progress"));
        mTextTotal = root.findViewById(ResourceUtils.id(root.getContext(),"text_total"));
        mBigPlayImageView = root.findViewById(ResourceUtils.id(root.getContext(),"image_play_big"));

        mProgressbar.setMax(MAX);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        // The seek bar stays disabled until onPrepared enables it, once a duration is known.
        mProgressbar.setEnabled(false);
        hideMediaController();

        registerEvent();
    }

    public void registerEvent() {
        mVideoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                // Drops pending progress tasks and reloads the same URL so a later play starts
                // from the beginning; the reload needs preparing again, so mPrepared is cleared.
                // The start and end flags change only when a listener is set.
                mMainHandler.removeCallbacksAndMessages(null);
                mPrepared = false;
                mVideoPlaying = false;
                mVideoView.setVideoURI(Uri.parse(url));
                if(mListener != null) {
                    mVideoIsStartPlay = false;
                    mVideoIsEndPlay = true;
                    mListener.onPlayComplete();
                }
            }
        });
        mVideoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                mPrepared = true;
                mLoadingBar.setVisibility(View.GONE);
                mProgressbar.setEnabled(true);
                // Fills the total label from the player's duration, for example 65000 ms shows
                // "01:05".
                mTextTotal.setText(stringForTime(mVideoView.getDuration()));
            }
        });
        mImagePlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    // The small button reports the current playing flag, so the listener can
                    // choose between pause and play; the big button below always reports false.
                    mListener.onPlayButtonClick(mVideoPlaying);
                }
            }
        });
        mBigPlayImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onPlayButtonClick(false);
                }
            }
        });

        mRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mListener != null) {
                    mListener.onVideoViewClick(v);
                }
                // Returning false leaves the touch unconsumed, so the layout still handles it
                // normally.
                return false;
            }
        });
        mProgressbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress,
                                          final boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Maps the bar to a position: with a 120000 ms duration and progress 250, seek =
                // 120000 * 250 / 1000 = 30000 ms. Multiplying before dividing in long arithmetic
                // keeps precision.
                long total = mVideoView.getDuration();
                long seek = (total * seekBar.getProgress()) / MAX;
                mVideoView.seekTo(seek);
            }
        });
    }

    /**
     * Must come before play; it loads a new source, marks it unprepared and keeps the URL for
     * reloading after completion.
     */
    public void open(String videoUrl) {
        mPrepared = false;
        url = videoUrl;
        mVideoView.setVideoURI(Uri.parse(url));
    }

    public void play() {
        if (mVideoView.getVisibility() != View.VISIBLE) {
            mVideoView.setVisibility(View.VISIBLE);
        }
        if (mBigPlayImageView.getVisibility() == View.VISIBLE) {
            mBigPlayImageView.setVisibility(View.GONE);
        }
        // The spinner shown here is hidden again by onPrepared.
        if(!mPrepared) {
            mLoadingBar.setVisibility(View.VISIBLE);
        }
        mVideoPlaying = true;
        mVideoIsStartPlay = true;
        mVideoView.start();
        mVideoView.requestFocus();
        updatePlayState();
        // Starts a new progress chain, which waits until the video is prepared before it reads
        // positions.
        updateVideoProgress();
    }

    public void seekTo(long position) {
        mVideoView.seekTo(position);
    }

    public long getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    public void pause() {
        mVideoPlaying = false;
        mVideoView.pause();
        updatePauseState();
        // Removing every callback ends the progress chain; the next play starts a new one.
        mMainHandler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return mVideoPlaying;
    }

    public boolean isVideoIsStartPlay() {
        return mVideoIsStartPlay;
    }

    public boolean isVideoIsEndPlay() {
        return mVideoIsEndPlay;
    }

    /**
     * Stops the player and the progress updates and resets the start and end flags; mPrepared is
     * left as it is.
     */
    public void stop() {
        mVideoView.stopPlayback();
        mMainHandler.removeCallbacksAndMessages(null);
        mVideoIsStartPlay = false;
        mVideoIsEndPlay = false;
    }

    /**
     * Puts the views back to their look before playback: bar at 0, label "00:00", play icon, big
     * button shown and player hidden. The playback flags are not changed.
     */
    public void resumeInitState() {
        mProgressbar.setProgress(0);
        mTextProgress.setText("00:00");
        updatePauseState();
        mBigPlayImageView.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.GONE);
    }

    /**
     * Like resumeInitState, but the progress bar and time label keep their values.
     */
    public void breakPlay(boolean showPlayButton) {
        updatePauseState();
        mVideoView.setVisibility(View.GONE);
        // showPlayButton chooses whether the big play button is shown after the break.
        mBigPlayImageView.setVisibility(showPlayButton? View.VISIBLE : View.GONE);
    }

    private void updatePlayState() {
        // Playing shows the pause icon; updatePauseState switches back to the play icon.
        mImagePlayView.setImageResource(ResourceUtils.drawable(mRootView.getContext(),"imagebrowser_video_pause"));
    }

    private void updatePauseState() {
        mImagePlayView.setImageResource(ResourceUtils.drawable(mRootView.getContext(),"imagebrowser_video_play"));
    }

    private void updateVideoProgress() {
        // The first update runs after one second; after that the task schedules itself.
        mMainHandler.postDelayed(new VideoProgressUpdateTask(), 1000);
    }

    public void showMediaController() {
        if (showError) {
            return;
        }
        mBottombar.setVisibility(View.VISIBLE);
        // Queues HIDE_CONTROLLER to run after 5000 ms; hideMediaController removes any copy still
        // pending.
        mMainHandler.sendEmptyMessageDelayed(HIDE_CONTROLLER, 5000);
    }

    public void hideMediaController() {
        mBottombar.setVisibility(View.GONE);
        mMainHandler.removeMessages(HIDE_CONTROLLER);
    }

    public boolean isMediaControllerVisible() {
        return mBottombar.getVisibility() == View.VISIBLE;
    }

    private class VideoProgressUpdateTask implements Runnable {
        @Override
        public void run() {
            // Before preparation it polls every 100 ms without touching any view.
            if (!mPrepared) {
                mMainHandler.postDelayed(this, 100);
                return;
            }
            // While the player is hidden the task does not repost itself, so the chain stops.
            if (mVideoView.getVisibility() == View.VISIBLE) {
                long currentPosition = mVideoView.getCurrentPosition();
                long duration = mVideoView.getDuration();
                L.d(TAG, "VideoProgressUpdateTask called=" + currentPosition + " / " + duration);
                // Scales to the bar: 30000 ms of 120000 ms gives 1000 * 30000 / 120000 = 250. A
                // duration of zero or less gives 0, which avoids dividing by zero.
                long position = duration > 0 ? MAX * currentPosition / duration : 0;
                mProgressbar.setProgress((int) position);
                mTextProgress.setText(stringForTime(currentPosition));
                // Lines the next run up with the next whole second of playback: at 12345 ms the
                // delay is 1000 - 345 = 655 ms.
                mMainHandler.postDelayed(this, 1000 - currentPosition % 1000);
            }
        }
    }

    /**
     * Drops partial seconds and adds an hour field only when needed: 65000 ms gives "01:05" and
     * 3725000 ms gives 3725 s, shown as "1:02:05".
     */
    private String stringForTime(long timeMs) {
        long totalSeconds = timeMs / 1000;

        final long seconds = totalSeconds % 60;
        final long minutes = (totalSeconds / 60) % 60;
        final long hours = totalSeconds / 3600;

        // Empties the shared buffer; without this each result would still hold the earlier ones.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Also blocks showMediaController until hideError is called.
     */
    public void showError(String msg) {
        showError = true;
        mTextError.setVisibility(View.VISIBLE);
        mTextError.setText(msg);
    }

    public void hideError() {
        // Does nothing when no error is showing.
        if (!showError) {
            return;
        }
        showError = false;
        mTextError.setText("");
        mTextError.setVisibility(View.GONE);
    }

    public interface OnVideoPlayListener {
        void onPlayButtonClick(boolean videoPlaying);

        void onVideoViewClick(View videoView);

        void onPlayComplete();
    }
}
