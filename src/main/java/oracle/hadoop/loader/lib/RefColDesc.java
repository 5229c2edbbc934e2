package oracle.hadoop.loader.lib;

import java.util.Arrays;

/**
 * The data columns of a row to decode, by data-order (global) column index. Row pieces skip the
 * columns that are not referenced; {@link All} references every column.
 */
public class RefColDesc
{
  /** sorted distinct data column indexes */
  private final int[] columns;

  private RefColDesc(int[] columns)
  {
    this.columns = columns;
  }

  /**
   * @param sortedDistinctDataIdx sorted distinct data column indexes; null references every
   *        column, an empty array none
   */
  public static RefColDesc getInstance(int[] sortedDistinctDataIdx)
  {
    // The array is cloned, so later changes by the caller do not alter the referenced set.
    return (null == sortedDistinctDataIdx) ? new All()
                                           : new RefColDesc(sortedDistinctDataIdx.clone());
  }

  public boolean isReferencedColumn(int dataIdx)
  {
    return Arrays.binarySearch(columns, dataIdx) >= 0;
  }

  /** @return whether any column in [fromIncl, toExcl) is referenced */
  public boolean areAnyReferencedColumns(int fromIncl, int toExcl)
  {
    int i = Arrays.binarySearch(columns, fromIncl);
    if (i < 0)
      i = -i - 1; // first referenced column above fromIncl
    // With columns {2, 5, 9}: range [3, 6) gives insertion point 1 and 5 < 6, true; range [6, 9)
    // finds 9, not below 9, false.
    return i < columns.length && columns[i] < toExcl;
  }

  /** References every column. */
  public static class All extends RefColDesc
  {
    public All()
    {
      // All passes null; its overrides never read columns.
      super(null);
    }

    @Override
    public boolean isReferencedColumn(int dataIdx)
    {
      return true;
    }

    @Override
    public boolean areAnyReferencedColumns(int fromIncl, int toExcl)
    {
      return true;
    }
  }
}
