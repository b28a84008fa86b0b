/*
 * Does arithmetic on three-component float vectors stored in arrays; only indices 0 to 2 are used,
 * and methods returning void write into their first argument.
 */
package com.peldevo.library.opengl;

/*
 * Float vector helper methods. The first argument receives the result.
 */
public class VectorHelpers {
    
	/**
	 * Right-handed cross product, e.g. (1,0,0)x(0,1,0) gives (0,0,1). Out must be a different
	 * array from a and b, because later lines read components that earlier lines write.
	 */
	public static void cross(float out[], float a[], float b[]) {
		out[0] = a[1] * b[2] - a[2] * b[1];
		out[1] = a[2] * b[0] - a[0] * b[2];
		out[2] = a[0] * b[1] - a[1] * b[0];
	}
    
	public static float dot(float a[], float b[]) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}
	
	public static void sub(float out[], float a[], float b[]) {
		out[0] = a[0] - b[0];
		out[1] = a[1] - b[1];
		out[2] = a[2] - b[2];
	}
	
	public static void add(float out[], float a[], float b[]) {
		out[0] = a[0] + b[0];
		out[1] = a[1] + b[1];
		out[2] = a[2] + b[2];
	}	
	
	public static void mul(float out[], float a[], float scalar) {
		out[0] = scalar * a[0];
		out[1] = scalar * a[1];
		out[2] = scalar * a[2];
	}	
	
	/**
	 * Exact comparison with no tolerance: 0.0 matches -0.0, and a NaN component never matches.
	 */
	public static boolean isEqual(float a[], float b[]) {
	    return ((a[0] == b[0]) && (a[1] == b[1]) && (a[2] == b[2]));
	}
	
}
