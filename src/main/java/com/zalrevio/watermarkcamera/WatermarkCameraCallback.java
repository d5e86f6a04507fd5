package com.zalrevio.watermarkcamera;

/**
 * What the watermark camera's controls report to whoever opened it.
 */
public interface WatermarkCameraCallback {

    /**
     * Each control reports through its own method; only onTakePicture carries a value.
     */
    void onThumbnailClick();

    void onWatermarkSettingClick();

    void onSyncClick();

    void onSyncFailClick();

    /**
     * A photo, with the watermark drawn in, was stored at path.
     */
    void onTakePicture(String path);

    void onClose();
}
