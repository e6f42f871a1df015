package cn.zenmerel.uartlib.hardware.table;

import cn.zenmerel.uartlib.chip.type.ChipVariant;

/**
 * DeviceTracker's read side of ChipTypeTable: null when the VID/PID has no fixed chip variant.
 */
public class ChipTable {
    public static ChipVariant findChip(int vid, int pid) {
        return ChipTypeTable.findChip(vid, pid);
    }
}
