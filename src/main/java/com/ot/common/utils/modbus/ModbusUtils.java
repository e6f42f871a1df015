package com.ot.common.utils.modbus;

public class ModbusUtils {
	public static float GetFloat(int low, int high) {
		int signBit = high / (1 << 15);
		int high_ = high % (1 << 15);
		// An exponent field of 0 (zero and subnormals) has exponent -126 and no leading 1.
		int exponentBit = Math.max(high_ / (1 << 7) - 127, -126);

		int highMantissaBit = high_ % (1 << 7);
		float mantissa = (high_ < (1 << 7) ? 0.0f : 1.0f) + (highMantissaBit * (1 << 16) + low) / (float) (1 << 23);

		float r1 = (float) Math.pow(-1, signBit);
		float r2 = (float) Math.pow(2, exponentBit);
		return r1 * r2 * mantissa;
	}
}
