// Stand-in for FastBle's com.clj.fastble.data.BleScanState, written from this tree's callers.
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
