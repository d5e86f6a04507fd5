/*
 * Carries a WeChat result (which flow, result code, raw SDK response) to subscribers of the
 * default EventBus. The static post helpers build an instance and post it at once, so callers
 * never create events themselves.
 */
package com.zalrevio.plugin.weixin;

import org.greenrobot.eventbus.EventBus;

public class WeixinEvent {
    /**
     * Result codes stored in code; the auth, pay and share helpers pass their errorCode through
     * unchanged.
     */
    public static final int OK = 0;
    public static final int FAIL = -1;
    public static final int CANCEL = 999;

    public static final int AUTH = 1;
    public static final int MINI_PROGRAM = 2;
    public static final int PAY = 3;
    public static final int SHARE = 4;

    private int type;
    private int code;
    private Object resp;

    public static void post(int type, int code, Object resp) {
        WeixinEvent event = new WeixinEvent();
        event.setType(type);
        event.setCode(code);
        event.setResp(resp);
        EventBus.getDefault().post(event);
    }

    public static void postAuth(int errorCode, Object resp) {
        post(AUTH, errorCode, resp);
    }

    /**
     * Mini program events take no error code and are always posted with OK.
     */
    public static void postMiniProgram(Object resp) {
        post(MINI_PROGRAM, OK, resp);
    }

    public static void postPay(int errorCode, Object resp) {
        post(PAY, errorCode, resp);
    }

    public static void postShare(int errorCode, Object resp) {
        post(SHARE, errorCode, resp);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getResp() {
        return resp;
    }

    public void setResp(Object resp) {
        this.resp = resp;
    }
}
