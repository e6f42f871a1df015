package cn.zenmerel.uartlib.chip.driver;

/**
 * CH339: nothing here tells this chip's own protocol, so it uses ChipDriver's CDC-ACM requests.
 */
public class Ch339Driver extends ChipDriver {
}
