package cn.zenmerel.uartlib.chip.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.usb.transfer.ControlTransfer;

/**
 * CH340/CH341 in serial mode, driven by its vendor requests: 0xA1 serial init, 0x9A register
 * write (baud prescaler/divisor 0x1312 and 0x0F2C, line control 0x2518), 0xA4 modem control.
 * Its interrupt endpoint reports the modem lines in byte 2, active low.
 */
public class Ch341Driver extends ChipDriver {
    private static final int REQUEST_TYPE_OUT = 0x40;
    private static final int SERIAL_INIT = 0xA1;
    private static final int WRITE_REGISTER = 0x9A;
    private static final int MODEM_CONTROL = 0xA4;
    private static final int TIMEOUT = 1000;

    private boolean dtr = false;
    private boolean rts = false;

    @Override
    public boolean initChip(UsbDeviceConnection connection, UsbDevice usbDevice) {
        return ControlTransfer.controlOut(connection, SERIAL_INIT, REQUEST_TYPE_OUT, 0, 0, TIMEOUT) >= 0
                && setModemLines(connection);
    }

    /**
     * Baud: factor = 1532620800 / baud, scaled down by 8 per prescaler step until it fits, then
     * written as 0x10000 - factor with the prescaler step (bit 7 set: send without waiting for a
     * full packet). Line control: receive and transmit enabled, data bits 5..8 as 0..3, 0x04 two
     * stop bits, 0x08 parity on, 0x10 even, 0x20 mark/space.
     */
    @Override
    public boolean setSerialConfig(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, int baudRate,
                                   int dataBit, int stopBit, int parity, boolean needConfigCh347) {
        long factor = 1532620800L / baudRate;
        int divisor = 3;
        while (factor > 0xFFF0 && divisor > 0) {
            factor >>= 3;
            divisor--;
        }
        factor = 0x10000 - factor;
        int lcr = 0xC0 | (dataBit - 5);
        if (stopBit == 2) {
            lcr |= 0x04;
        }
        if (parity == 1) {
            lcr |= 0x08;
        } else if (parity == 2) {
            lcr |= 0x18;
        } else if (parity == 3) {
            lcr |= 0x28;
        } else if (parity == 4) {
            lcr |= 0x38;
        }
        return writeRegister(connection, 0x1312, (int) (factor & 0xFF00) | divisor | 0x80)
                && writeRegister(connection, 0x0F2C, (int) (factor & 0xFF))
                && writeRegister(connection, 0x2518, lcr);
    }

    @Override
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, boolean enable) {
        dtr = enable;
        return setModemLines(connection);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, boolean enable) {
        rts = enable;
        return setModemLines(connection);
    }

    @Override
    public void handleIntData(UsbDeviceConnection connection, int serialNumber, byte[] data, int length) {
        if (length < 4 || modemListener == null) {
            return;
        }
        int status = ~data[2] & 0x0F;
        modemListener.onStatusChanged(serialNumber, (status & 0x08) != 0, (status & 0x02) != 0,
                (status & 0x01) != 0, (status & 0x04) != 0);
    }

    private boolean writeRegister(UsbDeviceConnection connection, int register, int value) {
        return ControlTransfer.controlOut(connection, WRITE_REGISTER, REQUEST_TYPE_OUT, register, value, TIMEOUT) >= 0;
    }

    /** The chip takes the lines inverted: bit 5 DTR, bit 6 RTS. */
    private boolean setModemLines(UsbDeviceConnection connection) {
        int lines = (dtr ? 1 << 5 : 0) | (rts ? 1 << 6 : 0);
        return ControlTransfer.controlOut(connection, MODEM_CONTROL, REQUEST_TYPE_OUT, ~lines & 0xFFFF, 0, TIMEOUT) >= 0;
    }
}
