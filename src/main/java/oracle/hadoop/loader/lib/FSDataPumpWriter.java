package oracle.hadoop.loader.lib;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import oracle.sql.CharacterSet;

/**
 * Writes rows as the direct path stream of a Data Pump file: each row is encoded into row pieces
 * (fast pieces, or slow pieces when a column is too long for a fast one), rows are grouped into
 * granules of whole rows by a {@link MaxSizeGranuleMaker}, and the granule directory, the table
 * metadata and both headers are kept for the subclass that assembles the file.
 * <p>
 * Stream layout, offsets relative to the end of the padded KupfHeader: the padded
 * {@link KupdcHeader}, the metadata (charset id and XML in that charset), the data stream, the
 * granule directory (one 8-byte offset per granule, relative to the data stream, the first 0).
 * </p>
 */
public abstract class FSDataPumpWriter
{
  private final MaxSizeGranuleMaker gMaker;

  /** charset id and the metadata XML encoded in that charset */
  private final byte[] metadata;

  protected final KupdcHeader kupdcHeader = new KupdcHeader();

  protected final KupfHeader.V4_2 kupfHeader;

  /** where the row pieces go, set by the subclass */
  protected DataOutput rowOutput;

  private final ArrayDeque<DataPumpRowPiece.RowPieceWriter> rowPieces =
    new ArrayDeque<DataPumpRowPiece.RowPieceWriter>();

  private final List<Long> granuleOffsets = new ArrayList<Long>();

  private long dataLength = 0;

  private long granuleLength = 0;

  private boolean closed = false;

  /**
   * @param dbVersion database version, the header's job version
   * @param charset database character set, of the header text and the metadata
   * @param metadataXml table metadata (STRMTABLE_T)
   * @param createDate the header's creation date
   * @param nlsLangName database character set name
   * @param platform database platform (port string)
   * @param header loader identity kept in the header
   */
  protected FSDataPumpWriter(MaxSizeGranuleMaker gMaker, String dbVersion, CharacterSet charset,
                             String metadataXml, Calendar createDate, String nlsLangName,
                             String platform, String header) throws IOException
  {
    this.gMaker = gMaker;
    try
    {
      // Two big-endian bytes of charset id, then the XML: 1000 bytes of XML make 1002 bytes of
      // metadata.
      byte[] xml = charset.convert(metadataXml);
      metadata = ByteBuffer.allocate(2 + xml.length)
                 .putShort((short) charset.getOracleId()).put(xml).array();
    }
    catch (SQLException e)
    {
      throw new IOException(e);
    }
    // Checked here, before any header is built or row written.
    if (metadata.length > DataPumpMetadataReader.RAW_METADATA_MAX_LEN)
      throw new IOException("Table metadata too large: " + metadata.length + " bytes");

    // The metadata starts after the padded KupdcHeader, 4096 bytes, and the data stream right
    // after it; the stream length stays 0 until completeHeaders.
    long metadataStart = kupdcHeader.getPaddedHeaderLength();
    kupdcHeader.setMetaData(metadataStart, metadata.length);
    kupdcHeader.setDataStream(metadataStart + metadata.length, 0);
    kupfHeader = new KupfHeader.V4_2(charset, createDate, kupdcHeader, platform, nlsLangName,
                                     dbVersion);
    kupfHeader.setGrinField(header);
    // The first granule starts at offset 0, so the directory has one entry even for a file with no
    // rows.
    granuleOffsets.add(0L);
  }

  /**
   * Encodes and writes one row; the column bytes are not kept after the call.
   * @param row column values in data order, null for NULL
   */
  public void write(byte[][] row) throws IOException
  {
    boolean slow = false;
    // One column longer than KPCDP_STR_CLEN_MAX puts the whole row into slow pieces.
    for (byte[] col : row)
      slow |= null != col && col.length > DataPumpRowPiece.KPCDP_STR_CLEN_MAX;
    if (slow)
      DataPumpRowPiece.enqueueSlowRowPiecesForRow(row, row.length, rowPieces);
    else
      DataPumpRowPiece.enqueueFastRowPiecesForRow(row, row.length, rowPieces);

    // The whole row is measured before the granule decision, so a row never crosses a granule
    // boundary.
    long rowLength = 0;
    for (DataPumpRowPiece.RowPieceWriter piece : rowPieces)
      rowLength += piece.getLength();
    if (gMaker.startNewGranule(granuleLength, rowLength))
    {
      // The new granule starts where this row starts, at the data length before it.
      granuleOffsets.add(dataLength);
      granuleLength = 0;
    }
    try
    {
      for (DataPumpRowPiece.RowPieceWriter piece : rowPieces)
        piece.write(rowOutput);
    }
    finally
    {
      // Cleared even when a write fails, so the next row starts with no pieces left over.
      rowPieces.clear();
    }
    // Counted only after every piece is written; after a failed write the lengths stop at the last
    // whole row.
    dataLength += rowLength;
    granuleLength += rowLength;
  }

  /**
   * Finishes the file, or with <em>abort</em> only releases what the writer holds. Later calls do
   * nothing. The output stream the file goes to is not closed.
   */
  public void close(boolean abort) throws IOException
  {
    if (closed)
      return;
    // Set before finish runs, so a finish that throws is not run again.
    closed = true;
    finish(abort);
  }

  protected abstract void finish(boolean abort) throws IOException;

  /** Marks both headers for the trailer layout. */
  protected void enableTrailer()
  {
    kupfHeader.setFlags(kupfHeader.getFlags() | KupfHeader.V4_2.KUPFDHF_HDPTL_FLG);
    kupdcHeader.enableTrailer();
  }

  /** Sets the data stream and granule directory once every row is written. */
  protected void completeHeaders()
  {
    long dataStart = kupdcHeader.getDataStreamStart();
    kupdcHeader.setDataStream(dataStart, dataLength);
    // The directory follows the stream directly, 8 bytes per granule: 3 granules after 10000 data
    // bytes give 24 bytes at dataStart + 10000.
    kupdcHeader.setGranDir(dataStart + dataLength, 8L * granuleOffsets.size());
    kupfHeader.setTableDataLen(kupdcHeader);
  }

  /** Writes both headers, padded, then the metadata. */
  protected void writeHeadersAndMetadata(DataOutput out) throws IOException
  {
    // The KupfHeader goes first; the KupdcHeader offsets count from its padded end.
    kupfHeader.write(out, true);
    kupdcHeader.write(out, true);
    out.write(metadata);
  }

  protected void writeGranuleDirectory(DataOutput out) throws IOException
  {
    for (long offset : granuleOffsets)
      out.writeLong(offset);
  }
}
