/*
 * Handler that passes each message, on the main looper unless another looper is given, to a
 * listener held through a weak reference, so the handler does not keep the listener alive. Once
 * the listener has been collected, messages are dropped silently.
 */
package com.zalrevio.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

@Deprecated
public class MHandler extends Handler {
    private WeakReference<MHandlerListener> mHandlerListenerRef = null;

    public MHandler(MHandlerListener listener) {
        this(Looper.getMainLooper(), listener);
    }

    public MHandler(Looper looper, MHandlerListener listener) {
        super(looper);
        this.mHandlerListenerRef = new WeakReference<>(listener);
    }

    public void setOnHandlerListener(MHandlerListener listener) {
        if (this.mHandlerListenerRef != null) {
            this.mHandlerListenerRef.clear();
        }

        this.mHandlerListenerRef = new WeakReference<>(listener);
    }

    public void handleMessage(Message msg) {
        // get() returns null once the listener has been garbage collected.
        MHandlerListener listener = this.mHandlerListenerRef != null ? this.mHandlerListenerRef.get() : null;
        if (listener != null) {
            listener.handleMessage(msg);
        }

    }

    public interface MHandlerListener {
        void handleMessage(Message msg);
    }
}
