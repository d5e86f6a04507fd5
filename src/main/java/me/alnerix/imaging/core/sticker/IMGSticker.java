package me.alnerix.imaging.core.sticker;

/**
 * A sticker on the editing canvas that can be scaled.
 */
public interface IMGSticker extends IMGStickerPortrait {

    float getScale();

    void setScale(float scale);

    /**
     * IMGStickerTextView passes a ratio of finger spans here, not an absolute scale.
     */
    void addScale(float scale);
}
