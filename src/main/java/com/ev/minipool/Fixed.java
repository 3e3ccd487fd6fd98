/*
 * Integer-backed fixed-point arithmetic. Most operations change value in place and return this, so
 * calls can be chained, while copy() gives an independent instance. toBytes and fromBytes carry
 * the value through a five-byte sign-and-magnitude encoding.
 */
package com.ev.minipool;

/**
 * Fixed-point number with three decimal digits (value is stored multiplied by 1000).
 */
public final class Fixed
{
  public Fixed(int whole)
  {
    setWhole(whole);
  }

  public Fixed(Fixed copyFrom)
  {
    copyFrom(copyFrom);
  }

  public int value;

  private Fixed copyFrom(Fixed copyFrom)
  {
    this.value = copyFrom.value;
    return this;
  }

  /**
   * whole times 1000 must fit in an int, so whole must stay within about ±2147483.
   */
  public final Fixed setWhole(int whole)
  {
    value = whole * 1000;
    return this;
  }

  public final Fixed addWhole(int whole)
  {
    value += whole * 1000;
    return this;
  }

  public final Fixed copy()
  {
    return new Fixed(this);
  }

  public final Fixed subtractWhole(int whole)
  {
    value -= whole * 1000;
    return this;
  }

  public final Fixed subtract(Fixed number)
  {
    value -= number.value;
    return this;
  }

  public final Fixed multiply(int times)
  {
    value *= times;
    return this;
  }

  /**
   * The argument is rounded to a whole number first, so 1.500 multiplyBy 2.600 multiplies 1500 by
   * 3, giving 4.500.
   */
  public final Fixed multiplyBy(Fixed number)
  {
    return multiply(number.round());
  }

  /**
   * Integer division truncates toward zero, and dividing by zero throws ArithmeticException.
   */
  public final Fixed divide(int by)
  {
    value /= by;
    return this;
  }

  /**
   * Rounds half away from zero: 2500 gives 3, -2500 gives -3, and 2499 gives 2.
   */
  public final int round()
  {
    int absolute;
    int sign;

    absolute = value;
    sign = 1;

    if (value < 0)
    {
      absolute = -value;
      sign = -1;
    }

    if ((absolute % 1000) >= 500)
      return sign * ((absolute / 1000) + 1);
    else
      return sign * (absolute / 1000);
  }

  // Packs the absolute value into 7-bit groups; bit 0x40 of the last byte marks a negative value.
  public final byte[] toBytes()
  {
    int absValue = value;

    if (value < 0)
      absValue = -value;

    byte[] result = new byte[5];

    result[0] = (byte)(absValue % 0x80);
    result[1] = (byte)((absValue >> 7) % 0x80);
    result[2] = (byte)((absValue >> 14) % 0x80);
    result[3] = (byte)((absValue >> 21) % 0x80);
    // A non-negative int shifted right by 28 leaves at most three bits, so bit 0x40 of the last
    // byte is free for the sign flag.
    result[4] = (byte)((absValue >> 28) % 0x80);

    if (absValue != value)
      result[4] |= 0x40;

    return result;
  }

  public static Fixed fromBytes(byte[] bytes)
  {
    int assumedValue = (bytes[0]) +
                       (bytes[1] << 7) +
                       (bytes[2] << 14) +
                       (bytes[3] << 21) +
                       ((bytes[4] & 0x40) << 28);

    // Group bytes hold 0 to 127, so a last byte above 0x3F means the sign flag is set.
    if (bytes[4] > 0x3F)
      assumedValue = -assumedValue;

    Fixed v = new Fixed(0);
    v.value = assumedValue;

    return v;
  }

  public final String toString()
  {
    // Fraction digits are zero-padded by adding 1000 and dropping the leading 1, so -1250 prints
    // "-1.250" and 5 prints "0.005".
    return new StringBuffer().append(value < 0 ? "-" : "").append(Math.abs(value / 1000)).append(".").append(String.valueOf(1000 + Math.abs(value) % 1000).substring(1)).toString();
  }
}
