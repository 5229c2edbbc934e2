/*
 * Translates column indexes between the order of the table metadata and the order in which Data
 * Pump row data holds the columns, where non-LOB columns come first and LOB columns follow, each
 * group keeping its metadata order. The factory inspects the columns and returns an Identity
 * mapping when no column moves, or a NonIdentity mapping backed by a permutation table and its
 * inverse. getColumn uses the mapping to fetch a metadata column from a DataPumpRowReader by its
 * data index.
 */
package oracle.hadoop.loader.lib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import oracle.hadoop.loader.database.IColumn;
import oracle.hadoop.loader.database.ITable;

/**
 * Maps the column order produced by the data pump to the order in the
 * metadata.
 */
public abstract class DPColumnOrder  {
  public abstract boolean isIdentity();
  public abstract int getDataColumnIndex(int metadataColumnIndex);
  public abstract int getMetadataColumnIndex(int dataColumnIndex);

  /**
   * Rewrites the array in place and returns the same array; null is returned unchanged.
   */
  public int[] convertToDataColumnIndices(int[] metadataColumnIndices) {
    if (null != metadataColumnIndices)
      for (int i=0; i<metadataColumnIndices.length; ++i)
        metadataColumnIndices[i] =
          getDataColumnIndex(metadataColumnIndices[i]);
    return metadataColumnIndices;
  }

  public int[] convertToMetadataColumnIndices(int[] dataColumnIndices) {
    if (null != dataColumnIndices)
      for (int i=0; i<dataColumnIndices.length; ++i)
        dataColumnIndices[i] =
          getMetadataColumnIndex(dataColumnIndices[i]);
    return dataColumnIndices;
  }

  /**
   * Return column contents, with the column order adjusted
   * @param row the row reader
   * @param metadataColumnIndex column index into the metadata
   * @return the column contents
   * @throws IOException
   */
  public ByteBuffer getColumn(DataPumpRowReader row,
                              int metadataColumnIndex) throws IOException {
    return row.getColumn(getDataColumnIndex(metadataColumnIndex));
  }

  public static DPColumnOrder getInstance(ITable table) {
    return getInstance(table.getColumns());
  }

  public static DPColumnOrder getInstance(DPMetadata metadata) {
    return getInstance(metadata.getColumns());
  }

  /**
   * The second pass gives non-LOB columns data indexes from 0 and LOB columns indexes from
   * nonLobColCnt, so N, L, L, N yields [0, 2, 3, 1]. Meeting a LOB after every non-LOB has been
   * placed and before any LOB has means the LOBs already sit at the end, so Identity is returned;
   * this also covers a table made only of LOBs.
   */
  private static DPColumnOrder getInstance(List<? extends IColumn> columns) {
    // Must match how the Data Pump performs column ordering.
    // columns need to be non-lobs followed by lobs
    // if no lobs then we don't need remapping
    int nonLobColCnt = 0;
    for (IColumn column : columns) {
      if (!column.isLobType())
        ++nonLobColCnt;
    }
    // No LOB columns means nothing moves.
    if (columns.size() == nonLobColCnt)
      return new Identity();

    // lobs need second pass
    int[] indices = new int[columns.size()];
    int end = 0;
    for (int i=0, li=nonLobColCnt; ;) {
      for (IColumn c : columns) {
        if (c.isLobType()) {
          if (i == nonLobColCnt && li == nonLobColCnt)
            return new Identity();
          indices[end++] = li++;
        } else {
          indices[end++] = i++;
        }
      }
      break;
    }
    return new NonIdentity(indices);
  }

  private static class Identity extends DPColumnOrder {
    @Override
    public boolean isIdentity() {
      return true;
    }
    @Override
    public int getDataColumnIndex(int metadataColumnIndex) {
      return metadataColumnIndex;
    }
    @Override
    public int getMetadataColumnIndex(int dataColumnIndex) {
      return dataColumnIndex;
    }
    /**
     * Skips the per-element loop, since every index maps to itself.
     */
    @Override
    public int[] convertToDataColumnIndices(int[] metadataColumnIndices) {
      return metadataColumnIndices;
    }
    @Override
    public int[] convertToMetadataColumnIndices(int[] dataColumnIndices) {
      return dataColumnIndices;
    }
    @Override
    public String toString() {
      return "no reordering.";
    }
  }

  private static class NonIdentity extends DPColumnOrder {
    final int[] dataColIndices;
    final int[] metadataColIndices;

    /**
     * Builds the inverse permutation: data indexes [0, 2, 3, 1] give metadata indexes [0, 3, 1,
     * 2], so data column 1 maps back to metadata column 3.
     */
    private NonIdentity(int[] dataColIndices) {
      this.dataColIndices = dataColIndices;

      int ncols = dataColIndices.length;
      metadataColIndices = new int[ncols];
      for (int i=0; i<ncols; ++i)
        metadataColIndices[dataColIndices[i]] = i;
    }

    @Override
    public boolean isIdentity() {
      return false;
    }

    @Override
    public int getDataColumnIndex(int metadataColumnIndex) {
      // An index outside 0 to column count minus 1 throws ArrayIndexOutOfBoundsException.
      return dataColIndices[metadataColumnIndex];
    }

    @Override
    public int getMetadataColumnIndex(int dataColumnIndex) {
      return metadataColIndices[dataColumnIndex];
    }

    @Override
    public String toString() {
      return "reordering: " + Arrays.toString(dataColIndices);
    }
  }

}
