/*
 * Geometry helpers for touch handling: density scaling of a pixel value, a square hit test around
 * a marker, and an ellipse containment test.
 */
package com.peldevo.library.view;

import android.graphics.Point;

public class ViewUtils {
	public static int getDipFromPx(float densityDensity, int px) {
		// Adding 0.5 before truncation rounds the result; for example 3 px at density 1.5 gives
		// 4.5 + 0.5, which becomes 5.
		return (int) (px * densityDensity + 0.5f);
	}

	public static boolean checkPositionMarkerCollision(Point worldPosition, Point positionMarker, int collisionMargin) {
		// The bounds are strict, so a point exactly collisionMargin away on either axis does not
		// collide.
		if (worldPosition.x > positionMarker.x - collisionMargin && worldPosition.x < positionMarker.x + collisionMargin && worldPosition.y > positionMarker.y - collisionMargin && worldPosition.y < positionMarker.y + collisionMargin) {
			return true;
		}

		return false;
	}
	
	public boolean isPointInsideEllipse(Point point, Point markerCenter, float ellipsHeight, float ellipsWidth){
		// Ellipse inequality with semi-axes ellipsWidth and ellipsHeight; points on the boundary
		// count as outside.
		return (float)(Math.pow(point.x-markerCenter.x, 2)/Math.pow(ellipsWidth, 2))+(float)(Math.pow(point.y-markerCenter.y, 2)/Math.pow(ellipsHeight, 2))<1;
	}
}
