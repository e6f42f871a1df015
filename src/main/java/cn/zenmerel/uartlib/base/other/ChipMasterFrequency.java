package cn.zenmerel.uartlib.base.other;

/**
 * A chip's clock query result: -1 unsupported, -2 read error, otherwise the frequency.
 */
public class ChipMasterFrequency {
    private final int res;

    public ChipMasterFrequency(int res) {
        this.res = res;
    }

    public int getRes() {
        return res;
    }
}
