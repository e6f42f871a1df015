package cn.zenmerel.uartlib.chip.driver;

/**
 * CH344: nothing here tells this chip's own protocol, so it uses ChipDriver's CDC-ACM requests.
 */
public class Ch344Driver extends ChipDriver {
}
