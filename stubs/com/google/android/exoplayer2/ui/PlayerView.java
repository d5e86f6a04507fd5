/*
 * Shows a black frame whose bottom play and pause buttons write playWhenReady to the player; each
 * reported state change re-picks the visible button.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.Player;

/**
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer, not served here): the player's view with its controller, a
 * play button (id exo_play) and a pause button (id exo_pause) that set playWhenReady; only the one
 * that applies is shown. A touch shows the controller, or hides it when controllerHideOnTouch.
 * No video is drawn.
 */
public class PlayerView extends FrameLayout {
    private final LinearLayout controller;
    private final ImageButton playButton;
    private final ImageButton pauseButton;
    private Player player;
    private boolean controllerHideOnTouch = true;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        controller = new LinearLayout(context);
        playButton = button(context, "exo_play", android.R.drawable.ic_media_play, true);
        pauseButton = button(context, "exo_pause", android.R.drawable.ic_media_pause, false);
        addView(controller, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        updateButtons();
    }

    private ImageButton button(Context context, String idName, int icon, boolean play) {
        ImageButton button = new ImageButton(context);
        button.setId(context.getResources().getIdentifier(idName, "id", context.getPackageName()));
        button.setImageResource(icon);
        button.setOnClickListener(v -> {
            if (player != null) {
                player.setPlayWhenReady(play);
            }
        });
        controller.addView(button);
        return button;
    }

    /**
     * A null player throws here, and an earlier player keeps its listener; ExoPlayer's PlayerView
     * accepts null and detaches from the old player.
     */
    public void setPlayer(Player player) {
        this.player = player;
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                updateButtons();
            }
        });
        updateButtons();
    }

    public void setControllerHideOnTouch(boolean controllerHideOnTouch) {
        this.controllerHideOnTouch = controllerHideOnTouch;
    }

    private void updateButtons() {
        boolean playing = player != null && player.getPlayWhenReady();
        playButton.setVisibility(playing ? GONE : VISIBLE);
        pauseButton.setVisibility(playing ? VISIBLE : GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (player == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            boolean shown = controller.getVisibility() == VISIBLE;
            controller.setVisibility(shown && controllerHideOnTouch ? GONE : VISIBLE);
        }
        return true;
    }
}
