package com.zalrevio.library_photo.event;

/**
 * A picker result posted on EventBus: code 0 with a result, or an error code with a message.
 */
public class BaseEvent<T> {
    /**
     * The default code of 0 reads as success, so an error must set a non-zero code.
     */
    private int code;
    private String message;
    /**
     * Stays null on error.
     */
    private T result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
