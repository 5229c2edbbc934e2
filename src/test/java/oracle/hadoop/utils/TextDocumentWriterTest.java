/*
 * Writes a verbatim line, a titled section, a two-column table with a rule between rows, and a
 * list to an in-memory stream, then compares the whole output with the exact expected text.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TextDocumentWriterTest
{
  @Test
  public void reportSectionWithAlignedWrappedTable()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    TextDocumentWriter w = new TextDocumentWriter(new PrintStream(bytes, true));
    w.writeVerbatim("banner");
    w.startSection("Metrics", 2);
    // Weights 20:100 of 119 usable characters give columns of 19 and 99.
    w.startTable(new DocumentWriter.ColumnInfo[] {
      new DocumentWriter.ColumnInfo("Duration (seconds) of task", 20f, DocumentWriter.ALIGNMENT.RIGHT),
      new DocumentWriter.ColumnInfo("Name", 100f, DocumentWriter.ALIGNMENT.LEFT) });
    // Items fill the cells left to right, row by row; the second row has only "3", which stays
    // right-aligned and leaves the Name cell empty.
    w.addTableItem("12");
    w.addTableItem("p1");
    w.addTableHLine();
    w.addTableItem("3");
    w.endTable();
    w.startList();
    w.addListItem("Host", "h1");
    w.endList();
    w.close();

    // A line of 119 dashes spans the full usable width; it appears below the header and again
    // where addTableHLine was called.
    String rule = new String(new char[119]).replace('\0', '-');
    // The title is underlined with one dash per character. "Duration (seconds)" (18) is padded to
    // the 19-wide right-aligned column, and "of task" wraps to the next line with 12 leading
    // spaces. A single space separates the columns, and list items are indented two spaces.
    String expected = "banner\n\nMetrics\n-------\n\n"
      + " Duration (seconds) Name\n"
      + "            of task\n"
      + rule + "\n"
      + "                 12 p1\n"
      + rule + "\n"
      + "                  3\n"
      + "\n"
      + "  Host: h1\n\n";
    // Replacing \r\n lets the test pass where the line separator is CRLF.
    assertEquals(expected, new String(bytes.toByteArray(), StandardCharsets.UTF_8).replace("\r\n", "\n"));
  }
}
