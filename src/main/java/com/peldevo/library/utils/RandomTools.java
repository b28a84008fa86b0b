/*
 * Shuffles an array in place with the Fisher–Yates method and returns the same array, or null for
 * null input.
 */
package com.peldevo.library.utils;

import java.util.Random;

public class RandomTools {
	public static <T> T[] fisherYatesShuffleArray(T[] ar) {
		if (ar == null)
			return null;

		Random rnd = new Random();

		for (int i = ar.length - 1; i >= 0; i--) {
			// Picks from 0..i inclusive, so each element can stay put and every ordering is
			// equally likely.
			int index = rnd.nextInt(i + 1);
			T a = ar[index];
			ar[index] = ar[i];
			ar[i] = a;
		}

		return ar;
	}
}
