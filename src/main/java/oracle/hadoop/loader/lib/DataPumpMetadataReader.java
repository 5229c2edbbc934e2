package oracle.hadoop.loader.lib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.hadoop.fs.Seekable;
import org.apache.hadoop.io.IOUtils;

/**
 * Thin wrapper around a <code>byte[]</code> as returned by 
 * {@link #getTableMetadataBytes(java.io.DataInputStream) } .
 * The main function of the class is to provide a 
 * {@link #equals(oracle.hadoop.loader.lib.DataPumpMetadataReader, boolean) }
 * method.
 */
public class DataPumpMetadataReader
{

  /** Makes no sense to even attempt to parse more than 1MB of metadata */
  public static final int RAW_METADATA_MAX_LEN = 0x100000; // 1M

  /**
   * Reads the raw table metadata bytes from a Data Pump stream.
   */
  public static byte[] getTableMetadataBytes 
    ( final DataInputStream input
    ) throws IOException
  {
    final DataPumpMetadataReader  dpmr =
        new DataPumpMetadataReader(input);

    return dpmr.rawMetadata;
  }

  /**
   * Reads the table metadata from a Data Pump stream as a string.
   */
  public static String getTableMetadata
    ( final DataInputStream input
    ) throws IOException
  {
    final DataPumpMetadataReader  dpmr =
        new DataPumpMetadataReader(input);

    return dpmr.getTableMetadata();
  }

  private String     metadata  = null;

  public String getTableMetadata()
  {
    if ( null == metadata ) {
      metadata = convert ( rawMetadata );
    }
    return metadata;
  }

  /**
   * Returns a copy of the raw metadata
   * @return copy of raw metadata
   */
  public byte[] getTableMetadataBytes()
  {
    return rawMetadata.clone();
  }

  /**
   * Returns the raw metadata without cloning
   * @return non-copy of raw metadata
   */
  public byte[] getTableMetadataSharedBytes()
  {
    return rawMetadata;
  }

  public DataPumpMetadataReader
    ( final DataInputStream   is
    ) throws IOException
  {
    final KupfHeader  kupfHeader = KupfHeader.getKupfHeader(is);

    skip ( is, kupfHeader.getPaddedHeaderLength()
             - kupfHeader.getHeaderLength() );
    
    final KupdcHeader kupdcHeader = KupdcHeader.getKupdcHeader(is);

    skip ( is, kupdcHeader.getMetaDataStart()
             - kupdcHeader.getHeaderLength() );
    
    // A length between 2 and 1M fits in an int, so the cast below is lossless.
    final long  metadataLength = kupdcHeader.getMetaDataLen();

    // The first two bytes hold the character set id that convert() reads, so a length below 2
    // cannot be decoded.
    if (     metadataLength < 2  // make sure enough room for the charset_id.
          || metadataLength > RAW_METADATA_MAX_LEN
        ) {
      throw new IOException("Invalid table metadata length: "
                                +metadataLength);
    }
    final int nMetadataBytes = (int)metadataLength;

    rawMetadata = new byte[nMetadataBytes];

    is.readFully ( rawMetadata, 0, nMetadataBytes );
  }
  
  private final byte[]     rawMetadata;

  private void skip
    ( final InputStream input
    , final long        nBytesToSkip
    ) throws IOException
  {
    // Seekable streams move by position and can skip past buffered data; for other streams skip
    // may move fewer bytes than asked, so skipFully repeats it until all bytes are skipped.
    if ( input instanceof Seekable ) {
      final Seekable  seekable = (Seekable)input;
      seekable.seek(seekable.getPos() + nBytesToSkip);
    }
    else {
      IOUtils.skipFully(input, nBytesToSkip);
    }
  }

  /** Decodes the metadata using the character set id in its first two bytes */
  public static String convert ( final byte[] rawMetadata )
  {
    final ByteBuffer                dpBB  = ByteBuffer.wrap(rawMetadata);

    // The first two bytes hold the character set id; the remaining length-2 bytes are decoded as
    // text.
    return(     (new ByteBufferField.CharacterSetId(0)).get(dpBB)
            .toStringWithReplacement ( rawMetadata
                                         , 2
                                         , rawMetadata.length - 2
            )
    );
  }

  public boolean equals
    ( final DataPumpMetadataReader    other
    , final boolean                   binaryCompare
    )
  {
    // Identical bytes are equal in both modes; binaryCompare only turns off the looser textual
    // fallback.
    if ( Arrays.equals(this.rawMetadata, other.rawMetadata) ) {
      return true;
    }
    if ( binaryCompare ) {
      return false;
    }
    // This decodes both sides and caches each result in its metadata field.
    return equals(getTableMetadata(), other.getTableMetadata() );
  }

  /**
   * NOTE: This is an expensive call, utilized to
   * compare two XML parse.
   * <ol>
   * <li>Locate delim tag in <em>this</em>
   * <li>Locate delim tag in <em>other</em>
   * <li>Compare both segments before delim tag
   * <li>Locate end table tag in <em>this</em>
   * <li>Locate end table tag in <em>other</em>
   * <li>Compare both segments after end table tag
   * </ol>
   * @param metadata0
   * @param metadata1
   * @return false iff non-delim segments do not match
   */
  private static boolean equals
    ( final String metadata0
    , final String metadata1
    )
  {
    int   metadata0Delim = metadata0.indexOf(KUPDC_SCHEMA_TAG);

    if ( -1 == metadata0Delim ) {
      return false;
    }
    int   metadata1Delim = metadata1.indexOf(KUPDC_SCHEMA_TAG);

    if ( -1 == metadata1Delim ) {
      return false;
    }

    // The schema tag must sit at the same index in both strings, so a prefix of a different length
    // fails here before any substring is built.
    if ( metadata0Delim != metadata1Delim ) {
      return false;
    }
    if ( ! metadata0.substring(0,metadata0Delim).
           equals(metadata1.substring(0,metadata1Delim))
       ) {
      return false;
    }

    final int metadata0End = metadata0.indexOf(KUPDC_END_TABLE_TAG);

    if ( -1 == metadata0End ) {
      return false;
    }

    if ( metadata0End < metadata0Delim ) {
      return false;
    }

    final int metadata1End = metadata1.indexOf(KUPDC_END_TABLE_TAG);

    if ( -1 == metadata1End ) {
      return false;
    }

    if ( metadata1End < metadata1Delim ) {
      return false;
    }

    // Since the tails must be equal, their lengths must match too; this cheap check comes before
    // the substring comparison.
    if (   metadata0.length() - metadata0End
        != metadata1.length() - metadata1End
       ) {
      return false;
    }

    // The text from the owner tag through the end of the table name tag is never compared, so
    // metadata that differs only in owner and name still counts as equal.
    if ( ! metadata0.substring(metadata0End+KUPDC_END_TABLE_TAG_LEN).
           equals(metadata1.substring(metadata1End+KUPDC_END_TABLE_TAG_LEN))
       ) {
      return false;
    }

    return true;
  }

  /**
   * This depends on KUPDC_END_TABLE_TAG being initialised first; a String constant is a
   * compile-time constant and so is already set when this initialiser runs.
   */
  private static final int  KUPDC_END_TABLE_TAG_LEN = DataPumpMetadataReader.KUPDC_END_TABLE_TAG.length();

  private static final String KUPDC_SCHEMA_TAG  = "<OWNER_NAME>";
  private static final String KUPDC_END_TABLE_TAG = "</NAME>";

}
