package com.zalrevio.media_browser.event;

import com.zalrevio.core.base.CallbackWrapper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * A browser event on EventBus. Codes: 1 opened, 2 error, 4 close, 5 saved, 8 page selected,
 * 9 replace request, 10 replaced, 11 replace error, 12 left button, 13 right button.
 */
public class MediaEvent {
    public int code;
    public Object obj;

    public MediaEvent(int code, Object obj) {
        this.code = code;
        this.obj = obj;
    }

    public static void post(int code) {
        post(code, null);
    }

    /**
     * Posted on the default bus, so every subscriber to MediaEvent receives it. post(code) sends a
     * null obj.
     */
    public static void post(int code, Object obj) {
        EventBus.getDefault().post(new MediaEvent(code, obj));
    }

    /**
     * Builds the same error object shape that CallbackWrapper uses.
     */
    public static JSONObject errorJSON(int code, String msg) {
        return CallbackWrapper.errorJSON(code, msg);
    }
}
