package cn.zenmerel.uartlib.base.gpio;

/**
 * Enable, direction and level of all GPIOs, one bit per reported GPIO number.
 */
public class GPIO_All_Status {
    private final int enable;
    private final int dir;
    private final int value;

    public GPIO_All_Status(int enable, int dir, int value) {
        this.enable = enable;
        this.dir = dir;
        this.value = value;
    }

    public int getGPIOEnable() {
        return enable;
    }

    public int getGPIODir() {
        return dir;
    }

    public int getGPIOVal() {
        return value;
    }
}
