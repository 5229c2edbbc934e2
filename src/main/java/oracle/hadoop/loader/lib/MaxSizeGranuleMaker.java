package oracle.hadoop.loader.lib;

/**
 * Cuts the data stream into granules of whole rows of at most a given size. A row never crosses a
 * granule boundary; a row larger than the maximum gets a granule of its own.
 */
public class MaxSizeGranuleMaker
{
  private final long maxGranuleBytes;

  public MaxSizeGranuleMaker(long maxGranuleBytes)
  {
    this.maxGranuleBytes = maxGranuleBytes;
  }

  /**
   * @param bytesInGranule bytes already in the current granule
   * @param rowBytes bytes of the next row
   * @return whether the next row starts a new granule
   */
  public boolean startNewGranule(long bytesInGranule, long rowBytes)
  {
    // An empty granule always takes the row, however large. With a maximum of 100 and 60 bytes in
    // the granule, a 50-byte row starts a new one.
    return bytesInGranule > 0 && bytesInGranule + rowBytes > maxGranuleBytes;
  }
}
