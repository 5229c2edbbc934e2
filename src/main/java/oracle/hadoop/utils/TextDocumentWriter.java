/*
 * Renders DocumentWriter calls as plain text on a PrintStream while tracking two pieces of state.
 * atLineStart records whether verbatim text left the output in the middle of a line, and the
 * columns, widths and row fields hold the table that is open. Cells are buffered until a row is
 * full and then printed in one pass. Starting a new table, ending the table or closing the writer
 * first flushes any open table.
 */
package oracle.hadoop.utils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes a document as plain text: headings underlined with '=' (level 1) or '-' (level 2),
 * paragraphs followed by a blank line, list items one per line, and tables whose column weights
 * are scaled to {@link #getTableWidth()} characters with one blank between columns. A cell wider
 * than its column wraps onto further lines.
 */
public class TextDocumentWriter extends DocumentWriter
{
  private static final int TABLE_WIDTH = 120;

  private final PrintStream out;
  /**
   * Only writeVerbatim sets this false. endLine uses it to finish a partial line before any
   * structured output.
   */
  private boolean atLineStart = true;

  /**
   * Non-null exactly while a table is open. widths holds one entry per column.
   */
  private ColumnInfo[] columns;
  private int[] widths;
  /**
   * Cells of the current row that have not yet been printed.
   */
  private final List<String> row = new ArrayList<String>();

  public TextDocumentWriter(PrintStream out)
  {
    this.out = out;
  }

  /** Width of a table in characters. */
  public int getTableWidth()
  {
    return TABLE_WIDTH;
  }

  @Override
  public void startSection(String title, int level)
  {
    endLine();
    out.println();
    // String.valueOf turns a null title into "null", so the underline below it is 4 characters
    // long.
    String t = String.valueOf(title);
    out.println(t);
    // Levels above 2 get no underline. Level 1 and anything lower is underlined with '='.
    if (level <= 2)
      out.println(repeat(level <= 1 ? '=' : '-', t.length()));
    out.println();
  }

  @Override
  public void writeParagraph(CharSequence text)
  {
    endLine();
    out.println(text);
    out.println();
  }

  @Override
  public void writeVerbatim(String text)
  {
    if (text == null || text.isEmpty())
      return;
    out.print(text);
    // Text that ends without a newline leaves the cursor mid-line, and the next structured call
    // then starts a new line.
    atLineStart = text.endsWith("\n");
  }

  @Override
  public void startTable(ColumnInfo[] cols)
  {
    endTableIfOpen();
    endLine();
    // With no columns, no table is left open, so the items that follow are written as paragraphs.
    if (cols == null || cols.length == 0)
      return;
    columns = cols;
    widths = new int[cols.length];
    // Columns are separated by one blank, so 3 columns leave 118 characters for their content.
    int avail = TABLE_WIDTH - (cols.length - 1);
    float sum = 0f;
    for (ColumnInfo c : cols)
      sum += Math.max(c.width, 0f);
    for (int i = 0; i < cols.length; i++)
    {
      // Negative weights count as 0, and if no weight is positive the columns share the width
      // equally. For weights 1 and 3: avail is 119, giving 0.25*119 = 29 and 0.75*119 = 89 after
      // truncation. Truncation can leave a table narrower than 120, and the minimum of 1 per
      // column can make a table with many columns wider.
      float share = (sum > 0f) ? Math.max(cols[i].width, 0f) / sum : 1f / cols.length;
      widths[i] = Math.max(1, (int)(share * avail));
    }
    // The column titles form the first row and are ruled off from the body.
    for (ColumnInfo c : cols)
      row.add(c.title);
    flushRow();
    rule();
  }

  @Override
  public void addTableItem(String item)
  {
    if (columns == null)
    {
      writeParagraph(item);
      return;
    }
    row.add(item);
    // A row prints as soon as it holds one cell per column, so the row never grows past that.
    if (row.size() == columns.length)
      flushRow();
  }

  @Override
  public void addTableHLine()
  {
    if (columns == null)
      return;
    // A partial row is printed before the rule, with its missing cells left blank.
    flushRow();
    rule();
  }

  @Override
  public void endTable()
  {
    // The blank line after a table is printed only if a table was actually open.
    if (endTableIfOpen())
      out.println();
  }

  @Override
  public void startList()
  {
    endLine();
  }

  @Override
  public void addListItem(CharSequence item)
  {
    endLine();
    out.println("  - " + item);
  }

  @Override
  public void addListItem(String key, String value)
  {
    endLine();
    out.println("  " + key + ": " + value);
  }

  @Override
  public void endList()
  {
    endLine();
    out.println();
  }

  @Override
  public void close()
  {
    endTableIfOpen();
    endLine();
    // Closing the writer also closes the stream it was given.
    out.close();
  }

  private boolean endTableIfOpen()
  {
    if (columns == null)
      return false;
    flushRow();
    columns = null;
    widths = null;
    return true;
  }

  private void endLine()
  {
    if (!atLineStart)
      out.println();
    atLineStart = true;
  }

  private void rule()
  {
    // The rule spans all column widths plus one separator between each pair of columns.
    int n = columns.length - 1;
    for (int w : widths)
      n += w;
    out.println(repeat('-', n));
  }

  // Prints the pending cells (missing ones empty), wrapping each cell within its column.
  private void flushRow()
  {
    if (row.isEmpty())
      return;
    List<List<String>> cells = new ArrayList<List<String>>();
    int lines = 1;
    for (int i = 0; i < columns.length; i++)
    {
      String s = (i < row.size() && row.get(i) != null) ? row.get(i) : "";
      List<String> wrapped = wrap(s, widths[i]);
      cells.add(wrapped);
      lines = Math.max(lines, wrapped.size());
    }
    for (int l = 0; l < lines; l++)
    {
      // Each row takes as many lines as its most wrapped cell needs, and shorter cells are padded
      // with blank pieces.
      StringBuilder sb = new StringBuilder(TABLE_WIDTH);
      for (int i = 0; i < columns.length; i++)
      {
        String piece = (l < cells.get(i).size()) ? cells.get(i).get(l) : "";
        // wrap never returns a piece longer than the column width, so the fill is never negative.
        String fill = repeat(' ', widths[i] - piece.length());
        if (i > 0)
          sb.append(' ');
        if (columns[i].alignment == ALIGNMENT.RIGHT)
          sb.append(fill).append(piece);
        else
          sb.append(piece).append(fill);
      }
      // Trailing blanks are trimmed, so a left-aligned last column leaves no padding at the line
      // end.
      int end = sb.length();
      while (end > 0 && sb.charAt(end - 1) == ' ')
        end--;
      out.println(sb.substring(0, end));
    }
    row.clear();
  }

  // Splits s into pieces of at most width characters, at a blank where there is one.
  private static List<String> wrap(String s, int width)
  {
    List<String> pieces = new ArrayList<String>();
    s = s.trim();
    while (s.length() > width)
    {
      // The blank may sit exactly at index width, right after a piece that fills the column. If
      // there is no blank, the text is hard-cut at width. For width 5, "abc defgh" gives "abc" and
      // "defgh", and "abcdefgh" with width 3 gives "abc", "def" and "gh".
      int cut = s.lastIndexOf(' ', width);
      if (cut <= 0)
        cut = width;
      pieces.add(s.substring(0, cut).trim());
      s = s.substring(cut).trim();
    }
    pieces.add(s);
    return pieces;
  }

  private static String repeat(char c, int n)
  {
    // A negative count yields an empty string.
    char[] a = new char[Math.max(n, 0)];
    Arrays.fill(a, c);
    return new String(a);
  }
}
