/*
 * Custom shutter view drawn as an outer ring, a progress arc over it and an inner filled button,
 * kept square from the measure specs. onMeasure derives the nested rectangles, onDraw paints them
 * in that order, and onTouchEvent reports a release inside the bounds to the listener together
 * with the current mode. In picture mode a press shrinks the inner circle and a release grows it
 * back; in video mode each accepted tap flips takingVideo, which swaps the circle for a rounded
 * square. setMode, setProgress, setPercent and reset change colour, progress and recording state
 * and redraw.
 */
package com.zalrevio.watermarkcamera.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class TakeButton extends View {

    private static final String TAG = "TakeButton";
    private int color;
    private final RectF progressOval = new RectF();
    private final RectF buttonOval = new RectF();
    private final RectF currentButtonOval = new RectF();
    private final RectF roundButtonOval = new RectF();
    private int maxProgress;
    private int currentProgress;
    private Paint paint;
    private float progressWidth;
    private int progressColor;
    private float gapWidth;
    private int buttonColor;
    private float roundButtonRadius;
    private Mode mode;
    private boolean takingVideo;
    private OnTakeButtonClickListener onTakeButtonClickListener;

    public TakeButton(Context context) {
        this(context, null);
    }

    public TakeButton(Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TakeButton(Context context, @Nullable AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        mode = Mode.PICTURE;
        takingVideo = false;
        init(context, attributeSet);
    }

    private void init(Context context, @Nullable AttributeSet attributeSet) {
        color = Color.WHITE;
        progressColor = Color.WHITE;
        buttonColor = Color.WHITE;
        progressWidth = QMUIDisplayHelper.dp2px(context, 6);
        gapWidth = QMUIDisplayHelper.dp2px(context, 2);
        roundButtonRadius = QMUIDisplayHelper.dp2px(context, 5);
        maxProgress = 100;
        currentProgress = 0;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    }

    /**
     * EXACTLY uses the given size, AT_MOST caps the default at the given size, and UNSPECIFIED
     * uses the default; AT_MOST 40 with default 60 gives 40.
     */
    public static int measureSize(int measureSpec, int defaultSize) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            return specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            return Math.min(defaultSize, specSize);
        } else {
            return defaultSize;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = QMUIDisplayHelper.dp2px(getContext(), 60);
        int width = measureSize(widthMeasureSpec, defaultSize);
        int height = measureSize(heightMeasureSpec, defaultSize);
        // Taking the smaller side keeps the view square, so every oval below is a circle.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);

        progressOval.set(0, 0, size, size);
        // A stroke is centred on its path, so insetting by half the stroke width keeps the ring
        // inside the view.
        progressOval.inset(progressWidth / 2, progressWidth / 2);

        buttonOval.set(progressOval);
        // Leaves gapWidth of clear space between the ring's inner edge and the button.
        buttonOval.inset((progressWidth / 2) + gapWidth, (progressWidth / 2) + gapWidth);

        roundButtonOval.set(buttonOval);
        // sin 45 times the radius is half the side of the square inscribed in the button circle,
        // so this inset reaches that square and 5 dp more shrinks it further. Example at 1x
        // density: a 40 px button gives 20 - 14.14 + 5 = 10.86, leaving a square about 18.3 px
        // wide.
        float inset = buttonOval.width() / 2 - (float) (Math.sin(Math.toRadians(45)) * buttonOval.width() / 2) + QMUIDisplayHelper.dp2px(getContext(), 5);
        roundButtonOval.inset(inset, inset);
        // Resets the animated circle to full size on every measure.
        currentButtonOval.set(buttonOval);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawCircle(canvas);
        drawProgress(canvas);
        drawButton(canvas);
    }

    private void drawCircle(Canvas canvas) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressWidth);
        canvas.drawCircle(progressOval.centerX(), progressOval.centerY(), progressOval.width() / 2, paint);
    }

    private void drawProgress(Canvas canvas) {
        paint.setColor(progressColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Starts at 12 o'clock (-90) and sweeps clockwise in proportion to progress; 50 of 100
        // gives 180 degrees.
        canvas.drawArc(progressOval, -90, (360f * currentProgress) / maxProgress, false, paint);
    }

    private void drawButton(Canvas canvas) {
        paint.setColor(buttonColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        // The square icon shows only while video is recording; a tap in video mode toggles
        // takingVideo, and reset clears it.
        if (mode == Mode.VIDEO && takingVideo) {
            canvas.drawRoundRect(roundButtonOval, roundButtonRadius, roundButtonRadius, paint);
        } else {
            canvas.drawCircle(currentButtonOval.centerX(), currentButtonOval.centerY(), currentButtonOval.width() / 2, paint);
        }
    }

    private void toggleButtonAnim(boolean shrink) {
        ValueAnimator valueAnimator;
        if (shrink) {
            // Moves each side in by up to an eighth of the button width over 100 ms, so a 40 px
            // button ends 30 px wide.
            valueAnimator = ValueAnimator.ofFloat(0f, buttonOval.width() / 8);
        } else {
            valueAnimator = ValueAnimator.ofFloat(buttonOval.width() / 8, 0f);
        }
        valueAnimator.addUpdateListener(animation -> {
            float inset = (float) animation.getAnimatedValue();
            currentButtonOval.set(buttonOval.left + inset, buttonOval.top + inset, buttonOval.right - inset, buttonOval.bottom - inset);
            invalidate();
        });
        valueAnimator.setDuration(100);
        valueAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled button still consumes touches, so they don't reach views behind it.
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switch (mode) {
                    case PICTURE:
                        toggleButtonAnim(true);
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
                switch (mode) {
                    case PICTURE:
                        toggleButtonAnim(false);
                        break;
                }
                // A release outside the view counts as cancelled: the press animation still
                // reverses but no click is reported.
                if (event.getX() < 0 || event.getX() > getWidth() || event.getY() < 0 || event.getY() > getHeight()) {
                    Log.d(TAG, "onTouchEvent: cancel");
                } else {
                    // In video mode each tap starts or stops recording, shown by the stop square.
                    if (mode == Mode.VIDEO) {
                        takingVideo = !takingVideo;
                        invalidate();
                    }
                    if (onTakeButtonClickListener != null) {
                        onTakeButtonClickListener.onTakeButtonClick(mode);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture: the pressed button grows back without a click.
                if (mode == Mode.PICTURE) {
                    toggleButtonAnim(false);
                }
                break;
        }
        return true;
    }

    public void setMode(Mode mode) {
        switch (mode) {
            case VIDEO:
                // Video mode starts with an empty arc and a red button; any other mode fills the
                // arc and uses white. takingVideo is left as it was.
                buttonColor = 0xFFF83029;
                currentProgress = 0;
                break;
            default:
                buttonColor = Color.WHITE;
                currentProgress = maxProgress;
                break;
        }
        this.mode = mode;
        invalidate();
    }

    public void setOnTakeButtonClickListener(OnTakeButtonClickListener onTakeButtonClickListener) {
        this.onTakeButtonClickListener = onTakeButtonClickListener;
    }

    /**
     * Used as the divisor when drawing the arc and in setPercent; currentProgress is kept, so its
     * share of the circle changes.
     */
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        this.currentProgress = progress;
        invalidate();
    }

    public void setPercent(float percent) {
        // Maps a 0-1 fraction onto maxProgress and truncates, so 0.5 of 100 gives 50.
        this.currentProgress = (int) (percent * maxProgress);
        invalidate();
    }

    public void reset() {
        // Mode and button colour stay as they are; only the arc and the recording state are
        // cleared.
        this.currentProgress = 0;
        this.takingVideo = false;
        invalidate();
    }

    public interface OnTakeButtonClickListener {
        void onTakeButtonClick(Mode mode);
    }

    public enum Mode {
        PICTURE,
        VIDEO
    }

}
