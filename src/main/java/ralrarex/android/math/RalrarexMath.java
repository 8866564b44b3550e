/*
 * Static integer helpers: a power of two by repeated doubling, an integer square root, and a
 * point-in-rectangle test.
 */
package ralrarex.android.math;

import ralrarex.android.m3d4.util3d.Vector3D;

public class RalrarexMath {

	private RalrarexMath() {}
	
	private static int[] intBuffer = new int[2];
	private static float[] floatBuffer2 = new float[2];
	private static float[] floatBuffer3 = new float[3];
	
	private static Vector3D origin = new Vector3D((byte)0);
	private static Vector3D scratchVector = new Vector3D();
	private static Vector3D[] scratchVectors = new Vector3D[] {
		new Vector3D(), new Vector3D()
	};
	private static float[] scratchFloats = new float[2];

	// 2^p for p >= 1, otherwise 1
	public static final int powerOfTwo(int p) {
			int result = 1;
			
			if (p > 0) {
				result = 2;
			}
			
			// For p = 3, result starts at 2, and the loop runs for j = 1 and 2, giving 8.
			for (int j = 1; j < p; j++) {
				result *= 2;
			}
			
			return result;
	}
	
	public static final long integerSqrt(long n) {
		long x = 0L;
		if (n != 0L) {
			// Counts up to the first x with x*x >= n, then applies ten Newton steps. For n = 10, x
			// reaches 4, then becomes (4+2)/2 = 3 and stays 3.
			do {
				x++;
			} while (x * x < n);
			for (int j = 0; j < 10; j++) {
				x = (x + (n / x)) / 2L;
			}
		}
		return x;
	}
	
	public static final boolean isInWindow(int x, int y, int cx, int cy) {
		// Bounds are strict: x must lie between cx and cx+28, and y between cy and cy+40, so
		// points on an edge return false.
		return (cx < x) && (x < cx + 28) && (cy < y) && (y < cy+40);
	}
}
