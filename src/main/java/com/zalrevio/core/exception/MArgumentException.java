/*
 * Checked exception for rejected arguments, carrying an optional message and cause through the
 * standard Exception constructors.
 */
package com.zalrevio.core.exception;

/**
 * 描述: 参数异常
 */
public class MArgumentException extends Exception {

    public MArgumentException(Throwable cause) {
        super(cause);
    }

    public MArgumentException(String message, Throwable cause) {
        super(message, cause);
    }

    public MArgumentException(String message) {
        super(message);
    }

    public MArgumentException() {
        super();
    }
    
}
