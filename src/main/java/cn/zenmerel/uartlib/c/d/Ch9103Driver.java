package cn.zenmerel.uartlib.c.d;

/**
 * CH9103: nothing here tells this chip's own protocol, so it uses ChipDriver's CDC-ACM requests.
 */
public class Ch9103Driver extends ChipDriver {
}
