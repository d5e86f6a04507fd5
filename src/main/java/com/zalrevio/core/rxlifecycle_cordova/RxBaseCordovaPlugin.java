/*
 * Cordova plugin base that publishes each lifecycle callback as a CordovaEvent on one shared
 * subject and serves it as an RxLifecycle provider. Streams composed with bindToLifecycle or
 * bindUntilEvent complete when their ending event is emitted. Start-type events go out after the
 * superclass runs, and end-type events go out before it.
 */
package com.zalrevio.core.rxlifecycle_cordova;

import androidx.annotation.NonNull;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.trello.rxlifecycle2.LifecycleProvider;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.RxLifecycle;

import io.reactivex.Observable;
import io.reactivex.annotations.CheckReturnValue;
import io.reactivex.subjects.BehaviorSubject;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * 描述: 支持RxLifecyle的BasePlugin
 */
public abstract class RxBaseCordovaPlugin extends BaseCordovaPlugin implements LifecycleProvider<CordovaEvent> {

    /**
     * BehaviorSubject replays the latest event to new subscribers, so bindToLifecycle can choose
     * the ending event for a stream bound mid-lifecycle. It holds no value until initialize emits.
     */
    private final BehaviorSubject<CordovaEvent> lifecycleSubject = BehaviorSubject.create();

    public RxBaseCordovaPlugin() {
        super();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        /** set INITIALIZE lifecycle **/
        lifecycleSubject.onNext(CordovaEvent.INITIALIZE);
    }

    @Override
    @CheckReturnValue
    @NonNull
    public Observable<CordovaEvent> lifecycle() {
        // hide() stops callers from casting back to the subject and emitting events of their own.
        return lifecycleSubject.hide();
    }

    @Override
    @CheckReturnValue
    @NonNull
    public <T> LifecycleTransformer<T> bindUntilEvent(@NonNull CordovaEvent event) {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    @Override
    @CheckReturnValue
    @NonNull
    public <T> LifecycleTransformer<T> bindToLifecycle() {
        // The ending event comes from the latest event through RxLifecycleCordova's mapping. For
        // example, a stream bound after RESUME completes at PAUSE.
        return RxLifecycleCordova.bindCordova(lifecycleSubject);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleSubject.onNext(CordovaEvent.START);
    }

    @Override
    public void onResume(final boolean multitasking) {
        super.onResume(multitasking);
        lifecycleSubject.onNext(CordovaEvent.RESUME);
    }

    @Override
    public void onPause(final boolean multitasking) {
        // Emitted before super so bound streams end while the plugin is still intact.
        lifecycleSubject.onNext(CordovaEvent.PAUSE);
        super.onPause(multitasking);
    }

    @Override
    public void onStop() {
        lifecycleSubject.onNext(CordovaEvent.STOP);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.onNext(CordovaEvent.DESTROY);
        super.onDestroy();
    }
}
