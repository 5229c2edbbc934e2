package oracle.hadoop.loader.database;

import java.math.BigInteger;

/**
 * Non-negative big integer for NumberColumn's shortest-digit conversion of a double (the
 * FloatingDecimal algorithm). Only lshiftMe and normalizeMe change the receiver; every other
 * operation returns a new object, so the powers of five NumberColumn caches stay unchanged.
 */
class FDBigInt
{
  private BigInteger value;

  FDBigInt(int v)
  {
    // the word is unsigned, as in the digit arrays of the algorithm
    value = BigInteger.valueOf(v & 0xFFFFFFFFL);
  }

  FDBigInt(long v)
  {
    // A negative long is read as unsigned by adding 2^64, so -1 becomes 2^64 - 1.
    value = (v >= 0) ? BigInteger.valueOf(v) : BigInteger.valueOf(v).add(BigInteger.ONE.shiftLeft(64));
  }

  FDBigInt(FDBigInt other)
  {
    // Sharing is fine because BigInteger is immutable; later in-place shifts replace the
    // reference.
    value = other.value;
  }

  private FDBigInt(BigInteger v)
  {
    value = v;
  }

  /**
   * Shifts this number left by c bits, in place.
   */
  void lshiftMe(int c)
  {
    if (c < 0)
      throw new IllegalArgumentException("negative shift count");
    value = value.shiftLeft(c);
  }

  /**
   * Shifts this number left, in place, until its highest bit is bit 27 of its top 32-bit word,
   * so that a quotient digit below 10 never needs another word. Returns the shift count, which
   * the caller applies to the dividend and the other values of the same ratio.
   */
  int normalizeMe()
  {
    if (value.signum() == 0)
      throw new IllegalArgumentException("zero value");
    // For example, bitLength 10 shifts by 18 to 28 bits, and bitLength 40 shifts by 20 to 60 bits;
    // either way the top bit is bit 27 of the highest 32-bit word.
    int shift = Math.floorMod(28 - value.bitLength(), 32);
    value = value.shiftLeft(shift);
    return shift;
  }

  FDBigInt mult(int m)
  {
    // m is read as unsigned, like the constructor's int.
    return new FDBigInt(value.multiply(BigInteger.valueOf(m & 0xFFFFFFFFL)));
  }

  FDBigInt mult(FDBigInt other)
  {
    return new FDBigInt(value.multiply(other.value));
  }

  FDBigInt add(FDBigInt other)
  {
    return new FDBigInt(value.add(other.value));
  }

  /**
   * One step of digit generation: returns q = this / S, which must be below 10, and leaves
   * 10 * (this mod S) in this.
   */
  int quoRemIteration(FDBigInt S)
  {
    BigInteger[] qr = value.divideAndRemainder(S.value);
    int q = qr[0].intValue();
    // Both checks are needed because intValue keeps only the low 32 bits of a larger quotient.
    if (qr[0].bitLength() > 4 || q >= 10)
      throw new IllegalStateException("quotient digit out of range: " + qr[0]);
    // The receiver becomes ten times the remainder, ready for the next digit.
    value = qr[1].multiply(BigInteger.TEN);
    return q;
  }

  /**
   * Compares this number with another: negative, zero or positive as this is smaller, equal or
   * larger.
   */
  int cmp(FDBigInt other)
  {
    return value.compareTo(other.value);
  }
}
