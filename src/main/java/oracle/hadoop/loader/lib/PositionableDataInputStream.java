package oracle.hadoop.loader.lib;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.IOException;

/**
 * A data input stream over a stream that can be positioned. It adds no buffer of its own, so
 * {@link #getPos()} and {@link #seek(long)} act directly on the wrapped stream.
 */
public abstract class PositionableDataInputStream extends DataInputStream
{
  public PositionableDataInputStream(InputStream in)
  {
    super(in);
  }

  public abstract long getPos() throws IOException;

  /**
   * Since nothing is read ahead here, the next read after seek returns the byte at pos.
   */
  public abstract void seek(long pos) throws IOException;

  /** @return the length of the whole underlying file */
  public abstract long getLength() throws IOException;
}
