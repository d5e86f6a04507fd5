/*
 * Rewrites a photo file in place. It reads the EXIF orientation, decodes the image (optionally
 * downsampled and scaled to fit the requested bounds), and rotates the pixels upright. It can then
 * recompress at a lower JPEG quality and draw a text watermark band, before saving as JPEG over
 * the source and copying the old EXIF back with orientation reset to normal. execute runs the
 * whole pipeline, while correctOrientation only rotates, bounded by the screen size. Each stage
 * hands a new Bitmap forward and recycles the previous one, so a bitmap must not be used after it
 * has been passed on.
 */
package com.zalrevio.library_photo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.library_photo.option.ImageProcessOption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.core.util.ExifInterfaceCompat;

import timber.log.Timber;

public class ImageEditor {

    /**
     * Orientation is read first so the pixels can be turned by it. The orientation tag is changed
     * only on the in-memory ExifInterface, which syncExif later writes onto the saved file so
     * viewers don't turn the already rotated image again. If EXIF reading fails, orientation stays
     * 0 and exifInterface stays null.
     */
    public static void execute(Context context, File src, ImageProcessOption imageProcessOption) {
        ExifInterface exifInterface = null;
        int orientation = 0;
        try {
            exifInterface = ExifInterfaceCompat.newInstance(src.getAbsolutePath());
            orientation = ExifInterfaceCompat.getExifOrientation(exifInterface);
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            Timber.d("src orientation = %s", orientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Matrix matrix = new Matrix();
        Bitmap bitmap;
        if (imageProcessOption.isKeepOrigin()) {
            bitmap = BitmapFactory.decodeFile(src.getAbsolutePath());
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = decodeFile(src.getAbsolutePath(), options, imageProcessOption.getWidth(), imageProcessOption.getHeight());
            // This must run after decodeFile, because options then holds the subsampled size and
            // the scale applies to the decoded bitmap. E.g. 4000x3000 with request 1080x1920
            // decodes at 2000x1500 (inSampleSize 2). The short side gives 1080/1500=0.72 and the
            // long side 1920/2000=0.96, so the scale is 0.72 and the result is 1440x1080.
            float scale = calculateScale(options, imageProcessOption.getWidth(), imageProcessOption.getHeight());
            matrix.postScale(scale, scale);
        }
        // Rotation is applied after scaling. Fitting compares short and long sides, so a 90 or 270
        // degree turn still stays within the request.
        matrix.postRotate(orientation);
        Bitmap dstBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        dstBitmap = recycleBitmap(bitmap, dstBitmap);
        // A ratio other than 1 adds a lossy pass: the image is JPEG-encoded in memory at ratio*100
        // quality (0.8 gives 80) and decoded back, so the later quality-100 save keeps those
        // artefacts. The decode is then copied mutable and the decoded original recycled.
        if (imageProcessOption.getRatio() != 1) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dstBitmap.compress(Bitmap.CompressFormat.JPEG, (int) (imageProcessOption.getRatio() * 100), baos);
            if (!dstBitmap.isRecycled()) {
                dstBitmap.recycle();
            }
            dstBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
            dstBitmap = recycleBitmap(dstBitmap, dstBitmap.copy(dstBitmap.getConfig(), true));
        }

        ImageProcessOption.WatermarkConfig watermarkConfig = imageProcessOption.getWatermarkConfig();
        if (watermarkConfig != null) {
            if (!dstBitmap.isMutable()) {
                dstBitmap = dstBitmap.copy(dstBitmap.getConfig(), true);
            }
            Canvas canvas = new Canvas(dstBitmap);
            drawWatermark(context, canvas, watermarkConfig);
        }

        // saveBitmap recycles dstBitmap, so nothing may touch it after this call.
        saveBitmap(dstBitmap, src.getAbsolutePath());
        syncExif(exifInterface, src.getAbsolutePath());
    }

    /**
     * 加载的图片会挤占内存，因而要执行图片的压缩。
     */
    private static Bitmap decodeFile(String path, BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // This decodes in two passes: the first only fills outWidth/outHeight, and the second
        // decodes at a power-of-two inSampleSize. Afterwards options holds the decoded, subsampled
        // size, which both callers rely on.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        Timber.d("src bitmap width = %s, height = %s", options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        Timber.d("dst bitmap width = %s, height = %s", options.outWidth, options.outHeight);
        return bitmap;
    }

    /**
     * Doubles the sample size while half the image, divided by it, still meets the request on both
     * sides. Short side is matched with short side and long with long, so orientation doesn't
     * matter. 4000x3000 against 1920x1080 gives 2: 1500>=1080 and 2000>=1920 pass once, then
     * 750<1080 stops. An image already within the request gets 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int srcShortSide = Math.min(options.outWidth, options.outHeight);
        int srcLongSide = Math.max(options.outWidth, options.outHeight);
        int reqShortSide = Math.min(reqWidth, reqHeight);
        int reqLongSide = Math.max(reqWidth, reqHeight);
        int inSampleSize = 1;
        if (srcShortSide > reqShortSide || srcLongSide > reqLongSide) {
            int halfSrcShortSide = srcShortSide / 2;
            int halfSrcLongSide = srcLongSide / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfSrcShortSide / inSampleSize) >= reqShortSide && (halfSrcLongSide / inSampleSize) >= reqLongSide) {
                inSampleSize *= 2;
            }
        }
        Timber.d("inSampleSize = %s", inSampleSize);
        return inSampleSize;
    }

    /**
     * Returns the smaller of the two side ratios, so both sides fit and the aspect ratio is kept.
     * When neither side exceeds the request the factor stays 1, so images are never enlarged.
     */
    private static float calculateScale(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int srcShortSide = Math.min(options.outWidth, options.outHeight);
        int srcLongSide = Math.max(options.outWidth, options.outHeight);
        int reqShortSide = Math.min(reqWidth, reqHeight);
        int reqLongSide = Math.max(reqWidth, reqHeight);
        float scale = 1;
        if (srcShortSide > reqShortSide || srcLongSide > reqLongSide) {
            float shortSideScale = reqShortSide * 1.0f / srcShortSide;
            float longSideScale = reqLongSide * 1.0f / srcLongSide;
            scale = Math.min(shortSideScale, longSideScale);
        }
        Timber.d("scale = %s", scale);
        return scale;
    }

    /**
     * Frees the old bitmap once dstBitmap has replaced it, but not when both are the same object,
     * as when createBitmap returns its input unchanged.
     */
    private static Bitmap recycleBitmap(Bitmap bitmap, Bitmap dstBitmap) {
        if (dstBitmap != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return dstBitmap;
    }

    /**
     * The bitmap is recycled in every case, even when dst can't be opened and nothing is written.
     */
    private static void saveBitmap(Bitmap bitmap, String dst) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(dst);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
            bitmap.recycle();
        }
    }

    /**
     * Holds one watermark row: its laid-out text, an optional icon, and the icon's rectangle
     * relative to the row's top-left corner.
     */
    private static class Item {
        StaticLayout layout;
        Bitmap bitmap;
        RectF dst;
    }

    /**
     * Draws a full-width band with one row per text column at the top, centre or bottom of the
     * canvas. Every size here derives from textSize, so the band scales with the image.
     */
    private static void drawWatermark(Context context, Canvas canvas, ImageProcessOption.WatermarkConfig watermarkConfig) {
        List<ImageProcessOption.WatermarkConfig.TextColumn> textColumns = watermarkConfig.getTextColumns();
        if (textColumns == null || textColumns.isEmpty()) {
            return;
        }
        List<Item> items = new ArrayList<>();
        float marginLeftRight;
        float marginTopBottom;
        float textSize;
        float spacing;
        DisplayMetrics outMetrics = getDisplayMetrics(context);

        // Text size grows with the image's size relative to the screen, using 16sp for landscape
        // and 14sp otherwise. E.g. a 1440x1080 image on a 1080x1920 screen with scaledDensity 3
        // gives max(1080/1080, 1440/1920)=1, so 1*3*16 = 48 px.
        if (canvas.getWidth() > canvas.getHeight()) {
            textSize = Math.max(canvas.getHeight() * 1.0f / outMetrics.widthPixels, canvas.getWidth() * 1.0f / outMetrics.heightPixels) * outMetrics.scaledDensity * 16;
        } else {
            textSize = Math.max(canvas.getWidth() * 1.0f / outMetrics.widthPixels, canvas.getHeight() * 1.0f / outMetrics.heightPixels) * outMetrics.scaledDensity * 14;
        }

        Timber.d("textSize = %s", textSize);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        textPaint.setTextSize(textSize);
        Rect bounds = new Rect();
        textPaint.getTextBounds("图", 0, 1, bounds);
        // Spacing and margins are fractions of this glyph height, which is also the icon's side
        // length.
        float textHeight = bounds.height();
        Timber.d("textHeight = %s", textHeight);
        spacing = textHeight * 0.4f;
        marginLeftRight = textHeight * 0.9f;
        marginTopBottom = textHeight * 0.7f;

        Layout.Alignment alignment;
        switch (watermarkConfig.getTextAlignment()) {
            case center:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case right:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            default:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
        }
        for (ImageProcessOption.WatermarkConfig.TextColumn textColumn : textColumns) {
            Item item = new Item();
            // Each row gets its own paint: a StaticLayout keeps the paint it is given and draws
            // with it later, so a shared one would draw every row in the last row's colour.
            textPaint = new TextPaint(textPaint);
            textPaint.setColor(Color.parseColor(textColumn.getTextColor()));
            // A nine-character colour starting with #00 is #AARRGGBB with zero alpha, i.e. a fully
            // transparent band. In that case the text gets bold and a dark shadow to stay readable
            // on the photo.
            if (watermarkConfig.getTextBackground().length() == 9 && watermarkConfig.getTextBackground().startsWith("#00")) {
                textPaint.setFakeBoldText(true);
                textPaint.setShadowLayer(4, 0, 2, Color.parseColor("#99000000"));
            }
            float textWidth = canvas.getWidth() - marginLeftRight - marginLeftRight;
            if (!TextUtils.isEmpty(textColumn.getIconPath())) {
                File icon = new File(textColumn.getIconPath());
                if (icon.exists() && icon.isFile()) {
                    textWidth = textWidth - textHeight - spacing;
                    try {
                        item.bitmap = BitmapFactory.decodeFile(icon.getPath());
                        item.dst = new RectF(0, 0, textHeight, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            item.layout = new StaticLayout(textColumn.getText(), textPaint, (int) textWidth, alignment, 1, 0, false);
            if (item.bitmap != null) {
                // The icon rectangle is finished only after layout, centred vertically on the
                // row's full text height.
                float y = item.layout.getHeight() / 2f;
                item.dst.top = y - textHeight / 2f;
                item.dst.bottom = y + textHeight / 2f;
            }
            items.add(item);
        }

        Rect rect = new Rect();
        // Band height is two margins, one spacing between each pair of rows, and every row's
        // height; a single row adds no spacing.
        float watermarkHeight = marginTopBottom * 2 + (items.size() - 1) * spacing;
        float watermarkWidth = canvas.getWidth();
        for (Item item : items) {
            watermarkHeight += item.layout.getHeight();
        }
        rect.left = 0;
        rect.right = (int) watermarkWidth;
        switch (watermarkConfig.getBoardPosition()) {
            case top:
                // Top and bottom bands are pushed 2 px past the canvas edge.
                rect.top = -2;
                break;

            case center:
                rect.top = (int) ((canvas.getHeight() - watermarkHeight) / 2);
                break;

            default:
                rect.top = (int) (canvas.getHeight() - watermarkHeight) + 2;
                break;
        }
        rect.bottom = (int) (rect.top + watermarkHeight);
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        backgroundPaint.setColor(Color.parseColor(watermarkConfig.getTextBackground()));
        canvas.drawRect(rect, backgroundPaint);
        canvas.save();
        canvas.translate(rect.left + marginLeftRight, rect.top + marginTopBottom);
        canvas.save();
        Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        float y = 0f;
        // Translations accumulate, because only the per-row save is restored each time. Each step
        // moves down by the previous row's height plus spacing, with y at 0 for the first row.
        for (Item item : items) {
            canvas.translate(0, y);
            canvas.save();
            if (item.bitmap != null) {
                canvas.drawBitmap(item.bitmap, null, item.dst, iconPaint);
                item.bitmap.recycle();
                // Shifts the text past the icon; the following restore drops this shift before the
                // next row.
                canvas.translate(item.dst.right + spacing, 0);
            }
            item.layout.draw(canvas);
            canvas.restore();
            y = item.layout.getHeight() + spacing;
        }
        canvas.restore();
        canvas.restore();
    }

    /**
     * Bitmap.compress writes no EXIF, so the source's attributes, with orientation already normal,
     * are copied onto the new file. A failure to open it is only logged.
     */
    private static void syncExif(ExifInterface dstExif, String dst) {
        try {
            ExifInterface newExif = ExifInterfaceCompat.newInstance(dst);
            ExifInterfaceCompat.copyExif(dstExif, newExif);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 17 and up these are the real display metrics, including system bars. Without a
     * WindowManager the metrics keep their defaults.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        if (wm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.getDefaultDisplay().getRealMetrics(outMetrics);
            } else {
                wm.getDefaultDisplay().getMetrics(outMetrics);
            }
        }
        Timber.d("outMetrics = %s", outMetrics.toString());
        return outMetrics;
    }

    /**
     * Rotates in place, downsampling by a power of two toward the screen size but applying no
     * exact scale, so the result can stay larger than the screen.
     */
    public static void correctOrientation(Context context, String path) {
        ExifInterface exifInterface = null;
        int orientation = 0;
        try {
            exifInterface = ExifInterfaceCompat.newInstance(path);
            orientation = ExifInterfaceCompat.getExifOrientation(exifInterface);
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            Timber.d("src orientation = %s", orientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DisplayMetrics outMetrics = getDisplayMetrics(context);
        int reqWidth = outMetrics.widthPixels;
        int reqHeight = outMetrics.heightPixels;
        Timber.d("reqWidth = %s, reqHeight = %s", reqWidth, reqHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = decodeFile(path, options, reqWidth, reqHeight);
        Matrix matrix = new Matrix();
        matrix.setRotate(orientation);
        // options holds the decoded, subsampled size from decodeFile's second pass, matching the
        // bitmap's dimensions.
        Bitmap dstBitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
        dstBitmap = recycleBitmap(bitmap, dstBitmap);

        saveBitmap(dstBitmap, path);
        syncExif(exifInterface, path);
    }

}
