// Stand-in for FastBle's com.clj.fastble.exception.BleException, written from this tree's callers:
// the reason handed to a failure callback.
package com.clj.fastble.exception;

public class BleException {

    private String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
