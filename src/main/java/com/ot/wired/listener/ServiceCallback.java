/*
 * Receives one callback reporting whether a read operation succeeded.
 */
package com.ot.wired.listener;

public interface ServiceCallback {
    void onReadFinish(boolean success);
}
