/*
 * A text sticker whose content is a 24sp TextView. onTouchEvent shows it on the first touch and
 * drags it by adding raw screen deltas to its translation. With two fingers it scales by the ratio
 * of the finger spans between moves. The last raw point and the last span carry over between
 * events. A finger going down or up resets them, so the first move after that only records a new
 * starting point.
 */
package me.alnerix.imaging.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A text sticker: one finger moves it, two fingers scale it.
 */
public class IMGStickerTextView extends IMGStickerBaseView {

    private TextView mTextView;
    /**
     * mLastX starts at 0, not NaN, but ACTION_DOWN sets it before any move.
     */
    private float mLastX, mLastY, mLastSpan;

    public IMGStickerTextView(Context context) {
        super(context);
    }

    @Override
    public View onCreateContentView(Context context) {
        mTextView = new TextView(context);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        return mTextView;
    }

    public void setText(String text, int color) {
        mTextView.setText(text);
        mTextView.setTextColor(color);
    }

    public String getText() {
        return mTextView.getText().toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                show();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float span = span(event);
                    if (mLastSpan > 0) {
                        // Example: a span of 200 followed by 220 calls addScale(1.1).
                        addScale(span / mLastSpan);
                    }
                    // Two-finger moves also store the raw point below, which is used again if one
                    // finger stays.
                    mLastSpan = span;
                } else if (!Float.isNaN(mLastX)) {
                    // Raw points, because the local ones move with the sticker.
                    setTranslationX(getTranslationX() + event.getRawX() - mLastX);
                    setTranslationY(getTranslationY() + event.getRawY() - mLastY);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Pointer 0 may change: the next move only sets the point to move from.
                mLastSpan = 0;
                mLastX = Float.NaN;
                return true;
        }
        // Runs after every event except a finger going down or up, which return early.
        mLastX = event.getRawX();
        mLastY = event.getRawY();
        return true;
    }

    private static float span(MotionEvent event) {
        // The distance between the first two pointers, in view pixels.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
