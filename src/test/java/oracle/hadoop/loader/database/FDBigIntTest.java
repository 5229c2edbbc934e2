package oracle.hadoop.loader.database;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import oracle.sql.NUMBER;

import org.junit.Test;

/**
 * Doubles whose digits NumberColumn can only generate with FDBigInt arithmetic (very large and
 * very small exponents) become the shortest decimal that reads back as the same double.
 */
public class FDBigIntTest
{
  @Test
  public void doublesWithLargeExponentsGetTheirShortestDigits() throws Exception
  {
    for (String s : new String[] { "1.2345678901234567E120", "-9.87654321E-120", "4.000000000000001E-100" })
    {
      NumberColumn col = new NumberColumn(null, ColumnImpl.newNUMBER(null, "N"));
      InputField f = new InputField();
      f.setDouble(Double.parseDouble(s));
      col.parse(f);
      // compareTo ignores scale, so only the value must match the shortest decimal digits in s.
      assertEquals(s, 0, new BigDecimal(s).compareTo(NUMBER.toBigDecimal(col.getDatumValue().shareBytes())));
    }
  }
}
