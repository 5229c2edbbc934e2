/*
 * Contract for turning a partition key into a partition number, plus a shared not-found message
 * text.
 */
package oracle.hadoop.loader.database;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;

public interface DBPartitionStrategy {

    public static final String PART_KEY_NOT_FOUND  = OraLoaderMessage.getString (OraLoaderMessage.MSG.PART_KEY_NOT_FOUND);

    int getPartitionId(TableRow.RowKey partKey) throws OraLoaderException;

}
