/*
 * Receives the outcome of one asynchronous ping: true when it succeeded.
 */
package com.mimelio.lab;

public interface PingCallback {
    void onPingResult(boolean success);
}
