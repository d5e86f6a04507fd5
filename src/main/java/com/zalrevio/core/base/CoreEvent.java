/*
 * Carries an integer code and arguments through the default EventBus; post builds and publishes
 * one event.
 */
package com.zalrevio.core.base;

import org.greenrobot.eventbus.EventBus;

/**
 * desc   : 事件中心事件
 */
public class CoreEvent {
    public int code;
    public Object[] args;

    public static void post(int code, Object... args) {
        CoreEvent coreEvent = new CoreEvent();
        coreEvent.code = code;
        coreEvent.args = args;
        EventBus.getDefault().post(coreEvent);
    }

    /**
     * Returns "" when there are no arguments; a null first argument throws a NullPointerException.
     */
    public String firstArg() {
        if (args != null && args.length > 0) {
            return args[0].toString();
        }
        return "";
    }

}
