/*
 * Exception for Modbus failures. Only the int constructors set code, and the others leave it 0.
 * When the description is empty, the message is built from the code.
 */
package com.ot.common.utils.modbus;

import com.gw.util.android.string.StringUtils;

public class ModbusError extends Exception {
    private int code;

    public ModbusError(int code, String des) {
        super(StringUtils.isEmpty(des) ? "Modbus Error: Exception code = " + code : des);

        this.code = code;
    }

    public ModbusError(int code) {
        this(code, null);
    }

    public ModbusError(ModbusErrorType errorType, String msg) {
        super(errorType.name() + ": " + msg);
    }

    public ModbusError(String msg) {
        super(msg);
    }

    public int getCode() {
        return code;
    }
}
