package com.zalrevio.library_photo.bean;

/**
 * Duration in milliseconds, rotation in degrees; firstFramePath only when a first frame was written.
 */
public class VideoInfo extends BaseInfo {
    /**
     * Duration and rotate read 0 until set.
     */
    private long duration;
    private int rotate;
    /**
     * Stays null when no frame was written, so check it before opening the file.
     */
    private String firstFramePath;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getRotate() {
        return rotate;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public String getFirstFramePath() {
        return firstFramePath;
    }

    public void setFirstFramePath(String firstFramePath) {
        this.firstFramePath = firstFramePath;
    }
}
