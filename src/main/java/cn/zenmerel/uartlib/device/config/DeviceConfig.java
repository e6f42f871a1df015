/*
 * Holds what the drivers need to reach each serial port of an open device: the list of
 * InterfaceInfo entries and the chip variant. Port numbers used elsewhere are list positions, so
 * ChipDriver looks up port n with getInterfaces().get(n) and sizes its DTR/RTS array from
 * getSerialCount when attach runs. Replacing the list after attach leaves that array at the old
 * size. getInterfaces hands out the list itself, so a caller adding to it changes the count too.
 */
package cn.zenmerel.uartlib.device.config;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import cn.zenmerel.uartlib.chip.type.ChipVariant;

import java.util.ArrayList;

/**
 * A device's serial ports as found by DeviceConfigFactory: one InterfaceInfo per port, in port
 * order, plus the detected chip variant.
 */
public class DeviceConfig {
    private UsbDevice device;
    /**
     * Starts empty, so a config that is never filled in reports zero ports rather than failing on
     * null.
     */
    private ArrayList<InterfaceInfo> interfaces = new ArrayList<>();
    private ChipVariant chipType;

    public void setDevice(UsbDevice device) {
        this.device = device;
    }

    public ArrayList<InterfaceInfo> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(ArrayList<InterfaceInfo> interfaces) {
        this.interfaces = interfaces;
    }

    public ChipVariant getChipType() {
        return chipType;
    }

    public void setChipType(ChipVariant chipType) {
        this.chipType = chipType;
    }

    /**
     * The count is the list size; e.g. a chip with two entries gives 2, so the valid port numbers
     * are 0 and 1.
     */
    public int getSerialCount() {
        return interfaces.size();
    }

    /**
     * The interfaces and endpoints of serial port index.
     */
    public static class InterfaceInfo {
        private final int index;
        /**
         * ChipDriver sends its CDC control requests to this interface's id.
         */
        private UsbInterface interruptInterface;
        private UsbInterface bulkInterface;
        private UsbEndpoint interruptEndpoint;
        private UsbEndpoint bulkInEndpoint;
        private UsbEndpoint bulkOutEndpoint;

        public InterfaceInfo(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public UsbInterface getInterruptInterface() {
            return interruptInterface;
        }

        public void setInterruptInterface(UsbInterface interruptInterface) {
            this.interruptInterface = interruptInterface;
        }

        public UsbInterface getBulkInterface() {
            return bulkInterface;
        }

        public void setBulkInterface(UsbInterface bulkInterface) {
            this.bulkInterface = bulkInterface;
        }

        public UsbEndpoint getInterruptEndpoint() {
            return interruptEndpoint;
        }

        public void setInterruptEndpoint(UsbEndpoint interruptEndpoint) {
            this.interruptEndpoint = interruptEndpoint;
        }

        public UsbEndpoint getBulkInEndpoint() {
            return bulkInEndpoint;
        }

        public void setBulkInEndpoint(UsbEndpoint bulkInEndpoint) {
            this.bulkInEndpoint = bulkInEndpoint;
        }

        public UsbEndpoint getBulkOutEndpoint() {
            return bulkOutEndpoint;
        }

        public void setBulkOutEndpoint(UsbEndpoint bulkOutEndpoint) {
            this.bulkOutEndpoint = bulkOutEndpoint;
        }

        /**
         * The port needs its bulk interface, both bulk endpoints and the interrupt endpoint:
         * ResponseReader reads from the interrupt endpoint and EndpointUtil matches against it.
         */
        public boolean isComplete() {
            // Stops at the first null, so e.g. a port missing only its bulk OUT endpoint returns
            // false.
            return bulkInterface != null && bulkInEndpoint != null && bulkOutEndpoint != null
                    && interruptEndpoint != null;
        }
    }
}
