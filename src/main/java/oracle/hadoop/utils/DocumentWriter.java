package oracle.hadoop.utils;

/**
 * Writes a report document made of sections, paragraphs, verbatim text, lists and tables.
 * Implementations never throw: they are used while closing record writers.
 */
public abstract class DocumentWriter
{
  /** Alignment of the cells of a table column. */
  public static enum ALIGNMENT
  {
    LEFT,
    RIGHT
  }

  /** A table column: title, relative width and alignment. */
  public static class ColumnInfo
  {
    /**
     * Relative weight. TextDocumentWriter uses only each column's share of the sum over all
     * columns.
     */
    final String title;
    final float width;
    final ALIGNMENT alignment;

    public ColumnInfo(String title, float width, ALIGNMENT alignment)
    {
      this.title = title;
      this.width = width;
      this.alignment = alignment;
    }
  }

  /** Starts a section; level 1 is a top-level section, level 2 a subsection. */
  public abstract void startSection(String title, int level);

  public abstract void writeParagraph(CharSequence text);

  /** Writes the text exactly as given. */
  public abstract void writeVerbatim(String text);

  /** Starts a table; cells are then added row by row. */
  public abstract void startTable(ColumnInfo[] columns);

  /**
   * Adds the next cell. Cells fill the current row from left to right, one per column.
   */
  public abstract void addTableItem(String item);

  /** Adds a horizontal rule between table rows. */
  public abstract void addTableHLine();

  public abstract void endTable();

  public abstract void startList();

  public abstract void addListItem(CharSequence item);

  /**
   * Writes one list item as a key and its value.
   */
  public abstract void addListItem(String key, String value);

  public abstract void endList();

  /**
   * Ends the document. An open table is ended first, and the underlying stream is closed too.
   */
  public abstract void close();
}
