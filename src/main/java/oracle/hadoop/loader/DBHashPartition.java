package oracle.hadoop.loader;

import java.util.Collection;
import java.util.Iterator;

import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.loader.metadata.TablePartitionInfo;

/**
 * Given a row, determine its partition number.
 * The bytes of each key column are hashed with the Oracle hash function.
 * The hash value is masked with a mask one less than the next power of 2
 * of the number of partitions; values beyond the number of partitions are
 * folded back with half of that mask. The result is the index into the
 * partition number list.
 */
final class DBHashPartition implements DBPartitionStrategy {

  /**
   * An array of key columns
   */
  private final Column[] keyColumns;

  /**
   * Database key-related methods
   */
  private final DBKey dbKey;

  /**
   * Numeric value for all partitions given
   */
  private final int[] partNums;

  /**
   * Hash value mask based on number of partitions given
   */
  private final long hashMask;

  /**
   * Constructor
   * @param kc key columns
   * @param context NLS context
   * @param hashPartInfo table partition metadata
   * @throws OraLoaderException
   */
  DBHashPartition(Collection<Column> kc, NLSContext context,
                  Collection<? extends TablePartitionInfo> hashPartInfo)
      throws OraLoaderException
  {
    // The delegated constructor fills partNums with 1..n; the loop below then overwrites every
    // slot with the metadata's partition numbers in iteration order, so hash index i maps to the
    // i-th entry of hashPartInfo.
    this(kc, context, hashPartInfo.size());

    Iterator<? extends TablePartitionInfo> partitionIter =
        hashPartInfo.iterator();

    final int partListSize = hashPartInfo.size();
    for (int i=0; i < partListSize; i++)
    {
      partNums[i] = partitionIter.next().getPartNum();
    }
  } // DBHashPartition

  /**
   * Constructor
   * @param kc key columns
   * @param context NLS context
   * @param numOfPart number of partitions for the table.
   * @throws OraLoaderException
   */
  DBHashPartition(Collection<Column> kc, NLSContext context, int numOfPart)
      throws OraLoaderException
  {
    keyColumns = kc.toArray(new Column[0]);
    dbKey = new DBKey(keyColumns, context);

    // By default index i maps to partition i + 1; with 4 partitions partNums is {1, 2, 3, 4}.
    partNums = new int[numOfPart];
    for (int part = 1; part <= partNums.length; part++)
    {
      partNums[part - 1] = part;
    }

    // The mask depends only on the array length, so overwriting partNums in the other constructor
    // leaves it valid.
    hashMask = getHashValMask(partNums.length);
  } // DBHashPartition

  /**
   * Get the partition number for this record
   * @param record database record
   * @return partition number
   * @throws OraLoaderException
   */
  @Override
  public int getPartitionId(OraLoaderRecord record)
      throws OraLoaderException
  {
    dbKey.parse(record);

    OraLoaderRecord.OraRecordWritable rec = dbKey.getWritable();
    byte[][] inps = new byte[rec.getColumnCnt()][];
    for(int i=inps.length-1; i>=0; i--)
    {
      // A null column is passed on as null; kkpamHRGet treats null and zero-length values alike.
      inps[i] = rec.isNull(i) ? null : rec.getBytes(i);
    }

    // When hashMask + 1 is the smallest power of two not below the partition count, the folded
    // result is always below partNums.length, so the cast and the index stay in range.
    int p = (int)kkpamHRGet(hashMask, partNums.length, inps, dbKey.getColumns(),
                            dbKey.getNLSContext());

    return partNums[p];
  } // getPartitionId

  /**
   * This must stay declared above KGG_HASS_NULL00. That initializer calls kgghash, which reads
   * this non-final field through getUnsignedIntAsInt and getUnsignedIntAsLong. A field declared
   * later would still be 0 at that point.
   */
  private static long FOUR_BYTE_MASK = 0xffffffffL;
  private static long KPNMAXVAL  = 1048576L;
  private static long KPNINV     = KPNMAXVAL;
  /**
   * This is the hash added for a null or empty key column: the hash of zero bytes with seed 0.
   */
  private static long KGG_HASS_NULL00 = kgghash(null, 0, 0);

  private static final int GOLDEN_RATIO = 0x9e3779b9;
  private static final int ONE_BYTE_MASK = 0xFF;
  private static final long TWO_TO_32 = 4294967296L;

  /**
   * Calculate hash mask
   * @param nparts number of partitions
   * @return hash mask
   */
  private static long getHashValMask(long nparts)
  {

    // Compute the mask for the hashvalue range
    long hashmask;

    // the max hash value has to better be a power of 2, or else
    // some bucket will get more value and possibility of hash
    // percent and actual row distribution will vary
    // take this into account when introducing hash partitioning.
    //
    // To make it a power of 2, make hashmask the next power of 2 from
    // the number of partitions.
    // X     X    log        2             Hashmask
    // 6     2.6  2.6        8              7
    // 16    4    4          16            15
    // 128   7    7          128           127
    // 1000  9.9  10         1,024         1023
    // 100K  16.6 17         131,072       131,071
    //
    // hashmask + 1 is the smallest power of 2 greater or equal
    // than the given number of partitions.  This guarantees hashmask fits all
    // the partitions
    // Set the number of bits in the hash mask to be the smallest bit size
    //integer that the number of buckets fits into.

    // The hash mask will be the sequence of bits as wide as smallest
    // size integer that the number of buckets fits in.

    if (nparts < KPNINV)
      hashmask = 0;
    else
      hashmask = ((KPNINV - 1L) << 1L) + 1L;

    // expand
    while (hashmask < (nparts - 1))
    {
      // The mask grows one bit at a time until it covers index nparts - 1. For 6 partitions it
      // goes 0, 1, 3, 7. For 1 partition the loop never runs and the mask stays 0, so every row
      // gets index 0.
      hashmask = (hashmask << 1) + 1;
    }

    return hashmask;
  } // getHashValMask

  /**
   * kkpamHVal
   * @param hashval hash value
   * @param piece record column value
   * @param null0 true if null
   * @param blankpad true/false
   * @param nchar true if NChar value
   * @param context NLS context
   * @return hash value
   */
  private static long kkpamHVal(long hashval, byte[] piece, boolean null0,
                                boolean blankpad, boolean nchar,
                                NLSContext context)
  {
    long ahv;
    int  piecelen = (null == piece) ? 0 : piece.length;

    // kkpamHRGet sets null0 for every zero-length value, so the blank-pad branch below only sees a
    // non-empty piece.
    if( null0 )
    {
      hashval +=  KGG_HASS_NULL00;
    }
    else
    {
      if (!blankpad)
      {
        ahv = kgghash(piece, piecelen, 0);
        hashval +=  ahv;
      }
      else
      {
        // blank pad -- ignore trailing blanks in calculating
        // hash value

        int formOfUse = nchar ? NLSContext.NCHAR_FORM_OF_USE : NLSContext.CHAR_FORM_OF_USE;
        // For CHAR columns the trailing padding bytes are left out of the hash. formOfUse is
        // NCHAR_FORM_OF_USE for NCHAR columns and CHAR_FORM_OF_USE otherwise.
        int numTrailingSpaceBytes = context.getNumBytesOfPadding(piece,
                                    formOfUse);
        int trueSize = piece.length - numTrailingSpaceBytes;

        ahv = kgghash( piece, trueSize, 0);
        hashval +=  ahv;
      }
    }

    return hashval;
  } // end kkpamHVal

  /**
   * convert hash value to final value
   * @param hashmask hash mask
   * @param nparts number of partitions
   * @param hashval hash value
   * @return index of the partition
   */
  private static long kkpamHv2f( long hashmask, int nparts, long hashval )
  {
    // Values at or above the partition count are folded into the lower half of the mask. With 6
    // partitions the mask is 7. Hash 13 gives 13 & 7 = 5, which is kept. Hash 14 gives 6, which
    // folds to 6 & 3 = 2.
    long partid = (hashval & hashmask);
    if( partid >= nparts )
    {
      partid = partid & (hashmask >> 1);
    }
    return partid;
  } // end kkpamHv2f

  /**
   * kkpamHRGet
   * @param hashmask hash mask
   * @param nparts number of partitions
   * @param inpvals key column values
   * @param kc key columns
   * @param context NLS context
   * @return index of the partition
   */
  private static long kkpamHRGet( long   hashmask,
                                  int nparts,
                                  byte[][] inpvals,
                                  Column[] kc,
                                  NLSContext context )
  {
    long hashval = 0;
    int nmbr = inpvals.length;
    byte[] piece = null;
    int piecelen;
    int nfx = 0;
    boolean null0  = false;
    boolean nchar = false;
    boolean bblank = false;

    for (  int ii = 0; ii < nmbr; ii++ )
    {
      piece = inpvals[ii];
      piecelen = (null == piece) ? 0 : piece.length;

      // An empty value hashes the same as a NULL.
      null0 = (0 == piecelen);
      if (null0)
      {
        piece = null;
      }
      Column c = kc[ii];
      // Only CHAR columns are blank-padded; other column types keep their trailing blanks in the
      // hash.
      nchar = (c.getCharsetForm() == NLSContext.NCHAR_FORM_OF_USE);
      bblank = ( c.getColumnType() == Enums.COL_TYPE.CHAR );

      // Each column is hashed on its own with seed 0 and the results are added. The sum can exceed
      // 32 bits; only the bits under hashMask matter afterwards.
      hashval = kkpamHVal(hashval, piece, null0, bblank, nchar, context);
    }

    return kkpamHv2f(hashmask, nparts, hashval);
  } // end kkpamHRGet

  /**
   * hash one or more fields into a 32-bit value
   * @param data buffer of bytes to hash
   * @param len size of the buffer to hash
   * @param seed a starting hash value or previous value
   * @return hashed value of the byte string
   */

  private static long kgghash(byte[] data, int len, long seed)
  {
    int datai = 0; // data offset
    int rem = len; // bytes left to hash

    // a, b and c start from GOLDEN_RATIO; d starts from the seed instead, and only its low 32
    // bits.
    int a = GOLDEN_RATIO, b = GOLDEN_RATIO, c = GOLDEN_RATIO;
    int d = getUnsignedIntAsInt(seed);

    // Whole 16-byte blocks are read as four little-endian words. int overflow wraps modulo 2^32,
    // and that wrapping is part of the result.
    for ( ; rem >= 16; rem -= 16 )
    {
      a += pack4ConsecutiveBytes(data, datai);
      datai += 4;

      b += pack4ConsecutiveBytes(data, datai);
      datai += 4;

      c += pack4ConsecutiveBytes(data, datai);
      datai += 4;

      d += pack4ConsecutiveBytes(data, datai);
      datai += 4;

      /* mix */
      a += d; d += a; a ^= a >>> 7;
      b += a; a += b; b ^= b << 13;
      c += b; b += c; c ^= c >>> 17;
      d += c; c += d; d ^= d << 9;
      a += d; d += a; a ^= a >>> 3;
      b += a; a += b; b ^= b << 7;
      c += b; b += c; c ^= c >>> 15;
      d += c; c += d; d ^= d << 11;
    }

    /* the last word also carries the total length */
    d += len;

    /* add the 0..15 leftover bytes */
    switch (rem)
    {
    // The cases fall through on purpose. Leftover bytes 0-3 go into a, 4-7 into b, 8-11 into c and
    // 12-14 into d, each shifted by 8 times its position within its word.
    case 15:
      d += getMaskedByte(data, datai + 14) << 24;
        // FALL THRU

    case 14:
      d += getMaskedByte(data, datai + 13) << 16;
        // FALL THRU

    case 13:
      d += getMaskedByte(data, datai + 12) << 8;
        // FALL THRU

    case 12:
      c += getMaskedByte(data, datai + 11) << 24;
        // FALL THRU

    case 11:
      c += getMaskedByte(data, datai + 10) << 16;
        // FALL THRU

    case 10:
      c += getMaskedByte(data, datai + 9) << 8;
        // FALL THRU

    case 9:
      c += getMaskedByte(data, datai + 8);
        // FALL THRU

    case 8:
      b += getMaskedByte(data, datai + 7) << 24;
        // FALL THRU

    case 7:
      b += getMaskedByte(data, datai + 6) << 16;
        // FALL THRU

    case 6:
      b += getMaskedByte(data, datai + 5) << 8;
        // FALL THRU

    case 5:
      b += getMaskedByte(data, datai + 4);
        // FALL THRU

    case 4:
      a += getMaskedByte(data, datai + 3) << 24;
        // FALL THRU

    case 3:
      a += getMaskedByte(data, datai + 2) << 16;
        // FALL THRU

    case 2:
      a += getMaskedByte(data, datai + 1) << 8;
        // FALL THRU

    case 1:
      a += getMaskedByte(data, datai);
      break;

    // rem is 0 when len is a multiple of 16, including empty input. In that case data is never
    // indexed, so it may be null.
    default:
      break;
    }

    /* final mix */
    a += d; d += a; a ^= a >>> 7;
    b += a; a += b; b ^= b << 13;
    c += b; b += c; c ^= c >>> 17;
    d += c; c += d; d ^= d << 9;
    a += d; d += a; a ^= a >>> 3;
    b += a; a += b; b ^= b << 7;
    c += b; b += c; c ^= c >>> 15;
    d += c; c += d; d ^= d << 11;
    // The result is returned unsigned, in 0..2^32-1.
    return getUnsignedIntAsLong(d);
  } // end kgghash

  /**
   * look up a byte from the offset and return
   * its unsigned byte value in the int
   * @param ba byte array
   * @param offset offset in data array
   * @return offset-th element of data array
   */
  private static int getMaskedByte(byte[] ba, int offset)
  {
    // Masking undoes sign extension: byte -1 becomes 255, so a shifted byte cannot spill into
    // higher bits.
    return ba[offset] & ONE_BYTE_MASK;
  } // end getMaskedByte


  /**
   * convert 4 consecutive bytes (lowest byte first) into one integer
   * @param data bytes array
   * @param offset offset in byte array to begin packing from
   * @return packed bytes in a signed integer
   */
  private static int pack4ConsecutiveBytes(byte[] data, int offset)
  {
    // Bytes 0x01 0x02 0x03 0x04 pack to 0x04030201. A top byte of 0x80 or more makes the int
    // negative, which the wrapping sums accept.
    return  getMaskedByte(data,offset) +
    (getMaskedByte(data,offset+1) << 8) +
    (getMaskedByte(data,offset+2) << 16) +
    (getMaskedByte(data, offset + 3) << 24);

  } // end pack4ConsecutiveBytes

  /**
   * Adds 2^^32 to a signed integer to get 4 byte unsigned int in a long
   * FOUR_BYTE_MASK is where the signed int bits are extended and anded.
   * @param signedVal signed integer
   * @return sign extended long int with the same 4 bytes as signedVal,
   *         but unsigned
   */
  private static long getUnsignedIntAsLong(int signedVal)
  {

    // Example: -1 gives 4294967295 and 5 gives 5. The sum never leaves long range.
    return (TWO_TO_32 + signedVal) & FOUR_BYTE_MASK;
  } // end getUnsignedIntAsLong


  /**
   * keep only the lower 4 bytes of a long value as an int
   * @param signedVal long value
   * @return int with the lower 4 bytes of signedVal
   */
  private static int getUnsignedIntAsInt(long signedVal)
  {

    // Only the low 32 bits are kept; a seed of 2^32 + 7 becomes 7.
    return (int)( signedVal & FOUR_BYTE_MASK);
  } // end getUnsignedIntAsInt
}
