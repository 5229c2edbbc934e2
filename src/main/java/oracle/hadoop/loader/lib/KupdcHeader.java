package oracle.hadoop.loader.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * Header of the direct path stream that follows the padded {@link KupfHeader}. It locates the
 * table metadata, the data stream and the granule directory; all its offsets are relative to the
 * end of the padded KupfHeader, where this header itself starts (or, in a file with a trailer, at
 * the KupfHeader's trailer offset).
 * <p>
 * <b>The byte layout of this header is this loader's own.</b> The database's layout of this header
 * cannot be read from this code base and its specification is not available, so the layout below
 * is one self-consistent layout, written and read by this class alone. Files written with it are
 * read back by the loader's readers; a database may not read them.
 * </p>
 * <pre>
 * offset size field (all integers big-endian)
 *  0     2    version (1)
 *  2     4    identifier "KUDC"
 *  6     4    CRC-32 of the header with this field zeroed
 * 10     4    flags: 0x1 trailer (the authoritative headers follow the stream), 0x4|0x8 16-byte
 *             granule directory entries (never written by this loader)
 * 14     8    metadata start      22  8  metadata length
 * 30     8    data stream start   38  8  data stream length
 * 46     8    granule dir start   54  8  granule dir length
 * 62          end; padded with zeros to whole 4096-byte blocks
 * </pre>
 */
public class KupdcHeader
{
  /**
   * Each field starts where the previous one ends, so resizing or inserting one moves every later
   * field and changes KUPDC_SIZE.
   */
  private static final ByteBufferField.Ub2 KUPDC_VERSION = new ByteBufferField.Ub2(0);

  private static final ByteBufferField.ByteArray KUPDC_IDENT =
    new ByteBufferField.ByteArray(KUPDC_VERSION.getEnd(), 4);

  private static final ByteBufferField.Ub4 KUPDC_CHECKSUM =
    new ByteBufferField.Ub4(KUPDC_IDENT.getEnd());

  private static final ByteBufferField.Ub4 KUPDC_FLAGS =
    new ByteBufferField.Ub4(KUPDC_CHECKSUM.getEnd());

  private static final ByteBufferField.Ub8 KUPDC_METADATASTART =
    new ByteBufferField.Ub8(KUPDC_FLAGS.getEnd());

  private static final ByteBufferField.Ub8 KUPDC_METADATALEN =
    new ByteBufferField.Ub8(KUPDC_METADATASTART.getEnd());

  private static final ByteBufferField.Ub8 KUPDC_DATASTREAMSTART =
    new ByteBufferField.Ub8(KUPDC_METADATALEN.getEnd());

  private static final ByteBufferField.Ub8 KUPDC_DATASTREAMLEN =
    new ByteBufferField.Ub8(KUPDC_DATASTREAMSTART.getEnd());

  private static final ByteBufferField.Ub8 KUPDC_GRANDIRSTART =
    new ByteBufferField.Ub8(KUPDC_DATASTREAMLEN.getEnd());

  private static final ByteBufferField.Ub8 KUPDC_GRANDIRLEN =
    new ByteBufferField.Ub8(KUPDC_GRANDIRSTART.getEnd());

  /**
   * 2 + 4 + 4 + 4 + 6 × 8 = 62 bytes.
   */
  private static final int KUPDC_SIZE = KUPDC_GRANDIRLEN.getEnd();

  private static final int KUPDC_VERSION_1 = 1;

  private static final byte[] KUPDC_IDENTIFIER = { 'K', 'U', 'D', 'C' };

  static final int KUPDC_TRAILER_FLG = 0x1;

  private final ByteBuffer bb;

  /** A new header with every offset and length 0. */
  public KupdcHeader()
  {
    // The checksum field stays 0 until write computes it.
    bb = ByteBuffer.allocate(KUPDC_SIZE);
    KUPDC_VERSION.set(bb, KUPDC_VERSION_1);
    KUPDC_IDENT.set(bb, KUPDC_IDENTIFIER);
  }

  private KupdcHeader(byte[] header) throws IOException
  {
    bb = ByteBuffer.wrap(header);
    // Version and identifier are checked before the checksum, so a block of another kind fails
    // with the header error, not the checksum one.
    if (KUPDC_VERSION.get(bb) != KUPDC_VERSION_1 || !KUPDC_IDENT.equals(bb, KUPDC_IDENTIFIER))
      throw new IOException("Invalid direct path stream header");
    if (KUPDC_CHECKSUM.get(bb) != checkSum())
      throw new IOException("Invalid direct path stream header checksum");
  }

  /** Reads a header, consuming exactly {@link #getHeaderLength()} bytes. */
  public static KupdcHeader getKupdcHeader(DataInput dataInput) throws IOException
  {
    // Only the 62 header bytes are read; the padding to the block boundary is left to the caller.
    byte[] header = new byte[KUPDC_SIZE];
    dataInput.readFully(header);
    return new KupdcHeader(header);
  }

  /** CRC-32 of the header bytes with the checksum field taken as zero */
  private long checkSum()
  {
    // Computed on a copy, so the checksum stored in bb is not overwritten by the zeroing.
    byte[] b = bb.array().clone();
    ByteBuffer copy = ByteBuffer.wrap(b);
    KUPDC_CHECKSUM.set(copy, 0L);
    CRC32 crc = new CRC32();
    crc.update(b);
    return crc.getValue();
  }

  public void write(DataOutput dataOutput, boolean pad) throws IOException
  {
    // Recomputed on every write, so setters may change fields in any order before it.
    KUPDC_CHECKSUM.set(bb, checkSum());
    dataOutput.write(bb.array());
    if (pad)
    {
      // 4034 zero bytes for the 62-byte header.
      long len = DataPumpUtils.getBlockPaddingNeeded(KUPDC_SIZE);
      for (long i = 0; i < len; i++)
        dataOutput.writeByte(0);
    }
  }

  public int getHeaderLength()
  {
    return KUPDC_SIZE;
  }

  public long getPaddedHeaderLength()
  {
    // 4096 for the 62-byte header.
    return DataPumpUtils.getBlocksNeededInBytes(KUPDC_SIZE);
  }

  public int getFlags()
  {
    return (int) KUPDC_FLAGS.get(bb);
  }

  /** Marks the header as one of a file whose authoritative headers follow the stream. */
  public void enableTrailer()
  {
    // Only the trailer bit changes; the other flags are kept, as in disableTrailer.
    KUPDC_FLAGS.set(bb, getFlags() | KUPDC_TRAILER_FLG);
  }

  public void disableTrailer()
  {
    KUPDC_FLAGS.set(bb, getFlags() & ~KUPDC_TRAILER_FLG);
  }

  public long getMetaDataStart()
  {
    return KUPDC_METADATASTART.get(bb);
  }

  public long getMetaDataLen()
  {
    return KUPDC_METADATALEN.get(bb);
  }

  public void setMetaData(long start, long len)
  {
    KUPDC_METADATASTART.set(bb, start);
    KUPDC_METADATALEN.set(bb, len);
  }

  public long getDataStreamStart()
  {
    return KUPDC_DATASTREAMSTART.get(bb);
  }

  public long getDataStreamLen()
  {
    return KUPDC_DATASTREAMLEN.get(bb);
  }

  public void setDataStream(long start, long len)
  {
    KUPDC_DATASTREAMSTART.set(bb, start);
    KUPDC_DATASTREAMLEN.set(bb, len);
  }

  public long getGranDirStart()
  {
    return KUPDC_GRANDIRSTART.get(bb);
  }

  public long getGranDirLen()
  {
    return KUPDC_GRANDIRLEN.get(bb);
  }

  public void setGranDir(long start, long len)
  {
    KUPDC_GRANDIRSTART.set(bb, start);
    KUPDC_GRANDIRLEN.set(bb, len);
  }
}
