/*
 * Parses text into BinaryFloatColumn and BinaryDoubleColumn, one new column per value. It walks an
 * ascending list from negative to positive infinity and checks that each column compares greater
 * than the one before it, and that the parsed value equals Java's own parse of the same text.
 */
package oracle.hadoop.loader.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.io.Text;
import org.junit.Test;

/**
 * BINARY_FLOAT and BINARY_DOUBLE values parsed by the loader's columns compare as unsigned bytes
 * in numeric order (the order partition routing and sorting rely on) and read back unchanged.
 */
public class BinaryFloatDoubleColumnTest
{
  /**
   * The values rise strictly and include both infinities and tiny and large magnitudes; all of
   * them fit a float, since 3.0e38 is below Float.MAX_VALUE.
   */
  private static final String[] ASCENDING =
    { "-Infinity", "-3.0e38", "-2.5", "-1.0e-30", "0", "1.0e-30", "2.5", "3.0e38", "Infinity" };

  private static DBColumn load(DBColumn col, String text) throws Exception
  {
    InputField field = new InputField();
    field.setText(new Text(text));
    col.parse(field);
    return col;
  }

  @Test
  public void binaryFloatByteOrderIsNumericOrder() throws Exception
  {
    DBColumn prev = null;
    for (String text : ASCENDING)
    {
      BinaryFloatColumn col = (BinaryFloatColumn)load(
          new BinaryFloatColumn(null, ColumnImpl.newBINARY_FLOAT(null, "F")), text);
      // A delta of zero demands the exact float that Float.parseFloat gives.
      assertEquals(Float.parseFloat(text), col.getFloatValue(), 0f);
      if (prev != null)
        assertTrue(text, prev.compareTo(col) < 0);
      prev = col;
    }
    IColumn f = ColumnImpl.newBINARY_FLOAT(null, "F");
    // Negative and positive zero must compare equal, although their IEEE bits differ in the sign.
    assertEquals(0, load(new BinaryFloatColumn(null, f), "-0.0")
                        .compareTo(load(new BinaryFloatColumn(null, f), "0.0")));
  }

  @Test
  public void binaryDoubleByteOrderIsNumericOrder() throws Exception
  {
    DBColumn prev = null;
    for (String text : ASCENDING)
    {
      BinaryDoubleColumn col = (BinaryDoubleColumn)load(
          new BinaryDoubleColumn(null, ColumnImpl.newBINARY_DOUBLE(null, "D")), text);
      assertEquals(Double.parseDouble(text), col.getDoubleValue(), 0d);
      // The text form must equal Double.toString, so 0 reads back as 0.0 and 3.0e38 as 3.0E38.
      assertEquals(Double.toString(Double.parseDouble(text)), col.getStringValue());
      if (prev != null)
        assertTrue(text, prev.compareTo(col) < 0);
      prev = col;
    }
  }
}
