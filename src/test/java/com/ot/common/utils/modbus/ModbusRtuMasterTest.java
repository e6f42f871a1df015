/*
 * Builds Modbus RTU request frames with ModbusRtuMaster and compares them byte for byte with known
 * frames. Each frame is the slave, the function code, then the address and count or value as
 * big-endian 16-bit words, then the CRC with its low byte first. Each rejection test passes one
 * out-of-range argument and expects ModbusError.
 */
package com.ot.common.utils.modbus;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Request frames against known CRC-16/MODBUS values (low byte first), and the argument checks.
 */
public class ModbusRtuMasterTest {

    private final ModbusRtuMaster master = new ModbusRtuMaster();

    @Test
    public void readHoldingRegisters() throws ModbusError {
        // For example, 0xC4 then 0x0B closes the first frame, so its CRC is 0x0BC4, sent low byte
        // first.
        assertArrayEquals(bytes(0x01, 0x03, 0x00, 0x00, 0x00, 0x02, 0xC4, 0x0B), master.readHoldingRegisters(1, 0x0000, 2));
        assertArrayEquals(bytes(0x11, 0x03, 0x00, 0x6B, 0x00, 0x03, 0x76, 0x87), master.readHoldingRegisters(0x11, 0x006B, 3));
        // slave 0, as the Bluetooth link sends it
        assertArrayEquals(bytes(0x00, 0x03, 0x00, 0x00, 0x00, 0x01, 0x85, 0xDB), master.readHoldingRegister(0, 0x0000));
    }

    @Test
    public void writeSingleRegister() throws ModbusError {
        assertArrayEquals(bytes(0x11, 0x06, 0x00, 0x01, 0x00, 0x03, 0x9A, 0x9B), master.writeSingleRegister(0x11, 0x0001, 3));
        // Slave 0 is accepted for function 06 as it is for 03.
        assertArrayEquals(bytes(0x00, 0x06, 0x00, 0x4F, 0x00, 0x37, 0xF8, 0x1A), master.writeSingleRegister(0, 0x004F, 0x37));
    }

    @Test
    public void writeHoldingRegisters() throws ModbusError {
        // The 0x04 after the count is the byte count: two bytes for each of the two registers.
        assertArrayEquals(bytes(0x11, 0x10, 0x00, 0x01, 0x00, 0x02, 0x04, 0x00, 0x0A, 0x01, 0x02, 0xC6, 0xF0),
                master.writeHoldingRegisters(0x11, 0x0001, 2, new int[]{0x000A, 0x0102}));
    }

    @Test(expected = ModbusError.class)
    public void slaveAbove247IsRejected() throws ModbusError {
        // 248 is one above the largest slave address accepted.
        master.readHoldingRegisters(248, 0, 1);
    }

    @Test(expected = ModbusError.class)
    public void negativeAddressIsRejected() throws ModbusError {
        master.writeSingleRegister(1, -1, 0);
    }

    @Test(expected = ModbusError.class)
    public void readOfMoreThan125RegistersIsRejected() throws ModbusError {
        // 126 is one above the limit of 125 registers per read.
        master.readHoldingRegisters(1, 0, 126);
    }

    @Test(expected = ModbusError.class)
    public void valueAbove16BitsIsRejected() throws ModbusError {
        master.writeSingleRegister(1, 0x18, 0x10000);
    }

    @Test(expected = ModbusError.class)
    public void valuesNotMatchingQuantityAreRejected() throws ModbusError {
        // One value for a quantity of two must fail.
        master.writeHoldingRegisters(1, 0x3A, 2, new int[]{1});
    }

    /**
     * Narrows each int to a byte so frames can be written as unsigned hex; 0xC4, for example,
     * becomes the byte -60.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
