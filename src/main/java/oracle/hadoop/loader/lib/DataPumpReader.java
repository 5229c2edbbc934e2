package oracle.hadoop.loader.lib;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * Primary Loader mechanism for reading <em>oracle datapump</em>
 * files with random access.
 * <p>
 * This class isn't thread-safe.
 * </p>
 * <p>
 * A {@link DPFileDesc} abstraction is used to open the file.
 * </p>
 */
public class DataPumpReader<SI extends DataInput, SO  extends DataOutput, FC>
  implements Closeable
{

  private final FC                                fileContext;

  /**
   * Open {@link PositionableDataInputStream}s can be obtained
   * through this object.
   */
  private final DPFileDesc<SI, SO, FC>            fileDesc;

  private final PositionableDataInputStream       inputStream;

  private final KupfHeader    dataPumpHeader;

  private final long          directPathStreamOffset;

  private final KupdcHeader   directPathStreamHeader;

  private final int           granuleCount;


  public DataPumpReader
    ( final DPFileDesc<SI, SO, FC>  fileDesc
    , final FC                      fileContext
    ) throws IOException
  {
    this.fileDesc       = fileDesc;
    this.fileContext    = fileContext;
    this.inputStream    = this.fileDesc.open(fileContext);

    final long    length = this.inputStream.getLength();
    KupfHeader    dataPumpHeader = KupfHeader.getKupfHeader(this.inputStream);

    // The leading header can defer to a copy placed in the file's last padded-header-length bytes;
    // after this step dataPumpHeader is the authoritative one.
    if ( dataPumpHeader.needsTrailer() ) {
      final long startTrailer = length - dataPumpHeader.getPaddedHeaderLength();
      this.inputStream.seek(startTrailer);
      dataPumpHeader  = KupfHeader.getKupfHeader(this.inputStream);
    }
    this.dataPumpHeader        = dataPumpHeader;
    // All KupdcHeader stream offsets are relative to the end of the padded KupfHeader, which is
    // why this value is added wherever an absolute file position is needed.
    this.directPathStreamOffset = dataPumpHeader.getPaddedHeaderLength();
    inputStream.seek(dataPumpHeader.getKupdcOffset());
    directPathStreamHeader = KupdcHeader.getKupdcHeader(this.inputStream);

    final long    granDirLen = directPathStreamHeader.getGranDirLen();

    // Each directory entry takes at least 8 bytes, so this bound keeps the granule count computed
    // below within an int, and the length check rejects a directory bigger than the file.
    if (    granDirLen < 0
         || granDirLen > length
         || granDirLen / 8L > Integer.MAX_VALUE
       ) {
      throw new IOException
        ( "Invalid granule directory length: "
        + granDirLen
        );
    }
    granuleCount = computeGranuleCount(directPathStreamHeader);
  }

  /** Granule directory offsets, loaded on first use */
  private long[] physicalGranuleOffsets = null;

  @Override
  public void close() throws IOException
  {
    inputStream.close();
  }

  /**
   * Reads the table metadata of the file.
   * @return table metadata as a string
   * @throws IOException on any number of problems, including very
   *                     rude metadata length values.
   */
  public String getTableMetadata() throws IOException
  {
    final long  filetableMetadataFileOffset = 
             directPathStreamHeader.getMetaDataStart()
           + directPathStreamOffset;
    final long nTableMetadataLength = directPathStreamHeader.getMetaDataLen();

    // This mirrors DataPumpMetadataReader: a length of at least 2 leaves room for the charset id,
    // and at most 1M lets it fit in an int.
    if (    nTableMetadataLength < 2 // make sure enough room for the charset_id.
         || nTableMetadataLength > DataPumpMetadataReader.RAW_METADATA_MAX_LEN
       ) {
      throw new IOException
        ( "Invalid table metadata length: "
        + nTableMetadataLength
        );
    }

    final int   nIntTableMetadataLength = (int)nTableMetadataLength;

    final byte[]  tableMetadata =
                      new byte[nIntTableMetadataLength];

    seek(inputStream, filetableMetadataFileOffset);

    inputStream.readFully(tableMetadata, 0, nIntTableMetadataLength);
    return DataPumpMetadataReader.convert ( tableMetadata );
  }
  
  private static int computeGranuleCount
    ( final KupdcHeader   kupdcHeader
    )
  {
    final long  gdLen = kupdcHeader.getGranDirLen();

    // A zero-length directory means the data stream forms a single granule.
    if ( 0 == gdLen ) {
      return 1;
    }

    // Example: a 64-byte directory gives 8 granules, or 4 when entries are 16 bytes.
    return (int)(gdLen / granDirEntryLength(kupdcHeader));
  }

  /** When either of flag bits 0x4 or 0x8 is set, directory entries are 16 bytes, not 8. */
  private static long granDirEntryLength ( final KupdcHeader kupdcHeader )
  {
    return ( ( kupdcHeader.getFlags() & 0xC ) == 0 ) ? 8L : 16L;
  }

  public int getGranuleCount()
  {
    return granuleCount;
  }
  
  private long getGranuleOffset ( final int granulePos )
    throws IOException
  {
    if ( granulePos >= granuleCount || granulePos < 0 ) {
      throw new IndexOutOfBoundsException("Bad granule index");
    }

    // The directory is read once and cached; afterwards the stream position is unspecified, so
    // callers seek before each read.
    if ( null == physicalGranuleOffsets ) {
      physicalGranuleOffsets = new long[granuleCount];
      seek ( inputStream, 
             directPathStreamOffset 
           + directPathStreamHeader.getGranDirStart()
           );

      final long entryLen = granDirEntryLength(directPathStreamHeader);
      for ( int i = 0; i < granuleCount; ++i ) {
        // Only the first 8 bytes of each entry are read; entries are 8 or 16 bytes wide, so the
        // stream is moved to the start of each entry before reading.
        seek ( inputStream,
               directPathStreamOffset
             + directPathStreamHeader.getGranDirStart()
             + i * entryLen
             );
        physicalGranuleOffsets[i] = inputStream.readLong();
      }
    }
    return physicalGranuleOffsets[granulePos];
  }

  /**
   * @param granulePos
   * @return byte length of the specified granule
   * @throws IOException 
   */
  public long getGranuleSize(int granulePos) throws IOException
  {
    final long    granuleOffset = getGranuleOffset(granulePos);
    final long    nextGranuleStart;

    if ( granulePos < (granuleCount-1) ) {
      nextGranuleStart = getGranuleOffset(granulePos+1);
    }
    else {
      // The last granule runs to the end of the data stream, so its offset and the data stream
      // length share the same base.
      nextGranuleStart = directPathStreamHeader.getDataStreamLen();
    }
    return nextGranuleStart - granuleOffset;
  }

  /**
   * @param granulePos
   * @return file offset of the specified granule
   * @throws IOException 
   */
  public long getGranuleAbsoluteOffset(int granulePos) throws IOException
  {
    // Directory offsets are relative to the data stream start, which is itself relative to
    // directPathStreamOffset.
    return getDataStreamRawOffset() + getGranuleOffset(granulePos);
  }

  public long getDataStreamLength()
  {
    return directPathStreamHeader.getDataStreamLen();
  }

  public long getDataStreamRawOffset()
  {
    return directPathStreamHeader.getDataStreamStart()
            + directPathStreamOffset;
  }

  /**
   * Descriptor of the data required to read one or more granules from
   * the DP file. Can be serialized via {@link GranDesc#saveState}
   * and instantiated via {@link GranDesc#readGranDesc}.
   */
  public static final class GranDesc<SI extends DataInput, SO extends DataOutput, FC> 
    implements Transferable<SI, SO>
  {
    private DPFileDesc<SI, SO, FC>      fileDesc;
    private long                        rawStart;
    private long                        rawLength;

    public GranDesc() {}

    GranDesc
      ( final DPFileDesc<SI, SO, FC>       fileDesc
      , final long                rawStartingOffset
      , final long                rawSize
      )
    {
      this.fileDesc  = fileDesc;
      this.rawLength = rawSize;
      this.rawStart  = rawStartingOffset;
    }

    public DPFileDesc<SI, SO, FC> getFileDesc()
    {
      return this.fileDesc;
    }

    public long getRawSize()
    {
      return rawLength;
    }

    public long getRawStartingOffset()
    {
      return rawStart;
    }

    @Override
    public void saveState(SO os) throws IOException
    {
      // The class name goes first so restoreState can create the matching DPFileDesc; that class
      // needs an accessible constructor with no arguments.
      os.writeUTF(fileDesc.getClass().getName());
      fileDesc.saveState(os);
      os.writeLong(rawStart);
      os.writeLong(rawLength);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void restoreState(SI is) throws IOException
    {
      final String fileDescImplName = is.readUTF();
      try {
        this.fileDesc = (DPFileDesc<SI, SO, FC>)Class.forName(fileDescImplName).
                        getDeclaredConstructor().newInstance();
        this.fileDesc.restoreState(is);
      } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException | InstantiationException ex) {
        throw new IOException(ex);
      } 
      this.rawStart  = is.readLong();
      this.rawLength = is.readLong();
    }

    public static <SI extends DataInput, SO extends DataOutput, FC> 
    void saveGranDesc
      ( final GranDesc<SI, SO, FC>    granDesc
      , final SO                      os
      ) throws IOException
    {
      granDesc.saveState(os);
    }

    public static <SI extends DataInput, SO extends DataOutput, FC> 
    GranDesc<SI, SO, FC> readGranDesc
      ( final SI                      is
      ) throws IOException
    {
      final GranDesc<SI, SO, FC> startPoint = new GranDesc<>();
      startPoint.restoreState(is);
      return(startPoint);
    }
  };

  /**
   * Extended iterator used to provide three methods in addition to
   * the standard {@link java.util.Iterator} methods:
   * <ol>
   * <li>{@link PositionAwareIterator#getPos()}</li>
   * <li>{@link PositionAwareIterator#getProgress()}</li>
   * <li>{@link PositionAwareIterator#close()}</li>
   * </ol>
   * <em>IOExceptions</em> are used to expose their IO-related implementations.
   * @param <T> type of the iterated elements
   */
  public static interface PositionAwareIterator<T> 
    extends Iterator<T>, Closeable
  {
    long getPos() throws IOException;
    float getProgress() throws IOException;
    @Override
    void close() throws IOException;
  }


  /**
   * Computes a row iterator over complete rows contained in a range of granules.
   * <p>The number of granules to read must be positive.</p>
   * @param firstGranuleToRead index of a first granule to read
   * @param nGranulesToRead number of granules to read - must be greater than 0
   * @throws IOException if unable to read the headers or initialize the converter
   */
  public PositionAwareIterator<DataPumpRowReader> iterator
    ( final int               firstGranuleToRead
    , final int               nGranulesToRead
    , final RefColDesc        refColDesc
    ) throws IOException
  {
    // The descriptor reopens the file through fileDesc, so the returned iterator has its own
    // stream, separate from inputStream, and must be closed by the caller.
    return iterator(getGranuleDescriptor(firstGranuleToRead, nGranulesToRead), fileContext, refColDesc);
  }

  /**
   * Returns a row iterator over all granules of the file.
   * @param refColDesc
   * @return row iterator
   * @throws IOException 
   */
  public PositionAwareIterator<DataPumpRowReader> iterator
    ( final RefColDesc      refColDesc
    ) throws IOException
  {
    return iterator(0, this.granuleCount, refColDesc);
  }

  /**
   * Returns a descriptor covering <em>nGransToRead</em> granules
   * starting at <em>nFirstGranToRead</em>.
   */
  public DataPumpReader.GranDesc<SI, SO, FC> getGranuleDescriptor
      ( final int nFirstGranToRead
      , final int nGransToRead
      ) throws IOException
  {
    if ( nFirstGranToRead < 0 ) {
      throw new IllegalArgumentException ( "invalid firstGranToRead" );
    }
    if ( nGransToRead <= 0 ) {
      throw new IllegalArgumentException ( "invalid nGranulesToRead" );
    }
    if ( nFirstGranToRead >= granuleCount ) {
      throw new IllegalArgumentException ( "Not enough granules" );
    }
    // Example: starting at granule 3 with 2 granules to read means the last one is granule 4,
    // which must be below granuleCount.
    final int nLastGran = nFirstGranToRead + nGransToRead - 1;
    if ( nLastGran >= granuleCount ) {
      throw new IllegalArgumentException ( "Not enough granules" );
    }
    final long  startOffsetRaw  = getGranuleAbsoluteOffset(nFirstGranToRead);
    final long  endOffsetRaw    =   getGranuleAbsoluteOffset(nLastGran)
                                  + getGranuleSize(nLastGran);
    return new GranDesc<> ( fileDesc
                             , startOffsetRaw
                             , endOffsetRaw - startOffsetRaw
                             );
  }

  /**
   * Returns a row iterator over the granules identified by <em>granDesc</em>.
   * @param granDesc
   * @param fileContext
   * @param refColDesc
   * @return row iterator
   * @throws IOException 
   */
  public static <FC> PositionAwareIterator<DataPumpRowReader> iterator
    ( final GranDesc<?, ?, FC>  granDesc
    , final FC                  fileContext
    , final RefColDesc          refColDesc
    ) throws IOException
  {
    final PositionableDataInputStream  is   = granDesc.getFileDesc().open(fileContext);
    is.seek(granDesc.getRawStartingOffset());
    return iterator ( new PDISByteSource(is)
                    , granDesc.getRawSize()
                    , refColDesc
                    );
  }

  /**
   * Returns an appropriate row iterator over the granule contained
   * in "bb", reading up to its <em>limit</em>.
   * @param bb
   * @param refColDesc
   * @return row iterator suiting the conditions defined above
   */
  public static PositionAwareIterator<DataPumpRowReader> iterator
    ( final ByteBuffer  bb
    , final RefColDesc  refColDesc
    )
  {
    return iterator ( new DataPumpRowPiece.ByteBufferSource(bb)
                    , bb.limit()
                    , refColDesc
                    );
  }

  /**
   * Returns an appropriate row iterator over the granule contained
   * in "ba".
   * @param ba
   * @param refColDesc
   * @return row iterator suiting the conditions defined above
   */
  public static PositionAwareIterator<DataPumpRowReader> iterator
    ( final byte[]      ba
    , final RefColDesc  refColDesc
    )
  {
    return iterator(ByteBuffer.wrap(ba).asReadOnlyBuffer(), refColDesc);
  }

  /**
   * Creates a row iterator reading <em>bufferLength</em> bytes from
   * <em>pabs</em>.
   */
  static PositionAwareIterator<DataPumpRowReader> iterator
    ( final DataPumpRowPiece.PositionAwareByteSource  pabs
    , final long                                      bufferLength
    , final RefColDesc                                refColDesc
    )
  {
    return new RowIterator(pabs, bufferLength, refColDesc);
  }

  static class RowIterator
    implements PositionAwareIterator<DataPumpRowReader>
  {
    private final DataPumpRowPiece.PositionAwareByteSource    pabs;
    private final long                            bufferLength;
    private long                                  totalBytesRead = 0;
    private final RefColDesc                      refColDesc;

    public RowIterator
      ( final DataPumpRowPiece.PositionAwareByteSource  pabs
      , final long                                      bufferLength
      , final RefColDesc                                refColDesc
      )
    {
      this.pabs         = pabs;
      this.bufferLength = bufferLength;
      this.refColDesc   = refColDesc;
    }

    @Override
    public boolean hasNext()
    {
      // Iteration stops when the summed row lengths reach bufferLength, so rows must end exactly
      // on the granule range boundary, or the last row would run past it.
      return totalBytesRead < bufferLength;
    }

    @Override
    public DataPumpRowReader next()
    {
      try {
        final DataPumpRowReader dpr = new DataPumpRowReader(pabs, refColDesc);
        totalBytesRead += dpr.getLength();

        return dpr;
      }
      catch ( IOException ioe ) {
        // Iterator.next cannot throw checked exceptions, so an IOException is wrapped.
        throw new RuntimeException(ioe);
      }
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public long getPos() throws IOException
    {
      return pabs.getPos();
    }

    @Override
    public float getProgress() throws IOException
    {
      if ( 0 == bufferLength ) {
        return 0.0f;
      }
      return Math.min ( 1.0F 
                      , totalBytesRead / (float)bufferLength
                      );
    }

    @Override
    public void close() throws IOException
    {
      pabs.close();
    }
  }

  static class PDISByteSource
    extends DataPumpRowPiece.InputStreamSource
    implements DataPumpRowPiece.PositionAwareByteSource
  {

    public PDISByteSource(PositionableDataInputStream pdis) throws IOException
    {
      super(pdis);
      this.pdis = pdis;
    }

    @Override
    public long getPos() throws IOException
    {
      return pdis.getPos();
    }

    PositionableDataInputStream pdis;
  }
  
  /**
   * Returns rows defined by the beginning(first row) in 
   * <em>splitStart ... (splitStart+splitLength-1)</em>.
   * This routine implements the Hadoop paradigm of offset-defined rows,
   * and does so by iterating through the granules defined in the file.
   * @param <FC> 
   * @param fileDesc
   * @param fileContext
   * @param splitStart first byte of the split
   * @param splitLength byte length of the split
   * @return row iterator
   * @throws IOException 
   */
  public static <FC> PositionAwareIterator<DataPumpRowReader> iterator
    ( final DPFileDesc<?, ?, FC>  fileDesc
    , final FC                    fileContext
    , final long                  splitStart
    , final long                  splitLength
    , final RefColDesc            refColDesc
    ) throws IOException
  {
    // This reader is only used to locate granules and is closed on return; the iterator opens its
    // own stream through the descriptor.
    try ( DataPumpReader        dpr = new DataPumpReader(fileDesc, fileContext) ) {
      final int nGranules     = dpr.getGranuleCount();
      final long  startingSplitPosition = splitStart;
      // The end is inclusive. Example: a split at 100 with length 50 covers bytes 100..149.
      final long  endingSplitPosition   = startingSplitPosition + splitLength - 1;
      long  firstGranStartingOffset     = dpr.getGranuleAbsoluteOffset(0);
      long  thisGranStartingOffset    = -1L;
      
      int   startingGran  = -1;
      int   endingGran    = -1;

      // Find the first granule starting within [start,end]
      if ( startingSplitPosition > firstGranStartingOffset ) {
        for ( int i = 0; i < nGranules; ++i ) {
          thisGranStartingOffset = dpr.getGranuleAbsoluteOffset(i);
          if (    thisGranStartingOffset >= startingSplitPosition 
               && thisGranStartingOffset <= endingSplitPosition 
             ) {
            startingGran  = i;
            break;
          }
        }
      } 
      // The split starts at or before the first granule
      else if ( firstGranStartingOffset <= endingSplitPosition ) {
        startingGran            = 0;
        thisGranStartingOffset  = firstGranStartingOffset;
      }
      long lastGranStartingOffset = 0;
      if ( startingGran != -1 ) {
        // Note that if starting granule is not wholly within start..end splitting, we
        // know that all of its rows are in the next split (or discarded, if the last
        // split)
        if (  thisGranStartingOffset + dpr.getGranuleSize(startingGran) - 1 
            <= endingSplitPosition ) {
          endingGran = startingGran;  // early bet

          for (int j = startingGran + 1; j < nGranules; ++j) {
            final long nextGranStartingOffset = dpr.getGranuleAbsoluteOffset(j);

            // Granule offsets increase, so the scan stops at the first granule starting after the
            // split end.
            if ( nextGranStartingOffset <= endingSplitPosition ) {
              endingGran = j;
              lastGranStartingOffset = nextGranStartingOffset;
            } 
            else {
              break;
            }
          }
        }
        else {
          endingGran = startingGran;
        }
      }
      // No granule starts in the range, so an empty iterator is returned that reports completion
      // at once.
      if ( -1 == startingGran ) {
        // No rows in this range
        return new PositionAwareIterator<DataPumpRowReader>()
        {
          @Override
          public boolean hasNext()
          {
            return false;
          }

          @Override
          public DataPumpRowReader next()
          {
            throw new IllegalStateException ();
          }

          @Override
          public void remove()
          {
            throw new UnsupportedOperationException();
          }

          @Override
          public long getPos() throws IOException
          {
            return startingSplitPosition;
          }

          @Override
          public float getProgress() throws IOException
          {
            return 1.0f;
          }

          @Override
          public void close() throws IOException {}
        };
      }
      else {
        final long  determinedSplitStart = 
                        thisGranStartingOffset;
        long        determinedSplitEnd;

        if ( endingGran == startingGran || endingGran == -1 ) {
          determinedSplitEnd = determinedSplitStart
                             + dpr.getGranuleSize(startingGran) - 1;
        }
        else {
          determinedSplitEnd = lastGranStartingOffset
                             + dpr.getGranuleSize(endingGran) - 1;
        }

        return iterator ( new DataPumpReader.GranDesc
                            ( fileDesc
                            , determinedSplitStart
                            , determinedSplitEnd - determinedSplitStart + 1 
                            )
                        , fileContext
                        , refColDesc
                        );
      }
    }
  }

  /**
   * Seeks <em>pdis</em> to <em>position</em> unless it is already there.
   * @param pdis
   * @param position
   * @throws IOException 
   */
  private static void seek(PositionableDataInputStream pdis, long position)
    throws IOException
  {
    // Skipping a redundant seek keeps the buffered data of the underlying stream when it is
    // already at the target.
    if (pdis.getPos() != position)
    {
      pdis.seek(position);
    }
  }

}
