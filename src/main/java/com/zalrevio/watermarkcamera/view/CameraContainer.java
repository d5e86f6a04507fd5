/*
 * FrameLayout that holds a watermark view, found by id after inflation, and lets the user drag it
 * while keeping a separate position for each device orientation. An inner OrientationEventListener
 * snaps sensor angles to 0, 90, 180 or 270; on a change while the container is enabled it rotates
 * the watermark, moves it to the cached or a default position, fades it in the first time and
 * re-clamps it. Touches that go down on the watermark are intercepted, and moves shift its
 * translation within bounds that widen when the angle is 90 or 270, caching each result under the
 * current angle. onLayout reapplies the cache, and detaching stops the listener.
 */
package com.zalrevio.watermarkcamera.view;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrevio.watermarkcamera.R;

public class CameraContainer extends FrameLayout {

    private final OrientationHelper orientationHelper;
    private float lastX;
    private float lastY;
    /**
     * Translation per snapped angle, so a watermark dragged at one angle returns to that spot when
     * the device comes back to it; the capacity of 4 matches the four angles.
     */
    private final SparseArray<PointF> cachePositions = new SparseArray<>(4);
    private WatermarkView watermarkView;
    private final Rect watermarkViewHitRect = new Rect();
    /**
     * Set by a hit test on each primary down; it decides both whether the gesture is intercepted
     * and whether moves drag the watermark.
     */
    private boolean isTouchedWatermarkView;

    public CameraContainer(@NonNull Context context) {
        this(context, null);
    }

    public CameraContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        orientationHelper = new OrientationHelper(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (watermarkView == null) {
            return;
        }
        // After every layout pass the cached translation for the current angle is reapplied; with
        // no angle yet (-1) or no cached entry, the view keeps whatever translation it has.
        PointF pointF = cachePositions.get(getOrientation());
        if (pointF != null) {
            watermarkView.setTranslationX(pointF.x);
            watermarkView.setTranslationY(pointF.y);

        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        orientationHelper.disable();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        watermarkView = findViewById(R.id.watermark_view);
        // Hidden until the first angle is applied, which fades it in; the layout editor preview
        // keeps it visible.
        if (!isInEditMode()) {
            watermarkView.setAlpha(0f);
        }

    }

    private boolean isTouchedWatermarkView(float x, float y) {
        // getHitRect gives the bounds in this container's coordinates after translation and
        // rotation, so the test matches where the watermark is actually drawn.
        watermarkView.getHitRect(watermarkViewHitRect);
        return watermarkViewHitRect.contains((int) x, (int) y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onInterceptTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Intercepting from the down onward routes the whole drag to onTouchEvent here and
            // keeps the children from getting it; downs elsewhere fall through to the children.
            isTouchedWatermarkView = isTouchedWatermarkView(event.getX(), event.getY());
        }
        return isTouchedWatermarkView || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only pointer id 0 drags; getX and getY read pointer index 0, and extra fingers
                // neither start nor end the drag.
                if (event.getPointerId(event.getActionIndex()) == 0) {
                    float x = event.getX();
                    float y = event.getY();
                    isTouchedWatermarkView = isTouchedWatermarkView(x, y);
                    if (isTouchedWatermarkView) {
                        lastX = x;
                        lastY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouchedWatermarkView) {
                    float x = event.getX();
                    float y = event.getY();
                    float deltaX = x - lastX;
                    float deltaY = y - lastY;

                    float newX = watermarkView.getTranslationX() + deltaX;
                    float newY = watermarkView.getTranslationY() + deltaY;

                    // At 90 or 270 the view is rotated about its centre, so its drawn edges sit
                    // (width - height) / 2 inside its laid-out box horizontally, and extraWidth
                    // widens the clamp by that much. Example: a 300x100 view gives extraWidth 100,
                    // so translationX may run from -100 to containerWidth - 200.
                    float extraWidth = 0;
                    if (isLandscape()) {
                        extraWidth = (watermarkView.getWidth() - watermarkView.getHeight()) / 2f;
                    }

                    watermarkView.setTranslationX(Math.max(0 - extraWidth, Math.min(newX, getWidth() - watermarkView.getWidth() + extraWidth)));
                    // Y is held between watermarkHeight - containerHeight + extraWidth and
                    // -extraWidth, so translationY never rises above -extraWidth; a 100 px tall
                    // view in a 1000 px container at angle 0 may move from -900 to 0.
                    watermarkView.setTranslationY(Math.min(0 - extraWidth, Math.max(newY, watermarkView.getHeight() - getHeight() + extraWidth)));

                    // The clamped value, not the raw finger position, is cached, so returning to
                    // this angle restores an in-bounds position.
                    PointF pointF = cachePositions.get(getOrientation());
                    if (pointF == null) {
                        pointF = new PointF();
                    }
                    pointF.set(watermarkView.getTranslationX(), watermarkView.getTranslationY());
                    cachePositions.put(getOrientation(), pointF);

                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) == 0) {
                    isTouchedWatermarkView = false;
                }
                break;
        }
        // Consumes every event while enabled, so the container keeps receiving the gesture even
        // when the down missed the watermark.
        return true;
    }

    public int getOrientation() {
        return orientationHelper.orientation;
    }

    public boolean isLandscape() {
        return getOrientation() == 90 || getOrientation() == 270;
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean lastEnabled = isEnabled();
        super.setEnabled(enabled);
        // Resends the stored angle on a change from disabled to enabled: a stored -1 equals
        // ORIENTATION_UNKNOWN and maps to 0, which is then applied; a stored real angle maps to
        // itself and changes nothing.
        if (!lastEnabled && enabled) {
            orientationHelper.onOrientationChanged(getOrientation());
        }
    }

    public void adjustPosition() {
        // Posted so the check runs after the current pass on the UI thread. It re-clamps with the
        // same rule as dragging, and only when some edge of the drawn watermark pokes outside the
        // container.
        post(() -> {
            watermarkView.getHitRect(watermarkViewHitRect);
            if (watermarkViewHitRect.left < 0
                    || watermarkViewHitRect.top < 0
                    || watermarkViewHitRect.right > getWidth()
                    || watermarkViewHitRect.bottom > getHeight()) {
                float newX = watermarkView.getTranslationX();
                float newY = watermarkView.getTranslationY();

                float extraWidth = 0;
                if (isLandscape()) {
                    extraWidth = (watermarkView.getWidth() - watermarkView.getHeight()) / 2f;
                }

                watermarkView.setTranslationX(Math.max(0 - extraWidth, Math.min(newX, getWidth() - watermarkView.getWidth() + extraWidth)));
                watermarkView.setTranslationY(Math.min(0 - extraWidth, Math.max(newY, watermarkView.getHeight() - getHeight() + extraWidth)));

                PointF pointF = cachePositions.get(getOrientation());
                if (pointF == null) {
                    pointF = new PointF();
                }
                pointF.set(watermarkView.getTranslationX(), watermarkView.getTranslationY());
                cachePositions.put(getOrientation(), pointF);
            }
        });
    }

    private class OrientationHelper extends OrientationEventListener {
        /**
         * -1 means no angle has been applied yet; otherwise it holds one of 0, 90, 180 or 270.
         */
        private int orientation = -1;

        public OrientationHelper(Context context) {
            super(context);
            // Both steps are posted through the container. Sensor callbacks start 500 ms after
            // construction; if 300 ms later still no angle is set, 0 is pushed through
            // onOrientationChanged so the watermark gets placed without any reading, provided the
            // container is enabled.
            postDelayed(() -> {
                enable();
                postDelayed(() -> {
                    if (orientation == -1) {
                        onOrientationChanged(0);
                    }
                }, 300);
            }, 500);
        }

        // 把传感器角度归到0/90/180/270，落在两个方向之间的返回-1
        private int orientation(int orientation, int offset) {
            // An unknown reading, such as a device lying flat, keeps the current angle, or gives 0
            // before any is set.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return this.orientation == -1 ? 0 : this.orientation;
            }
            // Readings within offset of 0 or 360 snap to 0. With offset 30 a 50-degree reading
            // falls in no band: before any angle is set it retries with 45, where |50 - 90| <= 45
            // gives 90; after that it returns -1 and the current angle stays.
            if (orientation > offset && orientation < 360 - offset) {
                if (Math.abs(orientation - 90) <= offset) {
                    return 90;
                } else if (Math.abs(orientation - 180) <= offset) {
                    return 180;
                } else if (Math.abs(orientation - 270) <= offset) {
                    return 270;
                } else if (this.orientation == -1) {
                    return orientation(orientation, 45);
                } else {
                    return -1;
                }
            } else {
                return 0;
            }
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Readings that land between bands come back as -1 and are dropped; a new angle is
            // applied only while the container is enabled.
            int newOrientation = orientation(orientation, 30);
            if (newOrientation == -1) {
                return;
            }
            if (this.orientation != newOrientation) {
                if (isEnabled()) {
                    this.orientation = newOrientation;
                    updateWatermarkView();
                }
            }
        }

        private void updateWatermarkView() {
            // The first visit to an angle seeds a default that is a corner of the drag range used
            // while dragging: 0 takes the smallest X and largest Y, 90 the largest of both, 180
            // the largest X and smallest Y, 270 the smallest of both. Later visits use only the
            // cached value.
            PointF position = cachePositions.get(this.orientation);
            if (position == null) {
                position = new PointF();
                int watermarkViewWidth = watermarkView.getWidth();
                int watermarkViewHeight = watermarkView.getHeight();
                int watermarkViewOffset = (watermarkViewWidth - watermarkViewHeight) / 2;
                switch (this.orientation) {
                    case 0:
                        position.set(0, 0);
                        break;
                    case 90:
                        position.set(getWidth() - watermarkViewWidth + watermarkViewOffset, -watermarkViewOffset);
                        break;
                    case 180:
                        position.set(getWidth() - watermarkViewWidth, watermarkViewHeight - getHeight());
                        break;
                    case 270:
                        position.set(-watermarkViewOffset, watermarkViewHeight - getHeight() + watermarkViewOffset);
                        break;
                }
                cachePositions.put(this.orientation, position);
            }
            // Turns the watermark against the device angle, e.g. a reading of 90 sets rotation
            // -90.
            watermarkView.setRotation(-this.orientation);
            watermarkView.setTranslationX(position.x);
            watermarkView.setTranslationY(position.y);
            // Fades in over 400 ms from the alpha 0 set at inflation; once alpha is 1 this is
            // skipped.
            if (watermarkView.getAlpha() != 1f) {
                watermarkView.animate().alpha(1f).setDuration(400).start();
            }
            // The cached or default position was worked out from earlier sizes, so it is
            // re-clamped against the current bounds.
            adjustPosition();
        }
    }

}
