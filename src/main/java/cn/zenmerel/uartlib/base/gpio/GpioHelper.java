/*
 * Reads and writes the GPIO pins of several USB serial bridge chips through vendor control
 * transfers on an open UsbDeviceConnection. Each operation that talks to the chip first reads its
 * registers, then converts between the chip's per-port bytes and one int in which bit n stands for
 * logical pin n. Chips in the packed group use up to four ports of six bits each. The CH344L,
 * CH344Q and CH347TF use two 8-bit ports, and the remaining types go through the static pinTable,
 * which maps each logical pin to a port and a bit. initGpioTable must run before any call reaches
 * that table, and a CH9103M query can swap one table slot, a change every later call sees.
 */
package cn.zenmerel.uartlib.base.gpio;

import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.chip.type.ChipVariant;
import cn.zenmerel.uartlib.device.config.DeviceConfig;
import cn.zenmerel.uartlib.exception.GPIOException;
import cn.zenmerel.uartlib.usb.transfer.ControlTransfer;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static, so the pin tables are shared by every connection and device in the
 * process.
 */
public class GpioHelper {

    /**
     * Request codes sent as bRequest. The readers and writers below pick one per register group.
     */
    private static final byte QUERY_CMD = 0x5F;
    private static final byte WRITE_ENABLE_CMD = (byte) 0xAA;
    private static final byte WRITE_DIR_CMD = (byte) 0xAC;
    private static final byte WRITE_VALUE_CMD = (byte) 0xAB;
    private static final byte READ_DIR_VALUE_CMD = (byte) 0xA9;
    private static final byte READ_ENABLE_CMD = (byte) 0xAD;
    private static final byte CMD_54 = 0x54;
    private static final byte CMD_5E = 0x5E;
    /**
     * Indexed by toPortIndex. It is null until initGpioTable runs, and slot 14 may be replaced
     * with ch9103mTable at run time.
     */
    private static GpioBank[] pinTable;
    /**
     * Alternate pin map that goes into the CH9103M slot when the first byte of that chip's
     * QUERY_CMD reply is at least 0x50.
     */
    private static GpioBank ch9103mTable;

    /**
     * Single-bit mask. Java keeps only the low five bits of an int shift count, so a bit of 32
     * would give bit 0 again; callers stay below 31.
     */
    private static int bitMask(int bit) {
        return 1 << bit;
    }

    /**
     * Returns the input level of every pin as one int, bit n for logical pin n, and throws
     * GPIOException when a read returns an unexpected length. The chip group decides how many
     * ports are read and where the value byte sits in each reply. The table-driven loop at the end
     * then ORs in the bits found through pinTable.
     */
    private static int readGpioValues(UsbDeviceConnection connect, DeviceConfig deviceConfig)
            throws GPIOException {
        // Port bytes are indexed 1 to 4. Slot 0 is written only on the CH346C_M0 path.
        byte[] pin_Val = new byte[5];
        int i;
        int pinVal;
        ChipVariant type = deviceConfig.getChipType();
        byte[] data = new byte[2];

        // 0xc0 is the standard USB request type for a vendor read from the device. The first byte
        // of the CH9103M reply decides which pin map slot 14 holds from here on.
        if (type == ChipVariant.CHIP_CH9103M) {
            if (ControlTransfer.controlIn(connect, QUERY_CMD, 0xc0, 0x0, 0x0, data) != 0x2)
                throw new GPIOException("getGPIOValue serial transfer control in error#1");
            if (data[0] >= 0x50) {
                pinTable[toPortIndex(ChipVariant.CHIP_CH9103M)] = ch9103mTable;
            }
        }

        // chips that report their GPIOs per port in groups of 6 bits
        boolean isPackE = type == ChipVariant.CHIP_CH9104L ||
                type == ChipVariant.CHIP_CH9114L ||
                type == ChipVariant.CHIP_CH9114F ||
                type == ChipVariant.CHIP_CH9114W ||
                type == ChipVariant.CHIP_CH9111L_MODE0 ||
                type == ChipVariant.CHIP_CH9111L_MODE1 ||
                type == ChipVariant.CHIP_CH346C_M0 ||
                type == ChipVariant.CHIP_CH346C_M1 ||
                type == ChipVariant.CHIP_CH346C_M2;

        if (isPackE) {
            // CH346C_M0 reads only port index 1 and keeps the six low bits of its value byte.
            if (type == ChipVariant.CHIP_CH346C_M0) {
                byte[] tempData = new byte[4];
                if (ControlTransfer.controlIn(connect, READ_DIR_VALUE_CMD, 0xc0, 0x1, 0x0, tempData) != 0x4)
                    throw new GPIOException("getGPIOValue serial transfer control in error#2");
                pinVal = pin_Val[0] = tempData[3];
                pinVal &= 0x3f;
            } else {
                // Ports 0 to 3 are read one at a time, with the port index passed as wValue. Byte
                // 3 of each 4-byte reply is that port's value.
                for (i = 0; i < 4; i++) {
                    byte[] tempData = new byte[4];
                    if (ControlTransfer.controlIn(connect, READ_DIR_VALUE_CMD, 0xc0, i, 0x0, tempData) != 0x4)
                        throw new GPIOException("getGPIOValue serial transfer control in error#2");
                    pin_Val[i + 1] = tempData[3];
                }
                // Packs six bits per port, so the first reply gives bits 0-5, the second bits
                // 6-11, and so on. For example, logical pin 13 is bit 1 of pin_Val[3], since 13 /
                // 6 = 2 selects the third reply and 13 - 12 = 1.
                pinVal = (pin_Val[1] & 0x3F) | ((pin_Val[2] & 0x3F) << 6) | ((pin_Val[3] & 0x3F) << 12) | ((pin_Val[4] & 0x3f) << 18);
            }
        } else if (type == ChipVariant.CHIP_CH344L || type == ChipVariant.CHIP_CH344Q || type == ChipVariant.CHIP_CH347TF) {
            // These three chips return both port values in bytes 2 and 3 of a single 4-byte reply.
            byte[] tempData = new byte[4];
            if (ControlTransfer.controlIn(connect, READ_DIR_VALUE_CMD, 0xc0, 0x0, 0x0, tempData) != 0x4)
                throw new GPIOException("getGPIOValue serial transfer control in error#3");
            pin_Val[1] = tempData[2];
            pin_Val[2] = tempData[3];
            pinVal = 0;
        } else {
            // Other chips must return at least six bytes, and bytes 3 to 5 hold the values of
            // ports 1 to 3.
            byte[] tempData = new byte[8];
            if (ControlTransfer.controlIn(connect, READ_DIR_VALUE_CMD, 0xc0, 0x0, 0x0, tempData) < 6)
                throw new GPIOException("getGPIOValue serial transfer control in error#4");
            pin_Val[1] = tempData[3];
            pin_Val[2] = tempData[4];
            pin_Val[3] = tempData[5];
            pinVal = 0;
        }
        // Port 1 becomes the high byte and port 2 the low byte. For example, port 1 = 0x01 and
        // port 2 = 0x80 give 0x0180, meaning pins 7 and 8 are high.
        if (type == ChipVariant.CHIP_CH344L || type == ChipVariant.CHIP_CH344Q || type == ChipVariant.CHIP_CH347TF) {
            pinVal |= ((pin_Val[1] & 0xff) << 8) | (pin_Val[2] & 0xff);
        } else {
            int count;
            // CH9114F walks 24 positions here, whatever getGpioCount returns.
            if (type == ChipVariant.CHIP_CH9114F) {
                count = 24;
            } else {
                count = deviceConfig.getChipType().getGpioCount();
            }

            for (i = 0; i < count; i++) {
                byte indexHigh;
                byte indexLow;
                // Each table entry gives the port (an index into pin_Val) and the bit of one pin.
                // toPortIndex must name a slot that initGpioTable filled with at least count pins,
                // or this lookup throws.
                indexHigh = (byte) pinTable[toPortIndex(type)].pins[i].port;
                indexLow = (byte) pinTable[toPortIndex(type)].pins[i].bit;
                byte realIndex;
                // CH9102X and CH9101UH leave a gap in logical numbering. For CH9102X, entry 4
                // reports as pin 5 and entry 5 as pin 6, so bit 4 stays clear. CH9101UH shifts the
                // same way from entry 5 on.
                if ((type == ChipVariant.CHIP_CH9102X && i > 3) || (type == ChipVariant.CHIP_CH9101UH && i > 4)) {
                    realIndex = (byte) (i + 1);
                } else {
                    realIndex = (byte) i;
                }
                if ((pin_Val[indexHigh] & bitMask(indexLow)) != 0)
                    pinVal |= bitMask(realIndex);
            }
        }
        return pinVal;
    }

    /**
     * Pin count as the chip type reports it, without the 24-pin override that other methods apply
     * to CH9114F.
     */
    public static int gpioCount(DeviceConfig deviceConfig) {
        return deviceConfig.getChipType().getGpioCount();
    }

    // index into pinTable for the chip type, -1 if it has none
    private static int toPortIndex(ChipVariant type) {
        switch (type) {
            case CHIP_CH342F:
                return 0;
            case CHIP_CH342K:
                return 1;
            case CHIP_CH343GP:
                return 2;
            case CHIP_CH343G_AUTOBAUD:
                return 3;
            case CHIP_CH343K:
                return 4;
            case CHIP_CH343J:
                return 5;
            case CHIP_CH344L:
                return 6;
            case CHIP_CH344Q:
                return 8;
            case CHIP_CH347TF:
                return 9;
            case CHIP_CH9101UH:
                return 10;
            case CHIP_CH9101RY:
                return 11;
            case CHIP_CH9102F:
                return 12;
            case CHIP_CH9102X:
                return 13;
            case CHIP_CH9103M:
                return 14;
            case CHIP_CH9104L:
                return 15;
            case CHIP_CH339W:
                return 17;
            case CHIP_CH9111L_MODE0:
                return 18;
            case CHIP_CH9111L_MODE1:
                return 19;
            case CHIP_CH9114L:
                return 20;
            case CHIP_CH9114W:
                return 21;
            case CHIP_CH9114F:
                return 22;
            case CHIP_CH346C_M0:
                return 23;
            case CHIP_CH346C_M1:
                return 24;
            case CHIP_CH346C_M2:
                return 25;
        }
        // Indexing pinTable with -1 throws ArrayIndexOutOfBoundsException, so unlisted types
        // cannot use the table-driven branches.
        return -1;
    }

    /**
     * Reads the value of every pin, then tests bit no. no is used directly as the bit number, so
     * it follows the logical numbering, including the CH9102X and CH9101UH gaps.
     */
    public static GPIO_VALUE readGpioLevel(UsbDeviceConnection connect, DeviceConfig deviceConfig, int no) throws Exception {
        int status = readGpioValues(connect, deviceConfig);
        if ((status & bitMask((int) no)) != 0) // 返回1高电平
            return GPIO_VALUE.HIGH;
        else
            return GPIO_VALUE.LOW;// 返回0低电平
    }

    /**
     * Location of one pin: port indexes the per-port byte arrays and bit is the position inside
     * that byte. The no-argument form gives port 0, bit 0.
     */
    private static class GpioPin {
        int port;
        int bit;

        public GpioPin() {
            this.port = 0;
            this.bit = 0;
        }

        public GpioPin(int pt, int b) {
            this.port = pt;
            this.bit = b;
        }
    }

    /**
     * One chip's pin list. count matches the number of entries supplied, and pins is null in slots
     * built with count 0.
     */
    private static class GpioBank {
        int count;
        GpioPin pins[];

        public GpioBank(int c, GpioPin[] pn) {
            this.count = c;
            this.pins = pn;
        }
    }

    /**
     * Builds fresh pin maps, one slot per value toPortIndex can return. It must run before any
     * method reaches the table-driven branches. Calling it again puts the default map back in slot
     * 14, undoing any earlier CH9103M swap.
     */
    public static void initGpioTable() {
        pinTable = new GpioBank[26];

        // Entry i is logical pin i. Here pin 0 sits at port 1, bit 1, and pin 6 at port 2, bit 1.
        GpioPin GPIO_CH342T[] = {
                new GpioPin(1, 1),
                new GpioPin(1, 3),
                new GpioPin(1, 2),
                new GpioPin(1, 5),
                new GpioPin(1, 0),
                new GpioPin(1, 6),
                new GpioPin(2, 1),
                new GpioPin(2, 3),
                new GpioPin(2, 2),
                new GpioPin(2, 5),
                new GpioPin(2, 0),
                new GpioPin(2, 6),
        };
        pinTable[0] = new GpioBank(12, GPIO_CH342T);

        // Slots with a null pin array work only while the matching type's loops run zero times.
        // Any pin lookup in them throws NullPointerException.
        pinTable[1] = new GpioBank(0, null);
        pinTable[2] = new GpioBank(0, null);
        pinTable[3] = new GpioBank(0, null);
        pinTable[4] = new GpioBank(0, null);
        pinTable[5] = new GpioBank(0, null);

        // Slots filled by newPinArray hold placeholder entries, each pointing at port 0, bit 0.
        pinTable[6] = new GpioBank(12, newPinArray(12));
        pinTable[7] = new GpioBank(12, newPinArray(12));
        pinTable[8] = new GpioBank(16, newPinArray(16));
        pinTable[9] = new GpioBank(8, newPinArray(8));

        GpioPin GPIO_CH9111L[] = {
                new GpioPin(3, 2),
                new GpioPin(3, 3),
                new GpioPin(1, 3),
                new GpioPin(1, 2),
                new GpioPin(1, 5),
                new GpioPin(2, 4),
        };
        pinTable[10] = new GpioBank(6, GPIO_CH9111L);
        GpioPin GPIO_CH346C_M2[] = {
                new GpioPin(1, 3),
                new GpioPin(3, 3),
                new GpioPin(3, 2),
                new GpioPin(2, 4),
        };
        pinTable[11] = new GpioBank(4, GPIO_CH346C_M2);

        GpioPin GPIO_CH347[] = {
                new GpioPin(2, 1),
                new GpioPin(2, 7),
                new GpioPin(2, 4),
                new GpioPin(2, 6),
                new GpioPin(2, 3),
        };
        pinTable[12] = new GpioBank(5, GPIO_CH347);

        GpioPin GPIO_CH344L[] = {
                new GpioPin(2, 3),
                new GpioPin(2, 5),
                new GpioPin(2, 1),
                new GpioPin(2, 7),
                new GpioPin(3, 0),
                new GpioPin(2, 2),
        };
        pinTable[13] = new GpioBank(6, GPIO_CH344L);

        GpioPin GPIO_CH9114F[] = {
                new GpioPin(1, 3),
                new GpioPin(1, 2),
                new GpioPin(3, 2),
                new GpioPin(2, 6),
                new GpioPin(1, 0),
                new GpioPin(1, 6),
                new GpioPin(2, 3),
                new GpioPin(2, 5),
                new GpioPin(3, 0),
                new GpioPin(2, 2),
                new GpioPin(1, 5),
                new GpioPin(2, 4),
        };
        pinTable[14] = new GpioBank(12, GPIO_CH9114F);

        pinTable[15] = new GpioBank(24, newPinArray(24));
        pinTable[16] = new GpioBank(0, null);
        pinTable[17] = new GpioBank(0, null);
        pinTable[18] = new GpioBank(14, newPinArray(14));
        pinTable[19] = new GpioBank(7, newPinArray(7));
        pinTable[20] = new GpioBank(24, newPinArray(24));
        pinTable[21] = new GpioBank(24, newPinArray(24));
        pinTable[22] = new GpioBank(24, newPinArray(24));
        pinTable[23] = new GpioBank(12, newPinArray(12));
        pinTable[24] = new GpioBank(12, newPinArray(12));
        pinTable[25] = new GpioBank(12, newPinArray(12));

        // Kept outside pinTable until a CH9103M query swaps it into slot 14.
        GpioPin GPIO_CH9103M[] = {
                new GpioPin(1, 3),
                new GpioPin(1, 2),
                new GpioPin(2, 6),
                new GpioPin(2, 0),
                new GpioPin(1, 0),
                new GpioPin(1, 6),
                new GpioPin(2, 3),
                new GpioPin(2, 5),
                new GpioPin(3, 0),
                new GpioPin(2, 2),
                new GpioPin(1, 5),
                new GpioPin(2, 4),
        };
        ch9103mTable = new GpioBank(12, GPIO_CH9103M);
    }

    /**
     * Writes enable and direction: enableVal selects the logical pins to enable, and setVal marks
     * each as output (bit set) or input. It reads the current registers first so that ports are
     * rebuilt from their present bytes. It then sends them with WRITE_ENABLE_CMD, plus
     * WRITE_DIR_CMD for port 3 on table-driven chips. It returns false only for CH342F after its
     * first write, and any failed transfer throws GPIOException.
     */
    private static boolean applyGpioEnable(UsbDeviceConnection connect, DeviceConfig deviceConfig, int enableVal, int setVal) throws GPIOException {
        byte[] pin_Enable = new byte[5];
        byte[] pin_Dir = new byte[5];
        byte[] pin_Val = new byte[5];
        int i;
        boolean result = true;
        ChipVariant type = deviceConfig.getChipType();
        boolean isPackE;
        byte[] data = new byte[2];

        if (type == ChipVariant.CHIP_CH9103M) {
            if (ControlTransfer.controlIn(connect, QUERY_CMD, 0xc0, 0x0, 0x0, data) != 0x2)
                throw new GPIOException("GPIOEnable serial transfer control in error#1");
            if (data[0] >= 0x50) {
                pinTable[toPortIndex(ChipVariant.CHIP_CH9103M)] = ch9103mTable;
            }
        }

        isPackE = type == ChipVariant.CHIP_CH9104L ||
                type == ChipVariant.CHIP_CH9114L ||
                type == ChipVariant.CHIP_CH9114F ||
                type == ChipVariant.CHIP_CH9114W ||
                type == ChipVariant.CHIP_CH9111L_MODE0 ||
                type == ChipVariant.CHIP_CH9111L_MODE1 ||
                type == ChipVariant.CHIP_CH346C_M0 ||
                type == ChipVariant.CHIP_CH346C_M1 ||
                type == ChipVariant.CHIP_CH346C_M2;

        if (isPackE) {
            for (i = 0; i < 4; i++) {
                byte[] tempData = new byte[4];
                // For packed chips, each port's enable sits in byte 1 and its direction in byte 3
                // of a 4-byte READ_ENABLE_CMD reply.
                if (ControlTransfer.controlIn(connect, READ_ENABLE_CMD, 0xc0, i, 0x0, tempData) != 0x4)
                    throw new GPIOException("GPIOEnable serial transfer control in error#2");
                pin_Enable[i + 1] = tempData[1];
                pin_Dir[i + 1] = tempData[3];

                byte[] tempData2 = new byte[4];
                if (ControlTransfer.controlIn(connect, READ_DIR_VALUE_CMD, 0xc0, i, 0x0, tempData2) != 0x4)
                    throw new GPIOException("GPIOEnable serial transfer control in error#3");
                pin_Val[i + 1] = tempData2[3];
            }
        } else {
            byte[] tempData = new byte[4];
            // At least three bytes must come back, holding the enable bytes of ports 1 to 3.
            if (ControlTransfer.controlIn(connect, READ_ENABLE_CMD, 0xc0, 0x0, 0x0, tempData) < 3) {
                throw new GPIOException("GPIOEnable serial transfer control in error#4");
            }
            pin_Enable[1] = tempData[0];
            pin_Enable[2] = tempData[1];
            pin_Enable[3] = tempData[2];
            if (type == ChipVariant.CHIP_CH344L || type == ChipVariant.CHIP_CH344Q || type == ChipVariant.CHIP_CH347TF) {
                byte[] tempData2 = new byte[4];
                if (ControlTransfer.controlIn(connect, READ_DIR_VALUE_CMD, 0xc0, 0x0, 0x0, tempData2) != 0x4)
                    throw new GPIOException("GPIOEnable serial transfer control in error#5");
                // Directions come first, then values: bytes 0-1 are the directions and bytes 2-3
                // the values of ports 1 and 2.
                pin_Dir[1] = tempData2[0];
                pin_Dir[2] = tempData2[1];
                pin_Val[1] = tempData2[2];
                pin_Val[2] = tempData2[3];
            } else {
                byte[] tempData2 = new byte[8];
                if (ControlTransfer.controlIn(connect, READ_DIR_VALUE_CMD, 0xc0, 0x0, 0x0, tempData2) < 6)
                    throw new GPIOException("GPIOEnable serial transfer control in error#6");
                pin_Dir[1] = tempData2[0];
                pin_Dir[2] = tempData2[1];
                pin_Dir[3] = tempData2[2];
                pin_Val[1] = tempData2[3];
                pin_Val[2] = tempData2[4];
                pin_Val[3] = tempData2[5];
            }
        }


        int count;
        if (type == ChipVariant.CHIP_CH9114F) {
            count = 24;
        } else {
            count = type.getGpioCount();
        }

        if (isPackE) {
            for (i = 0; i < count; i++) {
                byte indexHigh;
                // CH346C_M0 takes its request from bit 6 upward and builds port slot 0. For
                // example, i = 0 tests bit 6 of enableVal and sets bit 0 of pin_Enable[0].
                if (type == ChipVariant.CHIP_CH346C_M0) {
                    if ((enableVal & bitMask(i + 6)) != 0) {
                        pin_Enable[0] |= bitMask(i % 6);
                        if ((setVal & bitMask(i + 6)) != 0) {
                            pin_Dir[0] |= bitMask(i % 6);
                        } else {
                            pin_Dir[0] &= ~bitMask(i % 6);
                        }
                    }
                } else {
                    // Other packed chips put pin i in port slot i / 6 + 1 at bit i % 6. A pin
                    // whose enable bit is clear keeps the bytes read for it rather than being
                    // disabled.
                    indexHigh = (byte) ((i / 6) + 1);
                    if ((enableVal & bitMask(i)) != 0) {
                        pin_Enable[indexHigh] |= bitMask(i % 6);
                        if ((setVal & bitMask(i)) != 0) {
                            pin_Dir[indexHigh] |= bitMask(i % 6);
                        } else {
                            pin_Dir[indexHigh] &= ~bitMask(i % 6);
                        }

                        // Each time an enabled CH9114F pin is handled, bits 3 and 4 of its port
                        // are cleared from both enable and direction if either is set as output.
                        // Those positions are therefore written as disabled inputs.
                        if ((type == ChipVariant.CHIP_CH9114F)
                                && ((pin_Dir[indexHigh] & ((bitMask(3)) | (bitMask(4)))) != 0)) {
                            pin_Enable[indexHigh] &= ~((bitMask(3)) | (bitMask(4)));
                            pin_Dir[indexHigh] &= ~((bitMask(3)) | (bitMask(4)));
                        }
                    }
                }
            }
            if (type == ChipVariant.CHIP_CH346C_M0) {
                // 0x40 is the standard USB request type for a vendor write to the device. The
                // index carries enable in the low byte and direction in the high byte. The value
                // 0x10 is the same port selector the loop below uses for i = 1.
                if (ControlTransfer.controlOut(connect, WRITE_ENABLE_CMD, 0x40, 0x10, (short) ((pin_Enable[0] | (pin_Dir[0] << 8))), 2000) < 0) {
                    throw new GPIOException("GPIOEnable serial transfer control out error#1");
                }
            } else {
                for (i = 0; i < 4; i++) {
                    // One write per port, with the port index in the upper nibble of wValue (0x00,
                    // 0x10, 0x20, 0x30). Masking the enable byte stops its sign extension from
                    // spilling into the direction byte.
                    if (ControlTransfer.controlOut(connect, WRITE_ENABLE_CMD, 0x40, (short) (i << 4), (short) ((pin_Enable[i + 1] & 0xff) | (pin_Dir[i + 1] << 8)), 2000) < 0) {
                        throw new GPIOException("GPIOEnable serial transfer control out error#1");
                    }
                }
            }
        } else {
            // These chips map pin i to bit i of port 2 and pin i + 8 to bit i of port 1, the same
            // 16-bit layout used when reading. Unlike the packed branch, a clear enable bit here
            // disables the pin.
            if (type == ChipVariant.CHIP_CH344L || type == ChipVariant.CHIP_CH344Q || type == ChipVariant.CHIP_CH347TF) {
                for (i = 0; i < type.getGpioCount(); i++) {
                    if ((enableVal & bitMask(i)) != 0) {
                        pin_Enable[2] |= bitMask(i);
                        if ((setVal & bitMask(i)) != 0) {
                            pin_Dir[2] |= bitMask(i);
                        } else {
                            pin_Dir[2] &= ~bitMask(i);
                        }
                    } else {
                        pin_Enable[2] &= ~bitMask(i);
                    }

                    if ((enableVal & bitMask(i + 8)) != 0) {
                        pin_Enable[1] |= bitMask(i);
                        if ((setVal & bitMask(i + 8)) != 0) {
                            pin_Dir[1] |= bitMask(i);
                        } else {
                            pin_Dir[1] &= ~bitMask(i);
                        }
                    } else {
                        pin_Enable[1] &= ~bitMask(i);
                    }
                }
                // Port 1 travels in wValue and port 2 in wIndex, each as enable in the low byte
                // and direction in the high byte.
                if (ControlTransfer.controlOut(connect, WRITE_ENABLE_CMD, 0x40, (short) ((pin_Enable[1] & 0xff) | (pin_Dir[1] << 8)), (short) ((pin_Enable[2] & 0xff) | (pin_Dir[2] << 8)), 2000) < 0) {
                    throw new GPIOException("GPIOEnable serial transfer control out error#2");
                }
            } else {
                for (i = 0; i < type.getGpioCount(); i++) {
                    byte indexHigh;
                    byte indexLow;
                    // Same table lookup and logical-number gap as in readGpioValues, so bit
                    // realIndex of the request lands on the mapped port and bit.
                    indexHigh = (byte) pinTable[toPortIndex(type)].pins[i].port;
                    indexLow = (byte) pinTable[toPortIndex(type)].pins[i].bit;
                    byte realIndex;
                    if ((type == ChipVariant.CHIP_CH9102X && i > 3) || (type == ChipVariant.CHIP_CH9101UH && i > 4)) {
                        realIndex = (byte) (i + 1);
                    } else {
                        realIndex = (byte) i;
                    }
                    if ((enableVal & bitMask(realIndex)) != 0) {
                        pin_Enable[indexHigh] |= bitMask(indexLow);
                        if ((setVal & bitMask(realIndex)) != 0) {
                            pin_Dir[indexHigh] |= bitMask(indexLow);
                        } else {
                            pin_Dir[indexHigh] &= ~bitMask(indexLow);
                        }
                    } else {
                        pin_Enable[indexHigh] &= ~bitMask(indexLow);
                    }
                }

                // Ports 1 and 2 go in one WRITE_ENABLE_CMD request, and port 3 follows in a
                // separate WRITE_DIR_CMD request.
                if (ControlTransfer.controlOut(connect, WRITE_ENABLE_CMD, 0x40, (short) ((pin_Enable[1] & 0xff) | (pin_Dir[1] << 8)), (short) ((pin_Enable[2] & 0xff) | (pin_Dir[2] << 8)), 2000) < 0) {
                    throw new GPIOException("GPIOEnable serial transfer control out error#3");
                }
                // CH342F stops after the first write and reports false, so port 3 is never sent
                // for it.
                if (type == ChipVariant.CHIP_CH342F) {
                    return false;
                }
                // Port 3 packs direction low and value high into wValue, with its enable in
                // wIndex. The value byte is the one read earlier, so levels go back unchanged.
                if (ControlTransfer.controlOut(connect, WRITE_DIR_CMD, 0x40, (short) ((pin_Dir[3] & 0xff) | (pin_Val[3] << 8)), (short) (pin_Enable[3]), 2000) < 0) {
                    throw new GPIOException("GPIOEnable serial transfer control out error#4");
                }
            }
        }
        return result;
    }

    /**
     * Drives one output pin. The pin must already be enabled and set as output, or GPIOException
     * is thrown before anything is written. Only bitMask(no) is passed as the mask, so
     * setGpioValueBits changes just that pin even though setValue carries the levels read for all
     * pins.
     */
    public static boolean writeGpioValue(UsbDeviceConnection connect, DeviceConfig deviceConfig, int no, GPIO_VALUE value) throws GPIOException {
        GPIO_All_Status status = readGpioRegisters(connect, deviceConfig);
        int enableValue = status.getGPIOEnable();
        int dirValue = status.getGPIODir();
        int setValue = status.getGPIOVal();

        if ((enableValue & bitMask(no)) == 0) {
            throw new GPIOException("this gpio isn't enabled");
        }
        if ((bitMask(no) & dirValue) == 0) {
            throw new GPIOException("this gpio's dir isn't out");
        }
        if (value == GPIO_VALUE.HIGH) {
            setValue |= bitMask(no);
        } else {
            setValue &= ~bitMask(no);
        }

        return setGpioValueBits(connect, deviceConfig,
                bitMask(no), setValue);
    }

    /**
     * Changes one pin's enable and direction while passing every other pin's bits as just read. In
     * the packed-chip path a pin with enable false is left as read, while the other paths clear
     * its enable bit.
     */
    public static boolean setGpioDirection(UsbDeviceConnection connect, DeviceConfig deviceConfig, int no, boolean enable, GPIO_DIR dir) throws GPIOException {
        GPIO_All_Status status = readGpioRegisters(connect, deviceConfig);
        int enableValue = status.getGPIOEnable();
        int dirValue = status.getGPIODir();
        if (enable) {
            enableValue |= bitMask(no);
        } else {
            enableValue &= ~bitMask(no);
        }

        if (dir == GPIO_DIR.OUT) {
            dirValue |= bitMask(no);
        } else {
            dirValue &= ~bitMask(no);
        }

        return applyGpioEnable(connect, deviceConfig, enableValue, dirValue);
    }

    /**
     * Status of a single pin, taken from one full register read. no is the logical pin number.
     */
    public static GPIO_Status queryGpioStatus(UsbDeviceConnection connect, DeviceConfig deviceConfig, int no) throws GPIOException {
        GPIO_All_Status status = readGpioRegisters(connect, deviceConfig);
        int enableValue = status.getGPIOEnable();
        int dirValue = status.getGPIODir();
        int setValue = status.getGPIOVal();

        boolean enable = (enableValue & bitMask((int) no)) != 0;
        GPIO_DIR dir = GPIO_DIR.IN;
        if ((dirValue & bitMask((int) no)) != 0)
            dir = GPIO_DIR.OUT;
        GPIO_VALUE value = GPIO_VALUE.LOW;
        if ((setValue & bitMask((int) no)) != 0)
            value = GPIO_VALUE.HIGH;
        return new GPIO_Status(no, enable, dir, value);
    }

    /**
     * Builds one status per pin, numbered with the same gap as the readers. For example, six
     * CH9102X pins give the numbers 0, 1, 2, 3, 5, 6.
     */
    public static List<GPIO_Status> queryAllGpioStatus(UsbDeviceConnection connect, DeviceConfig deviceConfig) throws GPIOException {
        GPIO_All_Status status = readGpioRegisters(connect, deviceConfig);
        int no = 0;
        ChipVariant type = deviceConfig.getChipType();
        int enableValue = status.getGPIOEnable();
        int dirValue = status.getGPIODir();
        int setValue = status.getGPIOVal();
        List<GPIO_Status> RetList = new ArrayList<>();
        int count;
        int Ps_no;
        if (type == ChipVariant.CHIP_CH9114F) {
            count = 24;
        } else {
            count = type.getGpioCount();
        }
        for (no = 0; no < count; no++) {
            if ((type == ChipVariant.CHIP_CH9102X && no >= 4) || (type == ChipVariant.CHIP_CH9101UH && no >= 5)) {
                Ps_no = no + 1;
            } else {
                Ps_no = no;
            }

            boolean enable = (enableValue & bitMask((int) Ps_no)) != 0;
            GPIO_DIR dir = GPIO_DIR.IN;
            if ((dirValue & bitMask((int) Ps_no)) != 0)
                dir = GPIO_DIR.OUT;
            GPIO_VALUE value = GPIO_VALUE.LOW;
            if ((setValue & bitMask((int) Ps_no)) != 0)
                value = GPIO_VALUE.HIGH;

            RetList.add(new GPIO_Status(Ps_no, enable, dir, value));
        }
        return RetList;
    }

    /**
     * Sets output levels: setDirValue is a mask of logical pins to change and setValue holds their
     * new levels. A pin changes only when it is in the mask and currently both enabled and an
     * output. pin_to_set collects those bits per port and is sent alongside the value bytes. The
     * register read and the CH342F early false return match applyGpioEnable.
     */
    private static boolean setGpioValueBits(UsbDeviceConnection connect, DeviceConfig deviceConfig, int setDirValue, int setValue) throws GPIOException {
        byte[] pin_Enable = new byte[5];
        byte[] pin_Dir = new byte[5];
        byte[] pin_Val = new byte[5];
        byte[] pin_to_set = new byte[5];
        int i;
        boolean result = true;
        ChipVariant type = deviceConfig.getChipType();
        boolean isPackE;
        byte[] data = new byte[2];

        if (type == ChipVariant.CHIP_CH9103M) {
            if (ControlTransfer.controlIn(connect, QUERY_CMD, 0xc0, 0x0, 0x0, data) != 0x2)
                throw new GPIOException("setGPIOValue serial transfer control in error#1");
            if (data[0] >= 0x50) {
                pinTable[toPortIndex(ChipVariant.CHIP_CH9103M)] = ch9103mTable;
            }
        }

        isPackE = type == ChipVariant.CHIP_CH9104L ||
                type == ChipVariant.CHIP_CH9114L ||
                type == ChipVariant.CHIP_CH9114F ||
                type == ChipVariant.CHIP_CH9114W ||
                type == ChipVariant.CHIP_CH9111L_MODE0 ||
                type == ChipVariant.CHIP_CH9111L_MODE1 ||
                type == ChipVariant.CHIP_CH346C_M0 ||
                type == ChipVariant.CHIP_CH346C_M1 ||
                type == ChipVariant.CHIP_CH346C_M2;

        if (isPackE) {
            for (i = 0; i < 4; i++) {
                byte[] tempData = new byte[4];
                if (ControlTransfer.controlIn(connect, READ_ENABLE_CMD, 0xc0, i, 0x0, tempData) != 0x4)
                    throw new GPIOException("setGPIOValue serial transfer control in error#2");
                pin_Enable[i + 1] = tempData[1];
                pin_Dir[i + 1] = tempData[3];

                byte[] tempData2 = new byte[4];
                if (ControlTransfer.controlIn(connect, READ_DIR_VALUE_CMD, 0xc0, i, 0x0, tempData2) != 0x4)
                    throw new GPIOException("setGPIOValue serial transfer control in error#3");
                pin_Val[i + 1] = tempData2[3];
            }
        } else {
            byte[] tempData = new byte[4];
            if (ControlTransfer.controlIn(connect, READ_ENABLE_CMD, 0xc0, 0x0, 0x0, tempData) < 3) {
                throw new GPIOException("setGPIOValue serial transfer control in error#4");
            }
            pin_Enable[1] = tempData[0];
            pin_Enable[2] = tempData[1];
            pin_Enable[3] = tempData[2];
            if (type == ChipVariant.CHIP_CH344L || type == ChipVariant.CHIP_CH344Q || type == ChipVariant.CHIP_CH347TF) {
                byte[] tempData2 = new byte[4];
                if (ControlTransfer.controlIn(connect, READ_DIR_VALUE_CMD, 0xc0, 0x0, 0x0, tempData2) != 0x4)
                    throw new GPIOException("setGPIOValue serial transfer control in error#5");
                pin_Dir[1] = tempData2[0];
                pin_Dir[2] = tempData2[1];
                pin_Val[1] = tempData2[2];
                pin_Val[2] = tempData2[3];
            } else {
                byte[] tempData2 = new byte[8];
                if (ControlTransfer.controlIn(connect, READ_DIR_VALUE_CMD, 0xc0, 0x0, 0x0, tempData2) < 6)
                    throw new GPIOException("setGPIOValue serial transfer control in error#6");
                pin_Dir[1] = tempData2[0];
                pin_Dir[2] = tempData2[1];
                pin_Dir[3] = tempData2[2];
                pin_Val[1] = tempData2[3];
                pin_Val[2] = tempData2[4];
                pin_Val[3] = tempData2[5];
            }
        }

        // Starts empty on each call. Bits are added only for pins that pass both checks below.
        pin_to_set[4] = 0;
        pin_to_set[3] = 0;
        pin_to_set[2] = 0;
        pin_to_set[1] = 0;

        int count;
        if (type == ChipVariant.CHIP_CH9114F) {
            count = 24;
        } else {
            count = type.getGpioCount();
        }

        if (isPackE) {
            for (i = 0; i < count; i++) {
                byte indexHigh;

                // The CH346C_M0 branch rereads port 1's enable and direction on each pass and acts
                // only when bit 6 or 7 of setDirValue is set. Its results go to pin_to_set[2] and
                // pin_Val[2], which are sent with port selector 0x10.
                if (type == ChipVariant.CHIP_CH346C_M0) {
                    byte[] tempData = new byte[4];
                    if (ControlTransfer.controlIn(connect, READ_ENABLE_CMD, 0xc0, 0x1, 0x0, tempData) != 0x4)
                        throw new GPIOException("setGPIOValue serial transfer control in error#6");
                    pin_Enable[2] = tempData[1];
                    pin_Dir[2] = tempData[3];


                    if ((setDirValue & 0xC0) == 0) {
                        continue;
                    }
                    if ((pin_Enable[2] & 3) != 0 && (pin_Dir[2] & 3) != 0) {
                        pin_to_set[2] |= (setDirValue >> 6);
                        if ((setValue & bitMask(i + 6)) != 0) {
                            pin_Val[2] |= bitMask(i);
                        } else {
                            pin_Val[2] &= ~bitMask(i);
                        }
                    }
                } else {
                    // Pin i maps to port slot i / 6 + 1, bit i % 6. For example, pin 8 is bit 2 of
                    // slot 2.
                    indexHigh = (byte) ((i / 6) + 1);
                    if ((setDirValue & bitMask(i)) != 0) {
                        if ((pin_Enable[indexHigh] & bitMask(i % 6)) != 0 && (pin_Dir[indexHigh] & bitMask(i % 6)) != 0) {
                            pin_to_set[indexHigh] |= bitMask(i % 6);
                            if ((setValue & bitMask(i)) != 0) {
                                pin_Val[indexHigh] |= bitMask(i % 6);
                            } else {
                                pin_Val[indexHigh] &= ~bitMask(i % 6);
                            }
                        }
                    }
                }
            }
            if (type == ChipVariant.CHIP_CH346C_M0) {
                if (ControlTransfer.controlOut(connect, WRITE_VALUE_CMD, 0x40, 0x10, (short) (pin_to_set[2] + ((short) pin_Val[2] << 8)), 2000) < 0) {
                    throw new GPIOException("setGPIOValue serial transfer control out error#1");
                }
            } else {
                for (i = 0; i < 4; i++) {
                    // Value is the port selector, and index holds the mask in the low byte and the
                    // levels in the high byte. All four ports are written, even those whose mask
                    // is zero.
                    if (ControlTransfer.controlOut(connect, WRITE_VALUE_CMD, 0x40, (short) (i << 4), (short) (pin_to_set[i + 1] + ((short) pin_Val[i + 1] << 8)), 2000) < 0) {
                        throw new GPIOException("setGPIOValue serial transfer control out error#1");
                    }
                }
            }

        } else {
            if (type == ChipVariant.CHIP_CH344L || type == ChipVariant.CHIP_CH344Q || type == ChipVariant.CHIP_CH347TF) {
                // Fixed at eight bits per port here, regardless of getGpioCount. Bit i + 8 of the
                // request goes to port 1.
                for (i = 0; i < 8; i++) {
                    if ((setDirValue & bitMask(i)) != 0) {
                        if ((pin_Enable[2] & bitMask(i)) != 0 && (pin_Dir[2] & bitMask(i)) != 0) {
                            pin_to_set[2] |= bitMask(i);
                            if ((setValue & bitMask(i)) != 0) {
                                pin_Val[2] |= bitMask(i);
                            } else {
                                pin_Val[2] &= ~bitMask(i);
                            }
                        }
                    }

                    if ((setDirValue & bitMask(i + 8)) != 0) {
                        if ((pin_Enable[1] & bitMask(i)) != 0 && (pin_Dir[1] & bitMask(i)) != 0) {
                            pin_to_set[1] |= bitMask(i);
                            if ((setValue & bitMask(i + 8)) != 0) {
                                pin_Val[1] |= bitMask(i);
                            } else {
                                pin_Val[1] &= ~bitMask(i);
                            }
                        }
                    }
                }
                // Port 1 goes in wValue and port 2 in wIndex, each with the change mask in the low
                // byte and the levels in the high byte.
                if (ControlTransfer.controlOut(connect, WRITE_VALUE_CMD, 0x40,
                        (short) ((pin_to_set[1] & 0xff) + ((short) pin_Val[1] << 8)),
                        (short) ((pin_to_set[2] & 0xff) + ((short) pin_Val[2] << 8)), 2000) < 0) {
                    throw new GPIOException("setGPIOValue serial transfer control out error#2");
                }
            } else {
                for (i = 0; i < type.getGpioCount(); i++) {
                    byte indexHigh;
                    byte indexLow;
                    indexHigh = (byte) pinTable[toPortIndex(type)].pins[i].port;
                    indexLow = (byte) pinTable[toPortIndex(type)].pins[i].bit;
                    byte realIndex;
                    if ((type == ChipVariant.CHIP_CH9102X && i > 3) || (type == ChipVariant.CHIP_CH9101UH && i > 4)) {
                        realIndex = (byte) (i + 1);
                    } else {
                        realIndex = (byte) i;
                    }

                    if ((setDirValue & bitMask(realIndex)) != 0) {
                        if ((pin_Enable[indexHigh] & bitMask(indexLow)) != 0 && (pin_Dir[indexHigh] & bitMask(indexLow)) != 0) {
                            pin_to_set[indexHigh] |= bitMask(indexLow);
                            if ((setValue & bitMask(realIndex)) != 0) {
                                pin_Val[indexHigh] |= bitMask(indexLow);
                            } else {
                                pin_Val[indexHigh] &= ~bitMask(indexLow);
                            }
                        }
                    }
                }
                // Same layout as for the 16-bit chips: ports 1 and 2 in one WRITE_VALUE_CMD
                // request.
                if (ControlTransfer.controlOut(connect, WRITE_VALUE_CMD, 0x40, (short) ((pin_to_set[1] & 0xff) + ((short) pin_Val[1] << 8)), (short) ((pin_to_set[2] & 0xff) + ((short) pin_Val[2] << 8)), 2000) < 0) {
                    throw new GPIOException("setGPIOValue serial transfer control out error#3");
                }
                if (type == ChipVariant.CHIP_CH342F) {
                    return false;
                }
                // Port 3 is written back with its read direction and enable, plus any new levels.
                if (ControlTransfer.controlOut(connect, WRITE_DIR_CMD, 0x40, (short) (pin_Dir[3] + ((short) pin_Val[3] << 8)), (short) pin_Enable[3], 2000) < 0) {
                    throw new GPIOException("setGPIOValue serial transfer control out error#4");
                }
            }
        }
        return result;

    }

    /**
     * Reads the supportGPIO flag of the chip type; nothing is sent to the device.
     */
    public static boolean supportsGpio(DeviceConfig deviceConfig) {
        return deviceConfig.getChipType().supportGPIO;
    }

    /**
     * Placeholder pins, each at port 0, bit 0.
     */
    private static GpioPin[] newPinArray(int count) {
        GpioPin[] pins = new GpioPin[count];
        for (int i = 0; i < count; i++) {
            pins[i] = new GpioPin();
        }
        return pins;
    }

    /**
     * Reads the enable, direction and value registers and returns them as three ints, using the
     * same logical numbering as readGpioValues. The public status, write and direction methods all
     * start here.
     */
    private static GPIO_All_Status readGpioRegisters(UsbDeviceConnection connect, DeviceConfig deviceConfig) throws GPIOException {
        byte[] pinEnable = new byte[5];
        byte[] pinDir = new byte[5];
        byte[] pinVal = new byte[5];
        byte[] data = new byte[8];

        ChipVariant type = deviceConfig.getChipType();
        // The query runs only for CH9103M. The second test can read data because, for that type,
        // the first condition has already filled it.
        if (type == ChipVariant.CHIP_CH9103M && ControlTransfer.controlIn(connect, QUERY_CMD, 0xc0, 0x0, 0x0, data) != 0x2) {
            throw new GPIOException("queryAllGPIOStatus serial transfer control in error#1");
        } else if (type == ChipVariant.CHIP_CH9103M && data[0] >= 0x50) {
            pinTable[toPortIndex(ChipVariant.CHIP_CH9103M)] = ch9103mTable;
        }

        int count;
        int Ps_no;
        int index;
        boolean isPackE = type == ChipVariant.CHIP_CH9104L ||
                type == ChipVariant.CHIP_CH9114L ||
                type == ChipVariant.CHIP_CH9114F ||
                type == ChipVariant.CHIP_CH9114W ||
                type == ChipVariant.CHIP_CH9111L_MODE0 ||
                type == ChipVariant.CHIP_CH9111L_MODE1 ||
                type == ChipVariant.CHIP_CH346C_M0 ||
                type == ChipVariant.CHIP_CH346C_M1 ||
                type == ChipVariant.CHIP_CH346C_M2;

        if (isPackE) {
            for (index = 0; index < 4; index++) {
                byte[] tempData = new byte[4];
                if (ControlTransfer.controlIn(connect, READ_ENABLE_CMD, 0xc0, index, 0x0, tempData) != 0x4)
                    throw new GPIOException("queryAllGPIOStatus serial transfer control in error#2");
                pinEnable[index + 1] = tempData[1];
                pinDir[index + 1] = tempData[3];

                byte[] tempData2 = new byte[4];
                if (ControlTransfer.controlIn(connect, READ_DIR_VALUE_CMD, 0xc0, index, 0x0, tempData2) != 0x4)
                    throw new GPIOException("queryAllGPIOStatus serial transfer control in error#3");
                pinVal[index + 1] = tempData2[3];
            }
        } else {
            byte[] tempData = new byte[4];
            if (ControlTransfer.controlIn(connect, READ_ENABLE_CMD, 0xc0, 0x0, 0x0, tempData) < 3) {
                throw new GPIOException("queryAllGPIOStatus serial transfer control in error#4");
            }
            pinEnable[1] = tempData[0];
            pinEnable[2] = tempData[1];
            pinEnable[3] = tempData[2];
            if (type == ChipVariant.CHIP_CH344L || type == ChipVariant.CHIP_CH344Q || type == ChipVariant.CHIP_CH347TF) {
                byte[] tempData2 = new byte[4];
                if (ControlTransfer.controlIn(connect, READ_DIR_VALUE_CMD, 0xc0, 0x0, 0x0, tempData2) != 0x4)
                    throw new GPIOException("queryAllGPIOStatus serial transfer control in error#5");
                pinDir[1] = tempData2[0];
                pinDir[2] = tempData2[1];
                pinVal[1] = tempData2[2];
                pinVal[2] = tempData2[3];
            } else {
                byte[] tempData2 = new byte[8];
                if (ControlTransfer.controlIn(connect, READ_DIR_VALUE_CMD, 0xc0, 0x0, 0x0, tempData2) < 6)
                    throw new GPIOException("queryAllGPIOStatus serial transfer control in error#6");
                pinDir[1] = tempData2[0];
                pinDir[2] = tempData2[1];
                pinDir[3] = tempData2[2];
                pinVal[1] = tempData2[3];
                pinVal[2] = tempData2[4];
                pinVal[3] = tempData2[5];
            }
        }

        int enable, dir, val;
        if (isPackE) {
            // Six bits per port over four ports, so at most 24 logical pins.
            enable = (pinEnable[1] & 0x3f) | ((pinEnable[2] & 0x3f) << 6) | ((pinEnable[3] & 0x3f) << 12) | ((pinEnable[4] & 0x3f) << 18);
            dir = (pinDir[1] & 0x3f) | ((pinDir[2] & 0x3f) << 6) | ((pinDir[3] & 0x3f) << 12) | ((pinDir[4] & 0x3f) << 18);
            val = ((pinVal[1] & 0x3f) | ((pinVal[2] & 0x3f) << 6) | ((pinVal[3] & 0x3f) << 12) | ((pinVal[4] & 0x3f) << 18));
            return new GPIO_All_Status(enable, dir, val);
        } else {
            if (type == ChipVariant.CHIP_CH344L || type == ChipVariant.CHIP_CH344Q || type == ChipVariant.CHIP_CH347TF) {
                // Port 1 is the high byte and port 2 the low byte, as in readGpioValues.
                enable = ((pinEnable[1] & 0xff) << 8) | (pinEnable[2] & 0xff);
                dir = ((pinDir[1] & 0xff) << 8) | (pinDir[2] & 0xff);
                val = ((pinVal[1] & 0xff) << 8) | (pinVal[2] & 0xff);
                return new GPIO_All_Status(enable, dir, val);
            } else {
                enable = 0;
                dir = 0;
                val = 0;
                // Table-driven types gather each pin's bit from its mapped port. Bits for pins not
                // listed in the table stay 0 in all three ints.
                for (count = 0; count < type.getGpioCount(); count++) {
                    byte portIndex = (byte) pinTable[toPortIndex(type)].pins[count].port;
                    byte pinIndex = (byte) pinTable[toPortIndex(type)].pins[count].bit;
                    if ((type == ChipVariant.CHIP_CH9102X && count > 3) || (type == ChipVariant.CHIP_CH9101UH && count >= 5)) {
                        Ps_no = count + 1;
                    } else {
                        Ps_no = count;
                    }
                    if ((pinEnable[portIndex] & bitMask(pinIndex)) != 0) {
                        enable |= bitMask(Ps_no);
                    }
                    if ((pinDir[portIndex] & bitMask(pinIndex)) != 0) {
                        dir |= bitMask(Ps_no);
                    }
                    if ((pinVal[portIndex] & bitMask(pinIndex)) != 0) {
                        val |= bitMask(Ps_no);
                    }
                }
                return new GPIO_All_Status(enable, dir, val);
            }
        }
    }


}
