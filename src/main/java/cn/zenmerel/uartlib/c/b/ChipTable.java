package cn.zenmerel.uartlib.c.b;

import cn.zenmerel.uartlib.chip.type.ChipType2;
import cn.zenmerel.uartlib.hardware.table.ChipTypeTable;

/**
 * DeviceTracker's read side of ChipTypeTable: null when the VID/PID has no fixed chip variant.
 */
public class ChipTable {
    public static ChipType2 findChip(int vid, int pid) {
        return ChipTypeTable.findChip(vid, pid);
    }
}
