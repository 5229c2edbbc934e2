/*
 * Thin factories for readers and writers, plus a close helper for cleanup paths. Each factory
 * wraps its argument in one standard java.io class, and close logs a failure instead of throwing
 * it.
 */
package oracle.hadoop.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stream and reader helpers.
 */
public final class IOUtils
{
  private static final Log LOG = LogFactory.getLog(IOUtils.class);

  private IOUtils()
  {
  }

  public static BufferedReader newBufferedReader(Reader r)
  {
    return new BufferedReader(r);
  }

  /**
   * A UTF-8 reader of the stream.
   */
  public static InputStreamReader newInputStreamReader(InputStream in)
  {
    // A null stream fails here with a NullPointerException whose message names the argument, not
    // later inside the reader. The charset is fixed to UTF-8, whatever the platform default is.
    return new InputStreamReader(Objects.requireNonNull(in, "input stream"), StandardCharsets.UTF_8);
  }

  public static BufferedWriter newBufferedWriter(Writer w)
  {
    return new BufferedWriter(w);
  }

  public static OutputStreamWriter newOutputStreamWriter(OutputStream out, String charset)
    throws UnsupportedEncodingException
  {
    // The charset is looked up by name, so an unknown name such as a misspelled one throws
    // UnsupportedEncodingException.
    return new OutputStreamWriter(out, charset);
  }

  /**
   * Closes the object if it is not null; a failure is logged, not thrown.
   */
  public static void close(Closeable c)
  {
    if (c == null)
      return;
    try
    {
      c.close();
    }
    catch (IOException e)
    {
      // The exception is logged and swallowed, so one failing close does not stop the closes that
      // follow it.
      LOG.warn("Error closing " + c, e);
    }
  }
}
