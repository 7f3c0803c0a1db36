/*
 * Contract for a client terminal session: start, input, resize, readiness, close.
 */
package com.evdero.sqlife.xterm;

public interface ClientSession extends AutoCloseable {
    void start();
    boolean send(String data);
    void resize(int columns, int rows);
    boolean isReady();
    @Override void close();
}
