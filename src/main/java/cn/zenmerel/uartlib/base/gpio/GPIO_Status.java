package cn.zenmerel.uartlib.base.gpio;

/**
 * State of one GPIO: its reported number, enable, direction and level.
 */
public class GPIO_Status {
    private final int no;
    private final boolean enable;
    private final GPIO_DIR dir;
    private final GPIO_VALUE value;

    public GPIO_Status(int no, boolean enable, GPIO_DIR dir, GPIO_VALUE value) {
        this.no = no;
        this.enable = enable;
        this.dir = dir;
        this.value = value;
    }
}
