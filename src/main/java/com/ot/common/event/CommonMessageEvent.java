/*
 * Immutable holder that pairs a command string with an Intent; the constructor sets both, and the
 * getters only read them.
 */
package com.ot.common.event;

import android.content.Intent;

public class CommonMessageEvent {
    private final String cmd;
    private final Intent intent;

    public CommonMessageEvent(String cmd, Intent intent) {
        this.cmd = cmd;
        this.intent = intent;
    }

    public String getCmd() {
        return cmd;
    }

    public Intent getIntent() {
        return intent;
    }
}
