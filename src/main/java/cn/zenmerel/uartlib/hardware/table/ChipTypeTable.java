package cn.zenmerel.uartlib.hardware.table;

import cn.zenmerel.uartlib.chip.type.ChipVariant;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Chip variants fixed by VID/PID, so that DeviceTracker needs no detection for them. Empty until
 * addChipType.
 */
public class ChipTypeTable {
    private static final ConcurrentHashMap<Integer, ChipVariant> chipTypes = new ConcurrentHashMap<>();

    public static void addChipType(int vid, int pid, ChipVariant chipType) {
        chipTypes.put((vid << 16) | pid, chipType);
    }

    public static ChipVariant findChip(int vid, int pid) {
        return chipTypes.get((vid << 16) | pid);
    }
}
