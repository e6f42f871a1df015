package cn.zenmerel.uartlib.hardware.table;

import cn.zenmerel.uartlib.chip.type.ChipType2;

/**
 * DeviceTracker's read side of ChipTypeTable: null when the VID/PID has no fixed chip variant.
 */
public class ChipTable {
    public static ChipType2 findChip(int vid, int pid) {
        return ChipTypeTable.findChip(vid, pid);
    }
}
