/*
 * Builds a table with a DATE column and a TIMESTAMP WITH TIME ZONE column from a database context
 * whose session zone is America/New_York. It sets text through TableRow and checks the stored
 * bytes, the text form and the instant. Each test makes a fresh row from builder(), which takes
 * per-column options such as error actions or a Java date pattern before createTableRow.
 */
package oracle.hadoop.loader.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Arrays;
import java.util.Properties;

import oracle.hadoop.loader.OraLoaderException;
import oracle.sql.ZONEIDMAP;

import org.junit.Test;

/**
 * DATE and TIMESTAMP WITH TIME ZONE values through the table rows the database column classes
 * back, with a database context built from properties as for an offline load.
 */
public class DateTimeColumnTest
{
  private static DBContext context() throws Exception
  {
    Properties p = new Properties();
    p.setProperty(DBContext.DB_PROPERTY.CharSetID.name(), "873");
    p.setProperty(DBContext.DB_PROPERTY.NCharSetID.name(), "2000");
    p.setProperty(DBContext.DB_PROPERTY.DBTimezone.name(), "+00:00");
    // The session zone applies when the text carries no zone, as in the July case below.
    p.setProperty(DBContext.DB_PROPERTY.SessionTimezone.name(), "America/New_York");
    return DBContext.newContext(p);
  }

  private static TableRowBuilder builder() throws Exception
  {
    DBContext ctx = context();
    // Scale 6 keeps TS fractions to microseconds.
    ITable table = new TableBuilder(ctx, "SCOTT", "EVENTS").addDate("D").addTimestampTimezone("TS", 6).createTable();
    return new TableRowBuilder(ctx, table);
  }

  private static void set(TableRow row, String col, String text) throws OraLoaderException
  {
    InputField f = new InputField();
    f.setString(text);
    row.setColumnValue(col, f);
  }

  private static byte[] bytes(int... b)
  {
    byte[] r = new byte[b.length];
    for (int i = 0; i < b.length; i++)
      r[i] = (byte) b[i];
    return r;
  }

  @Test
  public void dateAndTimestampWithTimeZoneLoadAndReadBack() throws Exception
  {
    TableRow row = builder().createTableRow();

    set(row, "D", "2024-02-29 23:59:59");
    assertArrayEquals(bytes(120, 124, 2, 29, 24, 60, 60), row.getBytes("D"));
    // The datum must hold the same bytes that the row reports.
    assertArrayEquals(row.getBytes("D"), row.getDatumValue("D").shareBytes());
    assertEquals("2024-02-29 23:59:59", row.getStringValue("D"));

    // an offset: the UTC instant, nanos rounded to scale 6, hours + 20 and minutes + 60
    set(row, "TS", "2024-03-01 10:15:30.1234567 +05:30");
    // Thirteen bytes hold the seven date and time bytes, the nanos as a 4-byte big-endian int, and
    // two zone bytes. 10:15:30 at +05:30 is 04:45:30 UTC, .1234567 rounds to .123457, which is
    // 123457000 nanos, and the zone bytes are 5 + 20 = 25 and 30 + 60 = 90.
    byte[] expected = ByteBuffer.allocate(13).put(bytes(120, 124, 3, 1, 5, 46, 31))
      .putInt(123457000).put(bytes(25, 90)).array();
    assertArrayEquals(expected, row.getBytes("TS"));
    // The text form keeps the given local time and offset, not the UTC value.
    assertEquals("2024-03-01 10:15:30.123457 +05:30", row.getStringValue("TS"));
    assertEquals(Instant.parse("2024-03-01T04:45:30.123457Z"), row.getTimestampValue("TS").toInstant());

    // no zone in the text: the session's region, with its daylight saving offset (UTC-4)
    set(row, "TS", "2024-07-01 12:00:00");
    // 12:00 in New York in July is 16:00 UTC, because the region's daylight saving offset for that
    // date applies.
    byte[] tz = row.getBytes("TS");
    assertArrayEquals(bytes(120, 124, 7, 1, 17, 1, 1), Arrays.copyOf(tz, 7));
    // The high bit of byte 11 must be set for the last two bytes to be read as a region below.
    assertTrue((tz[11] & 0x80) != 0);
    // The region id is the low 7 bits of byte 11 followed by the top 6 bits of byte 12, 13 bits in
    // all, and it is looked up in ZONEIDMAP.
    assertEquals("America/New_York", ZONEIDMAP.getRegion(((tz[11] & 0x7F) << 6) | ((tz[12] & 0xFF) >> 2)));
    // The text shows a region rather than an offset, because the input gave none.
    assertEquals("2024-07-01 12:00:00.000000 America/New_York", row.getStringValue("TS"));
  }

  @Test
  public void fractionRoundedToAFullSecondCarriesIntoTheNextYear() throws Exception
  {
    TableRow row = builder().createTableRow();
    set(row, "TS", "2024-12-31 23:59:59.9999996+00:00");
    // .9999996 rounds to a full second at scale 6, and the carry runs through the minute, hour,
    // day and month into 2025.
    assertEquals("2025-01-01 00:00:00.000000 +00:00", row.getStringValue("TS"));
  }

  @Test
  public void offsetBeyondFourteenHoursIsRejected() throws Exception
  {
    TableRow row = builder().createTableRow();
    try
    {
      set(row, "TS", "2024-01-01 00:00:00 +15:00");
      // +15:00 lies outside the accepted offsets and fails as a parse error.
      fail("offset +15:00 was loaded");
    }
    catch (OraLoaderException e)
    {
      assertEquals(OraLoaderException.CODE.PARSE_ERROR, e.getCode());
    }
  }

  @Test
  public void invalidDateIsRejectedOrSetNullByTheErrorAction() throws Exception
  {
    try
    {
      set(builder().createTableRow(), "D", "2024-13-01");
      fail("month 13 was loaded");
    }
    catch (OraLoaderException e)
    {
      assertEquals(OraLoaderException.CODE.PARSE_ERROR, e.getCode());
    }
    // With onErrorSetNull, the same bad text sets the column to null instead of throwing.
    TableRow row = builder().onErrorSetNull("D").createTableRow();
    set(row, "D", "2024-13-01");
    assertTrue(row.isNull("D"));
  }

  @Test
  public void javaDatePatternMustMatchTheWholeText() throws Exception
  {
    // The Java pattern replaces the default format for D only.
    TableRow row = builder().setDateFormat("D", "dd.MM.yyyy HH:mm").createTableRow();
    set(row, "D", "29.02.2024 07:05");
    // February 29 is accepted because 2024 is a leap year.
    assertArrayEquals(bytes(120, 124, 2, 29, 8, 6, 1), row.getBytes("D"));
    try
    {
      set(row, "D", "29.02.2024 07:05 pm");
      // The pattern must consume the whole text, so the trailing pm is refused rather than
      // ignored.
      fail("trailing text was loaded");
    }
    catch (OraLoaderException e)
    {
      assertEquals(OraLoaderException.CODE.PARSE_ERROR, e.getCode());
    }
  }
}
