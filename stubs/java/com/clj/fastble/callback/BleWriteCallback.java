// Stand-in for FastBle's com.clj.fastble.callback.BleWriteCallback, written from this tree's
// callers. Called on the main thread; a frame is written whole, so current and total are 1.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
