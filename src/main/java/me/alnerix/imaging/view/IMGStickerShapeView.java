/*
 * Sticker whose content is an IMGShapeView, passing mode, shape, color and editing calls straight
 * through to it. Touches arrive through onTouch with an offset. They are mapped into the shape
 * view's coordinates the way ViewGroup dispatch would map them, using two hidden View methods
 * found by reflection.
 */
package me.alnerix.imaging.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;

import java.lang.reflect.Method;

import me.alnerix.imaging.core.IMGMode;
import me.alnerix.imaging.core.shape.IMGShape;

public class IMGStickerShapeView extends IMGStickerBaseView {

    private static final String TAG = "IMGStickerShapeView";

    private IMGShapeView shapeView;

    public IMGStickerShapeView(Context context) {
        super(context);
    }

    @Override
    public View onCreateContentView(Context context) {
        try {
            // This is called from the base constructor, so these lookups and shapeView are set
            // before this class's field declarations run. Those declarations have no initializers,
            // so the values survive. If a lookup fails, the later invoke fails and is logged, and
            // the event is only offset.
            mHasIdentityMatrix = View.class.getDeclaredMethod("hasIdentityMatrix");
            mHasIdentityMatrix.setAccessible(true);
            mGetInverseMatrix = View.class.getDeclaredMethod("getInverseMatrix");
            mGetInverseMatrix.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "onCreateContentView: " + e);
        }

        shapeView = new IMGShapeView(context);
        return shapeView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A touch that starts inside the sticker shows it before normal intercept handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            show();
        }
        return super.onInterceptTouchEvent(event);
    }

    public FrameLayout.LayoutParams matchLayoutParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
    }

    public void setMode(IMGMode mode) {
        shapeView.setMode(mode);
    }

    public void setShape(IMGShape shape) {
        shapeView.setShape(shape);
    }

    public void setColor(@ColorInt int color) {
        shapeView.setColor(color);
    }

    public boolean isShapeEmpty() {
        return shapeView.isShapeEmpty();
    }

    public boolean isShapeFocus() {
        return shapeView.isShapeFocus();
    }

    public void delShapeFocus() {
        shapeView.delShapeFocus();
    }

    public void undo() {
        shapeView.undo();
    }

    public void setOnTouchDelegate(IMGView.OnTouchDelegate onTouchDelegate) {
        shapeView.setOnTouchDelegate(onTouchDelegate);
    }

    public boolean onTouch(MotionEvent event, float dx, float dy) {
        // The first step maps the event into this view's space using the given offset. The second
        // maps it into the shape view's space using this view's scroll.
        MotionEvent motionEvent = getTransformedMotionEvent(dx, dy, event, this);
        motionEvent = getTransformedMotionEvent(getScrollX(), getScrollY(), motionEvent, shapeView);
        return shapeView.onTouch(motionEvent);
    }

    @Override
    public void clearFocus() {
        shapeView.clearFocus();
    }

    private MotionEvent getTransformedMotionEvent(float dx, float dy, MotionEvent event, View view) {
        // An event at x 50 with dx 300 and a view left of 100 ends at x 250. If the view is scaled
        // or rotated, its inverse matrix is then applied.
        dx = dx - view.getLeft();
        dy = dy - view.getTop();
        MotionEvent ev = MotionEvent.obtain(event);
        ev.offsetLocation(dx, dy);
        try {
            if (!(boolean)mHasIdentityMatrix.invoke(view))
                ev.transform((Matrix) mGetInverseMatrix.invoke(view));
        } catch (Exception e) {
            Log.e(TAG, "getTransformedMotionEvent: " + e);
        }
        return ev;
    }

    private Method mHasIdentityMatrix;
    private Method mGetInverseMatrix;
}
