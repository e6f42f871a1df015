// Stand-in for FastBle's com.clj.fastble.callback.BleScanCallback, written from this tree's callers.
// onLeScan: every advertisement packet; onScanning: each device once per scan; onScanFinished: the
// scan ended by its time-out or by cancelScan. All called on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
