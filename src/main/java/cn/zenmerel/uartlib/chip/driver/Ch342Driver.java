package cn.zenmerel.uartlib.chip.driver;

/**
 * CH342: nothing here tells this chip's own protocol, so it uses ChipDriver's CDC-ACM requests.
 */
public class Ch342Driver extends ChipDriver {
}
