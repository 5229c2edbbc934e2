/*
 * Reads and builds the fixed-layout header that opens a dump file, with one nested class per
 * format version, chosen by the version word at offset zero. getKupfHeader reads just that word
 * and picks the matching class. That class's read constructor pulls in the rest of the header,
 * checks version, checksum, identifier and flags, and keeps the bytes in a ByteBuffer that its
 * accessors read and write in place. The writing constructor fills a fresh buffer field by field.
 * write then stamps a ones'-complement checksum and emits the buffer, optionally zero-padded. Each
 * later version inherits the earlier layout and overrides only the length, the version number,
 * flag rules, trailer handling or where relocated text fields sit.
 */
package oracle.hadoop.loader.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.UUID;

import oracle.hadoop.utils.MiscUtils;
import oracle.sql.CharacterSet;

/**
 * Subclasses hold the header bytes. The base supplies version dispatch and defaults for padding,
 * trailer and KUPDC offset, which only the trailer-aware versions change.
 */
public abstract class KupfHeader {

    /**
     * Reads only the bytes that make up the version field, so the stream is left just after them.
     * The chosen constructor receives those bytes and reads the remainder itself. Version 0x0001
     * is recognized but rejected. Any other unknown value fails with the raw prefix bytes shown in
     * hex.
     */
    public static KupfHeader getKupfHeader(DataInput dataInput) throws IOException {

        byte b[] = new byte[V1_1.KUPFDHF_VERSION.getEnd()];
        dataInput.readFully(b);

        // Decoding from a buffer wrapped around just the prefix works because the version field
        // sits at offset zero.
        switch (V1_1.KUPFDHF_VERSION.get(ByteBuffer.wrap( b ))) {
        case KUPF_DMPVER_00_01:
            throw new IOException("Unsupported dump file version");

        case KUPF_DMPVER_01_01:
            return new V1_1(b, dataInput);

        case KUPF_DMPVER_02_01:
            return new V2_1(b, dataInput);

        case KUPF_DMPVER_03_01:
            return new V3_1(b, dataInput);

        case KUPF_DMPVER_04_01:
            return new V4_1(b, dataInput);

        case KUPF_DMPVER_04_02:
            return new V4_2(b, dataInput);

        case KUPF_DMPVER_05_01:
            return new V5_1(b, dataInput);

        case KUPF_DMPVER_06_01:
            return new V6_1(b, dataInput);
        }
        throw new IOException("Invalid dump file or unsupported version 0x" + MiscUtils.toUpperHexString(b));
    }

    public abstract void write(DataOutput dataOutput, boolean pad) throws IOException;
    public abstract int getHeaderLength();

    /**
     * Header length converted by DataPumpUtils into whole blocks expressed in bytes.
     */
    public long getPaddedHeaderLength() {
        return  DataPumpUtils.getBlocksNeededInBytes(getHeaderLength());
    }

    /**
     * Headers before V4_2 never report a trailer; V4_2 and V6_1 derive the answer from header
     * flags.
     */
    public boolean needsTrailer() {
        return false;
    }

    /**
     * Nothing to clear here, because there is no trailer flag before V4_2.
     */
    public void disableTrailer() {
    }

    /**
     * The KUPDC area begins directly after the padded header unless a version adds a stored
     * trailer offset.
     */
    public long getKupdcOffset() {
        return getPaddedHeaderLength();
    }

    /**
     * All header state lives in bb. The static field descriptors below give fixed offsets into it,
     * and subclasses reuse them, redirecting only text fields through the protected getters.
     */
    public static class V1_1 extends KupfHeader {

        /**
         * Character set read from or written to the header; every text setter encodes through it.
         */
        protected final CharacterSet oracleCharacterset;
        protected final ByteBuffer bb;

        /**
         * Read constructor. b may be null or a prefix already taken from dataInput; only the bytes
         * still missing up to getHeaderLength() are read here.
         */
        public V1_1(byte[] b, DataInput dataInput) throws IOException {

            // getHeaderLength() and getVersion() are virtual calls made during construction.
            // Overrides must therefore depend only on static state, as the subclasses here do.
            byte[] headerBuffer = new byte[getHeaderLength()];
            int position = 0;
            if (null != b) {
                position = Math.min(b.length, headerBuffer.length);
                System.arraycopy(b, 0, headerBuffer, 0, position);
            }
            if (position < headerBuffer.length) {
                dataInput.readFully(headerBuffer, position, headerBuffer.length - position);
            }

            bb = ByteBuffer.wrap(headerBuffer);

            // Rejects a buffer whose stored version differs from the class's own, for example a
            // subclass constructed directly on the wrong data.
            if (KUPFDHF_VERSION.get(bb) != getVersion()) {
                throw new IOException("Invalid version");
            }

            // The checksum is checked before any other content is used, and a mismatch throws.
            verifyCheckSum(bb);

            if (!KUPFDHF_DPIDENT.equals(bb, KUPFDHF_DATAPUMP_IDENT)) {
                throw new IOException("Invalid dump file");
            }

            this.oracleCharacterset = KUPFDHF_CHARSETID.get(bb);
            int flags = getFlags();
            // Flag rules signal with UnsupportedOperationException. On the read path this becomes
            // UnsupportedEncodingException, an IOException, so callers of the read constructors
            // see a checked exception.
            try {
                checkFlags(flags);
            } catch (UnsupportedOperationException e) {
                throw new UnsupportedEncodingException(e.getMessage());
            }
        }

        @Override
        public String toString() {
            // Flags print as a decimal integer; SQLmode plus V41EX (0x0208) prints 520.
            return getClass().getSimpleName() + " flags: " + getFlags();
        }

        /**
         * Builds a new header in a zero-filled buffer. bb must be allocated first, because every
         * setter below writes into it, including overrides such as V4_1.setJobVer that run during
         * this call.
         */
        public V1_1(CharacterSet oracleCharacterset, Calendar calendar, KupdcHeader kupdcHeader, String platform, String nlsLangName, String jobVer) {

            bb = ByteBuffer.allocate(getHeaderLength());
            this.oracleCharacterset = oracleCharacterset;

            KUPFDHF_CHARSETID.set(bb, oracleCharacterset);
            KUPFDHF_VERSION.set(bb, getVersion());
            KUPFDHF_DPIDENT.set(bb, KUPFDHF_DATAPUMP_IDENT);
            KUPFDHF_MSTTBL.set(bb, 0);
            KUPFDHF_BLOCKSIZE.set(bb, DataPumpUtils.BLOCK_SIZE);
            // Both the header block count and the table data position come from the header length.
            // The position is one more than the block count, so 2 header blocks give 3.
            KUPFDHF_HDRBLKCNT.set(bb, (byte) getBlocksNeeded());
            // setFlags runs checkFlags, so each version's default flags must pass its own rules or
            // construction fails.
            setFlags(getDefaultFlags());
            KUPFDHF_MDATAENC.set(bb, (byte) 0);
            KUPFDHF_DATAENC.set(bb, (byte) 0);
            KUPFDHF_TBLDATAPOS.set(bb, getBlocksNeeded() + 0x01);

            setTableDataLen(kupdcHeader);

            // Each new header gets a random GUID and the fixed file number constant.
            setGUID(UUID.randomUUID());
            setFileNumber(KUPFDHF_FILE_NUMBER);
            setCreateDate(calendar);
            setPlatform(platform);
            setLangName(nlsLangName);
            setJobVer(jobVer);
        }

        /**
         * Resolved through getKUPFDHF_JOBVER so that V4_1 and later write at the relocated offset.
         */
        protected void setJobVer(String jobVer) {
            getKUPFDHF_JOBVER().set( bb, jobVer, oracleCharacterset);
        }

        /**
         * Table data length is the end of the granule directory: granDirStart 4096 plus granDirLen
         * 512 stores 4608.
         */
        public void setTableDataLen(KupdcHeader kupdcHeader) {
            KUPFDHF_TBLDATALEN.set(bb, kupdcHeader.getGranDirStart() + kupdcHeader.getGranDirLen());
        }

        @Override
        public void write(DataOutput dataOutput, boolean pad) throws IOException {
            // The checksum is computed with its own field zeroed, matching verifyCheckSum. rewind
            // is needed because checkSum reads with relative gets up to the limit. Without it, a
            // second write would start where the first checksum pass ended and sum nothing.
            KUPFDHF_HDRCSM.set(bb, 0L);
            bb.rewind();
            long checksum = checkSum(bb);
            KUPFDHF_HDRCSM.set(bb, checksum);
            // array() emits the whole backing array regardless of the buffer position.
            dataOutput.write(bb.array());

            // When pad is set, the number of zero bytes after the header comes from
            // DataPumpUtils.getBlockPaddingNeeded for the header length.
            if (pad) {
                long len = DataPumpUtils.getBlockPaddingNeeded(getHeaderLength());
                for (long i = 0; i < len; i++) {
                    dataOutput.writeByte(0);
                }
            }
        }

        @Override
        public int getHeaderLength() {
            return KUPFDHF_SIZE;
        }

        public short getVersion() {
            return KUPF_DMPVER_01_01;
        }

        /**
         * Returns the stored table data position, set by the writing constructor to the header
         * block count plus one.
         */
        public long getDataBlockOffset() {
            return KUPFDHF_TBLDATAPOS.get(bb);
        }

        public long getDataLen() {
            return KUPFDHF_TBLDATALEN.get(bb);
        }

        public void setGrinField(String grin) {
            getKUPFDHF_GRIN().set(bb, grin, oracleCharacterset);
        }

        public void setGUID(UUID guid) {
            KUPFDHF_GUID.set(bb, guid);
        }

        public UUID getGUID() {
            return KUPFDHF_GUID.get(bb);
        }

        public void setFileNumber(int fileNumber) {
            KUPFDHF_FILENUMBER.set(bb, fileNumber);
        }

        /**
         * The unsigned field value is narrowed to int.
         */
        public int getFileNumber() {
            return (int) KUPFDHF_FILENUMBER.get(bb);
        }

        public void setCreateDate(Calendar calendar) {
            KUPFDHF_CREATEDATE.set(bb, calendar);
        }

        public void setPlatform(String platform) {
            getKUPFDHF_PLATFORM().set(bb, platform, oracleCharacterset);
        }

        public void setLangName(String langName) {
            getKUPFDHF_LANGNAME().set(bb, langName, oracleCharacterset);
        }

        // Header offset & length

        private static final ByteBufferField.Ub2 KUPFDHF_VERSION = new ByteBufferField.Ub2(0);

        /**
         * Each descriptor starts at the previous one's getEnd(). Resizing or inserting a field
         * therefore shifts every later offset and the on-disk layout. The version word must stay
         * at offset zero for getKupfHeader.
         */
        private static final ByteBufferField.Ub4 KUPFDHF_HDRCSM = new ByteBufferField.Ub4(KUPFDHF_VERSION
                .getEnd());

        private static final ByteBufferField.ByteArray KUPFDHF_DPIDENT = new ByteBufferField.ByteArray(KUPFDHF_HDRCSM
                .getEnd(), 4);

        private static final ByteBufferField.Ub4 KUPFDHF_MSTTBL = new ByteBufferField.Ub4(KUPFDHF_DPIDENT
                .getEnd());

        private static final ByteBufferField.Ub1 KUPFDHF_HDRBLKCNT = new ByteBufferField.Ub1(KUPFDHF_MSTTBL
                .getEnd());

        private static final ByteBufferField.GUID KUPFDHF_GUID = new ByteBufferField.GUID(KUPFDHF_HDRBLKCNT
                .getEnd());

        private static final ByteBufferField.Ub4 KUPFDHF_FILENUMBER = new ByteBufferField.Ub4(KUPFDHF_GUID
                .getEnd());

        private static final ByteBufferField.Ub4 KUPFDHF_BLOCKSIZE = new ByteBufferField.Ub4(KUPFDHF_FILENUMBER
                .getEnd());

        private static final ByteBufferField.CharacterSetId KUPFDHF_CHARSETID = new ByteBufferField.CharacterSetId(KUPFDHF_BLOCKSIZE
                .getEnd());

        private static final ByteBufferField.OCIDate KUPFDHF_CREATEDATE = new ByteBufferField.OCIDate(KUPFDHF_CHARSETID
                .getEnd());

        private static final ByteBufferField.Ub4 KUPFDHF_FLAGS = new ByteBufferField.Ub4(KUPFDHF_CREATEDATE
                .getEnd());

        private static final ByteBufferField.Ub1 KUPFDHF_MDATAENC = new ByteBufferField.Ub1(KUPFDHF_FLAGS
                .getEnd());

        private static final ByteBufferField.Ub1 KUPFDHF_DATAENC = new ByteBufferField.Ub1(KUPFDHF_MDATAENC
                .getEnd());

        private static final ByteBufferField.Ub4 KUPFDHF_TBLDATAPOS = new ByteBufferField.Ub4(KUPFDHF_DATAENC
                .getEnd());

        private static final ByteBufferField.Ub8 KUPFDHF_TBLDATALEN = new ByteBufferField.Ub8(KUPFDHF_TBLDATAPOS
                .getEnd());

        /**
         * Protected because V4_1 anchors its widened job name at this field's end. Everything up
         * to here is shared by all versions.
         */
        protected static final ByteBufferField.Ub1 KUPFDHF_MEDIATYPE = new ByteBufferField.Ub1(KUPFDHF_TBLDATALEN
                .getEnd());

        private static final ByteBufferField.Oratext KUPFDHF_JOBNAME = new ByteBufferField.Oratext(KUPFDHF_MEDIATYPE
                .getEnd(), 66);

        private static final ByteBufferField.Oratext KUPFDHF_PLATFORM = new ByteBufferField.Oratext(KUPFDHF_JOBNAME
                .getEnd(), 101);

        private static final ByteBufferField.Oratext KUPFDHF_INSTNAME = new ByteBufferField.Oratext(KUPFDHF_PLATFORM
                .getEnd(), 61);

        private static final ByteBufferField.Oratext KUPFDHF_LANGNAME = new ByteBufferField.Oratext(KUPFDHF_INSTNAME
                .getEnd(), 31);

        private static final ByteBufferField.Oratext KUPFDHF_GRIN = new ByteBufferField.Oratext(KUPFDHF_LANGNAME
                .getEnd(), 151);

        /**
         * Protected because V2_1 places its file-set-info field right after it.
         */
        protected static final ByteBufferField.Oratext KUPFDHF_JOBVER = new ByteBufferField.Oratext(KUPFDHF_GRIN
                .getEnd(), 61);

        /**
         * The V1_1 header size is the end of its last field; V2_1 and V4_1 define longer lengths
         * from their own last fields.
         */
        private static final int KUPFDHF_SIZE = KUPFDHF_JOBVER
                .getEnd();

        /**
         * These getters let subclasses move text fields. Every text setter resolves its field
         * through them rather than through the static.
         */
        protected ByteBufferField.Oratext getKUPFDHF_JOBNAME() {
            return KUPFDHF_JOBNAME;
        }

        protected ByteBufferField.Oratext getKUPFDHF_PLATFORM() {
            return KUPFDHF_PLATFORM;
        }

        protected ByteBufferField.Oratext getKUPFDHF_INSTNAME() {
            return KUPFDHF_INSTNAME;
        }

        protected ByteBufferField.Oratext getKUPFDHF_LANGNAME() {
            return KUPFDHF_LANGNAME;
        }

        protected ByteBufferField.Oratext getKUPFDHF_GRIN() {
            return KUPFDHF_GRIN;
        }

        protected ByteBufferField.Oratext getKUPFDHF_JOBVER() {
            return KUPFDHF_JOBVER;
        }

        /**
         * Compared against DPIDENT on read and written there by the writing constructor.
         */
        private static final byte[] KUPFDHF_DATAPUMP_IDENT = new byte[] { 0, 0x67, (byte) 0x80, (byte) 0xBC};

        /**
         * Fixed file number stamped on every new header.
         */
        private static final int KUPFDHF_FILE_NUMBER = 1000001;

        // Ver 0x101 && 0x201 Version
        static final int KUPFDHF_SEQDV_FLG = 0x0001; // Flag 1; bit 0
        static final int KUPFDHF_MDCMP_FLG = 0x0002; // Flag 2; bit 1
        static final int KUPFDHF_DACMP_FLG = 0x0004; // Flag 3; bit 2
        static final int KUPFDHF_SQMOD_FLG = 0x0008; // Flag 4; bit 3
        static final int KUPFDHF_COMPS_FLG = 0x0010; // Flag 5; bit 4

        /**
         * V1_1 rejects flags without the SQLmode bit. Subclasses add rules after calling super.
         */
        protected void checkFlags(int flags) {
            if ((flags & KUPFDHF_SQMOD_FLG) == 0) {
                throw new UnsupportedOperationException("Only SQLmode supported");
            }
        }

        protected int getDefaultFlags() {
            return KUPFDHF_SQMOD_FLG;
        }

        protected int getFlags() {
            return (int) KUPFDHF_FLAGS.get(bb);
        }

        /**
         * Validation runs before the store, so a rejected value leaves the buffer unchanged.
         */
        protected void setFlags(int flags) {
            checkFlags(flags);
            KUPFDHF_FLAGS.set(bb, flags);
        }

        public boolean isSequentialDevice() {
            return (getFlags() & KUPFDHF_SEQDV_FLG) != 0;
        }

        private int getBlocksNeeded() {
            return (int) DataPumpUtils.getBlocksNeeded(getHeaderLength());
        }

        /**
         * Sums the remaining bytes as unsigned 32-bit big-endian words, the ByteBuffer default
         * order. Carries are folded back into the low 32 bits, and the result is the ones'
         * complement of that sum.
         */
        private long checkSum(ByteBuffer byteBuffer) {

            int length = byteBuffer.remaining() / 0x04;

            long sum = 0;
            for (int i = 0; i < length; i++) {
                long nextInt = byteBuffer.getInt();
                // getInt is signed. Adding 2^32 yields the unsigned value, so -1 becomes
                // 0xFFFFFFFF.
                if (nextInt < 0) {
                    nextInt = ((4294967296l + nextInt) & 0xFFFFFFFFl);
                }
                sum += nextInt;
            }

            // A tail of one to three bytes counts as one more word. Three times, the next byte (if
            // any) is added and the total shifted left 8 bits. Tail 01 02 gives 0x01020000, the
            // same as padding the word with zeros.
            if (byteBuffer.remaining() > 0) {
                long ByteSum = 0;
                for (int i = 0; i < 3; i++) {
                    if (byteBuffer.remaining() > 0) {
                        long next = byteBuffer.get();
                        ByteSum += next;
                    }
                    ByteSum = ByteSum << 8;
                }
                sum += ByteSum;
            }

            // End-around carry: a sum of 0x1_00000005 has high 1 and low 5, giving low 6, so the
            // method returns 0xFFFFFFFF - 6 = 0xFFFFFFF9. It loops because adding a carry can
            // overflow again.
            long high = sum >> 32;
            long low = sum & 0xFFFFFFFFl;
            while (high != 0) {
                long nextlow = low + high;
                high = (nextlow >> 32);
                low = nextlow & 0xFFFFFFFFl;
            }

            return 4294967295l - low;
        }

        /**
         * Recomputes the checksum with the stored value zeroed, as write does, and compares the
         * low 32 bits. It then restores the stored value so the buffer again holds the header as
         * read.
         */
        private void verifyCheckSum(ByteBuffer bb) throws IOException {

            int expected = (int) KUPFDHF_HDRCSM.get(bb);
            KUPFDHF_HDRCSM.set(bb, 0L);
            int actual = (int) checkSum(bb);

            if (expected != actual) {
                throw new RuntimeException("Invalid dump file");
            }

            KUPFDHF_HDRCSM.set(bb, (long) expected);
        }
    }

    ////////////////////////V2//////////////////////////////////////////////////////////
    //
    // V2.1 has a new KVD & TBL_DATA_FSI field
    public static class V2_1 extends V1_1 {

        /**
         * V2_1 appends a 22-wide text field and a 548-byte block after V1_1's job version. Only
         * the header length grows, so every V1_1 offset stays valid.
         */
        private static final ByteBufferField.Oratext KUPFDHF_TBLDATAFSI = new ByteBufferField.Oratext(
                V1_1.KUPFDHF_JOBVER.getEnd(), 22);

        private static final ByteBufferField.ByteArray KUPFDHF_KVD = new ByteBufferField.ByteArray(
                KUPFDHF_TBLDATAFSI.getEnd(), 548);

        // Ver 0x201 Version
        static final int KUPFDHF_MDENC_FLG = 0x0020; // Flag 6; bit 5
        static final int KUPFDHF_TDENC_FLG = 0x0040; // Flag 7; bit 6
        static final int KUPFDHF_ECENC_FLG = 0x0080; // Flag 8; bit 7
        static final int KUPFDHF_11203_FLG = 0x0100; // Flag 9; bit 8

        protected ByteBufferField.Oratext getKUPFDHF_TBLDATAFSI() {
            return KUPFDHF_TBLDATAFSI;
        }

        /**
         * Reading is done entirely by V1_1; only the length and version overrides differ.
         */
        public V2_1(byte[] b, DataInput dataInput) throws IOException {
            super(b, dataInput);
        }

        public V2_1(CharacterSet oracleCharacterset, Calendar calendar, KupdcHeader kupdcHeader,
                    String platform, String nlsLangName, String jobVer) {

            super(oracleCharacterset, calendar, kupdcHeader, platform, nlsLangName, jobVer);

            // Default file-set info, formatted as 001:001:000001:000001.
            setTableDataFSI(1, 1, 1, 1);
        }

        /**
         * The range checks keep the formatted text at exactly 21 characters. Arguments (2, 3, 45,
         * 6) give 002:003:000045:000006.
         */
        public void setTableDataFSI(int masterTableFileSet, int masterTableFileSetCount,
                                    int masterTableFileNumber, int masterTableFileNumberCount) {

            // The non-short-circuit | evaluates every comparison. Any negative or oversized value
            // throws IllegalArgumentException before anything is written.
            if (masterTableFileSet < 0 | masterTableFileSet > 999 | masterTableFileSetCount < 0
                    | masterTableFileSetCount > 999 | masterTableFileNumber < 0
                    | masterTableFileNumber > 999999 | masterTableFileNumberCount < 0
                    | masterTableFileNumberCount > 999999) {
                throw new IllegalArgumentException(
                        "masterTableFile{Set|Piece}{Count}{Numer} out of range");
            }

            String tblDataFSIString = String.format("%03d:%03d:%06d:%06d",
                    masterTableFileSet,
                    masterTableFileSetCount,
                    masterTableFileNumber,
                    masterTableFileNumberCount );

            getKUPFDHF_TBLDATAFSI().set(bb, tblDataFSIString, oracleCharacterset);
        }

        @Override
        public int getHeaderLength() {
            return KUPFDHF_KVD.getEnd();
        }

        @Override
        public short getVersion() {
            return KUPF_DMPVER_02_01;
        }
    }

    //////////////////////// V3 /////////////////
    public static class V3_1 extends V2_1 {

        /**
         * V3_1 keeps V2_1's layout and flag rules and changes only the version number.
         */
        public V3_1(byte[] b, DataInput dataInput) throws IOException {
            super(b, dataInput);
        }

        public V3_1(CharacterSet oracleCharacterset, Calendar calendar, KupdcHeader kupdcHeader,
                    String platform, String nlsLangName, String jobVer) {
            super(oracleCharacterset, calendar, kupdcHeader, platform, nlsLangName, jobVer);
        }

        @Override
        public short getVersion() {
            return KUPF_DMPVER_03_01;
        }
    }

    //////////////////////// V4 /////////////////
    //

    public static class V4_1 extends V3_1 {
        /**
         * V4_1 widens the job name to 132 + 130 starting at the media type's end, then adds two
         * unsigned words and a 175-byte reserved gap. It then lays out every later text field and
         * the KVD block again; the getter overrides below point the shared setters at these
         * offsets.
         */
        private static final ByteBufferField.Oratext KUPFDHF_JOBNAME_V4 = new ByteBufferField.Oratext(
                V1_1.KUPFDHF_MEDIATYPE.getEnd(), 132 + 130);

        private static final ByteBufferField.Ub4 KUPFDHF_JOBVSN = new ByteBufferField.Ub4(
                KUPFDHF_JOBNAME_V4.getEnd());

        private static final ByteBufferField.Ub4 KUPFDHF_CURVSN = new ByteBufferField.Ub4(
                KUPFDHF_JOBVSN.getEnd());

        private static final ByteBufferField.ByteArray KUPFDHF_RESERVED = new ByteBufferField.ByteArray(
                KUPFDHF_CURVSN.getEnd(),
                175);

        private static final ByteBufferField.Oratext KUPFDHF_PLATFORM_V4 = new ByteBufferField.Oratext(
                KUPFDHF_RESERVED.getEnd(), 101);

        private static final ByteBufferField.Oratext KUPFDHF_INSTNAME_V4 = new ByteBufferField.Oratext(
                KUPFDHF_PLATFORM_V4.getEnd(), 61);

        protected static final ByteBufferField.Oratext KUPFDHF_LANGNAME_V4 = new ByteBufferField.Oratext(
                KUPFDHF_INSTNAME_V4.getEnd(), 31);

        protected static final ByteBufferField.Oratext KUPFDHF_GRIN_V4 = new ByteBufferField.Oratext(
                KUPFDHF_LANGNAME_V4.getEnd(), 151);

        private static final ByteBufferField.Oratext KUPFDHF_JOBVER_V4 = new ByteBufferField.Oratext(
                KUPFDHF_GRIN_V4.getEnd(), 61);

        private static final ByteBufferField.Oratext KUPFDHF_TBLDATAFSI_V4 = new ByteBufferField.Oratext(
                KUPFDHF_JOBVER_V4.getEnd(), 22);

        private static final ByteBufferField.ByteArray KUPFDHF_KVD_V4 = new ByteBufferField.ByteArray(
                KUPFDHF_TBLDATAFSI_V4.getEnd(), 548);

        // Ver 0x401 Version
        static final int KUPFDHF_V41EX_FLG = 0x0200; // Flag 10; bit 9
        static final int KUPFDHF_SH2HS_FLG = 0x0400; // Flag 11; bit 10

        @Override
        protected ByteBufferField.Oratext getKUPFDHF_JOBNAME() {
            return KUPFDHF_JOBNAME_V4;
        }

        @Override
        protected ByteBufferField.Oratext getKUPFDHF_PLATFORM() {
            return KUPFDHF_PLATFORM_V4;
        }

        @Override
        protected ByteBufferField.Oratext getKUPFDHF_INSTNAME() {
            return KUPFDHF_INSTNAME_V4;
        }

        @Override
        protected ByteBufferField.Oratext getKUPFDHF_LANGNAME() {
            return KUPFDHF_LANGNAME_V4;
        }

        @Override
        protected ByteBufferField.Oratext getKUPFDHF_GRIN() {
            return KUPFDHF_GRIN_V4;
        }

        @Override
        protected ByteBufferField.Oratext getKUPFDHF_JOBVER() {
            return KUPFDHF_JOBVER_V4;
        }

        @Override
        protected ByteBufferField.Oratext getKUPFDHF_TBLDATAFSI() {
            return KUPFDHF_TBLDATAFSI_V4;
        }

        public V4_1(byte[] b, DataInput dataInput) throws IOException {
            super(b, dataInput);
        }

        public V4_1(CharacterSet oracleCharacterset, Calendar calendar, KupdcHeader kupdcHeader, String platform, String nlsLangName, String jobVer) {
            super(oracleCharacterset, calendar, kupdcHeader, platform, nlsLangName, jobVer);
        }

        @Override
        protected void setJobVer(String jobVer) {

            super.setJobVer(jobVer);

            // Besides the text, a five-part dotted version is packed into JOBVSN. Other part
            // counts, or a non-numeric part, leave JOBVSN unchanged, which is zero in a new
            // header.
            String[] split = jobVer.split("\\.");
            if (null != split && split.length == 5) {
                try {
                    // Shifts are 24, 20, 12, 8 and 0, computed in int and then widened: 12.2.0.1.0
                    // gives 0x0C000000 | 0x00200000 | 0x100 = 0x0C200100.
                    long jobVsn = Integer.parseInt(split[0]) << 0x18 |
                            Integer.parseInt(split[1]) << 0x14 |
                            Integer.parseInt(split[2]) << 0x0c |
                            Integer.parseInt(split[3]) << 0x08 |
                            Integer.parseInt(split[4]);
                    KUPFDHF_JOBVSN.set(bb, jobVsn);
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }
        }

        @Override
        public int getHeaderLength() {
            // Ends at the relocated KVD block. V4_2, V5_1 and V6_1 inherit this length unchanged.
            return KUPFDHF_KVD_V4.getEnd();
        }

        @Override
        public short getVersion() {
            return KUPF_DMPVER_04_01;
        }

        /**
         * Besides SQLmode, the V41EX bit is required, and the data-compression and
         * table-data-encryption bits are rejected. Reading such a header ends in
         * UnsupportedEncodingException.
         */
        @Override
        protected void checkFlags(int flags) {
            super.checkFlags(flags);

            if ((flags & KUPFDHF_V41EX_FLG) == 0) {
                throw new UnsupportedOperationException("Flags not consistent with datapump version");
            }
            if ((flags & KUPFDHF_DACMP_FLG) != 0) {
                throw new UnsupportedOperationException("Compression not supported");
            }
            if ((flags & KUPFDHF_TDENC_FLG) != 0) {
                throw new UnsupportedOperationException("Encryption not supported");
            }
        }

        /**
         * SQLmode | V41EX = 0x0208, which passes the checks above.
         */
        @Override
        protected int getDefaultFlags() {
            return super.getDefaultFlags() | KUPFDHF_V41EX_FLG;
        }
    }

    //////////////////////// V4 /////////////////
    //
    public static class V4_2 extends V4_1 {

        /**
         * This text field starts where V4_1's GRIN_V4 starts, and the trailer offset follows right
         * after it. The header length is inherited from V4_1, so the total size does not change.
         */
        private static final ByteBufferField.Oratext KUPFDHF_HADOOP = new ByteBufferField.Oratext(
                KUPFDHF_LANGNAME_V4.getEnd(), 64 + 1);

        private static final ByteBufferField.Ub8 KUPFDHF_TBLTRAILEROFF = new ByteBufferField.Ub8(
                KUPFDHF_HADOOP.getEnd());

        static final int KUPFDHF_HDPTL_FLG = 0x0800; // Flag 12; bit 11

        /**
         * setGrinField therefore writes into this shorter field instead of GRIN_V4.
         */
        @Override
        protected ByteBufferField.Oratext getKUPFDHF_GRIN() {
            return KUPFDHF_HADOOP;
        }

        protected ByteBufferField.Oratext getKUPFDHF_HADOOP() {
            return KUPFDHF_HADOOP;
        }

        public V4_2(byte[] b, DataInput dataInput) throws IOException {
            super(b, dataInput);
        }

        public V4_2(CharacterSet oracleCharacterset, Calendar calendar, KupdcHeader kupdcHeader,
                    String platform, String nlsLangName, String jobVer) {
            super(oracleCharacterset, calendar, kupdcHeader, platform, nlsLangName, jobVer);
        }

        @Override
        public short getVersion() {
            return KUPF_DMPVER_04_02;
        }

        @Override
        public boolean needsTrailer() {
            // In V4_2 and V5_1 a trailer is signalled by the HDPTL bit alone.
            return (getFlags() & KUPFDHF_HDPTL_FLG) != 0;
        }

        @Override
        public void disableTrailer() {
            // Clearing the bit goes through setFlags, so checkFlags runs again. Zeroing the offset
            // makes getKupdcOffset fall back to the padded header length.
            setFlags( getFlags() & ~KUPFDHF_HDPTL_FLG);
            setTblTrailerOffset(0);
        }

        @Override
        public long getKupdcOffset() {
            // Adds the stored trailer offset to the padded header length; a padded length of 4096
            // and an offset of 8192 give 12288.
            return super.getKupdcOffset() + KUPFDHF_TBLTRAILEROFF.get(bb);
        }

        public void setTblTrailerOffset(long offset) {
            KUPFDHF_TBLTRAILEROFF.set(bb, offset);
        }
    }

    //////////// V5 /////////////
    //
    public static class V5_1 extends V4_2 {

        static final int KUPFDHF_TTSTM_FLG = 0x1000; // Flag 13; bit 12
        static final int KUPFDHF_CKSUM_FLG = 0x2000; // Flag 14; bit 13

        /**
         * V5_1 defines two more flag bits but keeps V4_2's layout, checks and trailer logic,
         * changing only the version number.
         */
        public V5_1(byte[] b, DataInput dataInput) throws IOException {
            super(b, dataInput);
        }

        public V5_1(CharacterSet oracleCharacterset, Calendar calendar, KupdcHeader kupdcHeader,
                   String platform, String nlsLangName, String jobVer) {
            super(oracleCharacterset, calendar, kupdcHeader, platform, nlsLangName, jobVer);
        }

        @Override
        public short getVersion() {
            return KUPF_DMPVER_05_01;
        }
    }

    /**
     * V6_1 adds a second trailer bit, DPTLR, with a companion ISTLR bit, to V5_1's behaviour.
     */
    public static class V6_1 extends V5_1 {

        static final int KUPFDHF_DPTLR_FLG = 0x4000; // Flag 15; bit 14
        static final int KUPFDHF_ISTLR_FLG = 0x8000; // Flag 16; bit 15

        public V6_1(byte[] b, DataInput dataInput) throws IOException {
            super(b, dataInput);
        }

        public V6_1(CharacterSet oracleCharacterset, Calendar calendar, KupdcHeader kupdcHeader,
                    String platform, String nlsLangName, String jobVer) {
            super(oracleCharacterset, calendar, kupdcHeader, platform, nlsLangName, jobVer);
        }

        @Override
        public short getVersion() {
            return KUPF_DMPVER_06_01;
        }

        @Override
        public boolean needsTrailer() {
            // Either trailer bit means a trailer is present.
            return (getFlags() & (KUPFDHF_HDPTL_FLG | KUPFDHF_DPTLR_FLG)) != 0;
        }

        @Override
        public void disableTrailer() {
            // HDPTL is cleared. When DPTLR is set, it is cleared together with ISTLR, so 0xC208
            // becomes 0x0208, while an ISTLR bit without DPTLR is kept. As in V4_2, flags are
            // revalidated and the trailer offset is zeroed.
            int flags = getFlags();
            if ((flags & KUPFDHF_HDPTL_FLG) != 0) {
                flags &= ~KUPFDHF_HDPTL_FLG;
            }
            if ((flags & KUPFDHF_DPTLR_FLG) != 0) {
                // do not support trailers
                flags &= ~(KUPFDHF_DPTLR_FLG | KUPFDHF_ISTLR_FLG);
            }
            setFlags(flags);
            setTblTrailerOffset(0);
        }
    }

    /**
     * Version words used as switch labels in getKupfHeader; each class's getVersion returns one of
     * them and the read constructor compares it with the stored word.
     */
    private static final short KUPF_DMPVER_00_01 = 0x0001;
    private static final short KUPF_DMPVER_01_01 = 0x0101;
    private static final short KUPF_DMPVER_02_01 = 0x0201;
    private static final short KUPF_DMPVER_03_01 = 0x0301;
    private static final short KUPF_DMPVER_04_01 = 0x0401;
    private static final short KUPF_DMPVER_04_02 = 0x0402;
    private static final short KUPF_DMPVER_05_01 = 0x0501;
    private static final short KUPF_DMPVER_06_01 = 0x0601;

}
