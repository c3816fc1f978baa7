package com.mitarex.db.client;

/**
 * The result of a database command together with the native error code read after it.
 */
public class CommandResult<T> {

    private T result;
    private int errorCode;

    public T getResult() {
        return this.result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

}
