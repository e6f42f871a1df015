/*
 * Receives USB status changes as an int code through one callback.
 */
package com.ot.wired.listener;

public interface UsbListener {
    void listener(int status);
}
