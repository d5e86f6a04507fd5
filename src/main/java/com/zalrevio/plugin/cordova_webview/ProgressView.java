/*
 * Draws a progress line from the left edge whose length is the current percent of the view's
 * width, using a stroke as thick as the view's height. Colour and progress setters store the value
 * and request a redraw.
 */
package com.zalrevio.plugin.cordova_webview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {
    private Paint mPaint;
    /**
     * The default colour is used until setProgressColor is called.
     */
    private int progressColor = Color.parseColor("#1cbd27");
    private int progress = 0;


    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStrokeWidth(getHeight());
        mPaint.setColor(progressColor);
        // Integer maths: width 1080 at progress 45 gives 1080*45/100 = 486 pixels.
        canvas.drawLine(0, 0, getWidth() * progress / 100, 0, mPaint);
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        // invalidate() must be called on the UI thread, like the string variant below.
        invalidate();
    }

    public void setProgressColor(String progressColor) {
        this.progressColor = Color.parseColor(progressColor);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // postInvalidate() lets progress be updated from a thread other than the UI thread.
        postInvalidate();
    }
}
