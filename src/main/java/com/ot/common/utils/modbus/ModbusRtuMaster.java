/*
 * Each public builder checks its arguments with check and checkValue, throwing ModbusError before
 * any bytes are built. It then passes the function code and the big-endian data bytes to frame,
 * which puts the slave and function in front and the CRC at the end.
 */
package com.ot.common.utils.modbus;

/**
 * Builds Modbus RTU request frames: slave, function, data, CRC-16/MODBUS low byte first.
 * Slave 0 (broadcast) is allowed; the Bluetooth meter answers to it.
 */
public class ModbusRtuMaster {

    /**
     * 03 Read Holding Registers: quantity 1 to 125.
     */
    public byte[] readHoldingRegisters(int slave, int startAddress, int quantity) throws ModbusError {
        // Example: slave 1, start 0, quantity 3 gives 01 03 00 00 00 03 followed by the CRC bytes
        // 05 CB.
        check(slave, startAddress, quantity, 125);
        return frame(slave, 0x03, new byte[]{
                (byte) (startAddress >> 8), (byte) startAddress, (byte) (quantity >> 8), (byte) quantity});
    }

    public byte[] readHoldingRegister(int slave, int address) throws ModbusError {
        return readHoldingRegisters(slave, address, 1);
    }

    /**
     * 06 Write Single Register: value 0 to 0xFFFF.
     */
    public byte[] writeSingleRegister(int slave, int address, int value) throws ModbusError {
        // Quantity is fixed at 1 here, so check only tests the slave and address ranges.
        check(slave, address, 1, 1);
        checkValue(value);
        return frame(slave, 0x06, new byte[]{
                (byte) (address >> 8), (byte) address, (byte) (value >> 8), (byte) value});
    }

    /**
     * 16 Write Multiple Registers: quantity 1 to 123, one value 0 to 0xFFFF per register.
     */
    public byte[] writeHoldingRegisters(int slave, int startAddress, int quantity, int[] values) throws ModbusError {
        check(slave, startAddress, quantity, 123);
        if (values == null || values.length != quantity) {
            throw new ModbusError(ModbusErrorType.ModbusInvalidArgumentError, "values do not match quantity " + quantity);
        }
        // Four bytes of address and quantity, one byte count, then two bytes per register;
        // quantity 2 gives 9 data bytes.
        byte[] data = new byte[5 + quantity * 2];
        data[0] = (byte) (startAddress >> 8);
        data[1] = (byte) startAddress;
        data[2] = (byte) (quantity >> 8);
        data[3] = (byte) quantity;
        // The byte count fits in one byte because quantity is at most 123, so the count is at most
        // 246.
        data[4] = (byte) (quantity * 2);
        for (int i = 0; i < quantity; i++) {
            checkValue(values[i]);
            data[5 + i * 2] = (byte) (values[i] >> 8);
            data[6 + i * 2] = (byte) values[i];
        }
        return frame(slave, 0x10, data);
    }

    private static void check(int slave, int address, int quantity, int maxQuantity) throws ModbusError {
        if (slave < 0 || slave > 247) {
            throw new ModbusError(ModbusErrorType.ModbusInvalidArgumentError, "slave " + slave);
        }
        if (address < 0 || address > 0xFFFF) {
            throw new ModbusError(ModbusErrorType.ModbusInvalidArgumentError, "address " + address);
        }
        // The last test keeps the block inside the 16-bit address space: address 0xFFFF allows
        // only quantity 1.
        if (quantity < 1 || quantity > maxQuantity || address + quantity > 0x10000) {
            throw new ModbusError(ModbusErrorType.ModbusInvalidArgumentError, "quantity " + quantity);
        }
    }

    private static void checkValue(int value) throws ModbusError {
        if (value < 0 || value > 0xFFFF) {
            throw new ModbusError(ModbusErrorType.ModbusInvalidArgumentError, "value " + value);
        }
    }

    private static byte[] frame(int slave, int function, byte[] data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = (byte) slave;
        frame[1] = (byte) function;
        System.arraycopy(data, 0, frame, 2, data.length);
        // The CRC covers slave, function and data, that is every byte but the two kept free at the
        // end.
        int crc = crc16(frame, frame.length - 2);
        // Low byte first, unlike the big-endian addresses and values in the data.
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    /**
     * CRC-16/MODBUS: start 0xFFFF, reflected polynomial 0xA001.
     */
    static int crc16(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                // In each of the 8 shifts per byte, 0xA001 is XORed in when the bit shifted out is
                // 1.
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }
}
