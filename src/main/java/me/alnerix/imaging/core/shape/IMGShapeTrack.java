/*
 * Geometry and hit-testing for one shape. Its begin and end points define a bounding rect and, for
 * arrows, a six-point outline path. The same class serves as the live drawing buffer (onBegin,
 * onMove, reset and the newTrack copy) and as a finished shape. A finished shape is hit-tested by
 * isRegion, has a handle picked by isScale, and is then reshaped by onScale. initArrowConfig
 * converts the dp sizes into static fields shared by every instance, so it must run before any
 * geometry is built. Each track divides those sizes by its strokeWidth.
 */
package me.alnerix.imaging.core.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class IMGShapeTrack {

    /**
     * Begin-to-end length, cached when the arrow path is built. isRegion uses it as the base
     * length when computing the distance from a point to the line.
     */
    private float arrowLen;

    public final PointF beginPoint = new PointF(-1, -1);
    public final PointF endPoint = new PointF(-1, -1);
    public final Path arrowPath = new Path();
    public final RectF rectF = new RectF();
    public int color;
    public float strokeWidth = 1;
    public IMGShape shape;
    public boolean isFocus;

    /**
     * These flags are set by isScale and read by onScale to choose which coordinates a resize drag
     * rewrites.
     */
    private boolean isMoveBegin;
    private boolean isMoveEnd;

    private boolean isMoveBX;
    private boolean isMoveBY;

    private boolean isMoveEX;
    private boolean isMoveEY;

    private boolean isMoveBE;
    private boolean isMoveEB;


    private static int arrowThick;
    private static int arrowWidth;
    private static int arrowHeight;
    private static int OFFSET_POINT;
    /**
     * Hit tolerance in view units, equal to OFFSET_POINT divided by strokeWidth. It stays 10 until
     * setStrokeWidth or newTrack sets it.
     */
    private int offsetPoint = 10;


    public void initArrowConfig(Context context) {
        arrowThick = QMUIDisplayHelper.dp2px(context, 5);
        arrowWidth = QMUIDisplayHelper.dp2px(context, 11);
        arrowHeight = QMUIDisplayHelper.dp2px(context, 23);
        OFFSET_POINT = QMUIDisplayHelper.dp2px(context, 20);
    }

    public void setShape(IMGShape shape) {
        this.shape = shape;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        // The result is truncated to an int, so a 60 px OFFSET_POINT at stroke width 1.5 gives 40,
        // and at stroke width 2 gives 30.
        this.offsetPoint = (int) (OFFSET_POINT / this.strokeWidth);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void onBegin(float x, float y) {
        beginPoint.set(x, y);
    }

    public void onMove(float x, float y) {
        endPoint.set(x, y);
        flushToPathAndRect();
    }

    /**
     * Only the first flag that matches takes effect. For ovals each handle rewrites one
     * coordinate; for example, isMoveBX replaces only the begin x with the finger's x. For
     * rectangles, the two mixed corners combine onBegin on one axis with onMove on the other, so
     * the dragged corner follows the finger and the opposite corner stays put. onBegin does not
     * rebuild the geometry, which is why flushToPathAndRect is called explicitly after it.
     */
    public void onScale(float x, float y) {
        switch (shape) {
            case OVAL:
                if (isMoveBX) {
                    onBegin(x, beginPoint.y);
                    flushToPathAndRect();
                } else if (isMoveBY) {
                    onBegin(beginPoint.x, y);
                    flushToPathAndRect();
                } else if (isMoveEX) {
                    onMove(x, endPoint.y);
                } else if (isMoveEY) {
                    onMove(endPoint.x, y);
                }
                break;
            case ARROW:
                if (isMoveEnd) {
                    onMove(x, y);
                } else if (isMoveBegin) {
                    onBegin(x, y);
                    flushToPathAndRect();
                }
                break;
            case RECT:
                if (isMoveBegin) {
                    onBegin(x, y);
                    flushToPathAndRect();
                } else if (isMoveEB) {
                    onBegin(beginPoint.x, y);
                    onMove(x, endPoint.y);
                } else if (isMoveEnd) {
                    onMove(x, y);
                } else if (isMoveBE) {
                    onBegin(x, beginPoint.y);
                    onMove(endPoint.x, y);
                }
                break;
        }
    }

    /**
     * Copies the style and geometry into a fresh instance so the scratch track can be reset.
     * offsetPoint is recomputed from the copied stroke width. Focus and the handle flags are not
     * copied, so they start as false.
     */
    public IMGShapeTrack newTrack() {
        IMGShapeTrack track = new IMGShapeTrack();
        track.shape = this.shape;
        track.color = this.color;
        track.beginPoint.set(this.beginPoint);
        track.endPoint.set(this.endPoint);
        track.arrowPath.set(this.arrowPath);
        track.rectF.set(this.rectF);
        track.arrowLen = this.arrowLen;
        track.strokeWidth = this.strokeWidth;
        track.offsetPoint = (int) (OFFSET_POINT / track.strokeWidth);
        return track;
    }

    /**
     * Clears the geometry only; shape, color and strokeWidth remain for the next drawing.
     */
    public void reset() {
        beginPoint.set(-1, -1);
        endPoint.set(-1, -1);
        arrowPath.reset();
        rectF.setEmpty();
    }

    /**
     * Rectangles and ovals never get a path, so for them emptiness depends on rectF alone. A
     * perfectly horizontal or vertical drag therefore gives a zero-area rect and counts as empty.
     */
    public boolean isEmpty() {
        return arrowPath.isEmpty() && rectF.isEmpty();
    }

    /**
     * True when the drag is shorter than offsetPoint; with a tolerance of 30, a 25-unit drag is
     * rejected.
     */
    public boolean isNotStandard() {
        return calDistance(beginPoint.x, beginPoint.y, endPoint.x, endPoint.y) < offsetPoint;
    }

    public void setFocus(boolean focus) {
        isFocus = focus;
    }

    private void flushToPathAndRect() {
        // min and max keep the rect valid whichever direction the drag went.
        rectF.left = Math.min(beginPoint.x, endPoint.x);
        rectF.top = Math.min(beginPoint.y, endPoint.y);
        rectF.right = Math.max(beginPoint.x, endPoint.x);
        rectF.bottom = Math.max(beginPoint.y, endPoint.y);

        float thick = arrowThick / this.strokeWidth;
        float height = arrowHeight / this.strokeWidth;
        float width = arrowWidth / this.strokeWidth;

        // Only arrows get a path here; for other shapes only rectF is updated.
        switch (shape) {
            case ARROW:
                float bx = beginPoint.x;
                float by = beginPoint.y;
                float ex = endPoint.x;
                float ey = endPoint.y;

                float vx = ex - bx;
                float vy = ey - by;
                double len = Math.sqrt(vx * vx + vy * vy);
                arrowLen = (float) len;
                // (cx, cy) is the base of the arrow head, the point that lies height units back
                // from the tip along the shaft. With begin (0,0), end (100,0) and height 23, it is
                // (77,0).
                float cx = (float) (ex - (height / len) * vx);
                float cy = (float) (ey - (height / len) * vy);

                // (vy, -vx)/vl is a unit normal to the line from begin to the head base. Offsets
                // of thick give the shaft edges and offsets of width give the barbs. With thick 5
                // and width 11, the path runs through (0,0), (77,-5), (77,-11), (100,0), (77,11)
                // and (77,5), so the shaft tapers to a point at begin.
                vx = cx - bx;
                vy = cy - by;

                double vl = Math.sqrt(vx * vx + vy * vy);

                arrowPath.reset();
                arrowPath.moveTo(bx, by);
                arrowPath.lineTo((float) (cx + thick * vy / vl), (float) (cy - thick * vx / vl));
                arrowPath.lineTo((float) (cx + width * vy / vl), (float) (cy - width * vx / vl));
                arrowPath.lineTo(ex, ey);
                arrowPath.lineTo((float) (cx - width * vy / vl), (float) (cy + width * vx / vl));
                arrowPath.lineTo((float) (cx - thick * vy / vl), (float) (cy + thick * vx / vl));
                arrowPath.close();
                break;
        }
    }


    /**
     * A handle counts when the touch is within offsetPoint of it. Arrows have handles at both end
     * points, ovals at the midpoints of the four bounding edges, and rectangles at the four
     * corners.
     */
    public boolean isScale(float touchX, float touchY) {
        switch (shape) {
            case ARROW:
                isMoveBegin = calDistance(touchX, touchY, beginPoint.x, beginPoint.y) <= offsetPoint;
                isMoveEnd = calDistance(touchX, touchY, endPoint.x, endPoint.y) <= offsetPoint;
                return isMoveBegin || isMoveEnd;
            case OVAL:
                float centerX = (beginPoint.x + endPoint.x) / 2;
                float centerY = (beginPoint.y + endPoint.y) / 2;
                isMoveBY = calDistance(touchX, touchY, centerX, beginPoint.y) <= offsetPoint;
                isMoveEY = calDistance(touchX, touchY, centerX, endPoint.y) <= offsetPoint;

                isMoveBX = calDistance(touchX, touchY, beginPoint.x, centerY) <= offsetPoint;
                isMoveEX = calDistance(touchX, touchY, endPoint.x, centerY) <= offsetPoint;
                return isMoveBX || isMoveBY || isMoveEX || isMoveEY;

            case RECT:
                isMoveBegin = calDistance(touchX, touchY, beginPoint.x, beginPoint.y) <= offsetPoint;
                isMoveEnd = calDistance(touchX, touchY, endPoint.x, endPoint.y) <= offsetPoint;
                isMoveBE = calDistance(touchX, touchY, beginPoint.x, endPoint.y) <= offsetPoint;
                isMoveEB = calDistance(touchX, touchY, endPoint.x, beginPoint.y) <= offsetPoint;
                return isMoveBegin || isMoveEnd || isMoveBE || isMoveEB;
        }

        return false;
    }

    /**
     * For rectangles and ovals, only a band along the bounding outline counts, not the inside. A
     * touch near the left or right edge hits if its y lies within the vertical span widened by
     * offsetPoint. A touch near the top or bottom hits only within the exact horizontal span.
     */
    public boolean isRegion(float touchX, float touchY) {
        boolean inRegion = false;
        switch (shape) {
            case OVAL:
            case RECT:
                int dRl = (int) Math.abs(touchX - rectF.left);
                int dRr = (int) Math.abs(touchX - rectF.right);
                int dRt = (int) Math.abs(touchY - rectF.top);
                int dRb = (int) Math.abs(touchY - rectF.bottom);
                if (dRl <= offsetPoint || dRr <= offsetPoint) {
                    inRegion = touchY <= rectF.bottom + offsetPoint && touchY >= rectF.top - offsetPoint;
                }
                if (!inRegion && (dRb <= offsetPoint || dRt <= offsetPoint)) {
                    inRegion = touchX <= rectF.right && touchX >= rectF.left;
                }
                break;
            case ARROW:
                // The distance from the touch to the line through the end points is twice the
                // triangle's area divided by the arrow length. With begin (0,0), end (100,0) and
                // touch (50,8), the area is 400 and the distance is 8. The bounds check rejects
                // touches on the line's extension past either end.
                float area = getArea(touchX, touchY, beginPoint.x, beginPoint.y, endPoint.x, endPoint.y);
                float distance = (2 * area) / arrowLen;
                boolean nearLine = (int) distance <= offsetPoint;
                boolean inBounds = touchX >= rectF.left - offsetPoint && touchX <= rectF.right + offsetPoint
                        && touchY >= rectF.top - offsetPoint && touchY <= rectF.bottom + offsetPoint;
                inRegion = nearLine && inBounds;
                break;
        }

        return inRegion;
    }

    /**
     * 求一个三角行的面积,利用三点面积求法：
     * S=[x1*y2+ x2*y3 + x3*y1 - x1*y3 - x2*y1 - x3*y2]/2;
     */
    private float getArea(float p0x, float p0y, float p1x, float p1y, float p2x,
                          float p2y) {
        return Math.abs((p0x * p1y + p1x * p2y + p2x * p0y - p0x * p2y
                - p1x * p0y - p2x * p1y) / 2);
    }

    /**
     * 计算两点间距离
     */
    private double calDistance(float x, float y, float toX, float toY) {
        // A zero sum is returned as 0 directly; otherwise the result is the square root of the
        // summed squares.
        double d = Math.pow(toX - x, 2)
                + Math.pow(toY - y, 2);
        if (d == 0.0) {
            return 0;
        } else {
            return Math.sqrt(d);
        }
    }

}
