/*
 * Unchecked exception with a message, optionally wrapping the underlying cause so its stack trace
 * is kept.
 */
package com.galrivio.bip.components.el.exception;

public class HistorianRuntimeException extends RuntimeException {

    public HistorianRuntimeException(String msg) {
        super(msg);
    }
    
    public HistorianRuntimeException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
