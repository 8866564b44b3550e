/*
 * Mutable 3D float vector with public fields. setXY places a point in the z = 0 plane, and
 * normalize scales the vector to unit length.
 */
package ralrarex.android.m3d4.util3d;

public class Vector3D {

	public float x;
	public float y;
	public float z;
	
	public Vector3D() {
			x = 0f; y = 0f; z = 0f;
	}
	
	public Vector3D(byte b) {
		setXY(0f,0f);
	}
	
	public final float getX() {
		return x;
	}
	
	public final void setXY(float x, float y) {
		this.x = x;
		this.y = y;
		z = 0f;
	}
	
	public final float getY() {
		return y;
	}

	public final void normalize() {
		// A zero vector throws ArithmeticException instead of dividing by a zero length.
		if (x == 0f && y == 0f && z == 0f) {
			throw new ArithmeticException();
		}
		float length = FastMath.squareRoot((x*x+y*y+z*z));
		if (length != 0f) {
			x /= length;
			y /= length;
			z /= length;
		}
	}
	
}
