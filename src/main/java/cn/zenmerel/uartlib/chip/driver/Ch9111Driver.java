package cn.zenmerel.uartlib.chip.driver;

/**
 * CH9111: nothing here tells this chip's own protocol, so it uses ChipDriver's CDC-ACM requests.
 */
public class Ch9111Driver extends ChipDriver {
}
