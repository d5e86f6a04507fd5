/*
 * Fields that both image and video results carry; VideoInfo adds duration, rotation and the
 * first-frame path on top. Numbers left unset stay 0 and dateTime stays null.
 */
package com.zalrevio.library_photo.bean;

/**
 * What getImageInfo and getVideoInfo both report.
 */
public class BaseInfo {
    private String dateTime;
    private int width;
    private int height;
    /**
     * A long, so values past Integer.MAX_VALUE still fit.
     */
    private long size;

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
