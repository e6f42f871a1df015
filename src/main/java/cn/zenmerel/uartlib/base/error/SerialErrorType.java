package cn.zenmerel.uartlib.base.error;

/**
 * Line error kinds counted per serial port.
 */
public enum SerialErrorType {
    OVERRUN,
    PARITY,
    FRAME
}
