/*
 * Base for stickers laid over an image: a ViewGroup that holds one content view, scales it, and
 * keeps its own bounds sized to the scaled content. Subclasses supply the content through
 * onCreateContentView, which runs during construction before the IMGStickerHelper is created.
 * Show, dismiss, remove, frame and callback calls go to that helper, and the helper's showing
 * state decides whether the content is drawn.
 */
package me.alnerix.imaging.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import me.alnerix.imaging.core.sticker.IMGSticker;
import me.alnerix.imaging.core.sticker.IMGStickerHelper;
import me.alnerix.imaging.core.sticker.IMGStickerPortrait;

/**
 * Sticker view.
 */
@SuppressWarnings("unused")
public abstract class IMGStickerBaseView extends ViewGroup implements IMGSticker {

    private float mScale = 1;
    private Matrix mMatrix = new Matrix();
    private RectF mFrame = new RectF();
    private Rect mTempFrame = new Rect();
    private View mContentView;
    protected IMGStickerHelper<IMGStickerBaseView> mStickerHelper;

    public IMGStickerBaseView(Context context) {
        this(context, null);
    }

    public IMGStickerBaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IMGStickerBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onInitialize(context);
    }

    /**
     * This runs from the base constructor, so a subclass's onCreateContentView executes before the
     * subclass's own field initializers. Any field it sets must have no initializer, or that
     * initializer resets the field afterwards.
     */
    public void onInitialize(Context context) {
        setBackgroundColor(Color.TRANSPARENT);
        mContentView = onCreateContentView(context);
        addView(mContentView, getContentLayoutParams());
        mStickerHelper = new IMGStickerHelper<>(this);
    }

    @Override
    public float getScale() {
        return mScale;
    }

    @Override
    public void setScale(float scale) {
        // The scale is applied to the content view. This view is then laid out again around its
        // current center at the scaled content size.
        mScale = scale;

        mContentView.setScaleX(mScale);
        mContentView.setScaleY(mScale);

        int centerX = (getLeft() + getRight()) >> 1;
        int centerY = (getTop() + getBottom()) >> 1;

        mFrame.set(centerX, centerY, centerX, centerY);
        // Example: content measured 100 by 60 with center (200, 150) gives (150, 120, 250, 180). A
        // scale of 2 about that center maps it to (100, 90, 300, 210), which is rounded and used
        // as the new layout.
        mFrame.inset(-(mContentView.getMeasuredWidth() >> 1),
                -(mContentView.getMeasuredHeight() >> 1));



        mMatrix.setScale(mScale, mScale, mFrame.centerX(), mFrame.centerY());
        mMatrix.mapRect(mFrame);

        mFrame.round(mTempFrame);
        layout(mTempFrame.left, mTempFrame.top, mTempFrame.right, mTempFrame.bottom);
    }

    @Override
    public void addScale(float dScale) {
        setScale(getScale() * dScale);
    }

    private ViewGroup.LayoutParams getContentLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public abstract View onCreateContentView(Context context);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();

        int maxHeight = 0;
        int maxWidth = 0;
        int childState = 0;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(widthMeasureSpec, heightMeasureSpec);
                // Child sizes are multiplied by their scale. A child 100 wide with scaleX 2 makes
                // this view measure 200 wide.
                maxWidth = Math.round(Math.max(maxWidth, child.getMeasuredWidth() * child.getScaleX()));
                maxHeight = Math.round(Math.max(maxHeight, child.getMeasuredHeight() * child.getScaleY()));
                childState = combineMeasuredStates(childState, child.getMeasuredState());
            }
        }

        // larger than min size setting
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
                resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mFrame.set(l, t, r, b);

        if (getChildCount() == 0) {
            return;
        }

        // The center is taken in this view's own coordinates. A 200 by 120 view with 100 by 60
        // content places the content at (50, 30, 150, 90).
        int centerX = (r - l) >> 1;
        int centerY = (b - t) >> 1;

        int halfWidth = mContentView.getMeasuredWidth() >> 1;
        int halfHeight = mContentView.getMeasuredHeight() >> 1;

        mContentView.layout(centerX - halfWidth, centerY - halfHeight,
                centerX + halfWidth, centerY + halfHeight);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Children are drawn only while the helper reports the sticker as showing, so a dismissed
        // sticker keeps its place but shows nothing.
        return isShowing() && super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public boolean show() {
        return mStickerHelper.show();
    }

    @Override
    public boolean remove() {
        return mStickerHelper.remove();
    }

    @Override
    public boolean dismiss() {
        return mStickerHelper.dismiss();
    }

    @Override
    public boolean isShowing() {
        return mStickerHelper.isShowing();
    }

    @Override
    public RectF getFrame() {
        return mStickerHelper.getFrame();
    }

    @Override
    public void onSticker(Canvas canvas) {
        // Moves the canvas to the content's position, including its translation, so the content
        // can be drawn into a canvas outside this view's normal drawing pass.
        canvas.translate(mContentView.getX(), mContentView.getY());
        mContentView.draw(canvas);
    }

    @Override
    public void registerCallback(IMGStickerPortrait.Callback callback) {
        mStickerHelper.registerCallback(callback);
    }

    @Override
    public void unregisterCallback(IMGStickerPortrait.Callback callback) {
        mStickerHelper.unregisterCallback(callback);
    }
}
