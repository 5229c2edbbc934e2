/*
 * Converts loader input of many kinds (text, strings, raw bytes, ints, longs, floats, doubles,
 * booleans and BigDecimals) into the byte form of an Oracle NUMBER and checks it against the
 * column's precision and scale. parse picks a converter by input type: ints and longs are encoded
 * directly into base-100 bytes, floats and doubles are turned into decimal digits by dtoa using
 * powers of five from a shared cache, and text goes through BigDecimal and its decimal string.
 * Most converters build bytes in per-instance scratch buffers and copy the used part into a new
 * NUMBER. parse keeps only that NUMBER's bytes in the inherited value field, which the typed
 * getters decode again. SmallIntegerCache is a separate lookup of shared NUMBERs for magnitudes
 * below 1024, and minFitType maps a precision and scale to the smallest input type able to hold
 * the column's values.
 */
package oracle.hadoop.loader.database;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.core.lmx.CoreException;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.sql.NUMBER;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Text;

public class NumberColumn extends DBColumn
{
  private final static Log LOG = LogFactory.getLog(NumberColumn.class);

  private static final int LNXSGNBT = 128;
  private static final byte LNXDIGS = 20;
  private static final byte LNXEXPBS = 64;
  private static final int LNXEXPMX = LNXSGNBT - 1;
  /**
   * Holds the 255 powers of one hundred from 1e254 down to 1e-254: entry i is 10^(254 - 2i), so
   * entry 127 is 1.0, 126 is 100 and 128 is 0.01. The float and double encoders search it for the
   * smallest entry not below a value, which fixes the value's base-100 exponent.
   */
  static final double factorTable[] =
  { 1D * 1e254, 1D * 1e252, 1D * 1e250, 1D * 1e248, 1D * 1e246,
    1D * 1e244, 1D * 1e242, 1D * 1e240, 1D * 1e238, 1D * 1e236,
    1D * 1e234, 1D * 1e232, 1D * 1e230, 1D * 1e228, 1D * 1e226,
    1D * 1e224, 1D * 1e222, 1D * 1e220, 1D * 1e218, 1D * 1e216,
    1D * 1e214, 1D * 1e212, 1D * 1e210, 1D * 1e208, 1D * 1e206,
    1D * 1e204, 1D * 1e202, 1D * 1e200, 1D * 1e198, 1D * 1e196,
    1D * 1e194, 1D * 1e192, 1D * 1e190, 1D * 1e188, 1D * 1e186,
    1D * 1e184, 1D * 1e182, 1D * 1e180, 1D * 1e178, 1D * 1e176,
    1D * 1e174, 1D * 1e172, 1D * 1e170, 1D * 1e168, 1D * 1e166,
    1D * 1e164, 1D * 1e162, 1D * 1e160, 1D * 1e158, 1D * 1e156,
    1D * 1e154, 1D * 1e152, 1D * 1e150, 1D * 1e148, 1D * 1e146,
    1D * 1e144, 1D * 1e142, 1D * 1e140, 1D * 1e138, 1D * 1e136,
    1D * 1e134, 1D * 1e132, 1D * 1e130, 1D * 1e128, 1D * 1e126,
    1D * 1e124, 1D * 1e122, 1D * 1e120, 1D * 1e118, 1D * 1e116,
    1D * 1e114, 1D * 1e112, 1D * 1e110, 1D * 1e108, 1D * 1e106,
    1D * 1e104, 1D * 1e102, 1D * 1e100, 1D * 1e98, 1D * 1e96,
    1D * 1e94, 1D * 1e92, 1D * 1e90, 1D * 1e88, 1D * 1e86,
    1D * 1e84, 1D * 1e82, 1D * 1e80, 1D * 1e78, 1D * 1e76,
    1D * 1e74, 1D * 1e72, 1D * 1e70, 1D * 1e68, 1D * 1e66,
    1D * 1e64, 1D * 1e62, 1D * 1e60, 1D * 1e58, 1D * 1e56,
    1D * 1e54, 1D * 1e52, 1D * 1e50, 1D * 1e48, 1D * 1e46,
    1D * 1e44, 1D * 1e42, 1D * 1e40, 1D * 1e38, 1D * 1e36,
    1D * 1e34, 1D * 1e32, 1D * 1e30, 1D * 1e28, 1D * 1e26,
    1D * 1e24, 1D * 1e22, 1D * 1e20, 1D * 1e18, 1D * 1e16,
    1D * 1e14, 1D * 1e12, 1D * 1e10, 1D * 1e8, 1D * 1e6,
    1D * 1e4, 1D * 1e2, 1D * 1e0, 1D * 1e-2, 1D * 1e-4,
    1D * 1e-6, 1D * 1e-8, 1D * 1e-10, 1D * 1e-12, 1D * 1e-14,
    1D * 1e-16, 1D * 1e-18, 1D * 1e-20, 1D * 1e-22, 1D * 1e-24,
    1D * 1e-26, 1D * 1e-28, 1D * 1e-30, 1D * 1e-32, 1D * 1e-34,
    1D * 1e-36, 1D * 1e-38, 1D * 1e-40, 1D * 1e-42, 1D * 1e-44,
    1D * 1e-46, 1D * 1e-48, 1D * 1e-50, 1D * 1e-52, 1D * 1e-54,
    1D * 1e-56, 1D * 1e-58, 1D * 1e-60, 1D * 1e-62, 1D * 1e-64,
    1D * 1e-66, 1D * 1e-68, 1D * 1e-70, 1D * 1e-72, 1D * 1e-74,
    1D * 1e-76, 1D * 1e-78, 1D * 1e-80, 1D * 1e-82, 1D * 1e-84,
    1D * 1e-86, 1D * 1e-88, 1D * 1e-90, 1D * 1e-92, 1D * 1e-94,
    1D * 1e-96, 1D * 1e-98, 1D * 1e-100, 1D * 1e-102, 1D * 1e-104,
    1D * 1e-106, 1D * 1e-108, 1D * 1e-110, 1D * 1e-112, 1D * 1e-114,
    1D * 1e-116, 1D * 1e-118, 1D * 1e-120, 1D * 1e-122, 1D * 1e-124,
    1D * 1e-126, 1D * 1e-128, 1D * 1e-130, 1D * 1e-132, 1D * 1e-134,
    1D * 1e-136, 1D * 1e-138, 1D * 1e-140, 1D * 1e-142, 1D * 1e-144,
    1D * 1e-146, 1D * 1e-148, 1D * 1e-150, 1D * 1e-152, 1D * 1e-154,
    1D * 1e-156, 1D * 1e-158, 1D * 1e-160, 1D * 1e-162, 1D * 1e-164,
    1D * 1e-166, 1D * 1e-168, 1D * 1e-170, 1D * 1e-172, 1D * 1e-174,
    1D * 1e-176, 1D * 1e-178, 1D * 1e-180, 1D * 1e-182, 1D * 1e-184,
    1D * 1e-186, 1D * 1e-188, 1D * 1e-190, 1D * 1e-192, 1D * 1e-194,
    1D * 1e-196, 1D * 1e-198, 1D * 1e-200, 1D * 1e-202, 1D * 1e-204,
    1D * 1e-206, 1D * 1e-208, 1D * 1e-210, 1D * 1e-212, 1D * 1e-214,
    1D * 1e-216, 1D * 1e-218, 1D * 1e-220, 1D * 1e-222, 1D * 1e-224,
    1D * 1e-226, 1D * 1e-228, 1D * 1e-230, 1D * 1e-232, 1D * 1e-234,
    1D * 1e-236, 1D * 1e-238, 1D * 1e-240, 1D * 1e-242, 1D * 1e-244,
    1D * 1e-246, 1D * 1e-248, 1D * 1e-250, 1D * 1e-252, 1D * 1e-254
  };

  /**
   * Layout of an IEEE double: 53 significant bits counting the hidden leading bit, so the exponent
   * field starts at bit 52 (expShift), fractHOB is that hidden bit, fractMask keeps the 52 stored
   * fraction bits and expBias is the exponent bias.
   */
  private static final int MANTISSA_SIZE = 53;
  private static final int expShift = MANTISSA_SIZE - 1;
  private static final long fractHOB = (1L << expShift);
  private static final long fractMask = (0x000fffffffffffffL);
  private static final int expBias = 1023;
  /**
   * Range of binary exponents for which dtoa tries its long-arithmetic fast path for integral
   * values.
   */
  private static final int maxSmallBinExp = 62;
  private static final int minSmallBinExp = (-(63 / 3));
  /**
   * Exponent field of 1.0; OR-ing fraction bits into it yields a double in [1, 2) with the same
   * mantissa, which dtoa uses to estimate the decimal exponent.
   */
  private static final long expOne = ((long) (expBias)) << expShift;
  /**
   * Masks used by countBits: the top byte, the sign bit and the low seven bytes.
   */
  private static final long highbyte = 0xff00000000000000L;
  private static final long highbit = 0x8000000000000000L;
  private static final long lowbytes = ~highbyte;

  /**
   * 5^0 through 5^13, each of which fits in an int; multPow52, big5pow and the int branch of dtoa
   * index it directly.
   */
  private static final int small5pow[] =
  { 1, 5, 5 * 5, 5 * 5 * 5, 5 * 5 * 5 * 5, 5 * 5 * 5 * 5 * 5,
    5 * 5 * 5 * 5 * 5 * 5, 5 * 5 * 5 * 5 * 5 * 5 * 5, 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5,
    5 * 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5, 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5,
    5 * 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5, 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5,
    5 * 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5 * 5
  };

  /**
   * 5^0 through 5^26, each of which fits in a long; used by big5pow, the long branch of dtoa and
   * the fast path's divisor 10^j = 5^j * 2^j.
   */
  private static final long long5pow[] =
  { 1L, 5L, 25L, 125L, 625L, 3125L, 15625L, 78125L, 390625L, 1953125L,
    9765625L, 48828125L, 244140625L, 1220703125L, 6103515625L,
    30517578125L, 152587890625L, 762939453125L, 3814697265625L,
    19073486328125L, 95367431640625L, 476837158203125L,
    2384185791015625L, 11920928955078125L, 59604644775390625L,
    298023223876953125L, 1490116119384765625L
  };

  /**
   * n5bits[i] is the number of bits needed to hold 5^i, for example 7 for 125; dtoa adds these to
   * bit counts to decide whether int, long or FDBigInt arithmetic is wide enough.
   */
  private static final int n5bits[] =
  { 0, 3, 5, 7, 10, 12, 14, 17, 19, 21, 24, 26, 28, 31, 33, 35, 38,
    40, 42, 45, 47, 49, 52, 54, 56, 59, 61
  };

  private static final boolean SLOW_CONVERSIONS = true;

  private static final boolean DEBUG = false;

  /**
   * Lazily filled cache of FDBigInt powers of five indexed by exponent; it is replaced by a longer
   * copy when a higher power is needed, and all writes happen while holding m5Pow. Being volatile
   * lets the unlocked read in big5pow see the latest array reference.
   */
  private static volatile FDBigInt b5p[];

  /**
   * Returns 5^p from the cache, computing and storing it on a miss. Small exponents come straight
   * from the int and long tables; larger ones are split into two halves whose powers are
   * multiplied, so the cache also fills in with those intermediate powers.
   */
  private static FDBigInt big5pow(int p)
  {
    FDBigInt res;
    if (p < 0)
      throw new RuntimeException("Assertion botch: negative power of 5");
    // Unlocked fast path; the same test is repeated under the lock because another thread may have
    // stored the entry or replaced the array in the meantime.
    if (b5p != null && b5p.length > p && b5p[p] != null)
      return b5p[p];
    else
    {
      synchronized (m5Pow)
      {
        if (b5p != null && b5p.length > p && b5p[p] != null)
          return b5p[p];
        else if (b5p == null)
          b5p = new FDBigInt[p + 1];
        else if (b5p.length <= p)
        {
          // Grow to exactly p + 1 slots, keeping every entry already computed.
          FDBigInt[] temp = new FDBigInt[p + 1];
          System.arraycopy(b5p, 0, temp, 0, b5p.length);
          b5p = temp;
        }

        if (b5p[p] != null)
        {
          res = b5p[p];
        }
        else if (p < small5pow.length)
        {
          res = new FDBigInt(small5pow[p]);
          b5p[p] = res;
        }
        else if (p < long5pow.length)
        {
          res = new FDBigInt(long5pow[p]);
          b5p[p] = res;
        }
        else
        {
          // Split p so that 5^p = 5^q0 * 5^q1; for p = 30 both halves are 15, which is past
          // small5pow, so 5^15 comes from long5pow through the recursive call. The recursion
          // reenters the monitor already held, which Java monitors allow.
          int q0 = p >> 1;
          int q1 = p - q0;
          FDBigInt r0 = b5p[q0];
          if (r0 == null)
          {
            r0 = big5pow(q0);
          }
          if (q1 < small5pow.length)
          {
            res = r0.mult(small5pow[q1]);
          }
          else
          {
            FDBigInt r1 = b5p[q1];
            if (r1 == null)
            {
              r1 = big5pow(q1);
            }
            res = r0.mult(r1);
          }
          b5p[p] = res;
        }
      }
    }
    return(res);
  }

  /**
   * Returns bigIntMCND * 5^power5 * 2^power2.
   */
  private static FDBigInt multPow52(FDBigInt bigIntMCND, int power5, int power2)
  {
    // Uses the int table for exponents below 14 and the shared cache above that, then applies the
    // power of two as a left shift.
    FDBigInt result = bigIntMCND;
    if(power5 != 0)
    {
      if(power5 < small5pow.length)
        result = result.mult(small5pow[power5]);
      else
        result = result.mult(big5pow(power5));
    }
    if(power2 != 0)
      result.lshiftMe(power2);
    return(result);
  }

  /**
   * Returns a new FDBigInt equal to 5^power5 * 2^power2.
   */
  private static FDBigInt constructPow52(int power5, int power2)
  {
    // The cached power is wrapped in a new FDBigInt so the shift acts on that new object rather
    // than on the entry kept in b5p.
    FDBigInt result =  new FDBigInt( big5pow( power5 ));
    if( power2 != 0 )
      result.lshiftMe( power2 );
    return(result);
  }

  /*
   * Converts the binary value given by fractBits and binExp into decimal
   * digits and writes them as Oracle NUMBER bytes into resultBuf at
   * offset. Returns the number of bytes written.
   */
  private static int dtoa(byte[] resultBuf, int offset, double d, boolean isNegative,
                          boolean singlePrecision, char[] digits, int binExp,
                          long fractBits, int mantBits)
  {
    // decExp and nDigits end up describing the value as 0.d1d2...dn times 10^decExp, with the
    // digit characters in digits[0..nDigits).
    int decExp = Integer.MAX_VALUE;
    int nDigits = -1;
    int nFractBits = countBits(fractBits);
    // nTinyBits counts the significant bits that lie below the binary point; after clamping at
    // zero, 0 means the value is an integer, which the fast path below requires.
    int nTinyBits = nFractBits - binExp - 1;
    boolean done = false;

    if (nTinyBits < 0)
    {
      nTinyBits = 0;
    }

    // Fast path: an integral value small enough for long arithmetic
    if (binExp <= maxSmallBinExp && binExp >= minSmallBinExp &&
        nTinyBits < long5pow.length &&
        (nFractBits + n5bits[nTinyBits]) < 64 && nTinyBits == 0)
    {
      // Half a unit in the last place of the value, nonzero only when the binary exponent exceeds
      // the mantissa width so that low-order integer bits are not determined by the value.
      long halfULP;
      if (binExp > mantBits)
        halfULP = 1L << ((binExp - mantBits) - 1);
      else
        halfULP = 0L;

      // Move the binary point so fractBits holds the integer itself: the mantissa's leading bit
      // sits at bit 52, so 1000.0 with binExp 9 is shifted right by 43, leaving 1000.
      if (binExp >= expShift)
      {
        fractBits <<= (binExp - expShift);
      }
      else
      {
        fractBits >>>= (expShift - binExp);
      }
      // K counts decimal digits removed from the low end, which later go into the exponent rather
      // than the digit string.
      int K = 0;
      long x = fractBits;
      long y = halfULP;
      int j = 0;

      // count the decimal digits of half an ULP
      while (y >= 10L)
      {
        y /= 10L;
        j++;
      }
      // If half an ULP has j decimal digits, the lowest j digits of x are not significant, so x is
      // divided by 10^j and rounded half up on the part removed.
      if (j != 0)
      {
        long pow10 = long5pow[j] << j;     // 10^j == 5^j * 2^j
        long residue = x % pow10;
        x /= pow10;
        K += j;
        if (residue >= (pow10 >> 1))       // round up on the dropped part
          x += 1L;
      }

      int i;
      // Digits are produced right to left into digits[0..9] when x fits an int, or into
      // digits[0..19] otherwise, which is why scratchDigits holds 20 characters.
      if (x <= Integer.MAX_VALUE)
      {
        int xint = (int) x;
        i = 10;
        j = i - 1;
        int residue = xint % 10;
        xint /= 10;
        // Trailing zero digits are skipped and only counted in K, so the digit string carries no
        // trailing zeros.
        while (residue == 0)
        {
          K++;
          residue = xint % 10;
          xint /= 10;
        }

        // Each digit is emitted once the next higher one has been split off, so the leading digit
        // is written after the loop.
        while (xint != 0)
        {
          digits[j--] = (char) ('0' + residue);
          K++;
          residue = xint % 10;
          xint /= 10;
        }

        digits[j] = (char) ('0' + residue);
      }
      else
      {
        i = 20;
        j = i - 1;
        int residue = (int) (x % 10L);
        x /= 10L;
        while (residue == 0)
        {
          K++;
          residue = (int) (x % 10L);
          x /= 10L;
        }

        while (x != 0L)
        {
          digits[j--] = (char) ('0' + residue);
          K++;
          residue = (int) (x % 10L);
          x /= 10L;
        }
        digits[j] = (char) ('0' + residue);
      }
      // For 1000.0 the zero loop sets K to 3 and leaves '1' in slot 9, so j = 9, k = 1 and the
      // single digit is copied to slot 0; decExp becomes 4, meaning 0.1 times 10^4.
      int k = i - j;
      // Move the digits to the start of the array if needed
      if (j != 0)
        System.arraycopy(digits, j, digits, 0, k);
      decExp = K + 1;
      nDigits = k;
      done = true;
    }

    // General case: the value is expressed as a ratio B/S with a margin M of about one unit in the
    // last place on the same scale; each step takes one decimal digit q and stops once the
    // remainder is within the margin of either neighbouring digit string.
    if (!done)
    {
      // Estimate the decimal exponent from the binary one
      int estDecExp = (int) Math.floor(
        (Double.longBitsToDouble(expOne | (fractBits & ~fractHOB)) - 1.5)
        * 0.289529654 + 0.176091259 + binExp * 0.301029995663981);

      // The estimate above is a straight-line approximation of log10 of the mantissa plus binExp
      // times log10(2), floored; if it comes out one too high the first digit is zero and is
      // corrected below. B5/B2 and S5/S2 are the powers of five and two that make B/S equal the
      // value divided by 10^estDecExp with both as integers.
      int B5 = Math.max(0, -estDecExp);
      int B2 = B5 + nTinyBits + binExp;
      int S5 = Math.max(0, estDecExp);
      int S2 = S5 + nTinyBits;
      int M5 = B5;
      // M shares B's power of five and sits mantBits powers of two below B, giving a margin of one
      // unit in the last place of the mantissa.
      int M2 = B2 - mantBits;
      // fractValue is the mantissa shifted down so its lowest set bit is bit 0; B2 is reduced by
      // the matching count on the next line to compensate.
      long fractValue = fractBits >>> (MANTISSA_SIZE - nFractBits);

      B2 -= nFractBits - 1;
      // Remove the power of two shared by B and S, and the same amount from M, to keep the numbers
      // small.
      int common2 = Math.min(B2, S2);
      B2 -= common2;
      S2 -= common2;
      M2 -= common2;

      // A mantissa with a single set bit is a power of two, whose neighbour below is closer than
      // the one above, so the margin is halved.
      if (nFractBits == 1)
      {
        M2 -= 1;
      }
      // A negative power of two cannot be represented, so all three are scaled up together, which
      // keeps their ratios.
      if (M2 < 0)
      {
        B2 -= M2;
        S2 -= M2;
        M2 = 0;
      }

      // Bit widths of B and 10S, counting 5^k as under 3k bits when k is past the table; both
      // under 32 selects int arithmetic, both under 64 long arithmetic, and FDBigInt otherwise.
      int Bbits = nFractBits + B2 + ((B5 < n5bits.length) ? n5bits[B5] : (B5 * 3));
      int tenSbits = S2 + 1 + (((S5 + 1) < n5bits.length) ? n5bits[S5 + 1] : ((S5 + 1) * 3));
      int ndigit;
      boolean low;
      boolean high;
      long lowDigitDifference;

      if (Bbits < 64 && tenSbits < 64)
      {
        if (Bbits < 32 && tenSbits < 32)
        {
          // int arithmetic is enough
          int b = ((int) fractValue * small5pow[B5]) << B2;
          int s = small5pow[S5] << S2;
          int m = small5pow[M5] << M2;
          int tens = s * 10;

          ndigit = 0;
          // The first quotient is the leading digit and b becomes ten times the remainder for the
          // next one. low means stopping here is within the margin; high means rounding this digit
          // up is.
          int q = b / s;
          b = 10 * (b % s);
          m *= 10;
          low = b < m;
          high = b + m > tens;
          // A zero first digit that will not round up means estDecExp was one too high, so it is
          // lowered instead of storing a leading zero.
          if (q == 0 && !high)
          {
            // no leading zero digit
            estDecExp--;
          }
          else
          {
            digits[ndigit++] = (char) ('0' + q);
          }
          // Outside this exponent range low and high are cleared so the loop below produces at
          // least one more digit.
          if (estDecExp <= -3 || estDecExp >= 8)
          {
            low = false;
            high = false;
          }
          // Each pass emits one digit; m grows by ten along with b, so the stop test compares
          // remainder and margin on the same scale.
          while (!low && !high)
          {
            q = b / s;
            b = 10 * (b % s);
            m *= 10;
            // Once ten times the margin overflows to a non-positive value the comparisons are
            // meaningless, so the loop is ended with both flags set.
            if (m > 0)
            {
              low = b < m;
              high = b + m > tens;
            }
            else
            {
              // m overflowed
              low = true;
              high = true;
            }
            digits[ndigit++] = (char) ('0' + q);
          }
          // Twice the remainder minus 10S: positive means the dropped part is more than half a
          // digit, zero means exactly half; the rounding step reads it only when both flags are
          // set.
          lowDigitDifference = (b << 1) - tens;
        }
        else
        {
          // long arithmetic is enough
          long b = fractValue * long5pow[B5] << B2;
          // Same steps as the int branch with 64-bit values.
          long s = long5pow[S5] << S2;
          long m = long5pow[M5] << M2;
          long tens = s * 10L;

          ndigit = 0;
          int q = (int) (b / s);
          b = 10L * (b % s);
          m *= 10L;
          low = b < m;
          high = b + m > tens;
          if (q == 0 && !high)
          {
            estDecExp--;
          }
          else
          {
            digits[ndigit++] = (char) ('0' + q);
          }
          if (estDecExp <= -3 || estDecExp >= 8)
          {
            low = false;
            high = false;
          }
          while (!low && !high)
          {
            q = (int) (b / s);
            b = 10L * (b % s);
            m *= 10L;
            if (m > 0L)
            {
              low = b < m;
              high = b + m > tens;
            }
            else
            {
              low = true;
              high = true;
            }
            digits[ndigit++] = (char) ('0' + q);
          }
          lowDigitDifference = (b << 1) - tens;
        }
      }
      else
      {
        // Arbitrary-precision variant for values whose B or 10S would not fit in 64 bits, such as
        // very large or very small magnitudes.
        FDBigInt B = multPow52(new FDBigInt(fractValue), B5, B2);
        FDBigInt S = constructPow52(S5, S2);
        FDBigInt M = constructPow52(M5, M2);
        int shiftBias;

        // B and M are shifted left by the amount S.normalizeMe() returns, so their ratios to S
        // stay as computed.
        B.lshiftMe(shiftBias = S.normalizeMe());
        M.lshiftMe(shiftBias);
        FDBigInt tenS = S.mult(10);

        ndigit = 0;
        int q = B.quoRemIteration(S);
        M = M.mult(10);
        low = B.cmp(M) < 0;
        high = B.add(M).cmp(tenS) > 0;
        if (q == 0 && !high)
        {
          estDecExp--;
        }
        else
        {
          digits[ndigit++] = (char) ('0' + q);
        }
        if (estDecExp <= -3 || estDecExp >= 8)
        {
          low = false;
          high = false;
        }
        while (!low && !high)
        {
          q = B.quoRemIteration(S);
          M = M.mult(10);
          low = B.cmp(M) < 0;
          high = B.add(M).cmp(tenS) > 0;
          digits[ndigit++] = (char) ('0' + q);
        }
        // The difference is computed only when both flags are set, the one case in which the
        // rounding step reads it.
        if (high && low)
        {
          B.lshiftMe(1);
          lowDigitDifference = B.cmp(tenS);
        }
        else
        {
          lowDigitDifference = 0L;
        }
      }
      // The digits were generated as d1.d2... times 10^estDecExp, so one is added to express them
      // as 0.d1d2... times 10^decExp.
      decExp = estDecExp + 1;
      nDigits = ndigit;

      // Round the last digit
      if (high)
      {
        // Both flags: compare the remainder with half a digit and round an exact half to an even
        // last digit; only high: round up. A true return from roundup means the digits were all
        // nines and became 1 followed by zeros, which adds one to the exponent.
        if (low)
        {
          if (lowDigitDifference == 0L)
          {
            // exactly half way: round to even
            if (((digits[nDigits - 1] & 1) != 0) && roundup(digits, nDigits))
              decExp++;
          }
          else if (lowDigitDifference > 0L && roundup(digits, nDigits))
            decExp++;
        }
        else if (roundup(digits, nDigits))
          decExp++;
      }
    }

    // Trim trailing zeros from the digits array
    while ((nDigits - decExp) > 0 && digits[nDigits - 1] == '0')
    {
      // Only zeros to the right of the decimal point are trimmed, since nDigits must exceed decExp
      // for the loop to run.
      nDigits--;
    }

    // Digits are stored in pairs; pad so the pairs line up with the exponent
    boolean oddExp = (decExp % 2) != 0;
    // Base-100 digits pair decimal digits counted from the decimal point, so an odd decExp puts a
    // single digit in the first mantissa byte and the string is padded with '0' to complete the
    // last pair. For 125, decExp is 3, byteExp 1 and the bytes 194, 2 and 26, that is 1 times 100
    // plus 25; for 12.5, decExp 2 pads the digits to 1250 and gives 193, 13 and 51.
    int byteExp;

    if (oddExp)
    {
      if (nDigits % 2 == 0)
      {
        digits[nDigits++] = '0';
      }
      byteExp = (decExp - 1) / 2;
    }
    else
    {
      if (nDigits % 2 == 1)
      {
        digits[nDigits++] = '0';
      }
      byteExp = (decExp - 2) / 2;
    }

    int i = 0;
    int index = 1;            // the exponent byte comes first

    // Negative values use an exponent byte of 62 - byteExp, store each base-100 digit as 101 minus
    // its value and end with a 102 byte, matching the integer encoders.
    if (isNegative)
    {
      resultBuf[offset] = (byte) (62 - byteExp);
      int intValue;

      // an odd exponent starts with a single digit
      if (oddExp)
      {
        intValue = (digits[i++] - '0');
        resultBuf[offset + (index++)] = (byte) (101 - intValue);
      }

      // for rest, output pairs of digits
      while (i < nDigits)
      {
        intValue = ((digits[i] - '0') * 10 + (digits[i + 1] - '0'));
        resultBuf[offset + (index++)] = (byte) (101 - intValue);
        i += 2;
      }

      // negative numbers end with 102
      resultBuf[offset + (index++)] = (byte) 102;
    }
    else
    {
      // Positive values use 192 + byteExp + 1 as the exponent byte and store each base-100 digit
      // plus one, with no terminator.
      resultBuf[offset] = (byte) (192 + (byteExp + 1));
      int intValue;

      if (oddExp)
      {
        intValue = (digits[i++] - '0');
        resultBuf[offset + (index++)] = (byte) ((intValue) + 1);
      }

      // For rest, output pairs of digits
      while (i < nDigits)
      {
        intValue = ((digits[i] - '0') * 10 + (digits[i + 1] - '0'));
        resultBuf[offset + (index++)] = (byte) ((intValue) + 1);
        i += 2;
      }
    }
    // index counts the exponent byte, the mantissa bytes and, for negatives, the terminator, so it
    // is the number of bytes written at offset.
    return(index);
  }

  /**
   * Adds one to the last of the ndigit digits and carries into the higher
   * digits. Returns true if all digits were nines, in which case the
   * digits become a one followed by zeros.
   */
  private static boolean roundup(char[] digits, int ndigit)
  {
    // Carries leftwards over nines: 199 becomes 200 and returns false, while 99 becomes 10 and
    // returns true, leaving the caller to raise the decimal exponent; the digit count is unchanged
    // in both cases.
    char c;
    int i = ndigit - 1;

    c = digits[i];
    if (c == '9')
    {
      while (c == '9' && i > 0)
      {
        digits[i] = '0';
        i--;
        c = digits[i];
      }

      if (c == '9')  //array all nines
      {
        digits[0] = '1';
        return(true);
      }
    }
    digits[i] = (char) (c + 1);
    return(false);
  }

  /**
   * Writes lngVal as NUMBER bytes at byteIdx, returns the number of bytes in the result
   */
  private static int setLongInternal(byte[] result, int byteIdx, long lngVal)
  {
    // Treat zero - special case
    if (lngVal == 0L)
    {
      result[byteIdx] = (byte) 0x080;
      return(1);
    }
    // special case for Long.MIN_VALUE, which cannot be negated
    if (lngVal == Long.MIN_VALUE)
    {
      // Returns 12: an exponent byte, ten mantissa bytes and the closing 102.
      result[byteIdx] = 53;
      result[byteIdx + 1] = 92;
      result[byteIdx + 2] = 79;
      result[byteIdx + 3] = 68;
      result[byteIdx + 4] = 29;
      result[byteIdx + 5] = 98;
      result[byteIdx + 6] = 33;
      result[byteIdx + 7] = 47;
      result[byteIdx + 8] = 24;
      result[byteIdx + 9] = 43;
      result[byteIdx + 10] = 93;
      result[byteIdx + 11] = 102;
      return(12);
    }

    // Count the base-100 digits of the value
    int digits = 10;
    int length = 0;
    // Each test divides by a power of one hundred, and the first nonzero quotient fixes digits as
    // the count of base-100 digits. For 12345 the quotients are zero down to 10^4, which gives 1,
    // so digits is 3 (1|23|45); negatives work too because their quotients are nonzero with
    // negative sign.
    long testVal = 1000000000000000000L;
    if (lngVal / testVal == 0)
    {
      digits--;
      testVal /= 100L;
      if (lngVal / testVal == 0)
      {
        digits--;
        testVal /= 100L;
        if (lngVal / testVal == 0)
        {
          digits--;
          testVal /= 100L;
          if (lngVal / testVal == 0)
          {
            digits--;
            testVal /= 100L;
            if (lngVal / testVal == 0)
            {
              digits--;
              testVal /= 100L;
              if (lngVal / testVal == 0)
              {
                digits--;
                testVal /= 100L;
                if (lngVal / testVal == 0)
                {
                  digits--;
                  testVal /= 100L;
                  if (lngVal / testVal == 0)
                  {
                    digits--;
                    testVal /= 100L;
                    if (lngVal / testVal == 0)
                    {
                      digits--;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    // Fill the digits from the lowest one; trailing zero digits are dropped
    int pos = byteIdx + digits;
    // pos starts at the slot of the last base-100 digit and walks back to the exponent byte;
    // length stays 0 until the first nonzero digit from the right, so trailing zero digits are
    // neither written nor counted.
    int part;

    if (lngVal < 0)
    {
      long absVal = -lngVal;
      // The exponent byte for a negative value is 63 - digits, for example 60 for -12345, the same
      // as the int encoder writes.
      result[byteIdx] = (byte) (63 - digits);
      while (true)
      {
        part = (int) (absVal % 100);
        if (length == 0)
        {
          // The lowest nonzero digit also fixes the length and puts the 102 terminator right after
          // it.
          if (part != 0)
          {
            result[pos + 1] = (byte) 0x066;
            length = pos + 2 - byteIdx;
            result[pos] = (byte) (101 - part);
          }
        }
        else
        {
          result[pos] = (byte) (101 - part);
        }
        // Stops when pos reaches the exponent byte, after the leading digit has been written.
        if (--pos == byteIdx)
          return(length);
        absVal = absVal / 100;
      }
    }

    // For 1200, digits is 2, the low pair 00 is skipped and the pair 12 sets length 2 and writes
    // 13, giving the bytes 194 and 13. For 12345 the bytes are 195, 2, 24 and 46 and length is 4.
    result[byteIdx] = (byte) (192 + digits);
    while (true)
    {
      part = (int) (lngVal % 100);
      if (length == 0)
      {
        if (part != 0)
        {
          length = pos + 1 - byteIdx;
          result[pos] = (byte) (part + 1);
        }
      }
      else
      {
        result[pos] = (byte) (part + 1);
      }
      if (--pos == byteIdx)
        break;
      lngVal = lngVal / 100;
    }
    return(length);
  }

  /**
   * Returns the number of bits from the highest to the lowest set bit of x.
   * For the number 0 this is 0.
   */
  private static int countBits(long x)
  {
    // Zero has no set bits and would keep the alignment loops below shifting forever.
    if (x == 0L)
      return 0;

    // Move the highest set bit to the top
    while ((x & highbyte) == 0L)
    {
      x = x << 8;
    }
    // After this loop the highest set bit is the sign bit, so x is negative.
    while (x > 0L)
    {
      x = x << 1;
    }
    int n = 0;
    // Shifting until x is zero takes as many steps as there are bits from the highest set bit to
    // the lowest, inclusive; whole bytes are skipped while any bit below the top byte is set. For
    // 12 (binary 1100) the result is 2.
    while ((x & lowbytes) != 0L)
    {
      x <<= 8;
      n += 8;
    }
    while (x != 0L)
    {
      x <<= 1;
      n++;
    }
    return(n);
  }

  // ---------------------------------------------------------------------

  public static final class SmallIntegerCache
  {
    /**
     * One table of NUMBER values for magnitudes 0 through 1023 is shared by all instances, while
     * each instance counts its own lookups and hits for one column and reports the ratio at debug
     * level every 8192 lookups.
     */
    private static final int LOG_INTERVAL_MASK = (1 << 13) - 1;
    private static final int CACHE_SIZE_EXP = 10;
    /**
     * Slots are created on first use by fillCache and then kept for the life of the class.
     */
    private static final NUMBER[] s_smallIntegerCache;
    private final String columnName;
    private int hits;
    private int finds;

    static
    {
      s_smallIntegerCache = new NUMBER[1 << CACHE_SIZE_EXP];
    }

    public SmallIntegerCache(String name)
    {
      columnName = name;
      finds = 0;
      hits = 0;
    }

    /**
     * true looks up 1 and false looks up 0.
     */
    public NUMBER find(boolean boolValue)
    {
      return(boolValue ? find(1L) : find(0L));
    }

    /**
     * Returns null for magnitudes of 1024 or more and when negating a cached value fails;
     * otherwise a NUMBER for longValue.
     */
    public NUMBER find(long longValue)
    {
      NUMBER result = null;
      boolean negative = longValue < 0;

      // Long.MIN_VALUE stays negative after negation, so the shift test below is nonzero and it
      // counts as a miss.
      if (negative)
        longValue = -longValue;
      // A zero result after shifting out 10 bits means the magnitude is below 1024, the table
      // size.
      if ((longValue >> CACHE_SIZE_EXP) == 0L)
      {
        int cacheIdx = (int) longValue;

        result = s_smallIntegerCache[cacheIdx];
        if (null == result)
          result = fillCache(cacheIdx);
        if (negative)
        {
          try
          {
            result = result.negate();
          }
          catch (SQLException sqlex)
          {
            result = null;
          }
        }
        else
        {
          // Positive hits return a new NUMBER over a copy of the cached bytes, so changes to the
          // returned bytes do not reach the shared table.
          byte[] bytes = result.shareBytes();
          result = new NUMBER(Arrays.copyOf(bytes, bytes.length));
        }
        hits++;
      }
      finds++;
      // finds & 8191 is zero once every 8192 lookups.
      if (0 == (finds & LOG_INTERVAL_MASK))
      {
        if (LOG.isDebugEnabled())
          LOG.debug("SmallIntegerCache hit ratio for column " + columnName +
                    " : " + getHitRatio());
        // reset the counters before they overflow
        if (finds == 2147475456)
        {
          // 2147475456 is 2^31 - 8192, the last multiple of 8192 before int overflow, so both
          // counters restart at the final logging point before finds would wrap.
          hits = finds = 0;
        }
      }
      return(result);
    }

    /**
     * Zero when nothing has been looked up yet, avoiding a division by zero.
     */
    public double getHitRatio()
    {
      return((finds == 0) ? 0. : ((double) hits / (double) finds));
    }

    /**
     * Re-reads the slot under the lock so that concurrent misses on the same index store a single
     * NUMBER, which all of them return.
     */
    private NUMBER fillCache(int cacheIdx)
    {
      NUMBER result = null;

      synchronized (s_smallIntegerCache)
      {
        result = s_smallIntegerCache[cacheIdx];
        if (null == result)
        {
          result = new NUMBER(cacheIdx);
          s_smallIntegerCache[cacheIdx] = result;
        }
      }
      return(result);
    }
  }

  // ---------------------------------------------------------------------

  private final static Object m5Pow = new Object();

  /**
   * Integer-digit limit used when the column has no precision.
   */
  private static final int LNXPREC = 126;
  /**
   * Scale value that marks a column without a fixed scale; for such columns the constructor treats
   * the declared precision as binary digits.
   */
  public static final int NO_SCALE = -127;
  /**
   * Size of scratchBytes; the BigDecimal encoder caps its output at 21 bytes.
   */
  public static final int SIZE_NUMBER = 22;
  public static final int ZERO_PRECISION = 0;
  public static final int ZERO_SCALE = 0;

  // ---------------------------------------------------------------------

  private final int precision;
  /**
   * precision is in decimal digits, scale is as declared or NO_SCALE, and left is how many digits
   * are allowed before the decimal point.
   */
  private final int scale;
  private final int left;

  /*
   * Scratch buffers for conversions; each result copies only the bytes
   * it needs.
   */
  private byte scratchBytes[] = new byte[SIZE_NUMBER];
  /**
   * Both scratch buffers are reused by every conversion on this instance, so conversions on one
   * instance must not overlap; results are copied out to arrays of exactly the used length.
   */
  private char scratchDigits[] = new char[LNXDIGS];
  /**
   * A long holds at most 19 decimal digits; this sizes longPowerOf10 and bounds the
   * simple-arithmetic path in convertFromLong.
   */
  private static final int LONG_MAX_DIGITS = 19;

  // ---------------------------------------------------------------------

  /**
   * Construct a DBColumn holding an OracleNumber
   * @param context loader context
   * @param column Field describing the column
   */
  protected NumberColumn(DBContext context, IColumn column)
  {
    super(context, column);
    scale = column.getScale();
    // For NO_SCALE columns the declared precision is multiplied by 0.30103 (log10 of 2) and
    // rounded up, so 126 becomes 38 decimal digits.
    precision = (NO_SCALE == scale) ? (int) Math.ceil(column.getPrecision() * 0.30103) :
      column.getPrecision();
    // For example precision 7 and scale 2 leave 5 integer digits; without a precision the limit is
    // 126.
    left = (ZERO_PRECISION != precision) ? precision - scale : LNXPREC;
  }

  // ---------------------------------------------------------------------

  @Override
  public void parse(InputField field) throws OraLoaderException
  {
    // number stays null for NULL input and for text that is empty after optional trimming, which
    // makes value null.
    NUMBER number = null;

    try
    {
      switch (field.getType())
      {
        case NULL:
          // null
          break;
        case TEXT:
          // Text
          number = convertFromText(field.getText());
          break;
        case BYTES:
          // Bytes
          number = convertFromBytes(field.getBytes());
          break;
        case BYTE:
        case SHORT:
        case INTEGER:
          number = convertFromInt(field.getNumber().intValue());
          break;
        case LONG:
          number = convertFromLong(field.getNumber().longValue());
          break;
        case FLOAT:
          number = convertFromFloat(field.getFloat());
          break;
        case DOUBLE:
          number = convertFromDouble(field.getDouble());
          break;
        case BOOLEAN:
          // Booleans are stored as 1 or 0 through the long path, so scale and precision checks
          // still apply.
          number = convertFromLong(field.getBoolean() ? 1 : 0);
          break;
        case BIGDECIMAL:
          number = convertFromBigDecimal(field.getBigDecimal());
          break;
        case STRING:
          number = convertFromString(field.getString());
          break;
        // Error inputs go to handleError and return without assigning value.
        case ERROR:
          handleError(field);
          return;
        default:
          String s = "NumberColumn unsupported input type " + field.getValue().getClass();
          LOG.error(s);
          throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE, OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2, "NumberColumn", field.getValue().getClass());
      }
      // The column keeps only the NUMBER's bytes, not the object.
      if (null == number)
        value = null;
      else
        value = number.shareBytes();
    }
    catch (NumberFormatException e)
    {
      // BigDecimal parsing of malformed text throws NumberFormatException, which is reported as an
      // invalid number; other exceptions, including the precision errors raised by the converters,
      // are passed to handleException as they are.
      handleException(field, new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR, e,
                                                    OraLoaderMessage.MSG.PARSE_ERROR_INVALID_NUMBER));
    }
    catch (Exception e)
    {
      handleException(field, e);
    }
  }

  // ---------------------------------------------------------------------

  private NUMBER checkNumber(NUMBER n) throws OraLoaderException, SQLException
  {
    // Rejects an infinite result as overflow and bytes that NUMBER does not accept as valid, then
    // applies the column's precision and scale; null passes through.
    if (null == n)
      return(null);
    else if (n.isInf())
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR, OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA, "Invalid Number: Overflow");
    else if (!NUMBER.isValid(n.shareBytes()))
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR, OraLoaderMessage.MSG.PARSE_ERROR_INVALID_NUMBER);
    else
      return(checkPrecisionScale(n));
  }

  // ---------------------------------------------------------------------

  private NUMBER checkPrecisionScale(NUMBER n) throws java.sql.SQLException, OraLoaderException
  {
    int length = left;
    // Floating columns go through NUMBER.floatingPointRound only when a precision is set;
    // fixed-scale columns go through NUMBER.scale with left integer digits, and the exceeds flag
    // it sets becomes a precision error.
    if (NO_SCALE == scale)
    {
      if (ZERO_PRECISION != precision)
        n = n.floatingPointRound(precision);
    }
    else
    {
      boolean exceeds[] = {false};

      n = n.scale(length, scale, exceeds);
      if (exceeds[0])
      {
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR, OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_PRECISION, "NumberColumn", "value");
      }
    }
    return(n);
  }

  // ---------------------------------------------------------------------

  private NUMBER convertFromBytes(byte[] bytes) throws OraLoaderException
  {
    // Null or empty input gives a SQL null; otherwise the bytes must already be a valid NUMBER and
    // are wrapped as they are, without precision or scale checks.
    if (null == bytes || 0 == bytes.length)
      return(null);
    else if (!NUMBER.isValid(bytes))
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR, OraLoaderMessage.MSG.PARSE_ERROR_INVALID_NUMBER);
    else
      return(new NUMBER(bytes));
  }

  // ---------------------------------------------------------------------

  private NUMBER convertFromBigDecimal(BigDecimal value) throws SQLException,
    OraLoaderException
  {
    try
    {
      // A scale of zero or below means the value is integral with precision - scale digits;
      // 1.23E+4 has unscaled value 123, scale -2 and precision 3, so it has 5 digits and takes the
      // int path. Below 10 digits the value fits an int and below 19 a long, and those paths do
      // their own rounding and checks.
      if (value.scale() <= 0)
      {
        int digits = value.precision() - value.scale();

        if (digits < 10)
          return(convertFromInt(value.intValue()));
        else if (digits < 19)
          return(convertFromLong(value.longValue()));
      }
      // Other values are encoded from their decimal string and then checked against the column.
      int length = toBytes(scratchBytes, value);
      byte[] bytes = new byte[length];

      System.arraycopy(scratchBytes, 0, bytes, 0, length);
      return(checkNumber(new NUMBER(bytes)));
    }
    catch (SQLException sqlex)
    {
      // CoreException message 2 is what the encoders raise for values too small to encode; such
      // values are stored as zero instead of failing.
      if (null != sqlex.getMessage() &&
          sqlex.getMessage().contains(CoreException.getMessage((byte) 2)))
      {
        // Values too small to represent become zero
        return(new NUMBER(makeZero()));
      }
      else
        throw sqlex;
    }
  }

  // ---------------------------------------------------------------------

  private static int toBytes(byte[] result, BigDecimal value) throws SQLException
  {
    // Encodes from BigDecimal.toString, first expanding any exponent form to plain digits, then
    // walking the digit characters in pairs.
    String textValue = value.toString();
    int texp;

    // Expand an exponent form into plain decimal notation
    if ((texp = textValue.indexOf("E")) != -1)
    {
      StringBuilder strb = new StringBuilder(textValue.length() + 5);

      int mantDec = 0; // position of the decimal point in the output
      int exp = (texp + 1); // exponent index into string
      String expVal = null; // string value of exponent
      int exponent = 0;
      BigDecimal mantVal = null;
      // The mantissa sign is taken off here and put back on the expanded string.
      boolean negMant = (textValue.charAt(0) == '-') ? true : false;
      boolean negExp = false;

      // Everything after 'E': the exponent sign and value
      expVal = textValue.substring(exp);
      // textValue becomes the unsigned mantissa text between the sign and the 'E'; the exponent
      // text after 'E' starts with its own sign.
      textValue = textValue.substring(((negMant) ? 1 : 0), (exp - 1));
      // Construct a BigDecimal from the mantissa.
      mantVal = new BigDecimal(textValue);

      negExp = (expVal.charAt(0) == '-') ? true : false;
      // mantDec is where the decimal point goes in the expanded digits when the exponent is
      // positive.
      exponent = Integer.parseInt(expVal.substring(1));
      mantDec = exponent;
      // Get the string version of the mantissa
      textValue = mantVal.toString();
      // Detect a decimal-point, fix up local variables
      int pos = -1;
      int sz = 0;

      // The point is removed from the mantissa digits. For 1.23E+5 the digits are 123, exponent
      // and mantDec become 6 and the loop below writes 123000 with no point; for 1.23E-7 the
      // exponent drops by the point's position to 6 and the result is 0.000000123.
      if ((pos = textValue.indexOf(".")) != -1)
      {
        StringBuilder temp = new StringBuilder(textValue.substring(0, pos));
        temp.append(textValue.substring(pos + 1));
        textValue = temp.toString();
        sz = textValue.length();
        if (negExp)
        {
          // Remove the mantissa decimal place from the exponent
          exponent -= pos;
        }
        else
        {
          exponent++;
          mantDec = exponent;
        }
      }
      else
      {
        sz = textValue.length();
        if (negExp)
        {
          exponent -= sz;
        }
        else
        {
          exponent++;
          mantDec = exponent;
        }
      }
      // Append the '-', if the mantissa had one
      if (negMant)
        strb.append("-");
      // Negative exponents write '0.' followed by exponent zeros and the digits; positive ones
      // write the digits padded with zeros to at least exponent characters, with a point at
      // mantDec if it falls inside.
      if (negExp)
      {
        // leading zeros after the decimal point
        strb.append("0.");
        for (int zmult = 0; zmult < exponent; zmult++)
        {
          strb.append("0");
        }
        strb.append(textValue);
      }
      else
      {
        // mantissa digits padded with trailing zeros
        int lexx = (exponent > sz) ? exponent : sz;
        for (int nx = 0; nx < lexx; nx++)
        {
          if (mantDec == nx)
            strb.append(".");
          strb.append((sz > nx) ?
                      (textValue.charAt(nx)) :
                      '0');
        }
      }
      textValue = strb.toString();
    }

    int len, dp;
    boolean negative = textValue.charAt(0) == '-';
    int startPos;
    // At least two bytes: the exponent byte and the first mantissa byte.
    int byteLen = 2;

    startPos = negative ? 1 : 0;

    len = textValue.length();
    dp = textValue.indexOf('.');
    if (dp == -1)
    {
      dp = len;     // decimal point is assumed to be at end of string
    }

    // Skip leading 0s, sign and decimal point
    while (startPos < len)
    {
      char nextChar = textValue.charAt(startPos);
      if (nextChar >= '1' && nextChar <= '9')
        break;
      startPos++;
    }

    int toReturn;

    // No digit 1 to 9 in the string means the value is zero, encoded as the single byte 0x80.
    if (startPos >= len)
    {
      result[0] = (byte) 0x080; // zero
      toReturn = 1;
    }
    else
    {
      // Number of digits in the first mantissa byte
      int howFarAhead = (startPos < dp) ?
                        2 - ((dp - startPos) & 1) :
                        1 + ((startPos - dp) & 1);
      // howFarAhead is the count of decimal digits in the first mantissa byte: with an integer
      // part it is 1 for an odd number of integer digits and 2 for an even one; for a pure
      // fraction it depends on the zeros after the point, so 0.05 gives 1 and 0.5 gives 2 (a pair
      // 50). nexp is the base-100 exponent: 1234 gives 1, and both 0.5 and 0.05 give -1.
      int nexp = (dp - startPos - 1) / 2;

      // Exponents beyond this range raise CoreException message 3 for too large or message 2 for
      // too small; callers turn message 2 into zero.
      if (nexp > 62)
      {
        throw new SQLException(CoreException.getMessage((byte) 3));
      }

      if (nexp < -65)
      {
        throw new SQLException(CoreException.getMessage((byte) 2));
      }

      /*
       * Find length of mantissa, don't store trailing '0's
       */
      int lastdig = startPos + howFarAhead + 38;

      // The limit allows 38 characters after the first mantissa byte, that is 19 more bytes;
      // digits past it are not encoded.
      if (lastdig > len)
      {
        lastdig = len;
      }
      for (int index = startPos + howFarAhead; index < lastdig; index += 2)
      {
        // At the decimal point index steps back by one so the += 2 resumes just after it, and the
        // limit grows by one to account for the point's character.
        if (index == dp)
        {
          index--;
          if (lastdig < len)
          {
            lastdig++;
          }
        }
        else if (textValue.charAt(index) == '0' &&                          // defer trailing zeros
                 (index + 1 >= len || textValue.charAt(index + 1) == '0'))
        {
        }
        else
        {
          // Only a pair with a nonzero digit extends byteLen, so trailing zero pairs are left out
          // of the mantissa.
          byteLen = (index - startPos - howFarAhead) / 2 + 3;
        }
      }

      // Positive: exponent byte 192 + nexp + 1 and each base-100 digit plus one. For 1.5 the bytes
      // are 193, 2 and 51; for 1234 they are 194, 13 and 35.
      if (!negative)
      {
        // positive number
        result[0] = (byte) (192 + nexp + 1);
        int digit = textValue.charAt(startPos) - '0';
        if (howFarAhead == 2)
        {
          digit = digit * 10 + ((startPos + 1 < len) ? (textValue.charAt(startPos + 1) - '0') : 0);
        }
        result[1] = (byte) (digit + 1);
        int xlen = 2;

        for (int index = startPos + howFarAhead; xlen < byteLen;)
        {
          // The point is skipped so the next pair starts after it, as in 1.5 where the pair after
          // the 1 is the 5 that follows the point.
          if (index == dp)
          {
            index++;
          }
          digit = (textValue.charAt(index) - '0') * 10;
          // A missing second character counts as 0, so a final lone digit 5 becomes 50.
          if (index + 1 < len)
          {
            digit += textValue.charAt(index + 1) - '0';
          }
          result[xlen++] = (byte) (digit + 1);
          index += 2;
        }
      }
      else
      {
        // negative number
        result[0] = (byte) (62 - nexp);
        // Negative: exponent byte 62 - nexp and each base-100 digit stored as 101 minus its value.
        int digit = textValue.charAt(startPos) - '0'; // first mantissa digit
        if (howFarAhead == 2)
        {
          digit = digit * 10 + ((startPos + 1 < len) ? (textValue.charAt(startPos + 1) - '0') : 0);
        }
        result[1] = (byte) (101 - digit);
        int xlen = 2;

        for (int index = startPos + howFarAhead; xlen < byteLen;)
        {
          if (index == dp)
            index++;
          digit = (textValue.charAt(index) - '0') * 10;
          if (index + 1 < len)
          {
            digit += textValue.charAt(index + 1) - '0';
          }
          result[xlen++] = (byte) (101 - digit);
          index += 2;
        }

        // The 102 terminator is added only while fewer than 21 bytes have been written.
        if (byteLen < 21)
        {
          result[byteLen++] = (byte) 102;
        }
      }
      toReturn = byteLen;
    }
    return(toReturn);
  }

  // ---------------------------------------------------------------------

  private NUMBER convertFromText(Text input) throws SQLException,
    OraLoaderException
  {
    try
    {
      // The Text bytes are read as ASCII directly; if AsciiCharSequence raises AsciiException, the
      // catch below converts through a Java String instead.
      AsciiCharSequence ascii = new AsciiCharSequence(input.getBytes(), 0, input.getLength());
      char[] array = ascii.toCharArray();
      int first = 0;
      int last = array.length;

      // Whitespace is trimmed from both ends only when trimInput() is true; otherwise it reaches
      // BigDecimal, which throws NumberFormatException for it.
      if (trimInput())
      {
        while (first < last && Character.isWhitespace(array[first]))
          first++;
        while (first < last && Character.isWhitespace(array[last - 1]))
          last--;
      }
      int length = last - first;
      // Nothing left after trimming yields null, which parse stores as a null value.
      return(length > 0 ? convertFromBigDecimal(new BigDecimal(array, first, length)) : null);
    }
    catch (AsciiCharSequence.AsciiException e)
    {
      return(convertFromString(input.toString()));
    }
  }

  // ---------------------------------------------------------------------

  private NUMBER convertFromString(String input) throws SQLException,
    OraLoaderException
  {
    // Same trimming and BigDecimal route as convertFromText, for input that is already a String.
    char[] array = input.toCharArray();
    int first = 0;
    int last = array.length;

    if (trimInput())
    {
      while (first < last && Character.isWhitespace(array[first]))
        first++;
      while (first < last && Character.isWhitespace(array[last - 1]))
        last--;
    }
    int length = last - first;
    return(length > 0 ? convertFromBigDecimal(new BigDecimal(array, first, length)) : null);
  }

  // ---------------------------------------------------------------------

  private NUMBER convertFromInt(int value) throws SQLException, OraLoaderException
  {
    // n is the number of low decimal digits a negative scale rounds away, for example 2 for scale
    // -2.
    int n = -scale;
    // The value is first encoded as it is; a negative scale re-encodes the rounded value below.
    int totalLength = toBytes(scratchBytes, value);
    byte[] bytes = new byte[totalLength];
    System.arraycopy(scratchBytes, 0, bytes, 0, totalLength);
    NUMBER numberValue = new NUMBER(bytes);

    // Zero needs neither rounding nor a digit check.
    if (0 == value)
    { /* nothing to do */ }
    else if (NO_SCALE == scale)
    {
      /* use internal, arbitrary-precision math */
      if (ZERO_PRECISION != precision)
        numberValue = numberValue.floatingPointRound(precision);
    }
    else
    {
      int digits = digits(value);

      // Nonnegative scales need no rounding of an integer, only the check that its digits fit in
      // left.
      if (ZERO_SCALE > scale)
      {
        // round to the negative scale
        long value2;
        // When the value has fewer digits than are being rounded away, it rounds to 0. For
        // example, 12 with scale -3 becomes 0.
        if (n > digits)
          value2 = 0;
        else
        {
          // n is at most digits here, which is at most 10, so the index stays inside
          // longPowerOf10. With scale -2, 1250 truncates to 1200, the remainder 50 is at least
          // half of 100 and the result is 1300; -1250 gives -1300, since halves round away from
          // zero.
          long factor = longPowerOf10[n];

          value2 = (value / factor) * factor;
          if (Math.abs(value - value2) >= factor / 2)
          {
            value2 += factor * Integer.signum(value);
          }
          // Rounding up can add a digit, as 9950 with scale -2 becomes 10000, so the count is
          // taken again.
          digits = digits(value2);
        }
        // re-encode the rounded value
        if (value2 >= Integer.MIN_VALUE && value2 <= Integer.MAX_VALUE)
        {
          totalLength = toBytes(scratchBytes, (int) value2);
        }
        else
        {
          totalLength = toBytes(scratchBytes, value2);
        }
        bytes = new byte[totalLength];
        System.arraycopy(scratchBytes, 0, bytes, 0, totalLength);
        numberValue = new NUMBER(bytes);
      }
      // For example NUMBER(5,2) leaves 3 integer digits, so 1234 fails here.
      if (digits > left)
      {
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR, OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_PRECISION, "NumberColumn", "value");
      }
    }
    return(numberValue);
  }

  // ---------------------------------------------------------------------

  /*
   * Writes value as NUMBER bytes: an exponent byte followed by base-100
   * digits without trailing zero digits. Negative digits are stored as
   * 101 - digit and end with 102.
   */
  private int toBytes(byte[] result, int value)
  {
    // Branches on how many base-100 digits the magnitude has, one to five, each band with its own
    // exponent byte, and within a band tests the low digits from the right to find where the
    // mantissa ends.
    int part;
    int byteLength;

    if (value == 0)
    { // Zero
      result[0] = (byte) 0x080;
      byteLength = 1;
    }
    else if (value < 0)
    { // Negatives
      // Seven bytes, with the same exponent byte 58 as the nine- and ten-digit branch below and
      // the closing 102.
      if (value == Integer.MIN_VALUE)
      {
        // negation overflows
        result[0] = 58;
        result[1] = 80;
        result[2] = 54;
        result[3] = 53;
        result[4] = 65;
        result[5] = 53;
        result[6] = 102;
        byteLength = 7;
      }
      else if (-value < 100)
      {
        // One base-100 digit: -7 gives 62, 94 and 102.
        result[0] = 62;
        result[1] = (byte) (101 + value);
        result[2] = (byte) 0x066;
        byteLength = 3;
      }
      else if (-value < 10000)
      {
        // -1234 gives 61, then 101 - 12 = 89, then 101 - 34 = 67 and the terminator 102; -1200
        // stops after 89 and writes 102 there.
        result[0] = 61;
        result[1] = (byte) (101 - (-value) / 100);
        part = (-value) % 100;
        if (part != 0)
        {
          result[2] = (byte) (101 - part);
          result[3] = (byte) 0x066;
          byteLength = 4;
        }
        else
        {
          result[2] = (byte) 0x066;
          byteLength = 3;
        }
      }
      else if (-value < 1000000)
      {
        // Each further band repeats the pattern with one more possible digit, so the terminator
        // lands right after the last nonzero digit.
        result[0] = 60;
        result[1] = (byte) (101 - (-value) / 10000);
        part = (-value) % 100;
        if (part != 0)
        {
          result[2] = (byte) (101 - (-value) % 10000 / 100);
          result[3] = (byte) (101 - part);
          result[4] = (byte) 0x066;
          byteLength = 5;
        }
        else
        {
          part = (-value) % 10000 / 100;
          if (part != 0)
          {
            result[2] = (byte) (101 - part);
            result[3] = (byte) 0x066;
            byteLength = 4;
          }
          else
          {
            result[2] = (byte) 0x066;
            byteLength = 3;
          }
        }
      }
      else if (-value < 100000000)
      {
        result[0] = 59;
        result[1] = (byte) (101 - (-value) / 1000000);
        part = (-value) % 100;
        if (part != 0)
        {
          result[2] = (byte) (101 - (-value) % 1000000 / 10000);
          result[3] = (byte) (101 - (-value) % 10000 / 100);
          result[4] = (byte) (101 - part);
          result[5] = (byte) 0x066;
          byteLength = 6;
        }
        else
        {
          part = (-value) % 10000 / 100;
          if (part != 0)
          {
            result[2] = (byte) (101 - (-value) % 1000000 / 10000);
            result[3] = (byte) (101 - part);
            result[4] = (byte) 0x066;
            byteLength = 5;
          }
          else
          {
            part = (-value) % 1000000 / 10000;
            if (part != 0)
            {
              result[2] = (byte) (101 - part);
              result[3] = (byte) 0x066;
              byteLength = 4;
            }
            else
            {
              result[2] = (byte) 0x066;
              byteLength = 3;
            }
          }
        }
      }
      else               // 9 or 10 digits
      {
        result[0] = 58;
        result[1] = (byte) (101 - (-value) / 100000000);
        part = (-value) % 100;
        if (part != 0)
        {
          result[2] = (byte) (101 - (-value) % 100000000 / 1000000);
          result[3] = (byte) (101 - (-value) % 1000000 / 10000);
          result[4] = (byte) (101 - (-value) % 10000 / 100);
          result[5] = (byte) (101 - part);
          result[6] = (byte) 0x066;
          byteLength = 7;
        }
        else
        {
          part = (-value) % 10000 / 100;
          if (part != 0)
          {
            result[2] = (byte) (101 - (-value) % 100000000 / 1000000);
            result[3] = (byte) (101 - (-value) % 1000000 / 10000);
            result[4] = (byte) (101 - part);
            result[5] = (byte) 0x066;
            byteLength = 6;
          }
          else
          {
            part = (-value) % 1000000 / 10000;
            if (part != 0)
            {
              result[2] = (byte) (101 - (-value) % 100000000 / 1000000);
              result[3] = (byte) (101 - part);
              result[4] = (byte) 0x066;
              byteLength = 5;
            }
            else
            {
              part = (-value) % 100000000 / 1000000;
              if (part != 0)
              {
                result[2] = (byte) (101 - part);
                result[3] = (byte) 0x066;
                byteLength = 4;
              }
              else
              {
                result[2] = (byte) 0x066;
                byteLength = 3;
              }
            }
          }
        }
      }
    }
    else
    {
      // positive value
      if (value < 100)
      {
        // -63 is 193 as an unsigned byte, the same exponent byte setLongInternal writes as 192 +
        // 1; 7 becomes 193 and 8.
        result[0] = -63;
        result[1] = (byte) (value + 1);
        byteLength = 2;
      }
      else if (value < 10000)
      {
        // 1234 gives 194, 13 and 35; 1200 gives just 194 and 13.
        result[0] = -62;
        result[1] = (byte) (value / 100 + 1);
        part = value % 100;
        if (part != 0)
        {
          result[2] = (byte) (part + 1);
          byteLength = 3;
        }
        else
        {
          byteLength = 2;
        }
      }
      else if (value < 1000000)
      {
        result[0] = -61;
        result[1] = (byte) (value / 10000 + 1);
        part = value % 100;
        if (part != 0)
        {
          result[2] = (byte) (value % 10000 / 100 + 1);
          result[3] = (byte) (part + 1);
          byteLength = 4;
        }
        else
        {
          part = value % 10000 / 100;
          if (part != 0)
          {
            result[2] = (byte) (part + 1);
            byteLength = 3;
          }
          else
          {
            byteLength = 2;
          }
        }
      }
      else if (value < 100000000)
      {
        result[0] = -60;
        result[1] = (byte) (value / 1000000 + 1);
        part = value % 100;
        if (part != 0)
        {
          result[2] = (byte) (value % 1000000 / 10000 + 1);
          result[3] = (byte) (value % 10000 / 100 + 1);
          result[4] = (byte) (part + 1);
          byteLength = 5;
        }
        else
        {
          part = value % 10000 / 100;
          if (part != 0)
          {
            result[2] = (byte) (value % 1000000 / 10000 + 1);
            result[3] = (byte) (part + 1);
            byteLength = 4;
          }
          else
          {
            part = value % 1000000 / 10000;
            if (part != 0)
            {
              result[2] = (byte) (part + 1);
              byteLength = 3;
            }
            else
            {
              byteLength = 2;
            }
          }
        }
      }
      else                  // 9 or 10 digits
      {
        // Values from 10^8 up to Integer.MAX_VALUE; the leading byte holds value / 10^8 plus one,
        // where the quotient is at most 21.
        result[0] = -59;
        result[1] = (byte) (value / 100000000 + 1);
        part = value % 100;
        if (part != 0)
        {
          result[2] = (byte) (value % 100000000 / 1000000 + 1);
          result[3] = (byte) (value % 1000000 / 10000 + 1);
          result[4] = (byte) (value % 10000 / 100 + 1);
          result[5] = (byte) (part + 1);
          byteLength = 6;
        }
        else
        {
          part = value % 10000 / 100;
          if (part != 0)
          {
            result[2] = (byte) (value % 100000000 / 1000000 + 1);
            result[3] = (byte) (value % 1000000 / 10000 + 1);
            result[4] = (byte) (part + 1);
            byteLength = 5;
          }
          else
          {
            part = value % 1000000 / 10000;
            if (part != 0)
            {
              result[2] = (byte) (value % 100000000 / 1000000 + 1);
              result[3] = (byte) (part + 1);
              byteLength = 4;
            }
            else
            {
              part = value % 100000000 / 1000000;
              if (part != 0)
              {
                result[2] = (byte) (part + 1);
                byteLength = 3;
              }
              else
              {
                byteLength = 2;
              }
            }
          }
        }
      }
    }
    return(byteLength);
  }

  // ---------------------------------------------------------------------

  private NUMBER convertFromLong(long value) throws SQLException, OraLoaderException
  {
    // Same steps as convertFromInt, except that values of 19 digits are checked through NUMBER
    // arithmetic instead.
    int n = -scale;
    int totalLength;
    // Integer.MIN_VALUE is excluded here and handled by the long encoder.
    if ((value <= Integer.MAX_VALUE) && (value > Integer.MIN_VALUE))
      totalLength = toBytes(scratchBytes, (int) value);
    else
      totalLength = toBytes(scratchBytes, value);
    byte[] bytes = new byte[totalLength];

    System.arraycopy(scratchBytes, 0, bytes, 0, totalLength);
    NUMBER numberValue = new NUMBER(bytes);

    if (0L == value)
    { /* nothing to do */ }
    else if (NO_SCALE == scale)
    {
      /* use internal, arbitrary-precision math */
      if (ZERO_PRECISION != precision)
        numberValue = numberValue.floatingPointRound(precision);
    }
    else
    {
      int digits = digits(value);
      // Rounding a 19-digit value up could overflow a long, so those values go through
      // checkNumber, which uses NUMBER.scale.
      if (digits < LONG_MAX_DIGITS)
      { /* use simple arithmetic */
        if (ZERO_SCALE > scale)
        {
          // round to the negative scale
          long value2;
          // Fewer digits than are being rounded away round to 0; otherwise n is at most 18 and
          // indexes longPowerOf10 directly.
          if (n > digits)
            value2 = 0;
          else
          {
            long factor = longPowerOf10[n];

            value2 = (value / factor) * factor;
            if (Math.abs(value - value2) >= factor / 2)
            {
              value2 += factor * Long.signum(value);
            }
            digits = digits(value2);
          }
          // re-encode the rounded value
          if (value2 >= Integer.MIN_VALUE && value2 <= Integer.MAX_VALUE)
          {
            totalLength = toBytes(scratchBytes, (int) value2);
          }
          else
          {
            totalLength = toBytes(scratchBytes, value2);
          }
          bytes = new byte[totalLength];
          System.arraycopy(scratchBytes, 0, bytes, 0, totalLength);
          numberValue = new NUMBER(bytes);
        }
        if (digits > left)
        {
          throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR, OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_PRECISION, "NumberColumn", "value");
        }
      }
      else
        /* use internal, arbitrary-precision math */
      {
        numberValue = checkNumber(numberValue);
      }
    }
    return(numberValue);
  }

  // ---------------------------------------------------------------------

  private int toBytes(byte[] result, long lngVal)
  {
    // Writes at offset 0 of the scratch buffer.
    return(setLongInternal(result, 0, lngVal));
  }

  // ---------------------------------------------------------------------

  private static final long longPowerOf10[] = new long[LONG_MAX_DIGITS];

  // ---------------------------------------------------------------------

  static
  {
    // Fills 10^0 through 10^18 in ascending order, as the binary search in digits requires.
    long value = 1;

    for (int i = 0; i < LONG_MAX_DIGITS; i++, value *= 10L)
      longPowerOf10[i] = value;
  }

  // ---------------------------------------------------------------------

  // Return an appropriately formatted byte array for a zero value.
  private static byte[] makeZero()
  {
    byte[] zero = new byte[1];

    zero[0] = (byte) 0x080;
    return(zero);
  }

  // ---------------------------------------------------------------------

  /**
   * Given a long value, return the number of decimal digits in it.
   * @param value
   * @return number of decimal digits in input value
   */
  public static int digits(long value)
  {
    // Zero counts as one digit.
    if (0L == value)
      return(1);
    if (value < 0L)
    {
      // Long.MIN_VALUE has 19 digits and cannot be negated.
      if (Long.MIN_VALUE == value)
        return(LONG_MAX_DIGITS);
      else
        value = -value;
    }
    // An exact hit on 10^i means i + 1 digits; otherwise the insertion point is the number of
    // powers below the value, which is its digit count. 999 inserts at 3 and 1000 is found at 3,
    // giving 3 and 4; values of 10^18 and up give 19.
    int guess = java.util.Arrays.binarySearch(longPowerOf10, value);
    return((guess < 0) ? -(guess + 1) : guess + 1);
  }

  // ---------------------------------------------------------------------

  private NUMBER convertFromFloat(float value) throws OraLoaderException,
    SQLException
  {
    // NaN and infinities are rejected before encoding.
    if (Float.isNaN(value) ||
        Float.NEGATIVE_INFINITY == value ||
        Float.POSITIVE_INFINITY == value)
    {
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR, OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA, "Invalid Number: " + value);
    }
    else
    {
      try
      {
        int length = toBytes(scratchBytes, value);
        byte[] bytes = new byte[length];

        System.arraycopy(scratchBytes, 0, bytes, 0, length);
        return(checkNumber(new NUMBER(bytes)));
      }
      catch (SQLException sqlex)
      {
        // Values too small to encode become zero, as in convertFromBigDecimal.
        if (null != sqlex.getMessage() &&
            sqlex.getMessage().contains(CoreException.getMessage((byte) 2)))
        {
          return(new NUMBER(makeZero()));
        }
        else
          throw sqlex;
      }
    }
  }

  // ---------------------------------------------------------------------

  /*
   * Converts a float to NUMBER bytes in result and returns the number of
   * bytes written.
   */
  private int toBytes(byte result[], float floatV) throws SQLException
  {
    // The float is widened to double for the range search; its own 24-bit mantissa is read again
    // later for digit generation.
    double dabs = floatV;
    int results;

    // Handle the special case of zero first
    if (dabs == 0.0)
    {
      result[0] = (byte) 0x080;
      results = 1;
    }
    else if (dabs == Double.POSITIVE_INFINITY)
    {
      result[0] = (byte) 0x0ff;
      result[1] = (byte) 0x065;
      results = 2;
    }
    else if (dabs == Double.NEGATIVE_INFINITY)
    {
      result[0] = (byte) 0x00;
      results = 1;
    }
    else
    {
      // The magnitude is encoded, and the sign is applied by dtoa or by the exact-power branch.
      boolean negative = dabs < 0.0;

      if (negative)
        dabs = -dabs;

      // Estimate the index into factorTable from the binary exponent
      int binExp = (int) ((Double.doubleToLongBits(dabs) >> expShift) & 0x7ffL);
      // Dividing the unbiased binary exponent by log2(100), about 6.64, estimates the base-100
      // exponent, and subtracting it from 127 turns that into a table index; values of 2 and above
      // start one entry toward the larger powers. For 1000.0 the biased exponent is 1032, the
      // quotient 1 and the index 125 (1e4).
      int factorIdx = ((binExp > expBias) ? 126 : 127) - (int) ((binExp - expBias) / 6.643856189774725);

      // An estimate outside the table means the value is outside the range these encoders accept.
      if (factorIdx < 0)
      {
        // too large
        throw new SQLException(CoreException.getMessage((byte) 3));
      }
      if (factorIdx > 192)
      {
        // too small
        throw new SQLException(CoreException.getMessage((byte) 2));
      }

      // Find the smallest table entry that is not below the value
      if (dabs > factorTable[factorIdx])
      {
        // Move toward larger entries until one is not below the value.
        while (factorIdx > 0 && dabs > factorTable[--factorIdx])
        {
        }
      }
      else
      {
        // Move toward smaller entries while the next one is still not below the value, ending with
        // factorTable[idx] >= dabs > factorTable[idx + 1]. For 1000.0 the index stays at 125
        // because 1000 is above 100.
        while (factorIdx < 193 && dabs <= factorTable[factorIdx + 1])
          factorIdx++;
      }

      // An exact power of one hundred has a single base-100 digit 1: 100.0 at index 126 becomes
      // 194 and 2, and -100.0 becomes 61, 100 and 102.
      if (dabs == factorTable[factorIdx])
      {
        // an exact power of one hundred
        if (factorIdx < 65)
        {
          throw new SQLException(CoreException.getMessage((byte) 3));
        }
        else if (factorIdx > 192)
        {
          throw new SQLException(CoreException.getMessage((byte) 2));
        }
        else if (negative)
        {
          result[0] = (byte) (62 - (127 - factorIdx));
          result[1] = (byte) 100;       //101 - 1
          result[2] = (byte) 0x066;
          results = 3;
        }
        else
        {
          result[0] = (byte) (192 + (128 - factorIdx));
          result[1] = (byte) (2);
          results = 2;
        }
      }
      else if (factorIdx < 64)
      {
        // Values that are not exact powers are accepted from index 64 to 191, exact powers from 65
        // to 192.
        throw new SQLException(CoreException.getMessage((byte) 3));
      }
      else if (factorIdx > 191)
      {
        throw new SQLException(CoreException.getMessage((byte) 2));
      }
      else
      {
        // Reading the narrowed float's bits gives its own 23 fraction bits and 8-bit exponent.
        int bits = Float.floatToIntBits((float) dabs);
        int fract = bits & 0x7fffff;
        int exp = (bits >> 23 & 0x0ff);
        int mantBits;

        // A zero exponent marks a subnormal float: the fraction is shifted up until bit 23 is set,
        // lowering exp for each shift, and mantBits shrinks to match.
        if (exp == 0)
        {
          // subnormal: normalize the mantissa
          while ((fract & 0x0800000) == 0)
          {
            fract <<= 1;
            exp--;
          }
          mantBits = 24 + exp;
          exp++;
        }
        else
        {
          // Insert the hidden bit
          fract = fract | 0x0800000;
          // Normal floats get the implicit leading bit at position 23.
          mantBits = 24;
        }
        exp = exp - 127;
        // Shifting left by 29 puts the float's leading bit at bit 52, where dtoa expects a
        // double's.
        results = dtoa(result, 0, dabs, negative, true, scratchDigits, exp, ((long) fract) << 29, mantBits);
      }
    }
    return(results);
  }

  // ---------------------------------------------------------------------

  private NUMBER convertFromDouble(double value) throws OraLoaderException,
    SQLException
  {
    if (Double.isNaN(value) ||
        Double.NEGATIVE_INFINITY == value ||
        Double.POSITIVE_INFINITY == value)
    {
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR, OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA, "Invalid Number: " + value);
    }
    else
    {
      try
      {
        int length = toBytes(scratchBytes, value);
        byte[] bytes = new byte[length];

        System.arraycopy(scratchBytes, 0, bytes, 0, length);
        return(checkNumber(new NUMBER(bytes)));
      }
      catch (SQLException sqlex)
      {
        if (null != sqlex.getMessage() &&
            sqlex.getMessage().contains(CoreException.getMessage((byte) 2)))
        {
          return(new NUMBER(makeZero()));
        }
        else
          throw sqlex;
      }
    }
  }

  // ---------------------------------------------------------------------

  /*
   * Converts a double to NUMBER bytes in result and returns the number of
   * bytes written.
   */
  private int toBytes(byte result[], double dblV) throws SQLException
  {
    // Same range search as the float encoder, but the double's own bits feed digit generation.
    double dabs = dblV;
    int results;

    // Handle the special case of zero first
    if (dabs == 0.0)
    {
      result[0] = (byte) 0x080;
      results = 1;
    }
    else if (dabs == Double.POSITIVE_INFINITY)
    {
      result[0] = (byte) 0x0ff;
      result[1] = (byte) 0x065;
      results = 2;
    }
    else if (dabs == Double.NEGATIVE_INFINITY)
    {
      result[0] = (byte) 0x00;
      results = 1;
    }
    else
    {
      boolean negative = dabs < 0.0;

      if (negative)
        dabs = -dabs;

      long bits = Double.doubleToLongBits(dabs);
      int binExp = (int) ((bits >> expShift) & 0x7ffL);

      // Estimate the index into factorTable from the binary exponent
      int factorIdx = ((binExp > expBias) ? 126 : 127) - (int) ((binExp - expBias) / 6.643856189774725);

      if (factorIdx < 0)
      {
        // too large
        throw new SQLException(CoreException.getMessage((byte) 3));
      }
      else if (factorIdx > 192)
      {
        // too small
        throw new SQLException(CoreException.getMessage((byte) 2));
      }

      // Find the smallest table entry that is not below the value
      if (dabs > factorTable[factorIdx])
      {
        while (factorIdx > 0 && dabs > factorTable[--factorIdx])
        {
        }
      }
      else
      {
        while (factorIdx < 193 && dabs <= factorTable[factorIdx + 1])
          factorIdx++;
      }

      if (dabs == factorTable[factorIdx])
      {
        // an exact power of one hundred
        if (factorIdx < 65)
        {
          throw new SQLException(CoreException.getMessage((byte) 3));
        }
        else if (factorIdx > 192)
        {
          throw new SQLException(CoreException.getMessage((byte) 2));
        }
        else if (negative)
        {
          result[0] = (byte) (62 - (127 - factorIdx));
          result[1] = (byte) 100;       //101 - 1
          result[2] = (byte) 0x066;
          results = 3;
        }
        else
        {
          result[0] = (byte) (192 + (128 - factorIdx));
          result[1] = (byte) (2);
          results = 2;
        }
      }
      else if (factorIdx < 64)
      {
        throw new SQLException(CoreException.getMessage((byte) 3));
      }
      else if (factorIdx > 191)
      {
        throw new SQLException(CoreException.getMessage((byte) 2));
      }
      else
      {
        // Strip off sign and exponent
        long fract = (negative ? bits & 0x7fffffffffffffffL : bits) & fractMask;
        // fract holds the 52 stored fraction bits and exp the biased exponent.
        int exp = binExp;
        int mantBits;

        // Subnormal doubles are normalized so the leading bit reaches bit 52, with mantBits
        // reduced by the number of shifts.
        if (exp == 0)
        {
          // subnormal: normalize the mantissa
          while ((fract & fractHOB) == 0)
          {
            fract <<= 1;
            exp--;
          }
          mantBits = MANTISSA_SIZE + exp;
          exp++;
        }
        else
        {
          // Insert the hidden bit
          fract = (fract | fractHOB);
          mantBits = MANTISSA_SIZE;
        }
        // exp becomes the unbiased binary exponent, for example 9 for 1000.0.
        exp = exp - expBias;
        results = dtoa(result, 0, dabs, negative, false, scratchDigits, exp, fract, mantBits);
      }
    }
    return(results);
  }

  // ---------------------------------------------------------------------

  @Override
  public String getStringValue()
  {
    // A null column reads back as an empty string; the typed getters below return null instead.
    if (isNull())
      return("");
    return NUMBER.toString(value);
  }

  // ---------------------------------------------------------------------

  @Override
  Byte getByteValue() throws SQLException
  {
    // The NUMBER static converters decode the stored bytes; the SQLException they declare is
    // passed on to the caller.
    if (isNull())
      return(null);
    return NUMBER.toByte(value);
  }

  // ---------------------------------------------------------------------

  @Override
  Short getShortValue() throws SQLException
  {
    if (isNull())
      return(null);
    return NUMBER.toShort(value);
  }

  // ---------------------------------------------------------------------

  @Override
  Integer getIntegerValue() throws SQLException
  {
    if (isNull())
      return(null);
    return NUMBER.toInt(value);
  }

  // ---------------------------------------------------------------------

  @Override
  Long getLongValue() throws SQLException
  {
    if (isNull())
      return(null);
    return NUMBER.toLong(value);
  }

  // ---------------------------------------------------------------------

  @Override
  Float getFloatValue()
  {
    if (isNull())
      return(null);
    return NUMBER.toFloat(value);
  }

  // ---------------------------------------------------------------------

  @Override
  Double getDoubleValue()
  {
    if (isNull())
      return(null);
    return NUMBER.toDouble(value);
  }

  // ---------------------------------------------------------------------

  @Override
  BigDecimal getBigDecimalValue() throws SQLException
  {
    if (isNull())
      return(null);
    return NUMBER.toBigDecimal(value);
  }

  // ---------------------------------------------------------------------

  @Override
  NUMBER getDatumValue()
  {
    if (isNull())
      return(null);
    return(new NUMBER(copyBytes(value)));
  }

  // ---------------------------------------------------------------------

  public static InputField.TYPE minFitType(int prec, int scale)
  {
    // Rejects negative precisions, fixed scales with more than 38 digits or a scale below -84,
    // NO_SCALE precisions above 126, and scales above 127.
    if (prec < 0 || (prec > 38 && scale != NO_SCALE) || (prec > 126 && scale == NO_SCALE) ||
        (scale != NO_SCALE && scale < -84) || scale > 127)
      throw new IllegalArgumentException(String.format("Illegal pair of precision %d, scale %d", prec, scale));

    if (ZERO_PRECISION == prec)
      // No precision given, only BigDecimal holds every value
      return InputField.TYPE.BIGDECIMAL;

    // With scale 0 the type is the smallest integer type for the digit count: up to 2 digits in a
    // byte, 4 in a short, 9 in an int and 18 in a long.
    if (ZERO_SCALE == scale)
    {
      // Integral values: pick the smallest integer type that fits
      if (prec < 3)
        return InputField.TYPE.BYTE;
      if (prec < 5)
        return InputField.TYPE.SHORT;
      if (prec < 10)
        return InputField.TYPE.INTEGER;
      if (prec < 19)
        return InputField.TYPE.LONG;
    }

    // A float is chosen for up to 6 digits when the scale and the integer digits stay within 38;
    // NO_SCALE columns fail the last test because precision minus -127 is at least 127.
    // NUMBER(5,2) gives FLOAT.
    if (prec < 7 && scale < 38 && prec - scale < 38 + 1)
      return InputField.TYPE.FLOAT;

    // Double takes up to 15 decimal digits for fixed scales, or up to 49 for NO_SCALE columns,
    // whose precision the constructor treats as binary digits. NUMBER(10,2) and a NO_SCALE
    // precision of 10 both give DOUBLE.
    if (prec < 16 && scale != NO_SCALE || prec < 50 && scale == NO_SCALE)
      return InputField.TYPE.DOUBLE;

    // Everything else, such as NUMBER(19) or NUMBER(20,2), needs BigDecimal.
    return InputField.TYPE.BIGDECIMAL;
  }
}
