package oracle.hadoop.loader.metadata;

/**
 * Common partition properties for composite and regular partitions.
 *
 * @see TableCompositePartition
 * @see TablePartition
 */
public interface TablePartitionInfo
{
  /**
   * Partition number as parsed; it is zero when the value was not a number.
   */
  int getPartNum();

  byte[] getbHiboundVal();

  /**
   * True when flag bit 0x4000 is set.
   */
  boolean isDEFAULT();

  /**
   * Return a boolean indicating whether this partition was statically
   * defined.
   */
   boolean isPartitionStaticallyDefined();
}
