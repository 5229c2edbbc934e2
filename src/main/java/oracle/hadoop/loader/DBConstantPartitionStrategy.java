package oracle.hadoop.loader;

/**
 * Oracle database partition strategy.  Always returns a constant Id.
 */
class DBConstantPartitionStrategy implements DBPartitionStrategy
{

  final int partId;

  public DBConstantPartitionStrategy(int pid)
  {
    partId = pid;
  }

  /**
   * Return constant partition id
   *
   * @throws OraLoaderException
   */
  @Override
  public int getPartitionId(OraLoaderRecord record)
    throws OraLoaderException
  {
    // Ignores the record; every record goes to the id fixed at construction.
    return partId;
  }
}
