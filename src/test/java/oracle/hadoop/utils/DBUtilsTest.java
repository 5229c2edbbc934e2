/*
 * Checks, through assertions alone, what DBUtils returns for single SQL names, for table names
 * with or without a schema, and for delimited identifier lists, and which malformed table names it
 * must reject with ParseException.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Arrays;

import org.junit.Test;

/** SQL names as users write them: normalisation and splitting. */
public class DBUtilsTest
{
  @Test
  public void normalizeQuotedAndUnquotedNames()
  {
    // Unquoted names are trimmed and upper-cased; quoted names keep their case and inner dots and
    // lose only the quotes and the outer spaces.
    assertEquals("EMP", DBUtils.normalizeSQLName("  emp "));
    assertEquals("Mixed.Case", DBUtils.normalizeSQLName(" \"Mixed.Case\" "));
    // Null and empty input pass through unchanged instead of throwing.
    assertNull(DBUtils.normalizeSQLName(null));
    assertEquals("", DBUtils.normalizeSQLName(""));
  }

  @Test
  public void splitTableNameWithAndWithoutSchema() throws ParseException
  {
    // Splitting keeps each part as written, with case and quotes intact; only the spaces around
    // the separating dot are dropped.
    assertArrayEquals(new String[] { "scott", "emp" }, DBUtils.splitTableName("scott.emp"));
    assertArrayEquals(new String[] { "\"a.b\"", "\"T\"" }, DBUtils.splitTableName(" \"a.b\" . \"T\""));
    // Without a schema the first element is null, so the result still has two elements.
    assertArrayEquals(new String[] { null, "emp" }, DBUtils.splitTableName("emp"));
  }

  @Test
  public void malformedTableNamesThrowParseException()
  {
    // These cover an unterminated quote, three parts, an empty table part and a quote inside a
    // name.
    for (String bad : new String[] { "\"scott.emp", "a.b.c", "scott.", "sc\"ott\".emp" })
    {
      try
      {
        DBUtils.splitTableName(bad);
        // Reaching fail means no ParseException was thrown; its AssertionError is not caught
        // below.
        fail("accepted " + bad);
      }
      catch (ParseException e)
      {
        // expected
      }
    }
  }

  @Test
  public void identifierListSplitsOutsideQuotes() throws ParseException
  {
    // Commas inside quotes do not split, and parts are trimmed but not normalised; blank input
    // gives null rather than an empty list.
    assertEquals(Arrays.asList("C1", "\"c,3\"", "c2"),
                 DBUtils.parseSQLIdentifiers(" C1,\"c,3\" , c2", ','));
    assertNull(DBUtils.parseSQLIdentifiers("  ", ','));
  }
}
