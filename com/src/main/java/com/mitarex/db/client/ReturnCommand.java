/*
 * Single-method shape for a command that runs and yields a value of type T.
 */
package com.mitarex.db.client;

public interface ReturnCommand<T> {
    T run();
}
