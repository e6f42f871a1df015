package com.ot.common.utils;

/**
 * Parses the hardware information replies (Modbus function 03, register data from byte 3) that
 * ScanActivity reads over Bluetooth. Same rules as UsbService uses for the wired device.
 */
public class DataParseUtils {

    /**
     * Three nibbles of register 170: bytes 0x01 0x23 give "1.2.3".
     */
    public static String getFirmwareVersion(byte[] data) {
        return (data[3] & 0x0F) + "." + ((data[4] & 0xFF) >> 4) + "." + (data[4] & 0x0F);
    }

    /**
     * Up to 12 ASCII bytes, the two of each register swapped: 'B' 'A' 'D' 'C' gives "ABCD". A zero
     * byte ends the text.
     */
    public static String getHardwareType(byte[] data) {
        StringBuilder buffer = new StringBuilder();
        String tempChar = "";
        for (int i = 0; i < 12; i++) {
            byte aByte = data[i + 3];
            if (aByte == 0) {
                break;
            }
            char ch = (char) (aByte & 0xFF);
            if (i % 2 == 0) {
                tempChar = ch + "";
            } else {
                buffer.append(ch).append(tempChar);
            }
        }
        return buffer.toString();
    }

    /**
     * 10 ASCII bytes, swapped like the hardware type; the byte at 8 is dropped, so 9 characters.
     */
    public static String getHardwareSn(byte[] data) {
        StringBuilder buffer = new StringBuilder();
        String tempChar = "";
        for (int i = 0; i < 10; i++) {
            char ch = (char) (data[i + 3] & 0xFF);
            if (i % 2 == 0) {
                tempChar = i == 8 ? "" : ch + "";
            } else {
                buffer.append(ch).append(tempChar);
            }
        }
        return buffer.toString();
    }
}
