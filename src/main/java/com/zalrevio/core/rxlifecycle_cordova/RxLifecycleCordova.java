/*
 * Maps the latest plugin lifecycle event to the event that should end a binding, and offers that
 * mapping as an RxLifecycle transformer.
 */
package com.zalrevio.core.rxlifecycle_cordova;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.OutsideLifecycleException;
import com.trello.rxlifecycle2.RxLifecycle;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * 描述: 与ActivityLifecycle相似，完成Plugin生命周期
 */
public class RxLifecycleCordova {

		/**
		 * Each event pairs with its closing counterpart: INITIALIZE and STOP end at DESTROY, START
		 * and PAUSE end at STOP, and RESUME ends at PAUSE.
		 */
		private static final Function<CordovaEvent, CordovaEvent> CORDOVA_LIFECYCLE =
				new Function<CordovaEvent, CordovaEvent>() {
						@Override
						public CordovaEvent apply(CordovaEvent lastEvent) throws Exception {
								switch (lastEvent) {
										case INITIALIZE:
												return CordovaEvent.DESTROY;
										case START:
												return CordovaEvent.STOP;
										case RESUME:
												return CordovaEvent.PAUSE;
										case PAUSE:
												return CordovaEvent.STOP;
										case STOP:
												return CordovaEvent.DESTROY;
										case DESTROY:
												// Binding after DESTROY errors the stream, since no
												// later event would ever end it.
												throw new OutsideLifecycleException("Cannot bind to Cordova lifecycle when outside of it.");
										default:
												throw new UnsupportedOperationException("Binding to " + lastEvent + " not yet implemented");
								}
						}
				};

		@CheckResult
		@NonNull
		public static <T> LifecycleTransformer<T> bindCordova(@NonNull Observable<CordovaEvent> cordova) {
				// bind takes the first event seen, applies the mapping, and completes the stream
				// when the mapped event is emitted.
				return RxLifecycle.bind(cordova, CORDOVA_LIFECYCLE);
		}
}
