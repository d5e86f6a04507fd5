package com.otaliastudios.cameraview;

import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.engine.CameraEngine;
import com.otaliastudios.cameraview.size.Size;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera device's part, which Robolectric has none of: the picture sizes a camera offers, as
 * the engine hands them to the view's picture-size selector, and a taken picture, as the engine
 * hands it to CameraView, which passes it on to its CameraListeners on the main thread.
 */
public class CameraDevice {

    /**
     * The stub carries only the bytes, the view's current facing and JPEG. It goes through the
     * same dispatch the engine uses, so the view's listeners hear of it as of any picture.
     */
    public static void pictureTaken(CameraView view, byte[] jpeg) {
        PictureResult.Stub stub = new PictureResult.Stub();
        stub.data = jpeg;
        stub.facing = view.getFacing();
        stub.format = PictureFormat.JPEG;
        view.mCameraCallbacks.dispatchOnPictureTaken(stub);
    }

    /**
     * The engine field is private, so it is read by reflection. The selector gets a copy, so
     * offered stays as the caller passed it.
     */
    public static List<Size> selectPictureSize(CameraView view, List<Size> offered) throws Exception {
        Field engine = CameraView.class.getDeclaredField("mCameraEngine");
        engine.setAccessible(true);
        return ((CameraEngine) engine.get(view)).getPictureSizeSelector().select(new ArrayList<>(offered));
    }
}
