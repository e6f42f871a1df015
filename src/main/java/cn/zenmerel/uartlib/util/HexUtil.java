package cn.zenmerel.uartlib.util;

public class HexUtil {
    /**
     * The first length bytes as space-separated upper-case hex pairs, e.g. "01 03 00".
     */
    public static String toHex(byte[] data, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", data[i]));
        }
        return builder.toString();
    }
}
