package cn.zenmerel.uartlib.callback;

/**
 * Modem line changes and line errors reported by the chip for one serial port.
 */
public interface IModemStatus {
    void onStatusChanged(int serialNumber, boolean isDCDRaised, boolean isDSRRaised, boolean isCTSRaised, boolean isRINGRaised);

    void onOverrunError(int serialNumber);

    void onParityError(int serialNumber);

    void onFrameError(int serialNumber);
}
