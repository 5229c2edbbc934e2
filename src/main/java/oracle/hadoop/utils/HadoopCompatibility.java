package oracle.hadoop.utils;

import java.io.IOException;

/**
 * Types that keep the loader's overrides of Hadoop classes source compatible.
 */
public final class HadoopCompatibility
{
  private HadoopCompatibility()
  {
  }

  /**
   * Thrown by an output committer's abortTask; it extends IOException, which is what
   * FileOutputCommitter.abortTask declares.
   */
  public static class FileOutputCommitterAbortTaskException extends IOException
  {
    private static final long serialVersionUID = 1L;

    /**
     * Wraps the cause so that an abortTask override can rethrow any failure as the IOException its
     * signature declares.
     */
    public FileOutputCommitterAbortTaskException(Throwable cause)
    {
      super(cause);
    }
  }
}
