package cn.zenmerel.uartlib.c.d;

/**
 * CH9143: nothing here tells this chip's own protocol, so it uses ChipDriver's CDC-ACM requests.
 */
public class Ch9143Driver extends ChipDriver {
}
