/*
 * Identifies a file by its Hadoop Path, opens it as a PositionableDataInputStream whose position,
 * seek and length go to the file system stream and file status, and persists the path as one Text
 * string through saveState and restoreState.
 */
package oracle.hadoop.loader.lib.input;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.hadoop.loader.lib.DPFileDesc;
import oracle.hadoop.loader.lib.PositionableDataInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;

public class   PathDPFileDesc     implements   DPFileDesc<DataInput, DataOutput, Configuration>
{
  private Path       dpfile;

  /**
   * Leaves the path unset; restoreState must run before open.
   */
  public PathDPFileDesc()
  {
  }

  public PathDPFileDesc(Path dpfile)
  {
    this.dpfile = dpfile;
  }
  public PositionableDataInputStream
      open(Configuration conf)
  throws IOException
  {
    if( null == dpfile )
      throw new IllegalStateException("Path is null");

    final Path               path = dpfile;
    // The file system is resolved from the path's scheme and the given configuration.
    final FileSystem         fs = dpfile.getFileSystem(conf);
    final FSDataInputStream  fsdis = fs.open(dpfile);

    return new PositionableDataInputStream(fsdis)
    {
      public long getPos() throws IOException
      {
        return fsdis.getPos();
      }
      public void seek(long pos) throws IOException
      {
        fsdis.seek(pos);
      }
      // Length is fetched from the file status on each call rather than cached at open time.
      public long getLength() throws IOException
      {
        return fs.getFileStatus(path).getLen();
      }
    };
  }
  public void   restoreState(DataInput ds)
  throws IOException
  {
    dpfile = new Path(Text.readString(ds));
  }
  public void   saveState(DataOutput  dso)
  throws IOException
  {
    Text.writeString(dso, dpfile.toString());
  }

  public Path   getPath()
  {
    return this.dpfile;
  }
}
