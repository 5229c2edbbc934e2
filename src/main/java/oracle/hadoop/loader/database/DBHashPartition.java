package oracle.hadoop.loader.database;

import java.util.Collection;
import java.util.Iterator;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.metadata.TablePartitionInfo;

/**
 *
 * Implementation of DBPartitionStrategy for computing the partition identifier
 * for HASH partitions.
 *
 */
final class DBHashPartition implements DBPartitionStrategy
{

    // partition numbers (int) and hash masking (long)
    private final int[] partNums;
    /**
     * Bit mask of the form 2^k - 1, the smallest such value not less than partNums.length - 1;
     * kkpamHv2f uses it to fold a hash into an index into partNums.
     */
    private final long hashMask;
    private final DBContext dbContext;

    /**
     * Constructs (and initializes a new instance of) a hash partition.
     *
     * @param keyColumns        the partition key columns.
     * @param context           contextual information from the database.
     * @param partitions        the array of partitions that uses this key.
     *
     * @throws OraLoaderException
     */
    DBHashPartition(final Collection<? extends IColumn> keyColumns,
                    final DBContext context,
                    final Collection<? extends TablePartitionInfo> partitions) throws OraLoaderException
    {

        // instantiates DBHashPartition using the number of TablePartitionInfo
        // partition numbers are added to array
        this(keyColumns, context, partitions.size());

        // Partition numbers are copied in iteration order, so the hash bucket index i maps to the
        // i-th partition of the collection; reordering the collection moves rows to other
        // partitions.
        Iterator<? extends TablePartitionInfo> pIt = partitions.iterator();
        int numParts = partitions.size();
        for (int i = 0; i < numParts; i++)
            partNums[i] = pIt.next().getPartNum();
    }

    /**
     * Constructs (and initializes a new instance of) a hash partition.
     *
     * @param cols              the partition key columns.
     * @param context           contextual (database) information.
     * @param numPartitions     number of partitions in this metadata of the
     *                          table to which this key is associated.
     *
     * @throws OraLoaderException
     */
    DBHashPartition(final Collection<? extends IColumn> cols,
                    final DBContext context,
                    final int numPartitions)
            throws OraLoaderException
    {
        // contiguous, increasing from 1
        this.partNums = new int[numPartitions];
        // Default numbering used when only a count is known: bucket 0 is partition 1, bucket n-1
        // is partition n.
        for (int i = 0; i < numPartitions; i++)
            this.partNums[i] = i + 1;
        // The mask depends only on the count, so it must be computed after partNums has its final
        // length; the collection constructor keeps that length.
        this.hashMask = getHashValMask(this.partNums.length);
        this.dbContext = context;
    }

    /**
     * Returns the partition identifier (partition_number) for the specified
     * key.
     *
     * @param key   the partition key.
     *
     * @return partition identifier
     *
     * @throws OraLoaderException if an error occurs while computing the
     *                            partition identifier.
     */
    @Override
    public int getPartitionId(final TableRow.RowKey key) throws OraLoaderException
    {
        final int colCnt = key.getKeyColCnt();
        final byte[][] colValArray = new byte[colCnt][];
        final IColumn[] colForArray = new IColumn[colCnt];

        // iterates over key columns (IColumns)
        int ii = 0;
        for (IColumn col : key.getColumns())
        {
            // The storage index follows the iteration order of getColumns(), so both must list the
            // key columns in the same order for the hash to match.
            colValArray[ii] = key.getColumnStorage(ii);
            colForArray[ii] = col;
            ++ii;
        }

        // hash map to partition number
        final long partNumVal = kkpamHRGet(this.hashMask,
                                           this.partNums.length,
                                           colValArray,
                                           colForArray,
                                           this.dbContext);
        // kkpamHv2f returns a value below partNums.length, so this index is always in range for a
        // non-empty partNums.
        return this.partNums[(int) partNumVal];
    }

    // oracle database constants
    private static long FOUR_BYTE_MASK = 0xffffffffL;
    /**
     * 2^20 = 1048576; counts at or above this start the mask at 2^21 - 1 instead of 0.
     */
    private static long KPNMAXVAL=(1 << 20);
    private static long KPNINV = KPNMAXVAL;

    // hashing returns for nulls
    private static long KGG_HASS_NULL00 = kgghash(null, 0, 0);

    /**
     * Returns the hash bit mask for the number of buckets.
     */
    private static long getHashValMask(long n)
    {
        long mask;
        // For n = 0 this is -1, and the loop below leaves the mask at 0.
        long nminus1=n - 1;

        // grows an all-ones mask until it covers n - 1
        mask = ((n < KPNINV)
                 ? 0 : (( (KPNINV-1) << 1) + 1));

        // Example: n = 5 gives nminus1 = 4 and mask 0 -> 1 -> 3 -> 7; n = 4 gives mask 3.
        while(mask < nminus1)
            mask = (mask << 1) + 1;

        return mask;
    }

    // DB hashing implementation
    private static final int GOLDEN_RATIO = 0x9e3779b9;
    private static final int ONE_BYTE_MASK = 0x000000ff;
    private static final long TWO_TO_32 = 0x100000000L;

    /**
     * Adds the hash code of a partition key column to the given hash value.
     */
    private static long kkpamHVal(long hv,
                                  final byte[] val,
                                  boolean isNull,
                                  final boolean isBlankPaddedChar,
                                  boolean isNcharForm,
                                  DBContext ctx)
    {
        int len = (val == null) ? 0 : val.length;
        long retHV, tmpHV = 0;

        // Every null column adds the same constant hash, so keys differing only in which column is
        // null can share a hash.
        if (isNull)
            retHV = hv + KGG_HASS_NULL00;
        else {
            // trailing padding of blank-padded char columns is not hashed
            if (!isBlankPaddedChar) {
                tmpHV =  kgghash(val, len, 0);
            } else {
                // Only for column type 96 the padding bytes counted by the context are dropped
                // before hashing, so values that differ only in trailing padding hash alike.
                int numPaddingBytes = ctx.getNumBytesOfPadding(val, isNcharForm);
                tmpHV = kgghash(val, len - numPaddingBytes, 0);
            }
            retHV = hv + tmpHV;
        }

        return retHV;
    }

    /**
     * Maps the hash value to the range 0 - N-1.
     */
    private static long kkpamHv2f(long mask, int n, long hv)
    {
        long f;
        // Example with n = 5, mask 7: a masked value of 6 is not below 5, so it is folded with
        // mask 3 to 2; values 0-4 are kept as they are.
        long tmp = hv & mask;

        // Folding by the half mask always yields a value at most mask >> 1, which is below n
        // because mask is the smallest all-ones value covering n - 1.
        if( tmp < n )
            f = tmp;
        else
            f = (tmp & (mask >> 1));

        return f;
    }

    /**
     * Computes the hash value of the key columns and maps it to a
     * partition index.
     *
     * @param mask  the hash mask
     * @param n     the number of partitions
     *
     * @return partition index
     */
    private static long kkpamHRGet(long mask,
                                   int n,
                                   byte[][] col_keyvalarr_pass,
                                   IColumn[] col_forarr_pass,
                                   DBContext ctx)
    {
        //
        // Compute the Hash value
        //
        int   ncols = col_keyvalarr_pass.length;
        int   i;
        boolean isNull;
        boolean isBlankPaddedChar;
        byte[] value;
        // Column hashes are summed, so the combined hash does not change if the columns are
        // reordered; only the order of partNums matters.
        long  hv = 0;

        for(i=0; i < ncols; i++)
        {
            value = col_keyvalarr_pass[i];
            int len = (value == null) ? 0 : value.length;

            // An empty byte array is hashed as a null value, not as an empty key.
            if (len == 0) {
                isNull = true;
                value = null;
            }
            else {
                isNull = false;
            }

            IColumn col = col_forarr_pass[i];

            // determines if the column type requires padding to be stripped
            final int csetform =  col.getCharsetForm();
            // Charset form 2 marks the national character set; it is passed on so the context can
            // count padding for that encoding.
            final boolean isNcharForm = (csetform == DBContext.NCHAR_FORM_OF_USE);
            final int columnType = col.getDataType();
            isBlankPaddedChar = (columnType == 96);
            hv = kkpamHVal(hv,value,isNull,isBlankPaddedChar, isNcharForm, ctx);
        }

        //
        // Now compute the division function
        // -----------------------------------
        return kkpamHv2f( mask, n, hv );
    }

    /**
     * Calculates a 'hash value' for a byte array.
     *
     * @param key       the byte array for which the hash code is calculated.
     * @param len       the number of bytes in the array for which to calculate hash code
     * @param inithash  initial hash code, normally 0.
     *
     * @return 'hash value'
     */
    private static long kgghash(final byte[] key, int len, long inithash)
    {
        int a, b, c, iv;
        int keylen;

        // set up the internal state
        a = b = c = GOLDEN_RATIO;
        // Kept before len is consumed by the loop, since the total length is mixed in after it.
        keylen = len;

        // the initial hash value is mixed in through iv
        iv = getUnsignedIntAsInt(inithash);	// ignore overflow

        //---------------------------------------- handle most of the key */
        int keyOffset = 0;
        int val1, val2;
        // Full 16-byte blocks are read as four little-endian 32-bit words; the remaining 0-15
        // bytes go through the switch below.
        while (len >= 16)
        {
            //--------------------------------------------- handle chunks of 4 */

            a += pack4ConsecutiveBytes(key, keyOffset);
            keyOffset += 4;
            b += pack4ConsecutiveBytes(key, keyOffset);
            keyOffset += 4;
            c += pack4ConsecutiveBytes(key, keyOffset);
            keyOffset += 4;
            iv += pack4ConsecutiveBytes(key, keyOffset);
            keyOffset += 4;

            // mix the internal state
            val1 = a + iv;
            iv += val1;
            a = val1 ^ (val1 >>> 7);

            val1 = b + a;
            a += val1;
            b = val1 ^ (val1 << 13);

            val2 = c + b;
            b += val2;
            c = val2 ^ (val2 >>> 17);

            val2 = iv + c;
            c += val2;
            iv = val2 ^ (val2 << 9);

            val1 = a + iv;
            iv += val1;
            a = val1 ^ (val1 >>> 3);

            val1 = b + a;
            a += val1;
            b = val1 ^ (val1 << 7);

            val2 = c + b;
            b += val2;
            c = val2 ^ (val2 >>> 15);

            val2 = iv + c;
            c += val2;
            iv = val2 ^ (val2 << 11);

            len -= 16;
        }

        // mix in the total key length
        iv += keylen;

        // Cases fall through on purpose: a remainder of 7 adds bytes 6 down to 0, each at its byte
        // position within its word.
        switch (len)	// fall through
        {
            //------------------------------------- handle the last 15 bytes: */
            case 15: iv += getMaskedByte(key, keyOffset + 14) << 24;
            case 14: iv += getMaskedByte(key, keyOffset + 13) << 16;
            case 13: iv += getMaskedByte(key, keyOffset + 12) << 8;
            case 12: c += getMaskedByte(key, keyOffset + 11) << 24;
            case 11: c += getMaskedByte(key, keyOffset + 10) << 16;
            case 10: c += getMaskedByte(key, keyOffset + 9) << 8;
            case 9 : c += getMaskedByte(key, keyOffset + 8);
            case 8 : b += getMaskedByte(key, keyOffset + 7) << 24;
            case 7 : b += getMaskedByte(key, keyOffset + 6) << 16;
            case 6 : b += getMaskedByte(key, keyOffset + 5) << 8;
            case 5 : b += getMaskedByte(key, keyOffset + 4);
            case 4 : a += getMaskedByte(key, keyOffset + 3) << 24;
            case 3 : a += getMaskedByte(key, keyOffset + 2) << 16;
            case 2 : a += getMaskedByte(key, keyOffset + 1) << 8;
            case 1 : a += getMaskedByte(key, keyOffset + 0);
        }

        // final mixing of a, b, c into hashval
        val1 = a + iv;
        iv += val1;
        a = val1 ^ (val1 >>> 7);

        val1 = b + a;
        a += val1;
        b = val1 ^ (val1 << 13);

        val2 = c + b;
        b += val2;
        c = val2 ^ (val2 >>> 17);

        val2 = iv + c;
        c += val2;
        iv = val2 ^ (val2 << 9);

        val1 = a + iv;
        iv += val1;
        a = val1 ^ (val1 >>> 3);

        val1 = b + a;
        a += val1;
        b = val1 ^ (val1 << 7);

        val2 = c + b;
        b += val2;
        c = val2 ^ (val2 >>> 15);

        val2 = iv + c;
        c += val2;
        iv = val2 ^ (val2 << 11);

        /* report the result */
        return getUnsignedIntAsLong(iv);
    }

    private static int getMaskedByte(final byte[] key, int keyOffset)
    {
        // necessary because of java's minus signs
        return key[keyOffset] & ONE_BYTE_MASK;
    }

    private static int pack4ConsecutiveBytes(final byte[] key, int keyOffset)
    {
        // Little-endian packing: bytes 01 02 03 04 give 0x04030201.
        return getMaskedByte(key, keyOffset) + (getMaskedByte(key, keyOffset + 1) << 8) +
                (getMaskedByte(key, keyOffset + 2) << 16) + (getMaskedByte(key, keyOffset + 3) << 24);
    }

    private static long getUnsignedIntAsLong(int anInt)
    {
        // treat anInt as unsigned, so we don't lose when it goes negative
        return (TWO_TO_32 + (long) anInt) & FOUR_BYTE_MASK;
    }

    private static int getUnsignedIntAsInt(long aLong)
    {
        return (int) (aLong & FOUR_BYTE_MASK); // lop off some bits
    }
}
