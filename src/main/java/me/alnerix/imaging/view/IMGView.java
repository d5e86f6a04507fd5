/*
 * Hosts the editing canvas. fitImage scales the image to fit the view and centres it, keeping
 * mMatrix from image to view and mInverse back again. Touches go through mInverse, so the doodles
 * and the crop frame are kept in image pixels. onTouchEvent routes by mode to doodling, the shape
 * sticker or the crop frame; other modes do not consume the touch. The children are stickers: the
 * shape sticker at index 0, then the texts. onShowing keeps at most one of them showing.
 * dispatchDraw paints the image and doodles through the matrix, the dismissed stickers, the
 * children, then the crop shade. saveBitmap replays the same drawing into a bitmap cut to the crop
 * frame.
 */
package me.alnerix.imaging.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.core.IMGMode;
import me.alnerix.imaging.core.shape.IMGShape;
import me.alnerix.imaging.core.sticker.IMGSticker;
import me.alnerix.imaging.core.sticker.IMGStickerPortrait;

/**
 * The editing canvas: the image fitted to the view, the doodles and the crop frame in image
 * coordinates, and the stickers (the shape layer and the texts) as children in view coordinates.
 */
public class IMGView extends FrameLayout implements IMGStickerPortrait.Callback {

    public interface OnTouchDelegate {
        void onBegin();

        void onDone();
    }

    /**
     * Set by setImageBitmap; until then drawing skips the image and fitImage does nothing.
     */
    private Bitmap mImage;
    /**
     * The image's own rectangle from the origin; the crop frame and the doodles share this space.
     */
    private final RectF mBounds = new RectF();
    // Image to view, and back.
    private final Matrix mMatrix = new Matrix();
    private final Matrix mInverse = new Matrix();
    /**
     * View pixels per image pixel, used to turn dp sizes into image units.
     */
    private float mScale = 1;

    private IMGMode mMode = IMGMode.NONE;
    private int mColor = Color.RED;
    private OnTouchDelegate mDelegate;

    /**
     * The two lists run in parallel: the paint for each path sits at the same index, and undo
     * removes from both.
     */
    private final List<Path> mDoodles = new ArrayList<>();
    private final List<Paint> mDoodlePaints = new ArrayList<>();
    /**
     * The stroke in progress; null between gestures.
     */
    private Path mDoodle;

    /**
     * Added in the constructor, so it stays child 0 ahead of every text sticker.
     */
    private final IMGStickerShapeView mShapeSticker;

    private float mCropRatio = -1;
    /**
     * Null until the crop tool is first chosen.
     */
    private RectF mCropFrame;
    private boolean mCropMove, mCropResize;
    private final PointF mLast = new PointF();
    private final PointF mAnchor = new PointF();
    /**
     * Plus or minus one, giving the side of the anchor on which the dragged corner lies.
     */
    private float mSignX, mSignY;
    private final Paint mShadePaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IMGView(Context context) {
        this(context, null);
    }

    public IMGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadePaint.setColor(0x99000000);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(QMUIDisplayHelper.dp2px(context, 2));

        mShapeSticker = new IMGStickerShapeView(context);
        addView(mShapeSticker, mShapeSticker.matchLayoutParams());
        mShapeSticker.registerCallback(this);
        mShapeSticker.setMode(mMode);
        mShapeSticker.setShape(IMGShape.RECT);
        mShapeSticker.setColor(mColor);
    }

    public void setImageBitmap(Bitmap image) {
        mImage = image;
        mBounds.set(0, 0, image.getWidth(), image.getHeight());
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        if (mImage == null || getWidth() == 0) {
            return;
        }
        // Example: a 4000x3000 image in a 1080x1920 view gives min(0.27, 0.64) = 0.27, so it is
        // drawn 1080x810 and moved down by 555.
        mScale = Math.min(getWidth() / mBounds.width(), getHeight() / mBounds.height());
        mMatrix.setScale(mScale, mScale);
        mMatrix.postTranslate((getWidth() - mBounds.width() * mScale) / 2, (getHeight() - mBounds.height() * mScale) / 2);
        // The inverse is rebuilt whenever the matrix changes; touches and saveBitmap both depend
        // on it.
        mMatrix.invert(mInverse);
        invalidate();
    }

    public void setMode(IMGMode mode) {
        mMode = mode;
        mShapeSticker.setMode(mode);
        if (mode == IMGMode.SHAPE) {
            // Showing the shape sticker dismisses any showing text through onShowing.
            mShapeSticker.show();
        } else if (mode == IMGMode.CROP && mCropFrame == null) {
            // Once made, the frame lasts across mode changes; after that only undo resets it.
            resetCropFrame();
        }
        invalidate();
    }

    public IMGMode getMode() {
        return mMode;
    }

    public void setPenColor(int color) {
        mColor = color;
        mShapeSticker.setColor(color);
    }

    public void setShape(IMGShape shape) {
        mShapeSticker.setShape(shape);
    }

    /**
     * The crop frame's height / width, or -1 for a free frame.
     */
    public void setCropRatio(float ratio) {
        mCropRatio = ratio;
    }

    public void setOnTouchDelegate(OnTouchDelegate delegate) {
        mDelegate = delegate;
        mShapeSticker.setOnTouchDelegate(delegate);
    }

    public void addText(String text) {
        IMGStickerTextView sticker = new IMGStickerTextView(getContext());
        sticker.setText(text, mColor);
        sticker.registerCallback(this);
        // New text is centred, and show dismisses whichever sticker was showing.
        addView(sticker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        sticker.show();
    }

    /**
     * Takes back the last step of the current tool: a doodle, the focused or else the last shape,
     * the last text, or the crop frame's changes.
     */
    public void undo() {
        switch (mMode) {
            case DOODLE:
                // Doodles are kept only once they have moved, so undo never removes a bare tap.
                if (!mDoodles.isEmpty()) {
                    mDoodles.remove(mDoodles.size() - 1);
                    mDoodlePaints.remove(mDoodlePaints.size() - 1);
                }
                break;
            case SHAPE:
                if (mShapeSticker.isShapeFocus()) {
                    mShapeSticker.delShapeFocus();
                } else if (!mShapeSticker.isShapeEmpty()) {
                    mShapeSticker.undo();
                }
                // Redraws the shape sticker's first child, where the shapes are drawn.
                mShapeSticker.getChildAt(0).invalidate();
                break;
            case TEXT:
                // Child 0 is the shape sticker, so a text exists only when there are two or more
                // children; the newest text is removed.
                if (getChildCount() > 1) {
                    ((IMGSticker) getChildAt(getChildCount() - 1)).remove();
                }
                break;
            case CROP:
                resetCropFrame();
                break;
        }
        invalidate();
    }

    /**
     * The largest frame of the crop ratio, centred on the image; the whole image when free.
     */
    private void resetCropFrame() {
        mCropFrame = new RectF(mBounds);
        if (mCropRatio > 0) {
            // Example: a 4000x3000 image with ratio 1 gives w = min(4000, 3000) = 3000 and h =
            // 3000, inset by 500 and 0. Ratio 0.5 gives 4000x2000, inset by 0 and 500.
            float w = Math.min(mBounds.width(), mBounds.height() / mCropRatio);
            float h = w * mCropRatio;
            mCropFrame.inset((mBounds.width() - w) / 2, (mBounds.height() - h) / 2);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (mMode) {
            case DOODLE:
                return onDoodle(event);
            case SHAPE:
                // The scroll offsets go along with the event to the shape sticker.
                return mShapeSticker.onTouch(event, getScrollX(), getScrollY());
            case CROP:
                return onCrop(event);
        }
        // Other modes, text and none among them, leave the touch unconsumed.
        return false;
    }

    private float[] toImage(MotionEvent event) {
        float[] point = {event.getX(), event.getY()};
        mInverse.mapPoints(point);
        return point;
    }

    private boolean onDoodle(MotionEvent event) {
        float[] p = toImage(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDoodle = new Path();
                mDoodle.moveTo(p[0], p[1]);
                if (mDelegate != null) {
                    mDelegate.onBegin();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDoodle == null) {
                    // A move with no stroke started, for example after a down in another mode, is
                    // ignored and not consumed.
                    return false;
                }
                mDoodle.lineTo(p[0], p[1]);
                // A doodle is kept from its first move on, so a tap leaves none.
                if (mDoodles.isEmpty() || mDoodles.get(mDoodles.size() - 1) != mDoodle) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    // 6dp on screen, divided by mScale because the path lives in image pixels and
                    // is drawn through the scaling matrix.
                    paint.setStrokeWidth(QMUIDisplayHelper.dp2px(getContext(), 6) / mScale);
                    paint.setColor(mColor);
                    mDoodles.add(mDoodle);
                    mDoodlePaints.add(paint);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending the stroke brings the bars back through the delegate.
                mDoodle = null;
                if (mDelegate != null) {
                    mDelegate.onDone();
                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * A touch near a corner resizes the frame against the opposite corner, held to the ratio; one
     * inside moves it. The frame stays on the image.
     */
    private boolean onCrop(MotionEvent event) {
        float[] p = toImage(event);
        float x = p[0], y = p[1];
        RectF f = mCropFrame;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A 24dp touch radius, converted to image units.
                float slop = QMUIDisplayHelper.dp2px(getContext(), 24) / mScale;
                float[] xs = {f.left, f.right};
                float[] ys = {f.top, f.bottom};
                mCropResize = false;
                // i walks the corners: bit 0 picks left or right, and bit 1 picks top or bottom,
                // so 0 is top-left and 3 is bottom-right. The anchor is the diagonally opposite
                // corner, and the first corner in reach wins.
                for (int i = 0; i < 4 && !mCropResize; i++) {
                    float cx = xs[i & 1], cy = ys[i >> 1];
                    if (Math.hypot(x - cx, y - cy) <= slop) {
                        mAnchor.set(xs[1 - (i & 1)], ys[1 - (i >> 1)]);
                        mSignX = Math.signum(cx - mAnchor.x);
                        mSignY = Math.signum(cy - mAnchor.y);
                        mCropResize = true;
                    }
                }
                // A touch outside the frame and away from its corners leaves later moves with no
                // effect.
                mCropMove = !mCropResize && f.contains(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCropResize) {
                    // The room from the anchor to the image edge in the direction of the drag.
                    float availW = mSignX > 0 ? mBounds.right - mAnchor.x : mAnchor.x - mBounds.left;
                    float availH = mSignY > 0 ? mBounds.bottom - mAnchor.y : mAnchor.y - mBounds.top;
                    float min = QMUIDisplayHelper.dp2px(getContext(), 48) / mScale;
                    // The size is clamped between 48dp in image units and the room left; for
                    // example, an anchor at x = 500 with the right edge at 4000 allows up to 3500.
                    float w = Math.min(Math.max(mSignX * (x - mAnchor.x), min), availW);
                    float h = Math.min(Math.max(mSignY * (y - mAnchor.y), min), availH);
                    if (mCropRatio > 0) {
                        // With a ratio, width is also capped so the height fits, and height then
                        // follows width. Example: ratio 1.5, w = 2000 and availH = 2500 give w =
                        // 1666.7 and h = 2500.
                        w = Math.min(w, availH / mCropRatio);
                        h = w * mCropRatio;
                    }
                    f.set(mAnchor.x, mAnchor.y, mAnchor.x + mSignX * w, mAnchor.y + mSignY * h);
                    // Sorting keeps left below right and top below bottom when a sign is negative.
                    f.sort();
                } else if (mCropMove) {
                    // Each delta is clamped so the frame stays on the image; a frame with left 100
                    // dragged by -300 moves only -100.
                    f.offset(Math.max(mBounds.left - f.left, Math.min(x - mLast.x, mBounds.right - f.right)),
                            Math.max(mBounds.top - f.top, Math.min(y - mLast.y, mBounds.bottom - f.bottom)));
                }
                break;
        }
        // Updated on every event, down included, so the first move measures from the touch-down
        // point.
        mLast.set(x, y);
        invalidate();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mImage != null) {
            canvas.save();
            canvas.concat(mMatrix);
            drawImage(canvas);
            canvas.restore();
        }
        // Stickers not showing are drawn here; the showing ones draw themselves.
        for (int i = 0; i < getChildCount(); i++) {
            IMGSticker sticker = (IMGSticker) getChildAt(i);
            if (!sticker.isShowing()) {
                drawSticker(canvas, sticker);
            }
        }
        super.dispatchDraw(canvas);
        // The shade is drawn after the children, so it also darkens stickers outside the frame.
        if (mCropFrame != null) {
            RectF frame = new RectF();
            mMatrix.mapRect(frame, mCropFrame);
            Path shade = new Path();
            // Under the even-odd rule the inner rectangle cuts a hole, so only the area outside
            // the frame is darkened.
            shade.setFillType(Path.FillType.EVEN_ODD);
            shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            shade.addRect(frame, Path.Direction.CW);
            canvas.drawPath(shade, mShadePaint);
            canvas.drawRect(frame, mFramePaint);
        }
    }

    private void drawImage(Canvas canvas) {
        canvas.drawBitmap(mImage, 0, 0, null);
        for (int i = 0; i < mDoodles.size(); i++) {
            canvas.drawPath(mDoodles.get(i), mDoodlePaints.get(i));
        }
    }

    private void drawSticker(Canvas canvas, IMGSticker sticker) {
        RectF frame = sticker.getFrame();
        canvas.save();
        canvas.translate(frame.left, frame.top);
        // The scale pivots on the sticker's centre, in the space already moved to its top-left
        // corner.
        canvas.scale(sticker.getScale(), sticker.getScale(), frame.width() / 2, frame.height() / 2);
        sticker.onSticker(canvas);
        canvas.restore();
    }

    /**
     * The edited image inside the crop frame: at the image's own size when highQuality, else at
     * the size it is shown on screen (never larger than the image).
     */
    public Bitmap saveBitmap(boolean highQuality) {
        mShapeSticker.clearFocus();
        RectF frame = mCropFrame != null ? mCropFrame : mBounds;
        // Example: with mScale 0.27 and no high quality, a 3000x3000 frame becomes 810x810; an
        // image shown enlarged keeps k = 1.
        float k = highQuality ? 1 : Math.min(1, mScale);
        Bitmap bitmap = Bitmap.createBitmap(Math.round(frame.width() * k), Math.round(frame.height() * k),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(k, k);
        // Moves the frame's top-left corner to the bitmap's origin.
        canvas.translate(-frame.left, -frame.top);
        drawImage(canvas);
        // Switches the canvas from image space back to view space, so the stickers, whose frames
        // are in view pixels, land where they appeared on screen.
        canvas.concat(mInverse);
        for (int i = 0; i < getChildCount(); i++) {
            // Every sticker, showing or not, is drawn here through onSticker.
            drawSticker(canvas, (IMGSticker) getChildAt(i));
        }
        return bitmap;
    }

    @Override
    public <V extends View & IMGSticker> void onShowing(V stickerView) {
        // One sticker shows at a time.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != stickerView) {
                ((IMGSticker) child).dismiss();
            }
        }
        invalidate();
    }

    @Override
    public <V extends View & IMGSticker> void onDismiss(V stickerView) {
        invalidate();
    }

    @Override
    public <V extends View & IMGSticker> boolean onRemove(V stickerView) {
        // Every removal request succeeds.
        removeView(stickerView);
        return true;
    }
}
