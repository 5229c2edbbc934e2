package oracle.hadoop.loader.database;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface ITable
{
  /**
   * Get the schema name.
   */
  public String getSchema();

  /**
   * Name of this table.
   */
  public String getName();

  /**
   * Number of columns in this table.
   */
  public int getColumnCnt();
  
  /**
   * List of columns in table.
   */
  public List<IColumn> getColumns();

  /**
   * Keys of the table, by name.
   */
  public Map<String, IKey> getKeys();
  
  /**
   * Write the metadata.
   * @deprecated Use writeDPMetadata() or getDPMetadata() instead.
   */
  @Deprecated
  public void getMetadata(OutputStream os)
    throws IOException;

  /**
   * Write the metadata in Data Pump format
   */
  public void writeDPMetadata(OutputStream os)
    throws IOException;

  /**
   * Get the Data Pump metadata as a string
   */
  public String getDPMetadata();
}
