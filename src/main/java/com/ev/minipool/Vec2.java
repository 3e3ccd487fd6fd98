package com.ev.minipool;

/**
 * Workhorse 2D vector class using integer coordinates.
 */
public final class Vec2 {
	/**
	 * Static pre-generated zero vector.
	 */
	public static final Vec2 ZERO = new Vec2(0, 0);

	/**
	 * The vector coordinates.
	 */
	public int x, y;

	/**
	 * Constructor.
	 */
	public Vec2() {
		x = 0;
		y = 0;
	}

	/**
	 * Constructor.
	 * 
	 * @param a
	 *            x co-ordinate
	 * @param b
	 *            y co-ordinate
	 */
	public Vec2(int a, int b) {
		x = a;
		y = b;
	}

	/**
	 * Copy constructor to a Vec2.
	 * 
	 * @param v
	 *            another copy of the vector
	 */
	public Vec2(Vec2 v) {
		x = v.x;
		y = v.y;
	}

	/**
	 * Add another vector to this one.
	 * 
	 * @param v
	 *            the other vector to add
	 * @return this vector with v vector added to it
	 */
	public final Vec2 add(Vec2 v) {
		// Changes this vector in place and returns it for chaining. Copy first with the copy
		// constructor when the original must stay.
		x += v.x;
		y += v.y;
		return this;
	}

	/**
	 * Subtract another vector from this one.
	 * 
	 * @param v
	 *            the other vector to subtract
	 * @return this vector with v vector subtracted from it
	 */
	public final Vec2 subtract(Vec2 v) {
		x -= v.x;
		y -= v.y;
		return this;
	}

	/**
	 * Test two vectors for equality.
	 * 
	 * @param v
	 *            the vector to compare to
	 * @return true if they are the same, false if not
	 */
	public final boolean isSame(Vec2 v) {
		// Exact integer comparison; ZERO is shared, so no caller may change its fields.
		if (x == v.x && y == v.y) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Generates a string representation of this vector.
	 * 
	 * @return the vector as a string in this form: "(x,y)"
	 */
	public final String toString() {
		StringBuffer result = new StringBuffer();
		result.append("(");
		result.append(x);
		result.append(",");
		result.append(y);
		result.append(")");
		return result.toString();
	}
}
