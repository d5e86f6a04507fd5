/*
 * Posts a close event with an optional payload on the default EventBus. The activity in this
 * package posts it with null params on close and on final back.
 */
package com.zalrevio.plugin.cordova_webview;

import org.greenrobot.eventbus.EventBus;

public class WebCloseEvent {
    private Object params;

    public static void post(Object params) {
        WebCloseEvent webCloseEvent = new WebCloseEvent();
        webCloseEvent.setParams(params);
        EventBus.getDefault().post(webCloseEvent);
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }
}
