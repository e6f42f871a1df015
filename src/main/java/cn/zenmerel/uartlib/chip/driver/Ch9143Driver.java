package cn.zenmerel.uartlib.chip.driver;

/**
 * CH9143: nothing here tells this chip's own protocol, so it uses ChipDriver's CDC-ACM requests.
 */
public class Ch9143Driver extends ChipDriver {
}
