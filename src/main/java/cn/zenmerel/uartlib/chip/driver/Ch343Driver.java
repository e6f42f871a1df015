package cn.zenmerel.uartlib.chip.driver;

/**
 * CH343: nothing here tells this chip's own protocol, so it uses ChipDriver's CDC-ACM requests.
 */
public class Ch343Driver extends ChipDriver {
}
