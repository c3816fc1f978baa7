/*
 * Single-method shape for a command that runs only for its effect and returns nothing.
 */
package com.mitarex.db.client;

public interface RunCommand {
    void run();
}
