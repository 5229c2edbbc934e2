/*
 * Holds the ordered columns of one key built by TableBuilder.defineKey; the list is copied on
 * construction and handed out only as a read-only view.
 */
package oracle.hadoop.loader.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KeyImpl implements IKey {
  private List<IColumn> keyCols;

  public KeyImpl(List<IColumn> keyCols)
  {
    // Rejecting an empty list keeps getColumnCnt at one or more.
    if ((null == keyCols) || keyCols.isEmpty()) {
      throw new IllegalArgumentException("keyCols is null or empty");
    }

    this.keyCols = new ArrayList<IColumn>(keyCols.size());

    for (IColumn col: keyCols) {
      this.keyCols.add(col);
    }
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.database.IKey#getColumnCnt()
   */
  @Override
  public int getColumnCnt()
  {
    return keyCols.size();
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.database.IKey#getColumns()
   */
  @Override
  public List<IColumn> getColumns()
  {
    return Collections.unmodifiableList(keyCols);
  }

}
