/*
 * Rounds an int up to the nearest power of two; for example 5 gives 8.
 */
package com.peldevo.library.utils;

public class MathHelpers {
	public static int roundToNextPowerOfTwo(int v) {
		if (v < 1)
			return 1;

		// Decrementing first keeps exact powers: 8 becomes 7, the shifts fill in 7, and adding 1
		// gives 8 again. Inputs above 2^30 overflow to Integer.MIN_VALUE.
		v--;
		v |= v >> 1;
		v |= v >> 2;
		v |= v >> 4;
		v |= v >> 8;
		v |= v >> 16;
		v++;

		return v;
	}
}
