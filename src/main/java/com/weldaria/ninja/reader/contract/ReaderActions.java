package com.weldaria.ninja.reader.contract;

/**
 * What the home screen asks of the card reader.
 */
public interface ReaderActions {
    /**
     * All methods return nothing; outcomes come back through ReaderStateListener.
     */
    void connect();

    void authenticate();

    void poll();

    void disconnect();
}
