package oracle.hadoop.loader.lib;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import oracle.sql.CharacterSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/**
 * Writes one Data Pump file to an output stream that is only written forward (it may be a
 * compression stream).
 * <p>
 * With a work file, the rows are spooled to the work file and, on close, the file is assembled
 * in the flat layout: headers, metadata, the rows copied from the work file, the granule
 * directory. The work file is deleted on close, whatever happens.
 * Without a work file, the file is written in one pass in the trailer layout: leading headers
 * and metadata, the rows, the granule directory, then the authoritative KupdcHeader and KupfHeader
 * as a trailer (see {@link DataPumpFileConverter} to turn it into the flat layout).
 * </p>
 */
public class FS102DataPumpWriter extends FSDataPumpWriter
{
  private final DataOutputStream out;

  private final FileSystem fs;

  private final Path workFile;

  private final DataOutputStream workOut;

  /**
   * @param useWorkFile whether to spool the rows to <em>workFile</em> and write the flat layout
   * @param out the Data Pump file; it is not closed here
   * @param conf gives the file system of the work file
   * @param workFile the work file, overwritten if it exists
   * @param gMaker cuts the granules
   * @param dbVersion database version, the header's job version
   * @param charset database character set, of the header text and the metadata
   * @param metadataXml table metadata (STRMTABLE_T)
   * @param createDate the header's creation date
   * @param nlsLangName database character set name
   * @param platform database platform (port string)
   * @param header loader identity kept in the header
   */
  public FS102DataPumpWriter(boolean useWorkFile, DataOutputStream out, Configuration conf,
                             Path workFile, MaxSizeGranuleMaker gMaker, String dbVersion,
                             CharacterSet charset, String metadataXml, Calendar createDate,
                             String nlsLangName, String platform, String header)
    throws IOException
  {
    super(gMaker, dbVersion, charset, metadataXml, createDate, nlsLangName, platform, header);
    this.out = out;
    if (useWorkFile)
    {
      this.workFile = workFile;
      this.fs = workFile.getFileSystem(conf);
      // true overwrites an existing work file.
      this.workOut = new DataOutputStream(new BufferedOutputStream(fs.create(workFile, true)));
      rowOutput = workOut;
    }
    else
    {
      this.workFile = null;
      this.fs = null;
      this.workOut = null;
      // The trailer flags must be set before the leading headers go out here; their lengths are
      // only final in the trailer.
      enableTrailer();
      writeHeadersAndMetadata(out);
      rowOutput = out;
    }
  }

  @Override
  protected void finish(boolean abort) throws IOException
  {
    try
    {
      if (null != workOut)
      {
        // Closed before the copy so its buffered rows reach the file system, and also on abort to
        // release the stream.
        workOut.close();
        if (abort)
          return;
        // Only now is the data length known, so in this layout the headers are written after every
        // row is spooled.
        completeHeaders();
        writeHeadersAndMetadata(out);
        try (InputStream in = fs.open(workFile))
        {
          // false leaves out open; closing it is the caller's.
          IOUtils.copyBytes(in, out, 65536, false);
        }
        writeGranuleDirectory(out);
      }
      else if (!abort)
      {
        writeGranuleDirectory(out);
        completeHeaders();
        // The trailer KupdcHeader starts where the granule directory ends, an offset relative to
        // the end of the padded KupfHeader like every other.
        kupfHeader.setTblTrailerOffset(kupdcHeader.getGranDirStart()
                                       + kupdcHeader.getGranDirLen());
        kupdcHeader.write(out, true);
        kupfHeader.write(out, true);
      }
      // Flushed, not closed, so a wrapping stream can still be finished by the caller.
      out.flush();
    }
    finally
    {
      // fs is set only with a work file; the work file is removed even when the copy or a header
      // write fails.
      if (null != fs)
        fs.delete(workFile, false);
    }
  }
}
