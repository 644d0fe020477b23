package com.xiaomi.appuniverse.util;

public class MathUtils {

	/**
	 * 0x00A00000 is 10 × 1024 × 1024 = 10485760 bytes.
	 */
	private static final long DELTA_10_MB = 0x00A00000L;

	/**
	 * Get a value which is rounded down to a delta-multiple from the specified
	 * size
	 */
	public static long floor(long value, long delta) {
		// Truncates toward zero: floor(25, 10) is 20 and floor(-25, 10) is -20. A delta of zero
		// throws.
		return value / delta * delta;
	}

	public static long floorTo10MB(long value) {
		return floor(value, DELTA_10_MB);
	}

	/**
	 * Returns the negated limit if the value is bigger than the specified limit,
	 * otherwise the value itself
	 */
	public static long limit(long value, long limit) {
		return value > limit ? -limit : value;
	}
}
