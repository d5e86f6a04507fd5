/*
 * Draws a round capture button on a canvas: a translucent ring, a progress arc over it, and an
 * inner fill that is a circle or, while recording, a rounded square. onMeasure computes the three
 * rectangles that onDraw reads, so drawing depends on a measure pass having run first. A click is
 * routed by the current style: in video style it flips the recording shape and then calls
 * onTakeVideo, otherwise it calls onTakePhoto. setTakeStyle, the progress setters and reset change
 * this state and request a redraw.
 */
package com.zalrevio.library_medio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.zalrevio.library_medio.R;
import com.zalrevio.library_medio.util.DimenConvert;
import com.zalrevio.library_medio.util.ViewHelper;

/**
 * Description: 拍摄控件
 */
public class TakeButton extends View {

    /**
     * Style values for setTakeStyle; any value other than VIDEO_STYLE is handled the same as
     * photo.
     */
    public static final int PHOTO_STYLE = 0;
    public static final int VIDEO_STYLE = 1;

    private int color;
    private int progressColor;
    private int buttonColor;
    private float progressWidth;
    private float gapWidth;
    private float roundButtonRadius;
    private int maxProgress;
    /**
     * Together with maxProgress this sets the arc's sweep; it is not clamped, so values above the
     * maximum draw more than a full turn.
     */
    private int currentProgress;

    private Paint paint;
    /**
     * These rectangles are filled only in onMeasure and reused on every draw, which avoids
     * allocating during onDraw.
     */
    private RectF progressOval = new RectF();
    private RectF buttonOval = new RectF();
    private RectF roundButtonOval = new RectF();

    private int style = PHOTO_STYLE;
    /**
     * Chooses the rounded-square shape over the circle; it is flipped by clicks in video style and
     * cleared by reset.
     */
    private boolean videoRecording = false;
    private OnTakeButtonClickListener onTakeButtonClickListener;

    public TakeButton(Context context) {
        this(context, null);
    }

    public TakeButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TakeButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        // Defaults are set first so that a missing XML attribute, or no attrs at all, keeps these
        // values.
        color = 0x70000000;
        progressColor = Color.WHITE;
        buttonColor = Color.WHITE;
        progressWidth = DimenConvert.dp2px(6);
        gapWidth = DimenConvert.dp2px(2);
        roundButtonRadius = DimenConvert.dp2px(5);
        maxProgress = 100;
        currentProgress = 0;
        if (attrs != null) {
            TypedArray a = null;
            try {
                // If reading throws, the values read so far are kept, the rest stay at their
                // defaults, and the finally block still recycles the array.
                a = context.obtainStyledAttributes(attrs, R.styleable.TakeButton);
                color = a.getColor(R.styleable.TakeButton_android_color, color);
                progressColor = a.getColor(R.styleable.TakeButton_progressColor, progressColor);
                buttonColor = a.getColor(R.styleable.TakeButton_buttonColor, buttonColor);
                progressWidth = a.getDimension(R.styleable.TakeButton_progressWidth, progressWidth);
                gapWidth = a.getDimension(R.styleable.TakeButton_gapWidth, gapWidth);
                roundButtonRadius = a.getDimension(R.styleable.TakeButton_roundButtonRadius, roundButtonRadius);
                maxProgress = a.getInt(R.styleable.TakeButton_maxProgress, maxProgress);
                currentProgress = a.getInt(R.styleable.TakeButton_currentProgress, currentProgress);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (style == VIDEO_STYLE) {
                    // The state is flipped and a redraw requested before the listener runs, so the
                    // next frame already shows the new shape.
                    videoRecording = !videoRecording;
                    invalidate();
                    if (onTakeButtonClickListener != null) {
                        onTakeButtonClickListener.onTakeVideo();
                    }
                } else {
                    if (onTakeButtonClickListener != null) {
                        onTakeButtonClickListener.onTakePhoto();
                    }
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is 60dp; the smaller of the two resolved sizes is used for both
        // dimensions to keep the button square.
        int size = DimenConvert.dp2px(60);
        size = Math.min(ViewHelper.measureSize(widthMeasureSpec, size), ViewHelper.measureSize(heightMeasureSpec, size));
        setMeasuredDimension(size, size);

        progressOval.set(0, 0, size, size);
        // Insetting by half the stroke keeps the whole ring stroke inside the view; for a 180px
        // view with an 18px stroke the oval runs from 9 to 171.
        progressOval.inset(progressWidth / 2, progressWidth / 2);
        buttonOval.set(progressOval);
        // The button sits inside the ring's inner edge (another half stroke) plus gapWidth, which
        // leaves a visible gap between ring and button.
        buttonOval.inset(progressWidth / 2 + gapWidth, progressWidth / 2 + gapWidth);
        roundButtonOval.set(buttonOval);
        // r - r·sin45° is the inset that fits a square inside the button circle, and 5dp more
        // shrinks it further; for a 100px button the inset is about 14.6px plus 5dp.
        float dx = buttonOval.width() / 2f - (float) (Math.sin(Math.toRadians(45)) * buttonOval.width() / 2) + DimenConvert.dp2px(5);
        roundButtonOval.inset(dx, dx);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The order matters: the progress arc is drawn over the background ring, and the button is
        // drawn last on top.
        drawCircle(canvas);
        drawProgress(canvas);
        drawButton(canvas);
    }

    private void drawCircle(Canvas canvas) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressWidth);
        float cx = progressOval.centerX(), cy = progressOval.centerY();
        float r = progressOval.width() / 2;
        canvas.drawCircle(cx, cy, r, paint);
    }

    private void drawProgress(Canvas canvas) {
        paint.setColor(progressColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // For example, 25 out of a maximum of 100 gives 25 × 360 / 100 = 90 degrees.
        float sweepAngle = currentProgress * 360f / maxProgress;
        // A start angle of -90 begins the arc at twelve o'clock, and it sweeps clockwise.
        canvas.drawArc(progressOval, -90, sweepAngle, false, paint);
    }

    private void drawButton(Canvas canvas) {
        paint.setColor(buttonColor);
        paint.setStyle(Paint.Style.FILL);
        // The paint is shared with the stroke passes, so its style and width are reset here before
        // the fill.
        paint.setStrokeWidth(0);
        if (videoRecording) {
            canvas.drawRoundRect(roundButtonOval, roundButtonRadius, roundButtonRadius, paint);
        } else {
            canvas.drawCircle(buttonOval.centerX(), buttonOval.centerY(), buttonOval.width() / 2, paint);
        }
    }

    public void setTakeStyle(int style) {
        if (style == VIDEO_STYLE) {
            // Video style uses a red button and an empty ring that recording progress fills; photo
            // style uses a white button and a full ring.
            buttonColor = 0xfff83029;
            currentProgress = 0;
        } else {
            buttonColor = Color.WHITE;
            currentProgress = maxProgress;
        }
        this.style = style;
        invalidate();
    }

    public void setOnTakeButtonClickListener(OnTakeButtonClickListener onTakeButtonClickListener) {
        this.onTakeButtonClickListener = onTakeButtonClickListener;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        this.currentProgress = progress;
        invalidate();
    }

    public void setPercent(float percent) {
        // percent is a fraction of maxProgress and the result is truncated; 0.505 with a maximum
        // of 100 gives 50.
        this.currentProgress = (int) (percent * maxProgress);
        invalidate();
    }

    /**
     * Only the recording shape and the progress are cleared; style and colors stay as they are.
     */
    public void reset() {
        videoRecording = false;
        currentProgress = 0;
        invalidate();
    }

    public interface OnTakeButtonClickListener {

        void onTakePhoto();

        void onTakeVideo();
    }
}
