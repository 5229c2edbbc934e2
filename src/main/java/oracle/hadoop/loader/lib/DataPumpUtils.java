package oracle.hadoop.loader.lib;

/**
 * Block arithmetic of Data Pump files: headers are padded to whole blocks of
 * {@link #BLOCK_SIZE} bytes, the block size KupfHeader records.
 */
public final class DataPumpUtils
{
  public static final int BLOCK_SIZE = 4096;

  private DataPumpUtils()
  {
  }

  /** @return the number of blocks that hold <em>bytes</em> bytes, e.g. 1 for 1..4096 */
  public static long getBlocksNeeded(long bytes)
  {
    // Integer ceiling: 0 gives 0, 4096 gives 1, 4097 gives 2.
    return (bytes + BLOCK_SIZE - 1) / BLOCK_SIZE;
  }

  /** @return <em>bytes</em> rounded up to whole blocks */
  public static long getBlocksNeededInBytes(long bytes)
  {
    return getBlocksNeeded(bytes) * BLOCK_SIZE;
  }

  /** @return the zero bytes that pad <em>bytes</em> to whole blocks */
  public static long getBlockPaddingNeeded(long bytes)
  {
    // 0 for a multiple of 4096; a 62-byte header needs 4034.
    return getBlocksNeededInBytes(bytes) - bytes;
  }
}
