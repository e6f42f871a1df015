package cn.zenmerel.uartlib.chip.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import cn.zenmerel.uartlib.usb.transfer.ControlTransfer;
import cn.zenmerel.uartlib.base.error.SerialErrorType;
import cn.zenmerel.uartlib.base.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.base.gpio.GPIO_Status;
import cn.zenmerel.uartlib.base.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.base.gpio.GpioHelper;
import cn.zenmerel.uartlib.base.other.ChipMasterFrequency;
import cn.zenmerel.uartlib.device.config.DeviceConfig;
import cn.zenmerel.uartlib.device.DeviceConfigFactory;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chip.type.ChipVariant;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Driver for one chip family, bound to an open device's DeviceConfig. This base class drives the
 * ports with the standard USB CDC-ACM class requests (SET_LINE_CODING, SET_CONTROL_LINE_STATE) on
 * each port's control interface, which the chips that present themselves as CDC-ACM devices
 * accept; a chip with its own vendor protocol overrides the serial members. Writes go to the
 * port's bulk OUT endpoint; GPIO members use GpioHelper.
 */
public class ChipDriver {
    private static final int CDC_REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int TIMEOUT = 1000;

    protected DeviceConfig deviceConfig;
    protected IModemStatus modemListener;
    // DTR and RTS per port, as last set: bit 0 DTR, bit 1 RTS (the CDC control line bits)
    private int[] lines = new int[0];

    public DeviceConfig probe(UsbDevice usbDevice, ChipVariant chipType) {
        return DeviceConfigFactory.build(usbDevice, chipType);
    }

    public void attach(DeviceConfig deviceConfig) {
        this.deviceConfig = deviceConfig;
        this.lines = new int[deviceConfig.getSerialCount()];
    }

    public void setModemListener(IModemStatus modemListener) {
        this.modemListener = modemListener;
    }

    public boolean initChip(UsbDeviceConnection connection, UsbDevice usbDevice) {
        return true;
    }

    /**
     * parity: 0 none, 1 odd, 2 even, 3 mark, 4 space; stopBits 2 means two stop bits, otherwise
     * one.
     */
    public boolean setSerialConfig(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, int baudRate,
                                   int dataBit, int stopBit, int parity, boolean needConfigCh347) {
        byte[] lineCoding = new byte[]{(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) (stopBit == 2 ? 2 : 0), (byte) parity, (byte) dataBit};
        return connection.controlTransfer(CDC_REQUEST_TYPE, SET_LINE_CODING, 0, controlInterface(serialNumber),
                lineCoding, lineCoding.length, TIMEOUT) >= 0;
    }

    /** DTR */
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, boolean enable) throws Exception {
        return setLines(connection, serialNumber, 0x01, enable);
    }

    /** RTS */
    public boolean setRts(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, boolean enable) throws Exception {
        return setLines(connection, serialNumber, 0x02, enable);
    }

    private boolean setLines(UsbDeviceConnection connection, int serialNumber, int bit, boolean enable) {
        lines[serialNumber] = enable ? lines[serialNumber] | bit : lines[serialNumber] & ~bit;
        return ControlTransfer.controlOut(connection, SET_CONTROL_LINE_STATE, CDC_REQUEST_TYPE, lines[serialNumber],
                controlInterface(serialNumber), TIMEOUT) >= 0;
    }

    private int controlInterface(int serialNumber) {
        UsbInterface usbInterface = deviceConfig.getInterfaces().get(serialNumber).getInterruptInterface();
        return usbInterface.getId();
    }

    /**
     * Sends the first length bytes of bytes; returns the count sent, or negative on failure or
     * after timeout milliseconds.
     */
    public int writeBytes(UsbDeviceConnection connection, int serialNumber, byte[] bytes, int length, int timeout) throws Exception {
        return connection.bulkTransfer(deviceConfig.getInterfaces().get(serialNumber).getBulkOutEndpoint(), bytes, length, timeout);
    }

    /** Received bulk data is plain serial data, so no chip here needs conversion. */
    public boolean needsConversion() {
        return false;
    }

    public ByteBuffer convertData(byte[] data, int length) {
        return null;
    }

    /** Interrupt-endpoint status; the CDC serial state is not decoded here. */
    public void handleIntData(UsbDeviceConnection connection, int serialNumber, byte[] data, int length) {
    }

    /** Error counts: no driver here decodes line errors, so each count is 0. */
    public int getErrorStatus(int serialNumber, SerialErrorType errorType) {
        return 0;
    }

    /** Break. Not supported. */
    public boolean setBreak(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber, boolean enable) throws Exception {
        return false;
    }

    /** Not supported. */
    public boolean setModemControl(UsbDeviceConnection connection, int serialNumber, boolean enable) {
        return false;
    }

    /** -1: the chip cannot report its baud rate. */
    public int getBaudRate(UsbDeviceConnection connection, UsbDevice usbDevice, int serialNumber) throws Exception {
        return -1;
    }

    /** -1: unsupported. */
    public ChipMasterFrequency getFrequency(UsbDeviceConnection connection) {
        return new ChipMasterFrequency(-1);
    }

    /** Whether the chip has GPIOs. */
    public boolean supportsGpio(UsbDeviceConnection connection) throws Exception {
        return GpioHelper.supportsGpio(deviceConfig);
    }

    /** The GPIO count. */
    public int getGpioCount(UsbDeviceConnection connection) throws Exception {
        return GpioHelper.gpioCount(deviceConfig);
    }

    public GPIO_VALUE readGpioValue(UsbDeviceConnection connection, int index) throws Exception {
        return GpioHelper.readGpioLevel(connection, deviceConfig, index);
    }

    public boolean setGpio(UsbDeviceConnection connection, int index, GPIO_VALUE value) throws Exception {
        return GpioHelper.writeGpioValue(connection, deviceConfig, index, value);
    }

    public boolean setGpioDirection(UsbDeviceConnection connection, int index, boolean enable, GPIO_DIR dir) throws Exception {
        return GpioHelper.setGpioDirection(connection, deviceConfig, index, enable, dir);
    }

    public GPIO_Status getGpioStatus(UsbDeviceConnection connection, int index) throws Exception {
        return GpioHelper.queryGpioStatus(connection, deviceConfig, index);
    }

    public List<GPIO_Status> getGpioStatusList(UsbDeviceConnection connection) throws Exception {
        return GpioHelper.queryAllGpioStatus(connection, deviceConfig);
    }
}
