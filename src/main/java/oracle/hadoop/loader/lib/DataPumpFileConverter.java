package oracle.hadoop.loader.lib;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.io.IOUtils;

/**
 * An abstraction for converting Data Pump files into a form without a
 * trailer block.<br>
 * That is, whatever trailer block (iff present) would have been assembled after 
 * the data stream will have been replaced by a {@link KupdcHeader} and 
 * {@link KupfHeader} immediately prefixing the data stream.
 */
public abstract class DataPumpFileConverter
{
  /** Writes the converted file to the output stream. */
  public abstract void convert() throws IOException;

  /**
   * Standard method to pull bytes from <em>input</em> and write them to 
   * <em>output</em> until <em>nBytesToCopy</em> bytes were copied or
   * <em>input</em> is exhausted.
   * @param input
   * @param output
   * @return the number of bytes copied
   * @throws IOException 
   */
  protected long copy
    ( final InputStream input
    , final OutputStream output
    , final long nBytesToCopy
    ) throws IOException
  {
    // nTotalBytes can fall short of nBytesToCopy only when input reaches end of stream first;
    // Long.MAX_VALUE therefore copies to end of stream.
    long  nTotalBytes  = 0;
    long  nRemaining   = nBytesToCopy;

    // The loop runs at least once, so an nBytesToCopy of zero still issues a zero-length read
    // before the check can stop it.
    do {
      // Each read is capped at the buffer size, so the cast to int holds even when nRemaining is
      // near Long.MAX_VALUE.
      final int nBytesRead = 
                input.read ( readBuffer, 0
                           , (int)Math.min ( nRemaining
                                           , readBuffer.length
                                           )
                           );
      // End of stream ends the copy without error; the caller can spot the shortfall only through
      // the returned count.
      if ( -1 == nBytesRead ) {
        break;
      }
      output.write ( readBuffer, 0, nBytesRead );
      nTotalBytes += nBytesRead;
      nRemaining  -= nBytesRead;
    } while ( nRemaining != 0 );

    return nTotalBytes;
  }

  /**
   * The read buffer is allocated once here and reused by every copy() call, so one converter must
   * not run copies concurrently.
   */
  protected DataPumpFileConverter
    ( final OutputStream  output
    , final int           readBufferSize
    )
  {
    if ( null == output ) {
      throw new IllegalArgumentException ( "null output stream" );
    }
    // A zero-length buffer would make every read return 0, and copy() would never finish.
    if ( readBufferSize <= 0 ) {
      throw new IllegalArgumentException ( "non-positive readBufferSize" );
    }
    this.outputStream  = output;
    this.readBuffer    = new byte[readBufferSize];
  }

  final OutputStream            outputStream;

  /** standard minimal-overhead file I/O buffer */
  private final byte[]          readBuffer;


/**
 * Converter for a Data Pump file read through an uncompressed view of
 * its content.<br>
 * If the file carries a trailer, the trailing {@link KupdcHeader} and
 * {@link KupfHeader} are taken from the end of the stream and written,
 * with their trailers disabled, ahead of the rest of the stream.
 */
public  static abstract class ExtCompressedFileConverter 
  extends DataPumpFileConverter
{

  protected abstract InputStream getUncompressedInputStream ();

  /**
   * Standard file I/O requires an explicit restart/rewind method.
   */
  protected abstract void restartInputStream () throws IOException;

  /**
   * Subclasses supply the uncompressed stream; convert() reads it twice when the file carries a
   * trailer, rewinding in between.
   */
  public ExtCompressedFileConverter
    ( final OutputStream  output
    , final int           readBufferSize
    ) throws IOException
  {
    super(output, readBufferSize);
  }

  private void skip
    ( final InputStream input
    , final long nBytesToSkip
    ) throws IOException
  {
    // InputStream.skip may skip fewer bytes than asked, so it is called repeatedly until the full
    // count is skipped; a skip that returns 0 is checked with a single read, so end of stream
    // throws EOFException.
    IOUtils.skipFully(input, nBytesToSkip);
  }

  /**
   * Reads <em>input</em> to its end, keeping the last
   * <em>availableBytes.length</em> bytes in <em>availableBytes</em>.<br>
   * @param input
   * @param availableBytes
   * @return the total number of bytes read
   * @throws IOException 
   */
  private static long readLastBytes
    ( final InputStream input
    , final byte[] availableBytes
    ) throws IOException
  {
    final int   nAvailableBytes = availableBytes.length;
    final byte[] trailingBytes  = new byte[nAvailableBytes];
    long        nBytesSeen    = 0;
    // trailingBytes is a ring buffer, and nWriteOffset is the slot where the next byte goes and
    // also the oldest byte once the ring is full.
    int         nWriteOffset  = 0;

    //  Ignore all but the last nAvailableBytes bytes.
    while ( true ) {
      // A read is never allowed to cross the end of the array; after wrapping, the next read
      // starts again at slot 0.
      final int nBytesRead =
              input.read ( trailingBytes
                         , nWriteOffset
                         , nAvailableBytes-nWriteOffset
                         );

      if ( -1 == nBytesRead ) {
        break;
      }

      nBytesSeen    += nBytesRead;
      // Example: with a ring of 10 and reads of 7 then 5 bytes, the offset goes 0 -> 7 -> 2, so
      // slots 2..9 and then 0..1 hold the bytes in order.
      nWriteOffset  = (nWriteOffset + nBytesRead) % nAvailableBytes;
    };

    // The tail is only complete once the ring has been filled at least once; a shorter stream
    // leaves uninitialised slots.
    if ( nBytesSeen < nAvailableBytes ) {
      throw new IllegalStateException
        ( "less than " + nAvailableBytes + " bytes were available" );
    }

    // Bytes from nWriteOffset to the end of the ring are the oldest, so they go first into
    // availableBytes and the wrapped part comes after them.
    final int nLeadingByteCount = nAvailableBytes - nWriteOffset;

    System.arraycopy ( trailingBytes
                     , nWriteOffset
                     , availableBytes
                     , 0
                     , nLeadingByteCount
                     );
    // This guard is always true, because nWriteOffset is below nAvailableBytes; when nWriteOffset
    // is 0 the second copy has length 0.
    if ( nLeadingByteCount > 0 ) {
      System.arraycopy ( trailingBytes
                       , 0
                       , availableBytes
                       , nLeadingByteCount
                       , nAvailableBytes-nLeadingByteCount
                       );
    }
    return nBytesSeen;
  }

  /**
   * Convert file data by copying Data-stream 
   * from there to <em>output</em> after
   * swapping headers appropriately.
   * @throws IOException 
   */
  @Override
  public void convert () throws IOException
  {
    DataInputStream      input  = 
        new DataInputStream(getUncompressedInputStream());
    final KupfHeader     kupfHeader = KupfHeader.getKupfHeader(input);
    final KupdcHeader    kupdcHeader;

    // Without a trailer, the headers at the front are already the right ones, so only the header
    // is rewritten and the rest is streamed unchanged.
    if ( ! kupfHeader.needsTrailer() ) {
      /*
       * Simple enough to copy the rest.
       */
      final DataOutputStream  output = new DataOutputStream(outputStream);
      kupfHeader.write(output, false);
      copy(input, output, Long.MAX_VALUE);
      output.flush();
    } 
    else {
      // When a trailer is present, the leading headers only act as a size template; the
      // authoritative headers are the copies at the end of the stream.
      skip ( input,   kupfHeader.getPaddedHeaderLength()
                    - kupfHeader.getHeaderLength()
           );
      kupdcHeader = KupdcHeader.getKupdcHeader(input);

      skip ( input,   kupdcHeader.getPaddedHeaderLength()
                    - kupdcHeader.getHeaderLength()
           );
      
      // The tail is taken to hold exactly one padded KupdcHeader followed by one padded
      // KupfHeader, with sizes equal to those of the leading headers.
      final long      totalTrailerBlkLength =
                          kupfHeader.getPaddedHeaderLength()
                        + kupdcHeader.getPaddedHeaderLength();
      final byte[]    metadataHeaderBytes = 
                          new byte[(int)totalTrailerBlkLength];

      // Reading to the end both captures the trailer and measures the total length; the stream
      // cannot be rewound, so both come from a single pass.
      final long      nTotalBytes   = 
                        readLastBytes ( input
                                      , metadataHeaderBytes
                                      );

      input  = new DataInputStream(
                  new ByteArrayInputStream(metadataHeaderBytes)
      );
      DataOutputStream  output  = new DataOutputStream(outputStream);
      // In the trailer the KupdcHeader comes first and the KupfHeader second, which is the reverse
      // of the order they are written out below.
      KupdcHeader       newKupdcHeader = KupdcHeader.getKupdcHeader(input);

      skip ( input, newKupdcHeader.getPaddedHeaderLength()
                  - newKupdcHeader.getHeaderLength()
           );
      final KupfHeader  newKupfHeader = KupfHeader.getKupfHeader(input);

      // Disabling the trailer flags makes the output self-describing from its front, with no
      // trailer to look for.
      newKupfHeader.disableTrailer();
      newKupfHeader.write(output, true);
      newKupdcHeader.disableTrailer();
      newKupdcHeader.write(output, true);

      // The first pass consumed the stream to its end, so the data must be read again from the
      // start.
      restartInputStream ();

      final InputStream uncompressedInputStream = 
            getUncompressedInputStream();
      
      // This skip takes it that the leading headers span totalTrailerBlkLength bytes, the same as
      // the trailer block.
      skip(uncompressedInputStream, totalTrailerBlkLength);

      // Everything between the leading headers and the trailer is copied, and the trailer itself
      // is dropped.
      copy  ( uncompressedInputStream, output
                  , nTotalBytes - totalTrailerBlkLength
                  );
    }
  }
}


/**
 * Reformats an uncompressed Data Pump file read from a positionable stream.
 */
public static class ExtUncompressedFileConverter
  extends DataPumpFileConverter
{

  final PositionableDataInputStream   input;

  public ExtUncompressedFileConverter
    ( final PositionableDataInputStream input
    , final OutputStream                outputStream
    , final int                         readBufferSize
    )
  {
    super(outputStream, readBufferSize);
    if ( null == input ) {
      throw new IllegalArgumentException ( "null input" );
    }
    this.input = input;
  }

  /**
   * Convert file data by copying Data-stream 
   * from there to <em>output</em> after
   * swapping headers appropriately.
   * @throws IOException 
   */
  @Override
  public void convert () throws IOException
  {
    final long        length = input.getLength();
    final KupfHeader  kupfHeader = KupfHeader.getKupfHeader(input);
    final KupdcHeader kupdcHeader;

    // The header is written with true here, unlike the compressed path, which writes false; the
    // data that follows starts at the padded header length.
    if ( ! kupfHeader.needsTrailer() ) {
      final DataOutputStream  output = new DataOutputStream(outputStream);
      kupfHeader.write(output, true);
      input.seek(kupfHeader.getPaddedHeaderLength());
      copy  ( input, output
            , length - kupfHeader.getPaddedHeaderLength()
            );
      output.flush();
    } 
    else {
      // With random access, the trailing KupfHeader is read directly from the last
      // padded-header-length bytes, with no full scan.
      input.seek ( length - kupfHeader.getPaddedHeaderLength() );
      final KupfHeader  newKupfHeader = KupfHeader.getKupfHeader(input);
      final long        kupdcOffset = newKupfHeader.getKupdcOffset();
      
      input.seek(kupdcOffset);
      kupdcHeader = KupdcHeader.getKupdcHeader(input);

      final DataOutputStream  output = new DataOutputStream(outputStream);
      newKupfHeader.disableTrailer();
      newKupfHeader.write(output, true);
      kupdcHeader.disableTrailer();
      kupdcHeader.write(output, true);

      // Only the span from the metadata start up to the KupdcHeader in the trailer is copied, so
      // neither the old leading headers nor the trailer reach the output.
      final long metadataStart = 
                   newKupfHeader.getPaddedHeaderLength()
                 + kupdcHeader.getMetaDataStart();

      input.seek(metadataStart);

      copy ( input, output, kupdcOffset - metadataStart );
      output.flush();
    }
  }
}



}
