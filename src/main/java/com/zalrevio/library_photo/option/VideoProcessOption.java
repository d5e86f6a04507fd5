/*
 * Video compression settings: whether to save the result to the album, and a size ratio that
 * defaults to 0.8.
 */
package com.zalrevio.library_photo.option;

public class VideoProcessOption {
    /**
     * 保存到相册
     */
    private boolean saveToAlbum = false;
    /**
     * 压缩比 大小比例
     */
    private float ratio = 0.8f;

    public boolean isSaveToAlbum() {
        return saveToAlbum;
    }

    public void setSaveToAlbum(boolean saveToAlbum) {
        this.saveToAlbum = saveToAlbum;
    }

    public float getRatio() {
        // A ratio outside (0, 1] falls back to 0.8. For example, 0 or 1.5 give 0.8, while 1 and
        // 0.5 pass through unchanged.
        return ratio <= 0 || ratio > 1 ? 0.8f : ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
