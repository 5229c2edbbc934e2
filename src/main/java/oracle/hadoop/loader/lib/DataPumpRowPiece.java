/*
 * Encodes rows as length-prefixed column pieces and reads them back. Writing is done in two steps:
 * enqueueFastRowPiecesForRow or enqueueSlowRowPiecesForRow splits a row's byte-array columns into
 * RowPieceWriter objects queued for later output. Fast pieces carry a 4-byte preamble with their
 * total length and never split a column. Slow pieces carry only flags and a count, and may split
 * one column across pieces using the PREV/NEXT flags. Reading starts with getRowPieceReader: it
 * reads the flag byte and picks a reader, which returns columns as ByteBuffers addressed by a
 * row-wide index. All of this works through the ByteSource abstraction, over either a stream or a
 * buffer.
 */
package oracle.hadoop.loader.lib;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class DataPumpRowPiece {

    static final int KPCDP_STR_RHDR = 1;
    /**
     * Bits of the first byte of every piece. FAST selects the layout, FIRST and LAST mark the
     * row's first and last piece, PREV means the first column continues a column from the previous
     * piece, and NEXT means the last column continues into the next piece.
     */
    static final byte KPCDP_STR_RHDR_OVERFLOW = (byte) 0x80; //1 byte only
    static final byte KPCDP_STR_RHDR_ERROR = (byte) 0x40; //1 byte only
    static final byte KPCDP_STR_RHDR_FRC = (byte) 0x20; //1 byte only
    static final byte KPCDP_STR_RHDR_FAST = (byte) 0x10; //1 byte only
    static final byte KPCDP_STR_RHDR_FIRST = (byte) 0x08; //1 byte only
    static final byte KPCDP_STR_RHDR_LAST = (byte) 0x04; //1 byte only
    static final byte KPCDP_STR_RHDR_PREV = (byte) 0x02; //1 byte only
    static final byte KPCDP_STR_RHDR_NEXT = (byte) 0x01; //1 byte only

    /**
     * The slow paths start counting a piece's length from this value, which covers the flag byte
     * and column-count byte that SlowRowPieceWriter writes.
     */
    static final int KPCDP_STR_RLEN = 2; //Exactly 2 bytes, total length of this row piece

    /**
     * Column length prefix forms: a single byte holding 0..0xFA, the single byte 0xFF for a NULL
     * column, or 0xFE followed by a 2-byte length, three bytes in all.
     */
    static final int KPCDP_STR_THREE_BYTE_CLEN = 3;

    static final int KPCDP_STR_BYTE_CLEN = 1;
    static final byte KPCDP_STR_BYTE_CLEN_NULL = (byte) 0xFF; //Null for 1-byte column length
    static final byte KPCDP_STR_CLEN_FOLLOWS = (byte) 0xFE; //Decides 3 byte col length

    /**
     * Also bounds the total length of a whole piece in both enqueue methods.
     */
    static final int KPCDP_STR_CLEN_MAX = 0xFFF0; //Max column length for 3 bytes
    static final int KPCDP_STR_BYTE_CLEN_MAX = 0xFA; //Max column length for 1-byte column length

    static final int KPCDP_STR_CCNT = 1;
    /**
     * At most 255 columns per piece, since the count is written as one byte.
     */
    static final int KPCDP_STR_CCNT_MAX = 0xFF;

    /**
     * The slow splitter closes a piece once fewer than this many bytes of space remain in it.
     */
    static final int KPCDP_STR_COL_MIN = 24; //Min necessary piece size

    /**
     * One flag byte, a 2-byte total piece length and a 1-byte column count. The stored piece
     * length includes these 4 bytes, so readers slice or skip length minus 4.
     */
    public static final int FAST_PIECE_PREAMBLE_LENGTH = 4;
    
    public static final int SLOW_PIECE_PREAMBLE_LENGTH = 2;

    /**
     * Out-parameter that receives the size of a column's length prefix (1 or 3), needed to step
     * from one column to the next.
     */
    private static class MutableInt {

        int value;
    }
    
    public static int readColumnLength(ByteSource in) throws IOException {
        return readColumnLength(in, null);
    }

    /**
     * Reads one length prefix and returns the data length, or -1 for NULL. Examples: prefix 0x05
     * gives 5 with size 1, 0xFF gives -1 with size 1, and 0xFE 0x01 0x2C gives 300 with size 3.
     * outLenSize may be null when the caller does not need the size.
     */
    public static int readColumnLength(ByteSource in, MutableInt outLenSize) throws IOException {
        int colLen;
        // Narrowing to byte lets the switch match the negative byte constants 0xFE and 0xFF.
        int firstByte = ((byte) in.getUb1());

        switch ((byte) firstByte) {
            case KPCDP_STR_CLEN_FOLLOWS:
                if (outLenSize != null) {
                    outLenSize.value = KPCDP_STR_THREE_BYTE_CLEN;
                }
                colLen = in.getUb2();
                break;

            case KPCDP_STR_BYTE_CLEN_NULL:
                if (outLenSize != null) {
                    outLenSize.value = KPCDP_STR_BYTE_CLEN;
                }
                colLen = -1;
                break;

            default:
                // Masking restores the unsigned value, so for example 0xFA becomes 250 rather than
                // -6.
                colLen = firstByte & 0xFF;   //unsign
                if (colLen <= KPCDP_STR_BYTE_CLEN_MAX) {
                    if (outLenSize != null) {
                        outLenSize.value = KPCDP_STR_BYTE_CLEN;
                    }
                }
                else {
                    // First bytes 0xFB through 0xFD are not a valid prefix.
                    throw new IOException("Unsupported length encoding");
                }
        }

        return colLen;
    }

    /**
     * Advances past one column and returns its data length, reporting a NULL column as 0. A
     * zero-length column skips nothing.
     */
    public static int skipColumn(ByteSource in, MutableInt outLenSize) throws IOException {
        int colLen = readColumnLength(in, outLenSize);
        if (colLen > 0) {
            in.skip(colLen);
        }
        return (colLen >= 0) ? colLen : 0;
    }

    /**
     * Returns null for a NULL column and an empty buffer for a zero-length non-NULL column. The
     * buffer's relation to the source follows the ByteSource implementation.
     */
    public static ByteBuffer readColumn(ByteSource in, MutableInt outLenSize) throws IOException {
        int len = readColumnLength(in, outLenSize);
        return len < 0 ? null : in.slice(len);
    }

    public static ByteBuffer readColumn(ByteSource in) throws IOException {
        return readColumn(in, null);
    }

    /**
     * Data length of a column buffer from readColumn, counting NULL as 0. It relies on the buffer
     * starting at position 0.
     */
    static int getColumnLength(ByteBuffer column) {
        if (column == null) {
            return 0;
        }
        else {
            return column.limit();
        }
    }

    /**
     * Encoded size (prefix plus data) of a column without writing anything. The checked
     * IOException is rethrown unchecked; a column over 0xFFF0 bytes raises
     * IllegalArgumentException.
     */
    static int getColumnEncodingLength(byte[] raw, int offset, int length) {
        try {
            return writeColumn(raw, offset, length, null);
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    static int getColumnEncodingLength(byte[] raw) {
        try {
            return writeColumn(raw, null);
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Computes, and writes when output is non-null, a length prefix and returns its size. Example:
     * length 250 gives size 1; length 251 gives size 3, written as 0xFE then a 2-byte short.
     */
    private static int writeClen(final boolean isNull, int length, final boolean validateLength, final DataOutput output) throws IOException {

        final int clenSize;
        if (isNull) {
            length = -1; //written as the NULL marker byte
            clenSize = KPCDP_STR_BYTE_CLEN;
        }
        else {
            // The limit is only enforced when writing or when asked. Sizing with validateLength
            // false lets the slow splitter measure a column longer than 0xFFF0 before splitting
            // it.
            if ((validateLength || null != output) && length > KPCDP_STR_CLEN_MAX) {
                throw new IllegalArgumentException("Col size exceeds limits");
            }
            clenSize = (length <= KPCDP_STR_BYTE_CLEN_MAX) ? KPCDP_STR_BYTE_CLEN : KPCDP_STR_THREE_BYTE_CLEN;
        }

        if (null != output) {
            if (KPCDP_STR_BYTE_CLEN == clenSize) {
                // For NULL, length was set to -1, and its low byte is 0xFF.
                output.write((byte) length); //0xFF for a NULL col
            }
            else {
                output.write(KPCDP_STR_CLEN_FOLLOWS);
                output.writeShort(length);
            }
        }

        return clenSize;
    }

    /**
     * Size-only form of writeClen; nothing is written.
     */
    private static int getClenSize(boolean isNull, int length, boolean validateLength) throws IOException {
        return writeClen(isNull, length, validateLength, null);
    }

    private static int writeColumn(byte[] raw, DataOutput output) throws IOException {
        return writeColumn(raw, 0, (raw == null) ? 0 : raw.length, output);
    }

    /**
     * Writes, or merely measures when output is null, the prefix and the bytes raw[offset,
     * offset+length). It returns the encoded size. A null raw counts as a NULL column of size 1
     * and writes no data.
     */
    private static int writeColumn(byte[] raw, int offset, int length, DataOutput output) throws IOException {
        final int clenSize = writeClen((raw == null), length, true, output);

        int total_len = clenSize;
        if (raw != null) { //If this is a real column and NOT a NULL:
            total_len += length;
            if (null != output) {
                output.write(raw, offset, length);
            }
        }

        return total_len;
    }

    /**
     * Consumes the flag byte and dispatches on the FAST bit. Each reader consumes its piece from
     * in, so the source is positioned at the next piece afterwards. previousColumns is the
     * row-wide index of the piece's first column.
     */
    public static RowPieceReader getRowPieceReader(ByteSource in, int previousColumns, RefColDesc refColDesc) throws IOException {
        int byte1 = in.getUb1();
        if (FastRowPieceReader.isFastFlagOn((byte) byte1)) {
            return getFastRowPieceReader((byte) byte1, in, previousColumns, refColDesc);
        }
        else {
            return new SlowRowPieceReader((byte) byte1, in, previousColumns, refColDesc);
        }

    }

    /**
     * After the flag byte it reads the 2-byte piece length and the 1-byte column count of a fast
     * preamble.
     */
    private static RowPieceReader getFastRowPieceReader(byte flags, ByteSource in, int columnsBeforeThis, RefColDesc refColDesc) throws IOException {
        int length = in.getUb2();
        short columnCount = (short) in.getUb1();
        // When refColDesc marks none of the columns in [columnsBeforeThis, columnsBeforeThis +
        // columnCount) as referenced, the piece body is skipped instead of loaded.
        if (refColDesc.areAnyReferencedColumns(columnsBeforeThis, columnsBeforeThis + columnCount)) {
            return new FastRowPieceReader(flags, length, columnCount, in, columnsBeforeThis);
        }
        else {
            return new SkippedFastRowPieceReader(flags, length, columnCount, in, columnsBeforeThis);
        }

    }

    /**
     * Common view of one decoded piece. Callers use global column indexes, and the continuation
     * flags tell whether a column is split across neighbouring pieces.
     */
    public static abstract class RowPieceReader {

        protected final short columnCount;

        protected final byte flags;

        /**
         * Row-wide index of this piece's first column.
         */
        final int columnsBeforeThis; //global columns number for all row pieces

        public RowPieceReader(byte flags, short columnCount, int previousColumns) {
            this.flags = flags;
            this.columnCount = columnCount;
            this.columnsBeforeThis = previousColumns;
        }

        public int getColumnCount() throws IOException {
            return columnCount;
        }

        protected abstract ByteBuffer getColumnForLocalIndex(int index) throws IOException;

        public ByteBuffer getColumnForGlobalIndex(int index) throws IOException {
            int localIndex = getLocalIndex(index); //local
            return getColumnForLocalIndex(localIndex);
        }

        /**
         * Example: a piece whose columnsBeforeThis is 300 maps global index 302 to local index 2.
         */
        private int getLocalIndex(int globalIndex) {
            return globalIndex - columnsBeforeThis;
        }

        public abstract int getLength();

        public boolean isFirstRowPiece() {
            return 0 != (flags & KPCDP_STR_RHDR_FIRST);
        }

        public boolean isLastRowPiece() {
            return 0 != (flags & KPCDP_STR_RHDR_LAST);
        }

        public boolean firstColumn_hasPrev() {
            return 0 != (flags & KPCDP_STR_RHDR_PREV);
        }

        public boolean lastColumn_hasNext() {
            return 0 != (flags & KPCDP_STR_RHDR_NEXT);
        }

        /**
         * True only for the piece's last column, and only when the NEXT flag says that column
         * continues in the next piece.
         */
        public boolean hasNextForLocalIndex(int index) {
            return index == columnCount - 1 && lastColumn_hasNext();
        }

        public boolean hasPrevForLocalIndex(int index) {
            return index == 0 && firstColumn_hasPrev();
        }

        public boolean hasNextForGlobalIndex(int index) {
            return hasNextForLocalIndex(getLocalIndex(index));
        }

        public boolean hasPrevForGlobalIndex(int index) {
            return hasPrevForLocalIndex(getLocalIndex(index));
        }
    }

    /**
     * Stands in for a fast piece with no referenced columns. It keeps the length and flags but
     * none of the data.
     */
    private static class SkippedFastRowPieceReader extends RowPieceReader {

        private final int length;

        private SkippedFastRowPieceReader(byte flags, int length, short columnCount, ByteSource input, int columnsBeforeThis) throws IOException {
            super(flags, columnCount, columnsBeforeThis);
            if (!FastRowPieceReader.isFastFlagOn(flags)) {
                throw new IllegalStateException("Invalid flags");
            }
            this.length = length;

            // The preamble was already consumed by getFastRowPieceReader, so only the body remains
            // to skip.
            input.skip(length - FAST_PIECE_PREAMBLE_LENGTH);
        }

        @Override
        protected ByteBuffer getColumnForLocalIndex(int index) throws IOException {
            // Every column reads as null, since nothing was kept.
            return null;
        }

        public int getLength() {
            return length;
        }
    }

    /**
     * Loads the piece body once and finds column offsets lazily. Each lookup extends a table of
     * known column starts, so later lookups of earlier columns cost one read.
     */
    private static class FastRowPieceReader extends RowPieceReader {

        private final ByteBufferSource rawColumnDataSource;
        /**
         * rawColumnOffsets[i] is the start of column i's length prefix within the body. Entries
         * 0..maxKnownOffsetColumnIndex are valid.
         */
        private final int[] rawColumnOffsets;
        private int maxKnownOffsetColumnIndex;

        private final int length;

        private FastRowPieceReader(byte flags, int length, short columnCount, ByteSource input, int columnsBeforeThis) throws IOException {
            super(flags, columnCount, columnsBeforeThis);
            if (!isFastFlagOn(flags)) {
                throw new IllegalStateException("Invalid flags");
            }
            this.length = length;
            // Positions used below are relative to this body, whose byte 0 is the first column's
            // prefix.
            ByteBuffer preloadedData = input.slice(length - FAST_PIECE_PREAMBLE_LENGTH);
            
            rawColumnDataSource = new ByteBufferSource(preloadedData); //local column buffer with no shared position with the source.

            rawColumnOffsets = new int[columnCount];
            maxKnownOffsetColumnIndex = 0;
            rawColumnOffsets[maxKnownOffsetColumnIndex] = 0; //the start offset for first column
        }

        @Override
        public int getLength() {
            return length;
        }

        /**
         * Returns the content of the column at the given local index,
         * or null for a NULL column.
         */
        @Override
        protected ByteBuffer getColumnForLocalIndex(int index) throws IOException {
            int curStart;
            MutableInt curClenSize; //length of the current column length prefix
            // Example with columns of 5 bytes, NULL and 300 bytes, asking for index 2 when only
            // offset 0 is known. The walk records column 1 at 0+1+5=6 and column 2 at 6+1+0=7.
            // That column's 3-byte prefix then precedes its 300 data bytes.
            if (index <= maxKnownOffsetColumnIndex) {
                curStart = rawColumnOffsets[index];
                curClenSize = null; //won't be using it.
            }
            else if (index < columnCount) { //walk forward from the last known column offset
                curClenSize = new MutableInt();
                curStart = rawColumnOffsets[maxKnownOffsetColumnIndex];
                // Each step reads only a prefix and jumps over the data, so skipped columns are
                // never sliced.
                for (int i = maxKnownOffsetColumnIndex; i < index; ++i) {
                    //jump to the [i] column offset
                    rawColumnDataSource.position(curStart); //seek the correct column start position
                    int curColLen = readColumnLength(rawColumnDataSource, curClenSize);
                    if (curColLen < 0) { //null column
                        curColLen = 0;
                    }
                    //finish off this (i) column in order to move to the next columnn located at:
                    curStart += curClenSize.value + curColLen;

                    //jump to the next column which is the [i+1] column
                    ++maxKnownOffsetColumnIndex;
                    rawColumnOffsets[maxKnownOffsetColumnIndex] = curStart;
                }
            }
            else {
                // Indexes at or beyond columnCount are rejected.
                throw new IndexOutOfBoundsException("" + index);
            }

            // When the requested column is the furthest one known, reading it reveals where the
            // next column starts. That next offset is recorded unless this is the last column.
            final boolean hasNext = (maxKnownOffsetColumnIndex == index) && (index < columnCount - 1);
            if (hasNext && (null == curClenSize)) {
                curClenSize = new MutableInt(); //only need it when calculating starting offset
            }

            //read the column; its length prefix size is needed to find the next column
            rawColumnDataSource.position(curStart);
            // curClenSize is non-null whenever hasNext is true, so its value is the prefix size
            // just read.
            ByteBuffer col = readColumn(rawColumnDataSource, curClenSize);
            if (hasNext) {
                //remember where the next column starts
                int colLen = getColumnLength(col);
                // A NULL column has length 0 here, so the next column starts right after its
                // 1-byte prefix.
                int nextColStart = curStart + curClenSize.value + colLen;
                ++maxKnownOffsetColumnIndex;
                rawColumnOffsets[maxKnownOffsetColumnIndex] = nextColStart;
            }
            return col;
        }

        static boolean isFastFlagOn(byte flags) {
            return 0 != (flags & DataPumpRowPiece.KPCDP_STR_RHDR_FAST);
        }

        /**
         * The fast writer here never sets PREV or NEXT, so these overrides report no continued
         * columns. lastColumn_hasNext still reads the NEXT bit directly.
         */
        @Override
        public boolean firstColumn_hasPrev() {
            return false;
        }

        @Override
        public boolean lastColumn_hasNext() {
            return 0 != (flags & DataPumpRowPiece.KPCDP_STR_RHDR_NEXT);
        }

        @Override
        public boolean hasNextForGlobalIndex(int index) {
            return false;
        }

        @Override
        public boolean hasPrevForLocalIndex(int index) {
            return false;
        }

        @Override
        public boolean hasNextForLocalIndex(int index) {
            return false;
        }

        @Override
        public boolean hasPrevForGlobalIndex(int index) {
            return false;
        }

    }

    /**
     * Reads the whole piece eagerly, column by column, and keeps only the referenced columns. A
     * slow piece stores no total length, so the only way to find its end is to walk every column.
     */
    private static class SlowRowPieceReader extends RowPieceReader {

        final ByteBuffer[] rawColumns;
        final int length;

        private SlowRowPieceReader(byte flags, ByteSource input, int columnsBeforeThis, RefColDesc refColDesc) throws IOException {
            // Unlike the fast layout, the column count comes right after the flag byte.
            super(flags, (short) input.getUb1(), columnsBeforeThis);
            if (FastRowPieceReader.isFastFlagOn(flags)) {
                throw new IllegalStateException("Invalid flags");
            }

            rawColumns = new ByteBuffer[columnCount];
            int pieceLength = KPCDP_STR_RLEN;
            MutableInt colLenSize = new MutableInt();
            for (int i = 0; i < columnCount; i++) {
                ByteBuffer col;
                final int colLen;
                // refColDesc takes the row-wide column index, the local index plus
                // columnsBeforeThis.
                if (refColDesc.isReferencedColumn(i + columnsBeforeThis)) {
                    col = readColumn(input, colLenSize);
                    colLen = (col == null) ? 0 : col.limit();
                }
                else {
                    colLen = skipColumn(input, colLenSize);
                    col = null; //unreferenced column is not kept
                }
                // colLenSize is reused; every call to readColumn or skipColumn overwrites it.
                // Example: a piece holding one 5-byte column and one NULL column has length
                // 2+(1+5)+(1+0)=9.
                pieceLength += colLenSize.value + colLen; //colSize = stored column + length-size from header
                rawColumns[i] = col;
            }

            length = pieceLength;
        }

        @Override
        protected ByteBuffer getColumnForLocalIndex(int index) {
            ByteBuffer rawBuf = rawColumns[index];
            // A duplicate gives the caller its own position and limit, so repeated reads of the
            // same column each start from byte 0. Unreferenced and NULL columns both return null.
            return (null == rawBuf) ? null : rawBuf.duplicate();
        }

        @Override
        public int getLength() {
            return length;
        }

    }

    /**
     * Greedily packs consecutive columns into fast pieces, each with at most 255 columns and at
     * most 0xFFF0 bytes including the preamble. No column is split. colValues must hold at least
     * one entry, since index 0 is read before the loop.
     */
    public static void enqueueFastRowPiecesForRow(byte[][] colValues, int colCount, Queue<RowPieceWriter> rowPieces) {
        int startOfCurrRowPiece = 0;//inclusive
        int endOfCurrRowPiece = 1;
        int rowPieceLength = DataPumpRowPiece.FAST_PIECE_PREAMBLE_LENGTH +
                getColumnEncodingLength(colValues[0]);

        for (int colPos = 1; colPos < colCount; ++colPos) {
            int colEncodingLength = getColumnEncodingLength(colValues[colPos]);
            // The column count is checked before adding, so a piece closes once it holds 255
            // columns. Example: with 300 small columns, the first piece takes columns 0..254 and
            // the second takes 255..299.
            if ((endOfCurrRowPiece - startOfCurrRowPiece < KPCDP_STR_CCNT_MAX) &&
                    (rowPieceLength + colEncodingLength <= KPCDP_STR_CLEN_MAX)) {
                //the column fits in this piece
                ++endOfCurrRowPiece;
                rowPieceLength += colEncodingLength;
            }
            else {
                //we need to finish off the current row piece
                FastRowPieceWriter rowPiece = new FastRowPieceWriter(colValues, colCount,
                        startOfCurrRowPiece, endOfCurrRowPiece,
                        rowPieceLength);
                rowPieces.add(rowPiece);

                //issue a new row piece
                startOfCurrRowPiece = colPos;
                endOfCurrRowPiece = colPos + 1;
                // The column that did not fit opens the new piece.
                rowPieceLength = FAST_PIECE_PREAMBLE_LENGTH + colEncodingLength;
            }
        }
        //add the last remaining row piece
        FastRowPieceWriter rowPiece = new FastRowPieceWriter(colValues, colCount, startOfCurrRowPiece, endOfCurrRowPiece, rowPieceLength);
        rowPieces.add(rowPiece);
    }

    /**
     * Writes the preamble and then the columns [startOfCurrRowPiece, endOfCurrRowPiece). FIRST and
     * LAST come from the piece's position in the row; PREV and NEXT are never set.
     */
    private static void writeFastRowPiece(byte[][] colValues, final int colCount, int startOfCurrRowPiece, int endOfCurrRowPiece, int rowPieceLength, final DataOutput output) throws IOException {
        byte rpHdrFlag = KPCDP_STR_RHDR_FAST;
        if (startOfCurrRowPiece == 0) {
            rpHdrFlag |= KPCDP_STR_RHDR_FIRST;
        }
        if (endOfCurrRowPiece == colCount) {
            rpHdrFlag |= KPCDP_STR_RHDR_LAST;
        }

        final int colsInPiece = endOfCurrRowPiece - startOfCurrRowPiece;

        output.writeByte(rpHdrFlag);
        // rowPieceLength already includes the 4-byte preamble, matching what readers subtract.
        output.writeShort(rowPieceLength);
        output.writeByte(colsInPiece);

        for (int colPos = startOfCurrRowPiece; colPos < endOfCurrRowPiece; ++colPos) {
            writeColumn(colValues[colPos], output);
        }
    }

    /**
     * Packs columns into slow pieces, splitting a column that does not fit into the remaining
     * space. Example: one 70000-byte column. The first piece gets 65515 bytes and a 3-byte prefix,
     * for a length of 2+3+65515=65520, with FIRST and NEXT. The second piece gets the other 4485
     * bytes, for a length of 4490, with PREV and LAST.
     */
    public static void enqueueSlowRowPiecesForRow(final byte[][] colValues, int colCount, Queue<RowPieceWriter> rowPieces) throws IOException {

        final List<ColumnByteChunk> currChunks = new ArrayList<ColumnByteChunk>(Math.min(colCount, KPCDP_STR_CCNT_MAX));

        boolean isFirstRowPiece = true;

        int rowPieceLength = KPCDP_STR_RLEN;

        // Holds whether the previous piece finished its last column. It starts true so that the
        // first piece gets no PREV flag.
        boolean prevColumnSplit = true;

        for (int colPos = 0; colPos < colCount; colPos++) {
            byte[] column = colValues[colPos];
            ColumnByteChunk colBytes = new ColumnByteChunk(column);
            boolean wholeCurrColWritten = false;
            final boolean isNull = (colValues[colPos] == null);

            final boolean lastInRow = colPos == colCount - 1;
            while (!wholeCurrColWritten) {
                final int remainingLength = (KPCDP_STR_CLEN_MAX - rowPieceLength);
                // Sizing without validation lets a remainder over 0xFFF0 be measured (prefix size
                // 3) so that it can be split.
                final int clenSize = getClenSize(isNull, colBytes.remaining(), false);
                if (clenSize + colBytes.remaining() <= remainingLength) {
                    currChunks.add(colBytes); //the rest of the current column fits in the current piece
                    rowPieceLength += clenSize + colBytes.remaining();
                    wholeCurrColWritten = true; //will get out of the loop.
                }
                else {
                    //we need to split the current colBytes in two subArrays:
                    int subChunkLen = (remainingLength - clenSize);
                    int clenSize2 = getClenSize(isNull, subChunkLen, true);
                    currChunks.add(colBytes.split(subChunkLen));  //the part that fits goes into the current piece
                    rowPieceLength += clenSize2 + subChunkLen;
                }

                // A piece is closed at the end of the row, at 255 chunks, or when fewer than
                // KPCDP_STR_COL_MIN bytes remain. Closing early keeps the next split from
                // producing a tiny chunk.
                if (lastInRow || ((byte) currChunks.size()) == (byte) DataPumpRowPiece.KPCDP_STR_CCNT_MAX ||
                        KPCDP_STR_CLEN_MAX - rowPieceLength < DataPumpRowPiece.KPCDP_STR_COL_MIN) {
                    byte rpHdrFlag = 0;
                    if (isFirstRowPiece) {
                        rpHdrFlag |= DataPumpRowPiece.KPCDP_STR_RHDR_FIRST;
                    }
                    if (!prevColumnSplit) {
                        rpHdrFlag |= DataPumpRowPiece.KPCDP_STR_RHDR_PREV;
                    }

                    // LAST is set only once the final column is completely written. A split final
                    // column yields several pieces, and only the last of them gets LAST.
                    if (lastInRow && wholeCurrColWritten) {
                        rpHdrFlag |= DataPumpRowPiece.KPCDP_STR_RHDR_LAST;
                    }
                    if (!wholeCurrColWritten) {
                        rpHdrFlag |= DataPumpRowPiece.KPCDP_STR_RHDR_NEXT;
                    }

                    // The list is copied because currChunks is cleared and reused for the next
                    // piece.
                    rowPieces.add(new SlowRowPieceWriter(rpHdrFlag, new ArrayList<>(currChunks), rowPieceLength));

                    isFirstRowPiece = false;
                    //reset for the next one
                    currChunks.clear();
                    rowPieceLength = KPCDP_STR_RLEN; //start counting from scratch
                    // A piece closed mid-column makes the next piece start with PREV.
                    prevColumnSplit = wholeCurrColWritten;
                }
            }
        }
    }

    /**
     * A window [start, start+length) over a column's byte array, with no copy. columnBytes is null
     * for a NULL column, which then has length 0.
     */
    private static class ColumnByteChunk {

        private final byte[] columnBytes;
        private int start;
        private int length;

        private ColumnByteChunk(byte[] columnBytes, int start, int length) {
            this.columnBytes = columnBytes;
            this.start = start;
            this.length = length;
        }

        public ColumnByteChunk(byte[] colBytesRaw) {
            this(colBytesRaw, 0, (colBytesRaw == null) ? 0 : colBytesRaw.length);
        }

        /**
         * Returns the leading subChunkLength bytes as a new chunk and advances this chunk past
         * them. Both share the same array.
         */
        private ColumnByteChunk split(int subChunkLength) {
            if (subChunkLength > length) {
                throw new IllegalArgumentException("subChunkLength is too large");
            }
            ColumnByteChunk subChunk = new ColumnByteChunk(columnBytes, start, subChunkLength);
            start += subChunkLength;
            length -= subChunkLength;
            return subChunk;
        }

        private int remaining() {
            return length;
        }

        /**
         * Each chunk is written with its own length prefix; a NULL chunk is written as the 0xFF
         * marker.
         */
        private void writeColumnPiece(final DataOutput output) throws IOException {
            DataPumpRowPiece.writeColumn(columnBytes, start, length, output);
        }
    }

    /**
     * A queued piece whose bytes are produced only when write is called. getLength reports the
     * piece length computed when the piece was built.
     */
    public static abstract class RowPieceWriter {

        public abstract void write(final DataOutput output) throws IOException;

        public abstract long getLength();
    }

    private static class FastRowPieceWriter extends RowPieceWriter {

        /**
         * The caller's column array is stored by reference, so its contents are read only at write
         * time.
         */
        final byte[][] columns;
        final int totalColumnCount;
        final int beginColIndex;
        final int endColIndex;
        final int rowPieceLength;

        public FastRowPieceWriter(byte[][] columns, int totalColumnCount, int beginColIndex, int endColIndex, int rowPieceLength) {

            this.columns = columns;
            this.totalColumnCount = totalColumnCount;
            this.beginColIndex = beginColIndex;
            this.endColIndex = endColIndex;
            this.rowPieceLength = rowPieceLength;
        }

        public void write(final DataOutput output) throws IOException {
            DataPumpRowPiece.writeFastRowPiece(columns, totalColumnCount, beginColIndex, endColIndex, rowPieceLength, output);
        }

        public long getLength() {
            return rowPieceLength;
        }

    }

    /**
     * Holds the chunks and flags decided by enqueueSlowRowPiecesForRow.
     */
    private static class SlowRowPieceWriter extends RowPieceWriter {

        final byte rpHdrFlag;
        final List<ColumnByteChunk> columnsInRowPiece;
        final int rowPieceLength;

        public SlowRowPieceWriter(byte rpHdrFlag, List<ColumnByteChunk> columnsInRowPiece, int rowPieceLength) {
            this.rpHdrFlag = rpHdrFlag;
            this.columnsInRowPiece = columnsInRowPiece;
            this.rowPieceLength = rowPieceLength;
        }

        public void write(final DataOutput output) throws IOException {
            //write the row header
            output.writeByte(rpHdrFlag);
            // No piece length is written in the slow layout; readers recover it by walking the
            // columns.
            output.writeByte(columnsInRowPiece.size());
            //write each column
            for (final ColumnByteChunk colChunk : columnsInRowPiece) {
                colChunk.writeColumnPiece(output);
            }
        }

        public long getLength() {
            return rowPieceLength;
        }

    }

    /**
     * Reads from a ByteBuffer, moving its position. slice returns a view that shares content with
     * the buffer, and position lets the fast reader seek to any known column offset.
     */
    static class ByteBufferSource implements PositionAwareByteSource {

        ByteBuffer internal;

        public ByteBufferSource(ByteBuffer internal) {
            this.internal = internal;
        }

        @Override
        public short getUb1() throws IOException {
            return ByteBufferField.Ub1.getNextUnsigned(internal);
        }

        @Override
        public int getUb2() throws IOException {
            return ByteBufferField.Ub2.getNext(internal);
        }

        @Override
        public ByteBuffer slice(int len) throws IOException {
            // The slice starts at the current position and the bytes are consumed, as in InputStreamSource.
            ByteBuffer copy = internal.slice(); //shares content
            // The slice starts at the buffer's current position, so its limit equals the column
            // length.
            copy.limit(len); //no need to flip
            internal.position(internal.position() + len);
            return copy;
        }

        @Override
        public void skip(int len) throws IOException {
            internal.position(internal.position() + len);
        }

        @Override
        public long getPos() {
            return internal.position();
        }

        public void position(int pos) {
            internal.position(pos);
        }

        @Override
        public void close() {

        }
    }

    /**
     * Reads from a DataInputStream. Every slice is copied into its own read-only array, so it does
     * not depend on the stream afterwards.
     */
    static class InputStreamSource implements ByteSource, Closeable {

        DataInputStream internal;

        public InputStreamSource(DataInputStream internal) {
            this.internal = internal;
        }

        @Override
        public short getUb1() throws IOException {
            return (short) internal.readUnsignedByte();
        }

        @Override
        public int getUb2() throws IOException {
            return internal.readUnsignedShort();
        }

        @Override
        public ByteBuffer slice(int len) throws IOException {
            // readFully throws EOFException if the stream ends before len bytes are read.
            byte[] b = new byte[len];
            internal.readFully(b);
            return ByteBuffer.wrap(b).asReadOnlyBuffer();
        }

        @Override
        public void skip(int len) throws IOException {
            // DataInputStream.skip may skip fewer bytes than asked, so a short skip is reported as
            // an error rather than leaving the stream misaligned.
            long skipped = internal.skip(len);
            if (skipped != len) {
                throw new IOException("Could only skip " + skipped + " out of " + len + " bytes");
            }
        }

        @Override
        public void close() throws IOException {
            internal.close();
        }
    }

    interface PositionAwareByteSource extends ByteSource, Closeable {

        /**
         * Retrieves the current position in this byte source.
         *
         * @return the current position described by this byte source.
         */
        long getPos() throws IOException;

    }

    /**
     * Minimal sequential byte reader used by all the decoding helpers above.
     */
    interface ByteSource {

        /**
         * Reads next unsigned byte (Ub1)
         *
         * @throws IOException underlying failure
         */
        short getUb1() throws IOException;

        /**
         * Reads next unsigned 2-byte value (Ub2)
         *
         * @throws IOException underlying failure
         */
        int getUb2() throws IOException;

        /**
         * Creates a new slice in this byte buffer describing a sequence of
         * bytes from the current position. This slice is useful to describe the
         * value of a column. The value of the column and this byte source
         * buffer are not necessarily synchronized. (they may not share offsets
         * if the underlying implementation cannot afford it).
         *
         * @param length the length of this slice.
         * @return a new slice view describing a sequence of bytes
         * @throws IOException underlying failure
         */
        ByteBuffer slice(int length) throws IOException;

        /**
         * Skip specified number of bytes. Necessary for partially read off
         * header or when skipping unused columns.
         *
         * @param length number of bytes to skip
         * @throws IOException underlying failure
         */
        void skip(int length) throws IOException;
    }

}
