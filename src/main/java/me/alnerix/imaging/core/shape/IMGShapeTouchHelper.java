/*
 * Turns single-pointer touches on an IMGShapeView into shape edits. A press on a finished track
 * selects that track so it can be moved or resized. Otherwise, in SHAPE mode, the press starts
 * drawing into the reusable mTrack. On release, a large enough drawing is copied into mTracks and
 * mTrack is cleared. mHasFocus is set by the down event and decides whether the rest of the
 * gesture is handled. The view's onTouchDelegate is told when a gesture begins and ends.
 */
package me.alnerix.imaging.core.shape;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.core.IMGMode;
import me.alnerix.imaging.view.IMGShapeView;

public class IMGShapeTouchHelper {

    private static final String TAG = "IMGShapeTouchHelper";
    public final List<IMGShapeTrack> mTracks = new ArrayList<>();
    /**
     * Scratch track for the shape being drawn. Its shape and color carry over between gestures,
     * because reset clears only its geometry.
     */
    public final IMGShapeTrack mTrack = new IMGShapeTrack();

    /**
     * Last touch position while a selected track is dragged, or (-1, -1) when idle.
     */
    public final PointF focusPoint = new PointF(-1, -1);
    public IMGShapeTrack focusTrack = null;
    public boolean mHasFocus;
    private IMGShapeView mShapeView;
    private boolean isScaleMode;

    public IMGShapeTouchHelper(IMGShapeView shapeView) {
        mShapeView = shapeView;
        mTrack.initArrowConfig(shapeView.getContext());
    }

    public void setShape(IMGShape shape) {
        mTrack.setShape(shape);
    }

    public void setColor(int color) {
        mTrack.setColor(color);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch gestures are not handled here, so other handlers can take them.
        if (event.getPointerCount() > 1) {
            return false;
        }
        // If the down event was not handled, the move and up events of that gesture are ignored.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN && !mHasFocus) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mHasFocus = onTouchBegin(event);
                return mHasFocus;
            case MotionEvent.ACTION_MOVE:
                return onTouchMove(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (focusTrack != null) {
                    mShapeView.invalidate();
                }
                return onTouchDone();
        }
        return false;
    }

    private boolean onTouchBegin(MotionEvent event) {
        if (mShapeView.onTouchDelegate != null) {
            mShapeView.onTouchDelegate.onBegin();
        }
        float touchX = event.getX();
        float touchY = event.getY();
        // The old selection is cleared first, so at most one track has focus.
        if (focusTrack != null) {
            focusTrack.setFocus(false);
            focusTrack = null;
        }
        // Walks from the newest track backwards, so the shape drawn last wins where shapes
        // overlap. isScale then decides, on this press, whether the drag resizes from a handle or
        // moves the whole shape.
        for (int index = mTracks.size() - 1; index >= 0; index--) {
            IMGShapeTrack track = mTracks.get(index);
            if (track.isRegion(touchX, touchY)) {
                focusTrack = track;
                focusTrack.setFocus(true);
                focusPoint.set(touchX, touchY);
                isScaleMode = focusTrack.isScale(touchX, touchY);
                Log.d(TAG, "isScaleMode: " + isScaleMode);
                return true;
            }
        }

        // A press that misses every track starts a new shape only in SHAPE mode; in other modes it
        // is not handled.
        if (focusTrack == null && mShapeView.mode == IMGMode.SHAPE) {
            mTrack.onBegin(touchX, touchY);
            // The view's X scale is used as the stroke width, and the track divides its dp-based
            // sizes and tolerances by it.
            mTrack.setStrokeWidth(mShapeView.getScaleX());
            return true;
        }

        return false;
    }

    private boolean onTouchMove(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        if (focusTrack != null) {
            // The deltas are measured from the previous event, since focusPoint is updated after
            // each step, so the shape moves step by step.
            float dx = touchX - focusPoint.x;
            float dy = touchY - focusPoint.y;
            if (isScaleMode) {
                focusTrack.onScale(touchX, touchY);
            } else {
                // All four pieces of geometry are offset together so the points, bounds and arrow
                // path stay consistent.
                focusTrack.beginPoint.offset(dx, dy);
                focusTrack.endPoint.offset(dx, dy);
                focusTrack.rectF.offset(dx, dy);
                focusTrack.arrowPath.offset(dx, dy);
            }
            mShapeView.invalidate();
            focusPoint.set(touchX, touchY);
            return true;
        } else {
            mTrack.onMove(touchX, touchY);
            mShapeView.invalidate();
            return true;
        }
    }

    private boolean onTouchDone() {
        // The drawing is kept only if it has geometry and its end points are at least offsetPoint
        // apart. newTrack copies it so mTrack can be reset and reused; during a move or resize,
        // mTrack is already empty and nothing is added.
        if (!mTrack.isEmpty() && !mTrack.isNotStandard()) {
            mTracks.add(mTrack.newTrack());
        }
        mTrack.reset();
        focusPoint.set(-1, -1);
        mShapeView.invalidate();
        if (mShapeView.onTouchDelegate != null) {
            mShapeView.onTouchDelegate.onDone();
        }
        return true;
    }

}
