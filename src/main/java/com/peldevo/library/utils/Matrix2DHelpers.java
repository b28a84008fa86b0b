/*
 * Maps an integer point through an android.graphics.Matrix and returns the transformed point.
 */
package com.peldevo.library.utils;

import android.graphics.Matrix;
import android.graphics.Point;

public class Matrix2DHelpers {
	public static Point applyMatrixToPoint(Matrix matrix, Point source) {
		float[] pointCoords = { source.x, source.y };
		matrix.mapPoints(pointCoords);

		// The int cast truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
		return new Point((int) pointCoords[0], (int) pointCoords[1]);
	}
}
