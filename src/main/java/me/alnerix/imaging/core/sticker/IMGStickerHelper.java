/*
 * Keeps the showing flag for one sticker view and passes each change to one registered callback.
 * show and dismiss act only when the flag actually changes: they flip it, redraw the view, tell
 * the callback, and return true; otherwise they return false. remove leaves the decision to the
 * callback.
 */
package me.alnerix.imaging.core.sticker;

import android.graphics.RectF;
import android.view.View;

/**
 * Keeps a sticker's showing state and tells the host's callback when it shows, is dismissed or
 * asks to be removed.
 */
public class IMGStickerHelper<T extends View & IMGSticker> {

    private final T mView;
    /**
     * A single rectangle is reused, so each getFrame call overwrites what the last call returned.
     */
    private final RectF mFrame = new RectF();
    private IMGStickerPortrait.Callback mCallback;
    private boolean isShowing;

    public IMGStickerHelper(T view) {
        mView = view;
    }

    public boolean show() {
        if (isShowing) {
            return false;
        }
        isShowing = true;
        mView.invalidate();
        if (mCallback != null) {
            mCallback.onShowing(mView);
        }
        return true;
    }

    public boolean remove() {
        // With no callback registered, nothing is removed and the result is false.
        return mCallback != null && mCallback.onRemove(mView);
    }

    public boolean dismiss() {
        if (!isShowing) {
            return false;
        }
        isShowing = false;
        mView.invalidate();
        if (mCallback != null) {
            mCallback.onDismiss(mView);
        }
        return true;
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * The sticker's frame in its parent, its moves (translation) included.
     */
    public RectF getFrame() {
        mFrame.set(mView.getX(), mView.getY(), mView.getX() + mView.getWidth(), mView.getY() + mView.getHeight());
        return mFrame;
    }

    public void registerCallback(IMGStickerPortrait.Callback callback) {
        mCallback = callback;
    }

    public void unregisterCallback(IMGStickerPortrait.Callback callback) {
        // The callback is cleared only if the same one is passed, so an out-of-date unregister
        // does not drop a newer callback.
        if (mCallback == callback) {
            mCallback = null;
        }
    }
}
