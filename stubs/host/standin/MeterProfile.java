package standin;

/**
 * Register profile of a realistic meter for the stand-ins (UsbMeter, BleMeter): meter() returns a
 * ModbusSlave whose holding registers hold what the app reads from a meter in use. Words are
 * big-endian; a float spans register N (low word) and N+1 (high word) of its IEEE 754 bits; text is
 * ASCII with the two bytes of each register swapped.
 * <ul>
 * <li>0x00 value 6.8612, 0x02 temperature 24.6, 0x04 voltage 10.5 mV, 0x86 voltage (type 6), 0x80
 * battery 87.96</li>
 * <li>0x14/0x15 baud 9600 (low byte, high byte), 0x16 address, 0x17 temperature mode 1 (auto), 0x18
 * manual temperature 25.0, 0x1E-0x26 calibration values 4.00/6.86/9.18, 0x28-0x30 their voltages,
 * 0x32 and 0x34 slope 0.985, 0x3A voltage, 0x49 cell constant code (the type code for 6/7/8, else
 * 0), 0x4C shutdown time 1200 s</li>
 * <li>0x50 type code (1 pH, 2 ORP, 3 ION, 4 DO, 6/7/8 conductivity), 0x73 decimals 2, 0xAA firmware
 * 0x0179 ("1.7.9"), 0xAB-0xAD MAC (last two bytes first), 0xAE-0xB3 hardware type "WP100A-USB"
 * (zero-ended), 0xB4-0xB9 serial number "A23050017"</li>
 * </ul>
 */
public class MeterProfile {
    public static final String MAC = "A4:C1:38:5E:72:0B";
    public static final String HARDWARE_TYPE = "WP100A-USB";
    public static final String SERIAL_NUMBER = "A23050017";

    /** A meter of the given type code answering as slaveId, with MAC. */
    public static ModbusSlave meter(int slaveId, int typeCode) {
        return meter(slaveId, typeCode, MAC);
    }

    /** The same meter with another MAC ("AA:BB:CC:DD:EE:FF"). */
    public static ModbusSlave meter(int slaveId, int typeCode, String mac) {
        ModbusSlave slave = new ModbusSlave(slaveId, 0x100);
        setFloat(slave, 0x00, 6.8612f);
        setFloat(slave, 0x02, 24.6f);
        setFloat(slave, 0x04, 10.5f);
        setFloat(slave, 0x86, 10.5f);
        setFloat(slave, 0x80, 87.96f);
        slave.setRegister(0x14, 0x80);
        slave.setRegister(0x15, 0x25);
        slave.setRegister(0x16, slaveId);
        slave.setRegister(0x17, 1);
        setFloat(slave, 0x18, 25.0f);
        float[] points = {4.00f, 6.86f, 9.18f};
        float[] volts = {171.0f, 0.0f, -130.0f};
        for (int i = 0; i < points.length; i++) {
            setFloat(slave, 0x1E + 2 * i, points[i]);
            setFloat(slave, 0x28 + 2 * i, volts[i]);
        }
        setFloat(slave, 0x32, 0.985f);
        setFloat(slave, 0x34, 0.985f);
        setFloat(slave, 0x3A, 0.0f);
        slave.setRegister(0x49, typeCode >= 6 ? typeCode : 0);
        slave.setRegister(0x4C, 1200);
        slave.setRegister(0x50, typeCode);
        slave.setRegister(0x73, 2);
        slave.setRegister(0xAA, 0x0179);
        String[] octets = mac.split(":");
        for (int i = 0; i < 3; i++) {
            slave.setRegister(0xAD - i, Integer.parseInt(octets[2 * i] + octets[2 * i + 1], 16));
        }
        setText(slave, 0xAE, HARDWARE_TYPE + "\0");
        // The app drops the high byte of the fifth register.
        setText(slave, 0xB4, SERIAL_NUMBER + "\0");
        return slave;
    }

    /** Writes a float over address (low word) and address + 1 (high word). */
    public static void setFloat(ModbusSlave slave, int address, float value) {
        int bits = Float.floatToIntBits(value);
        slave.setRegister(address, bits);
        slave.setRegister(address + 1, bits >>> 16);
    }

    /** Reads the float at address, as setFloat writes it. */
    public static float getFloat(ModbusSlave slave, int address) {
        return Float.intBitsToFloat((slave.getRegister(address + 1) << 16) | slave.getRegister(address));
    }

    /** ASCII text from address on, two characters a register, the second in the high byte. */
    private static void setText(ModbusSlave slave, int address, String text) {
        for (int i = 0; i < text.length(); i += 2) {
            int second = i + 1 < text.length() ? text.charAt(i + 1) : 0;
            slave.setRegister(address + i / 2, (second << 8) | text.charAt(i));
        }
    }
}
