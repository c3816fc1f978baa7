/*
 * Checked exception that carries a native error code next to its message and returns it as a long.
 */
package com.mitarex.db.client;

public class FDBException extends Exception {

    private final long errorCode;

    public FDBException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return this.errorCode;
    }

}
