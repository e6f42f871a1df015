package standin;

/**
 * Stand-in meter core: a plain Modbus RTU slave over an array of 16-bit holding registers. It stands
 * for the meter's firmware behind the USB serial cable and the Bluetooth link. handle() takes one
 * request frame and computes the reply from the request and the registers: function 03 (read
 * holding registers), 06 (write single register) and 16 (write multiple registers). A frame for
 * another slave address or with a bad CRC gets no reply (null); an unknown function or a register
 * range outside the array gets an exception reply (code 01 or 02).
 */
public class ModbusSlave {
    private final int slaveId;
    private final int[] registers;

    public ModbusSlave(int slaveId, int registerCount) {
        this.slaveId = slaveId;
        this.registers = new int[registerCount];
    }

    public synchronized int getRegister(int address) {
        return registers[address];
    }

    public synchronized void setRegister(int address, int value) {
        registers[address] = value & 0xFFFF;
    }

    public synchronized byte[] handle(byte[] request) {
        if (request == null || request.length < 4 || (request[0] & 0xFF) != slaveId) {
            return null;
        }
        int len = request.length;
        if (crc(request, len - 2) != ((request[len - 2] & 0xFF) | ((request[len - 1] & 0xFF) << 8))) {
            return null;
        }
        int function = request[1] & 0xFF;
        if (function == 0x03 && len == 8) {
            int start = word(request, 2);
            int count = word(request, 4);
            if (count < 1 || count > 125 || start + count > registers.length) {
                return exception(function, 0x02);
            }
            byte[] pdu = new byte[2 + count * 2];
            pdu[0] = (byte) function;
            pdu[1] = (byte) (count * 2);
            for (int i = 0; i < count; i++) {
                pdu[2 + i * 2] = (byte) (registers[start + i] >> 8);
                pdu[3 + i * 2] = (byte) registers[start + i];
            }
            return frame(pdu);
        }
        if (function == 0x06 && len == 8) {
            int address = word(request, 2);
            if (address >= registers.length) {
                return exception(function, 0x02);
            }
            registers[address] = word(request, 4);
            byte[] pdu = new byte[5];
            System.arraycopy(request, 1, pdu, 0, 5);
            return frame(pdu);
        }
        if (function == 0x10 && len >= 9 && len == 9 + (request[6] & 0xFF)) {
            int start = word(request, 2);
            int count = word(request, 4);
            if (count < 1 || count > 123 || (request[6] & 0xFF) != count * 2) {
                return exception(function, 0x03);
            }
            if (start + count > registers.length) {
                return exception(function, 0x02);
            }
            for (int i = 0; i < count; i++) {
                registers[start + i] = word(request, 7 + i * 2);
            }
            byte[] pdu = new byte[5];
            System.arraycopy(request, 1, pdu, 0, 5);
            return frame(pdu);
        }
        return exception(function, 0x01);
    }

    private byte[] exception(int function, int code) {
        return frame(new byte[]{(byte) (function | 0x80), (byte) code});
    }

    /** Prefixes the slave address and appends the CRC, low byte first. */
    private byte[] frame(byte[] pdu) {
        byte[] reply = new byte[pdu.length + 3];
        reply[0] = (byte) slaveId;
        System.arraycopy(pdu, 0, reply, 1, pdu.length);
        int crc = crc(reply, pdu.length + 1);
        reply[pdu.length + 1] = (byte) crc;
        reply[pdu.length + 2] = (byte) (crc >> 8);
        return reply;
    }

    private static int word(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
    }

    /** Modbus CRC-16: initial 0xFFFF, reflected polynomial 0xA001. */
    public static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
