/*
 * Unchecked exception that carries only a message, with no cause attached.
 */
package com.galrivio.bip.components.el.exception;

public class ETLRuntimeException extends RuntimeException {

    public ETLRuntimeException(String msg) {
        super(msg);
    }
}
