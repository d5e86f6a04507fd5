package me.alnerix.imaging.core.sticker;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

/**
 * What a sticker shows of itself to its host: whether it is showing (selected, drawn by itself) or
 * dismissed (drawn by the host through onSticker), its frame in the host, and the host's callback.
 */
public interface IMGStickerPortrait {

    boolean show();

    boolean remove();

    boolean dismiss();

    boolean isShowing();

    RectF getFrame();

    /**
     * IMGView calls this with the canvas already translated to the frame's top-left corner and
     * scaled about its centre.
     */
    void onSticker(Canvas canvas);

    void registerCallback(Callback callback);

    void unregisterCallback(Callback callback);

    /**
     * IMGView implements this. Its onRemove removes the view and returns true.
     */
    interface Callback {

        <V extends View & IMGSticker> void onShowing(V stickerView);

        <V extends View & IMGSticker> void onDismiss(V stickerView);

        <V extends View & IMGSticker> boolean onRemove(V stickerView);
    }
}
