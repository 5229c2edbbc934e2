package oracle.hadoop.loader.lib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.loader.lib.DataPumpRowPiece.RowPieceReader;

/**
 * One row of a Data Pump stream, read from its row pieces (first to last). A column split over
 * several slow pieces is joined again when it is asked for.
 */
public class DataPumpRowReader
{
  private final List<RowPieceReader> pieces = new ArrayList<RowPieceReader>(1);

  /** bytes of all pieces of the row, i.e. the bytes consumed from the source */
  private final long length;

  DataPumpRowReader(DataPumpRowPiece.ByteSource in, RefColDesc refColDesc) throws IOException
  {
    long len = 0;
    int columnsBefore = 0;
    RowPieceReader piece;
    do
    {
      // columnsBefore is the global index of the piece's first column: after a piece at 0 with 5
      // columns whose last continues, the next piece starts at 4.
      piece = DataPumpRowPiece.getRowPieceReader(in, columnsBefore, refColDesc);
      // Only the first piece read is checked, so a stream not at the start of a row is rejected.
      if (pieces.isEmpty() && !piece.isFirstRowPiece())
        throw new IOException("Row does not start with a first row piece");
      pieces.add(piece);
      // The length covers every piece, so getLength tells how far the source advanced.
      len += piece.getLength();
      // A column continued in the next piece keeps its global index there.
      columnsBefore = piece.columnsBeforeThis + piece.getColumnCount()
                      - (piece.lastColumn_hasNext() ? 1 : 0);
    }
    while (!piece.isLastRowPiece());
    length = len;
  }

  public long getLength()
  {
    return length;
  }

  /**
   * @param dataColumnIndex column index in data order
   * @return the column bytes from position 0 to the limit, or null for a NULL column or a column
   *         that was not referenced
   */
  public ByteBuffer getColumn(int dataColumnIndex) throws IOException
  {
    for (int k = 0; k < pieces.size(); k++)
    {
      RowPieceReader piece = pieces.get(k);
      // Pieces that end before the column are skipped; a split column is found in its earliest
      // piece.
      if (dataColumnIndex >= piece.columnsBeforeThis + piece.getColumnCount())
        continue;
      ByteBuffer col = piece.getColumnForGlobalIndex(dataColumnIndex);
      // A NULL, an unreferenced column, or one held wholly in this piece is returned as is.
      if (null == col || !piece.hasNextForGlobalIndex(dataColumnIndex))
        return col;
      List<ByteBuffer> chunks = new ArrayList<ByteBuffer>();
      chunks.add(col);
      int total = col.remaining();
      do
      {
        // The continuation keeps the same global index in each following piece, by the
        // columnsBefore rule of the constructor.
        piece = pieces.get(++k);
        col = piece.getColumnForGlobalIndex(dataColumnIndex);
        chunks.add(col);
        total += col.remaining();
      }
      while (piece.hasNextForGlobalIndex(dataColumnIndex));
      // The chunks are joined in piece order; flip leaves position 0 and the limit at the total
      // length.
      ByteBuffer joined = ByteBuffer.allocate(total);
      for (ByteBuffer chunk : chunks)
        joined.put(chunk);
      joined.flip();
      return joined;
    }
    throw new IndexOutOfBoundsException("No column " + dataColumnIndex + " in row");
  }
}
