package com.zalrevio.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;

public final class MBitmapUtils {

    private MBitmapUtils() {
    }

    public static void recycle(Bitmap bitmap) {
        // The isRecycled check prevents recycling twice. A recycled bitmap must not be drawn
        // again.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static Bitmap decodeFile(String path) {
        // BitmapFactory returns null when the file is missing or not a decodable image.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The bitmap turned clockwise by the given degrees; the same bitmap when there is nothing to
     * turn.
     */
    public static Bitmap rotateBitmap(int orientation, Bitmap bitmap) {
        // The % 360 test also catches 360 and -360; 450 still turns by 90.
        if (orientation % 360 == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        // This returns a new bitmap; the source stays for the caller to recycle.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes a PNG when the path ends in .png, otherwise a JPEG of the given quality.
     */
    public static void bitmapSaveToFile(Bitmap bitmap, String path, int quality) throws IOException {
        // toLowerCase makes ".PNG" select PNG too. PNG ignores quality.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(format, quality, out);
        }
    }
}
