/*
 * Listener for one of three outcomes: a typed result, cancellation, or an error code with a
 * message.
 */
package com.zalrevio.library_photo.interfaces;

public interface OnResultCallback<T> {

    void onResult(T result);

    void onCancel();

    void onError(int code, String errorMsg);

}
