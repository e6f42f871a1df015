package cn.zenmerel.uartlib.hardware.table;

import cn.zenmerel.uartlib.chip.type.ChipType2;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Chip variants fixed by VID/PID, so that DeviceTracker needs no detection for them. Empty until
 * addChipType.
 */
public class ChipTypeTable {
    private static final ConcurrentHashMap<Integer, ChipType2> chipTypes = new ConcurrentHashMap<>();

    public static void addChipType(int vid, int pid, ChipType2 chipType2) {
        chipTypes.put((vid << 16) | pid, chipType2);
    }

    public static ChipType2 findChip(int vid, int pid) {
        return chipTypes.get((vid << 16) | pid);
    }
}
