/*
 * Level of one GPIO, read by readGpioValue and written by setGpio.
 */
package cn.zenmerel.uartlib.base.gpio;

public enum GPIO_VALUE {
    LOW,
    HIGH
}
