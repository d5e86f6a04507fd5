/*
 * Holds the settings handed to the camera page as a mutable bean: a float ratio, string paths for
 * a thumbnail, a store directory and the sync button icon, flags that hide the sync and
 * watermark-setting buttons, a WatermarkConfig, and a high-quality flag.
 */
package com.zalrevio.watermarkcamera.bean;

/**
 * 拍照页面的参数
 */
public class CameraParams {
    private float ratio;
    private String thumbnail;
    private String storeDirectory;
    private String syncButtonIconPath;
    private boolean hideSyncButton;
    private boolean hideWatermarkSettingButton;
    /**
     * Stored and returned by reference, so changes a caller makes through the returned object are
     * seen by every other holder of this instance.
     */
    private WatermarkConfig watermarkConfig;
    private boolean highQuality;

    /**
     * Only ratio and highQuality get explicit defaults; the three strings and watermarkConfig
     * start as null and both hide flags as false, so callers must set what they need before
     * handing this on.
     */
    public CameraParams() {
        // A ratio of 0 (unset) stores the photo at full quality.
        ratio = 0;
        highQuality = false;
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getStoreDirectory() {
        return storeDirectory;
    }

    public void setStoreDirectory(String storeDirectory) {
        this.storeDirectory = storeDirectory;
    }

    public String getSyncButtonIconPath() {
        return syncButtonIconPath;
    }

    public void setSyncButtonIconPath(String syncButtonIconPath) {
        this.syncButtonIconPath = syncButtonIconPath;
    }

    public boolean isHideSyncButton() {
        return hideSyncButton;
    }

    public void setHideSyncButton(boolean hideSyncButton) {
        this.hideSyncButton = hideSyncButton;
    }

    public boolean isHideWatermarkSettingButton() {
        return hideWatermarkSettingButton;
    }

    public void setHideWatermarkSettingButton(boolean hideWatermarkSettingButton) {
        this.hideWatermarkSettingButton = hideWatermarkSettingButton;
    }

    public WatermarkConfig getWatermarkConfig() {
        return watermarkConfig;
    }

    public void setWatermarkConfig(WatermarkConfig watermarkConfig) {
        this.watermarkConfig = watermarkConfig;
    }

    public boolean isHighQuality() {
        return highQuality;
    }

    public void setHighQuality(boolean highQuality) {
        this.highQuality = highQuality;
    }
}
