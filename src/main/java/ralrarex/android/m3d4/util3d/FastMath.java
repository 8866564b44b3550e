/*
 * Float wrappers around Math.sin (taking degrees) and Math.sqrt, narrowing the double results to
 * float.
 */
package ralrarex.android.m3d4.util3d;

public class FastMath {
	
	private FastMath() {}
	
	public static float sinDegrees(float degrees) {
		return (float) Math.sin(Math.toRadians(degrees));
	}
	
	public static float squareRoot(float sqr) {
		return (float) Math.sqrt(sqr);
	}
	
}
