/*
 * Checks that Fixed keeps numbers as thousandths in its value field, so new Fixed(180) has value
 * 180000, and that Trig returns sine, cosine and angles in that scale, with angles in degrees
 * measured from the positive x axis towards positive y.
 */
package com.ev.minipool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Fixed-point numbers and the trigonometry the shots and collisions use.
 */
public class FixedTrigTest {
	/**
	 * Sets the raw thousandths directly, so fixed(-1005) stands for -1.005 without going through
	 * the whole-number constructor.
	 */
	private static Fixed fixed(int value) {
		Fixed f = new Fixed(0);
		f.value = value;
		return f;
	}

	@Test
	public void fixedPrintsThreeFractionDigitsAndSign() {
		assertEquals("0.052", Trig.sin(new Fixed(3)).toString());
		// The minus sign shows even when the whole part is zero, as in -0.500.
		assertEquals("-0.500", fixed(-500).toString());
		assertEquals("-1.005", fixed(-1005).toString());
		assertEquals("180.000", new Fixed(180).toString());
	}

	@Test
	public void fixedRoundsHalfAwayFromZero() {
		// 1.500 rounds up to 2 and -1.500 down to -2, while 1.499 and -1.499 stay at 1 and -1.
		assertEquals(2, fixed(1500).round());
		assertEquals(1, fixed(1499).round());
		assertEquals(-2, fixed(-1500).round());
		assertEquals(-1, fixed(-1499).round());
	}

	@Test
	public void fixedBytesKeepValueAndSign() {
		int[] values = { 0, 181000, -45500, 268435455 };
		for (int i = 0; i < values.length; i++) {
			byte[] bytes = fixed(values[i]).toBytes();
			assertEquals(5, bytes.length);
			assertEquals(values[i], Fixed.fromBytes(bytes).value);
		}
	}

	@Test
	public void sineAndCosineInEveryQuadrant() {
		assertEquals(0, Trig.sin(new Fixed(0)).value);
		assertEquals(499, Trig.sin(new Fixed(30)).value);
		assertEquals(1000, Trig.sin(new Fixed(90)).value);
		assertEquals(499, Trig.sin(new Fixed(150)).value);
		assertEquals(-499, Trig.sin(new Fixed(210)).value);
		assertEquals(-1000, Trig.sin(new Fixed(270)).value);
		assertEquals(-499, Trig.sin(new Fixed(-30)).value);
		assertEquals(1000, Trig.cos(new Fixed(0)).value);
		assertEquals(-1000, Trig.cos(new Fixed(180)).value);
		assertEquals(866, Trig.cos(new Fixed(30)).value);
	}

	@Test
	public void distanceAndAngleBetweenPoints() {
		assertEquals(5, Trig.distance(new Vec2(1, 1), new Vec2(4, 5)));
		assertEquals(0, Trig.angleBetween(Vec2.ZERO, new Vec2(10, 0)).value);
		assertEquals(180000, Trig.angleBetween(Vec2.ZERO, new Vec2(-10, 0)).value);
		assertEquals(90000, Trig.angleBetween(Vec2.ZERO, new Vec2(0, 10)).value);
		// Dividing and multiplying by 100 drops the last two digits toward zero, so -30012 would
		// become -30000 and only whole degrees and tenths are compared.
		assertEquals(-30000, Trig.angleBetween(Vec2.ZERO, new Vec2(866, -500)).value / 100 * 100);
		assertEquals(4580, Trig.angleBetween(Vec2.ZERO, new Vec2(997, 80)).value);
		// Two equal points give angle 0 rather than an error.
		assertEquals(0, Trig.angleBetween(Vec2.ZERO, Vec2.ZERO).value);
	}
}
