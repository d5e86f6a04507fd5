/*
 * Draws arrows, rectangles and ovals that the user places over an image, together with an outline
 * and anchor handles for the focused one. Track state lives in an IMGShapeTouchHelper created at
 * construction: finished tracks in mTracks, the track in progress in mTrack, and the selected
 * track in focusTrack. The view ignores its own touch events. A parent forwards touches through
 * onTouch, and the public setters and editing calls act on the helper's state.
 */
package me.alnerix.imaging.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import me.alnerix.imaging.core.IMGMode;
import me.alnerix.imaging.core.shape.IMGShape;
import me.alnerix.imaging.core.shape.IMGShapeTouchHelper;
import me.alnerix.imaging.core.shape.IMGShapeTrack;

/**
 * Image Shape View
 */

public class IMGShapeView extends View {
    private static final int FOCUS_COLOR = Color.rgb(100, 200, 250);
    private static final int ANCHOR_COLOR = Color.rgb(50, 150, 250);

    public IMGMode mode;
    private IMGShapeTouchHelper touchHelper;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Pixel sizes are fixed from dp at construction. The draw methods divide them by each track's
     * strokeWidth value before use.
     */
    private final int shapeStrokeWidth = QMUIDisplayHelper.dp2px(getContext(), 5);

    private Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int focusStrokeWidth = QMUIDisplayHelper.dp2px(getContext(), 2);

    private Paint anchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int anchorRadius = QMUIDisplayHelper.dp2px(getContext(), 6);
    private final int anchorStrokeWidth = QMUIDisplayHelper.dp2px(getContext(), 2);

    public IMGShapeView(Context context) {
        this(context, null);
    }

    public IMGShapeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IMGShapeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onInitialize(context);
    }

    private void onInitialize(Context context) {
        focusPaint.setColor(FOCUS_COLOR);
        focusPaint.setStyle(Paint.Style.STROKE);
        touchHelper = new IMGShapeTouchHelper(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Finished tracks are drawn in list order, each focus outline right after its own track.
        // The track in progress is drawn last, so it sits on top.
        for (IMGShapeTrack shapeTrack : touchHelper.mTracks) {
            drawTrack(canvas, shapeTrack);
            if (shapeTrack.isFocus) {
                drawFocus(canvas, shapeTrack);
            }
        }
        drawTrack(canvas, touchHelper.mTrack);
    }

    private void drawTrack(Canvas canvas, IMGShapeTrack track) {
        // A null track covers the case where no shape is being drawn. Empty tracks are skipped as
        // well.
        if (track == null || track.isEmpty()) {
            return;
        }
        paint.setColor(track.color);
        // The paint is shared between shapes, so each branch sets its own style and width before
        // drawing.
        switch (track.shape) {
            case ARROW:
                drawArrow(canvas, track);
                break;
            case RECT:
                drawRect(canvas, track);
                break;
            case OVAL:
                drawOval(canvas, track);
                break;
        }
    }

    private void drawArrow(Canvas canvas, IMGShapeTrack track) {
        // The arrow outline is filled, and the stroke width set here does not change how a filled
        // path is drawn.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.0F / track.strokeWidth);
        canvas.drawPath(track.arrowPath, paint);
    }

    private void drawRect(Canvas canvas, IMGShapeTrack track) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(shapeStrokeWidth / track.strokeWidth);
        canvas.drawRect(track.rectF, paint);
    }

    private void drawOval(Canvas canvas, IMGShapeTrack track) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(shapeStrokeWidth / track.strokeWidth);
        canvas.drawOval(track.rectF, paint);
    }

    private void drawFocus(Canvas canvas, IMGShapeTrack track) {
        if (track == null || track.isEmpty()) {
            return;
        }
        focusPaint.setStrokeWidth(focusStrokeWidth / track.strokeWidth);
        anchorPaint.setStrokeWidth(anchorStrokeWidth / track.strokeWidth);

        // Anchors sit at the arrow's two ends, the rectangle's four corners, or the four edge
        // midpoints of the oval's bounding box.
        switch (track.shape) {
            case ARROW:
                canvas.drawPath(track.arrowPath, focusPaint);
                drawAnchor(canvas, track.beginPoint.x, track.beginPoint.y, track);
                drawAnchor(canvas, track.endPoint.x, track.endPoint.y, track);
                break;
            case RECT:
                canvas.drawRect(track.rectF, focusPaint);
                drawAnchor(canvas, track.rectF.left, track.rectF.top, track);
                drawAnchor(canvas, track.rectF.right, track.rectF.top, track);
                drawAnchor(canvas, track.rectF.left, track.rectF.bottom, track);
                drawAnchor(canvas, track.rectF.right, track.rectF.bottom, track);
                break;
            case OVAL:
                canvas.drawOval(track.rectF, focusPaint);
                drawAnchor(canvas, track.rectF.left, track.rectF.centerY(), track);
                drawAnchor(canvas, track.rectF.centerX(), track.rectF.top, track);
                drawAnchor(canvas, track.rectF.right, track.rectF.centerY(), track);
                drawAnchor(canvas, track.rectF.centerX(), track.rectF.bottom, track);
                break;
        }
    }

    private void drawAnchor(Canvas canvas, float x, float y, final IMGShapeTrack track) {
        // Each anchor is a filled blue disc with a white ring of the same radius drawn over its
        // edge.
        anchorPaint.setColor(ANCHOR_COLOR);
        anchorPaint.setStyle(Paint.Style.FILL);
        anchorPaint.setStrokeWidth(1.0F / track.strokeWidth);
        canvas.drawCircle(x, y, anchorRadius / track.strokeWidth, anchorPaint);

        anchorPaint.setColor(Color.WHITE);
        anchorPaint.setStyle(Paint.Style.STROKE);
        anchorPaint.setStrokeWidth(anchorStrokeWidth / track.strokeWidth);
        canvas.drawCircle(x, y, anchorRadius / track.strokeWidth, anchorPaint);
    }

    public void setMode(IMGMode mode) {
        // Switching mode unfocuses the selected track before the new mode is stored.
        if (touchHelper.focusTrack != null) {
            touchHelper.focusTrack.setFocus(false);
            touchHelper.focusTrack = null;
        }
        this.mode = mode;
    }

    public void setShape(IMGShape shape) {
        touchHelper.setShape(shape);
    }

    public void setColor(@ColorInt int color) {
        // The helper keeps the color for tracks drawn later. A focused track is also recolored,
        // and a redraw is requested only in that case.
        touchHelper.setColor(color);
        if (touchHelper.focusTrack != null) {
            touchHelper.focusTrack.setColor(color);
            invalidate();
        }
    }

    public boolean isShapeEmpty() {
        return touchHelper.mTracks.isEmpty();
    }

    public boolean isShapeFocus() {
        return touchHelper.focusTrack != null;
    }

    public void delShapeFocus() {
        // Drops the focused track from the finished list and clears the selection.
        touchHelper.mTracks.remove(touchHelper.focusTrack);
        touchHelper.focusTrack = null;
    }

    public void undo() {
        // Removes the most recently added finished track.
        touchHelper.mTracks.remove(touchHelper.mTracks.size() - 1);
    }

    public IMGView.OnTouchDelegate onTouchDelegate;

    public void setOnTouchDelegate(IMGView.OnTouchDelegate onTouchDelegate) {
        this.onTouchDelegate = onTouchDelegate;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false stops the view from consuming touches directly. Events reach the helper
        // only through onTouch.
        return false;
    }

    public boolean onTouch(MotionEvent event){
        return touchHelper.onTouchEvent(event);
    }

    @Override
    public void clearFocus() {
        if (touchHelper.focusTrack != null) {
            touchHelper.focusTrack.setFocus(false);
            touchHelper.focusTrack = null;
        }

        // Unlike setMode, this also resets the helper's mHasFocus flag. It does not call the View
        // implementation.
        touchHelper.mHasFocus = false;
    }
}
