package oracle.hadoop.loader.database;

import java.util.List;

public interface IKey
{
  /**
   * Number of columns in this Key.
   */
  public int getColumnCnt();
  
  /**
   * List of key columns.
   */
  public List<IColumn> getColumns();
}
