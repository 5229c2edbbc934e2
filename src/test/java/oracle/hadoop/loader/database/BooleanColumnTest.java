/*
 * Parses two BigDecimal values in turn into one BooleanColumn, through the same reused InputField,
 * and checks the text each one gives.
 */
package oracle.hadoop.loader.database;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Decimal input into a BOOLEAN column: zero of any scale is false.
 */
public class BooleanColumnTest
{
  @Test
  public void decimalZeroOfAnyScaleIsFalse() throws Exception
  {
    BooleanColumn col = new BooleanColumn(null, ColumnImpl.newBOOLEAN(null, "B"));
    InputField f = new InputField();
    // 0.00 carries scale 2, so it is not equal to BigDecimal.ZERO under equals, yet it must still
    // read as false.
    f.setBigDecimal(new BigDecimal("0.00"));
    col.parse(f);
    assertEquals("false", col.getStringValue());
    f.setBigDecimal(new BigDecimal("0.01"));
    col.parse(f);
    assertEquals("true", col.getStringValue());
  }
}
