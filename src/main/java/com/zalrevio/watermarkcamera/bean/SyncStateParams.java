/*
 * Mutable bean with the three strings a sync-state view shows: the icon path for its button, a
 * status text and a failure text. Nothing is given a default, so each field stays null until its
 * setter is called.
 */
package com.zalrevio.watermarkcamera.bean;

/**
 * 同步水印照片的状态界面参数
 */
public class SyncStateParams {

    /**
     * 按钮的图标路径
     */
    private String syncButtonIconPath;
    /**
     * 显示的提示文字
     */
    private String syncStateText;
    /**
     * 显示的失败提示文字
     */
    private String syncFailText;

    public String getSyncButtonIconPath() {
        return syncButtonIconPath;
    }

    public void setSyncButtonIconPath(String syncButtonIconPath) {
        this.syncButtonIconPath = syncButtonIconPath;
    }

    public String getSyncStateText() {
        return syncStateText;
    }

    public void setSyncStateText(String syncStateText) {
        this.syncStateText = syncStateText;
    }

    public String getSyncFailText() {
        return syncFailText;
    }

    public void setSyncFailText(String syncFailText) {
        this.syncFailText = syncFailText;
    }

}
