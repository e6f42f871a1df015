package cn.zenmerel.uartlib.chip.driver;

/**
 * CH9102: nothing here tells this chip's own protocol, so it uses ChipDriver's CDC-ACM requests.
 */
public class Ch9102Driver extends ChipDriver {
}
