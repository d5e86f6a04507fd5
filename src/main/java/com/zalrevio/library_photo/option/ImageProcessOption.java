package com.zalrevio.library_photo.option;

/**
 * imageProcess: downscale to width x height (unless keepOrigin), JPEG quality ratio x 100, an
 * optional watermark band, and a copy in the album.
 */
public class ImageProcessOption {
    /**
     * 保持原图尺寸
     */
    private boolean keepOrigin = false;
    /**
     * 压缩比 (JPEG质量)
     */
    private float ratio = 0.8f;
    /**
     * The defaults describe a 1080x1920 portrait frame.
     */
    private int width = 1080;
    private int height = 1920;
    /**
     * 保存到相册
     */
    private boolean saveToAlbum = false;
    /**
     * 水印, null: none
     */
    private WatermarkConfig watermarkConfig;

    public boolean isKeepOrigin() {
        return keepOrigin;
    }

    /**
     * Out-of-range values read as 0.8, as in VideoProcessOption.
     */
    public float getRatio() {
        // 0 counts as out of range, so it reads as 0.8, while 1 stays 1. For example, 0.6 gives
        // JPEG quality 60.
        return ratio <= 0 || ratio > 1 ? 0.8f : ratio;
    }

    /**
     * Zero or less reads as the default, since the image is scaled to fit it.
     */
    public int getWidth() {
        return width <= 0 ? 1080 : width;
    }

    /**
     * Same rule as the width.
     */
    public int getHeight() {
        return height <= 0 ? 1920 : height;
    }

    public boolean isSaveToAlbum() {
        return saveToAlbum;
    }

    public WatermarkConfig getWatermarkConfig() {
        return watermarkConfig;
    }

    /**
     * The same watermark the watermark camera draws: rows of text (each with its colour and an
     * optional icon), their alignment, the band's background colour and where the band sits.
     */
    public static class WatermarkConfig extends com.zalrevio.watermarkcamera.bean.WatermarkConfig {
    }
}
