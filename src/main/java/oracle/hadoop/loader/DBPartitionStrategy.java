/*
 * Contract for mapping one loader record to a partition number, plus the shared localized no-match
 * message.
 */
package oracle.hadoop.loader;

import oracle.hadoop.loader.messages.OraLoaderMessage;

public interface DBPartitionStrategy {
  final static String PART_KEY_NOT_FOUND =
    OraLoaderMessage.getString(OraLoaderMessage.MSG.PART_KEY_NOT_FOUND);

  public int getPartitionId(OraLoaderRecord avroRecord)
    throws OraLoaderException;
}
