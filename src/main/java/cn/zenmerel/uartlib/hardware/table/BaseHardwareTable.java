package cn.zenmerel.uartlib.hardware.table;

import cn.zenmerel.uartlib.chip.type.ChipType;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The VID/PID pairs the library accepts: every ChipType entry, plus those added by addHardware.
 */
public class BaseHardwareTable {
    private static final Set<Integer> hardware = ConcurrentHashMap.newKeySet();

    static {
        for (ChipType chipType : ChipType.values()) {
            addHardware(chipType.getVid(), chipType.getPid());
        }
    }

    public static void addHardware(int vid, int pid) {
        hardware.add((vid << 16) | pid);
    }

    public static boolean isSupported(int vid, int pid) {
        return hardware.contains((vid << 16) | pid);
    }
}
