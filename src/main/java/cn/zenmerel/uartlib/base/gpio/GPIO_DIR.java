/*
 * Direction of one GPIO, used by GPIO_Status and ChipDriver.setGpioDirection.
 */
package cn.zenmerel.uartlib.base.gpio;

public enum GPIO_DIR {
    IN,
    OUT
}
