package cn.zenmerel.uartlib.chip.driver;

/**
 * CH9101: nothing here tells this chip's own protocol, so it uses ChipDriver's CDC-ACM requests.
 */
public class Ch9101Driver extends ChipDriver {
}
