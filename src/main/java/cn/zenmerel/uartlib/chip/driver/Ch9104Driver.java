package cn.zenmerel.uartlib.chip.driver;

/**
 * CH9104: nothing here tells this chip's own protocol, so it uses ChipDriver's CDC-ACM requests.
 */
public class Ch9104Driver extends ChipDriver {
}
