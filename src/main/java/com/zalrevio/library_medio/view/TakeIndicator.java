/*
 * Draws a small filled dot in a single color, 4dp unless the parent forces it smaller, which can
 * blink to mark a live or selected state. onMeasure stores the square size that onDraw uses as the
 * dot's diameter. play shows the view and starts an endless fade, and stop hides it and ends the
 * fade.
 */
package com.zalrevio.library_medio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.Nullable;

import com.zalrevio.library_medio.R;
import com.zalrevio.library_medio.util.DimenConvert;
import com.zalrevio.library_medio.util.ViewHelper;

/**
 * Description: 录制状态指示器
 */
public class TakeIndicator extends View {

    private int color = 0xffffcc00;
    /**
     * Written by onMeasure and read by onDraw, so it is 0 until the first measure pass.
     */
    private int size;
    private Paint paint;
    private Animation animation;

    public TakeIndicator(Context context) {
        this(context, null);
    }

    public TakeIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TakeIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = null;
            try {
                a = context.obtainStyledAttributes(attrs, R.styleable.TakeIndicator);
                color = a.getColor(R.styleable.TakeIndicator_android_color, color);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        size = DimenConvert.dp2px(4);
        // Taking the smaller of the two resolved sizes keeps the view square, so the circle fits
        // in both directions.
        size = Math.min(ViewHelper.measureSize(widthMeasureSpec, size), ViewHelper.measureSize(heightMeasureSpec, size));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(color);
        // Halving with a shift truncates, so for an odd size of 5 the center and radius are both
        // 2.
        canvas.drawCircle(size >> 1, size >> 1, size >> 1, paint);
    }

    public void play() {
        // The animation is built once, on the first play, and reused by later calls.
        if (animation == null) {
            // The fade goes from 0 to 1 in 500ms and then back again, giving one full blink per
            // second until cleared.
            animation = new AlphaAnimation(0, 1);
            animation.setDuration(500);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
        }
        setVisibility(VISIBLE);
        startAnimation(animation);
    }

    public void stop() {
        // GONE removes the dot from layout as well; callers that need its space kept can use
        // INVISIBLE instead.
        setVisibility(GONE);
        clearAnimation();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
}
