/*
 * Measures and draws a watermark board from a WatermarkConfig. setConfig turns the columns into
 * Line records, parsing each colour and decoding each icon file. It makes the text bold with a
 * shadow when the background is fully transparent, then asks for a new layout and a redraw.
 * onMeasure sizes the view to the widest line plus side margins, with the lines stacked and spaced
 * between. onDraw fills the background and places each line by the alignment, icon first. Every
 * size comes from the one 14sp text height set in the constructor.
 */
package com.zalrevio.watermarkcamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import com.zalrevio.watermarkcamera.bean.WatermarkConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a WatermarkConfig: one line per text column (an optional icon, then the text in its
 * colour), aligned left, centre or right, over the background colour. The proportions follow the
 * image processor's watermark: the text height is the unit of spacing, margins and icon size.
 */
public class WatermarkView extends View {
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final List<Line> lines = new ArrayList<>();
    private final float textHeight;
    private final float spacing;
    private final float marginLeftRight;
    private final float marginTopBottom;
    /**
     * Null until setConfig gets a config with columns; onDraw treats null the same as left.
     */
    private WatermarkConfig.TextAlignment alignment;
    /**
     * Zero, which is fully transparent, until a config sets it, so the bold-with-shadow text style
     * applies by default.
     */
    private int background;

    public WatermarkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Converts 14sp to pixels. Where the scaled density is 3 this gives 42px, so spacing is
        // 16.8, side margins 37.8 and top and bottom margins 29.4.
        textHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        textPaint.setTextSize(textHeight);
        spacing = textHeight * 0.4f;
        marginLeftRight = textHeight * 0.9f;
        marginTopBottom = textHeight * 0.7f;
    }

    public void setConfig(WatermarkConfig config) {
        // Cleared first, so a null config, or one with null columns, leaves an empty view;
        // alignment and background then keep their earlier values.
        lines.clear();
        if (config != null && config.getTextColumns() != null) {
            for (WatermarkConfig.TextColumn column : config.getTextColumns()) {
                Line line = new Line();
                line.text = column.getText() == null ? "" : column.getText();
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
                line.color = Color.parseColor(column.getTextColor());
                if (!TextUtils.isEmpty(column.getIconPath())) {
                    // decodeFile returns null when the file cannot be decoded, so the line is
                    // measured and drawn as text only.
                    line.icon = BitmapFactory.decodeFile(column.getIconPath());
                }
                lines.add(line);
            }
            alignment = config.getTextAlignment();
            background = Color.parseColor(config.getTextBackground());
        }
        // With no background, bold text with a shadow keeps the text readable on the photo.
        boolean clear = Color.alpha(background) == 0;
        textPaint.setFakeBoldText(clear);
        if (clear) {
            textPaint.setShadowLayer(4, 0, 2, 0x99000000);
        } else {
            textPaint.clearShadowLayer();
        }
        // The measured size depends on the lines, so a new layout is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    private float lineWidth(Line line) {
        float width = textPaint.measureText(line.text);
        // An icon takes a square of the text height, then one spacing before the text.
        return line.icon == null ? width : width + textHeight + spacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (!lines.isEmpty()) {
            float maxWidth = 0;
            for (Line line : lines) {
                maxWidth = Math.max(maxWidth, lineWidth(line));
            }
            width = (int) Math.ceil(maxWidth + marginLeftRight * 2);
            // Example: three lines with text height 42, spacing 16.8 and margin 29.4 give 58.8 +
            // 126 + 33.6 = 218.4, which rounds up to 219.
            height = (int) Math.ceil(marginTopBottom * 2 + lines.size() * textHeight + (lines.size() - 1) * spacing);
        }
        // resolveSize keeps the parent's limits: an exact spec wins, and an at-most spec caps the
        // wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is skipped too when there are no lines, matching the zero measured size.
        if (lines.isEmpty()) {
            return;
        }
        paint.setColor(background);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        float top = marginTopBottom;
        for (Line line : lines) {
            float width = lineWidth(line);
            float left;
            if (alignment == WatermarkConfig.TextAlignment.center) {
                // Centring uses the full width and ignores the margins; right alignment keeps the
                // right margin.
                left = (getWidth() - width) / 2;
            } else if (alignment == WatermarkConfig.TextAlignment.right) {
                left = getWidth() - marginLeftRight - width;
            } else {
                left = marginLeftRight;
            }
            if (line.icon != null) {
                // A null source rectangle scales the whole bitmap into the text-height square at
                // the top of the line.
                canvas.drawBitmap(line.icon, null, new RectF(left, top, left + textHeight, top + textHeight), paint);
                left += textHeight + spacing;
            }
            textPaint.setColor(line.color);
            // The baseline sits a fifth of the text height above the line's bottom, room for descenders.
            canvas.drawText(line.text, left, top + textHeight * 0.8f, textPaint);
            // The next line starts one text height plus one spacing lower.
            top += textHeight + spacing;
        }
    }

    private static class Line {
        String text;
        int color;
        Bitmap icon;
    }
}
