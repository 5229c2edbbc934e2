/*
 * Tests partition routing for range, list and interval partitioning, using a table described
 * entirely by XML metadata built in the test. metadata assembles that XML from a partition type,
 * extra PARTOBJ elements, the key column and "name:bound:flags" strings, using num and str to
 * encode bounds. Router parses one all-string row into an OraLoaderRecord and asks DBPartition for
 * the 1-based partition number, or for that partition's name.
 */
package oracle.hadoop.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.sql.NUMBER;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.hadoop.util.StringUtils;
import org.junit.Test;

/**
 * Partition routing of range, list and interval-partitioned tables, set up from offline metadata
 * the way OraLoaderMapper does it: DBPartition over the metadata, an OraLoaderRecord of the
 * columns to load parsed from the text input formats' all-string records.
 */
public class DBPartitionTest
{
  /**
   * Both fields are required strings, matching the text input formats, which hand every field over
   * as a string.
   */
  private static final Schema INPUT = SchemaBuilder.record("R").fields()
    .requiredString("ID").requiredString("REGION").endRecord();

  /** Table SCOTT.T (ID NUMBER, REGION VARCHAR2(10)) partitioned on keyCol. */
  private static String metadata(int partType, String partObjExtra, String keyCol, String... parts)
  {
    StringBuilder items = new StringBuilder();
    for (int i = 0; i < parts.length; i++)
    {
      // The limit -1 keeps empty fields, so "P_OTHER::16384" yields three parts with an empty
      // bound. No BHIBOUNDVAL element is then written for that partition.
      String[] p = parts[i].split(":", -1); // name:bhiboundval:flags
      items.append("<PART_LIST_ITEM><SCHEMA_OBJ><OWNER_NAME>SCOTT</OWNER_NAME><NAME>T</NAME><SUBNAME>")
        .append(p[0]).append("</SUBNAME></SCHEMA_OBJ><PART_NUM>").append(i + 1).append("</PART_NUM>")
        .append(p[1].isEmpty() ? "" : "<BHIBOUNDVAL>" + p[1] + "</BHIBOUNDVAL>")
        .append("<FLAGS>").append(p[2]).append("</FLAGS></PART_LIST_ITEM>");
    }
    // ID is column 1, a NUMBER (TYPE_NUM 2); any other key means REGION, column 2, a VARCHAR2
    // (TYPE_NUM 1). The PARTCOLS entry below mirrors the COL_LIST entry it picks.
    int keyNum = "ID".equals(keyCol) ? 1 : 2;
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DATABASE><DB_PROPERTIES>"
      + prop("NLS_CHARACTERSET_ID", "873") + prop("NLS_NCHAR_CHARACTERSET_ID", "2000")
      + prop("DBTIMEZONE", "+00:00") + prop("CHAR_PAD", "32") + prop("NCHAR_PAD", "0,32")
      + "</DB_PROPERTIES><ROWSET><ROW><TABLE_T>"
      + "<SCHEMA_OBJ><OWNER_NAME>SCOTT</OWNER_NAME><NAME>T</NAME></SCHEMA_OBJ><COL_LIST>"
      + "<COL_LIST_ITEM><COL_NUM>1</COL_NUM><SEGCOL_NUM>1</SEGCOL_NUM><NAME>ID</NAME><TYPE_NUM>2</TYPE_NUM>"
      + "<LENGTH>22</LENGTH><NOT_NULL>0</NOT_NULL></COL_LIST_ITEM>"
      + "<COL_LIST_ITEM><COL_NUM>2</COL_NUM><SEGCOL_NUM>2</SEGCOL_NUM><NAME>REGION</NAME><TYPE_NUM>1</TYPE_NUM>"
      + "<LENGTH>10</LENGTH><NOT_NULL>0</NOT_NULL><CHARSETID>873</CHARSETID><CHARSETFORM>1</CHARSETFORM>"
      + "<SPARE3>10</SPARE3></COL_LIST_ITEM></COL_LIST>"
      + "<PART_OBJ><PARTOBJ><PARTTYPE>" + partType + "</PARTTYPE><PARTCNT>" + parts.length
      + "</PARTCNT><PARTKEYCOLS>1</PARTKEYCOLS><SPARE2>0</SPARE2>" + partObjExtra + "</PARTOBJ>"
      + "<PARTCOLS><PARTCOLS_ITEM><POS_NUM>1</POS_NUM><COL><COL_NUM>" + keyNum + "</COL_NUM><NAME>"
      + keyCol + "</NAME><TYPE_NUM>" + (keyNum == 1 ? 2 : 1) + "</TYPE_NUM><PROPERTY>0</PROPERTY></COL>"
      + "</PARTCOLS_ITEM></PARTCOLS><PART_LIST>" + items + "</PART_LIST></PART_OBJ>"
      + "</TABLE_T></ROW></ROWSET></DATABASE>";
  }

  private static String prop(String name, String value)
  {
    return "<DB_PROPERTY><PROPERTY_NAME>" + name + "</PROPERTY_NAME><PROPERTY_VALUE>" + value
      + "</PROPERTY_VALUE></DB_PROPERTY>";
  }

  /** Length-prefixed token of a NUMBER bound in the database's internal form. */
  private static String num(int n)
  {
    // shareBytes gives the NUMBER's internal byte form. The token is that byte array prefixed with
    // one byte holding its length, all written as hex.
    byte[] b = new NUMBER(n).shareBytes();
    byte[] t = new byte[b.length + 1];
    t[0] = (byte) b.length;
    System.arraycopy(b, 0, t, 1, b.length);
    return StringUtils.byteToHexString(t);
  }

  /** Length-prefixed tokens of VARCHAR2 list values in AL32UTF8. */
  private static String str(String... values)
  {
    StringBuilder hex = new StringBuilder();
    for (String v : values)
    {
      byte[] b = v.getBytes(StandardCharsets.UTF_8);
      // Each value is written as its UTF-8 length in two hex digits followed by its bytes in hex.
      // For example, "EAST" becomes "04" and then eight hex digits.
      hex.append(String.format("%02x", b.length)).append(StringUtils.byteToHexString(b));
    }
    return hex.toString();
  }

  /** Routes rows through DBPartition as the mapper does. */
  private static class Router
  {
    final DBPartition partition;
    final OraLoaderRecord record;

    Router(String xml) throws Exception
    {
      DBMetadata md = new DBMetadata(new StringReader(xml));
      partition = new DBPartition(md);
      // The record is built over the table's columns to load, with the metadata's NLS context used
      // for parsing.
      record = new OraLoaderRecord(md.getTable().getColumnsToLoad().toArray(new Column[0]),
                                   md.getNLSContext());
    }

    int route(String id, String region) throws OraLoaderException
    {
      GenericData.Record r = new GenericData.Record(INPUT);
      r.put("ID", id);
      r.put("REGION", region);
      // Each call parses a new row into the same record before the partition is computed, so the
      // router holds only the last row.
      record.parse(r);
      partition.computePartition(record);
      return partition.getDBPartitionId();
    }

    String name(String id, String region) throws OraLoaderException
    {
      return partition.getPartitionName(route(id, region));
    }
  }

  @Test
  public void rangeKeysGoBelowTheirBoundAndMaxvalueTakesTheRest() throws Exception
  {
    // P1 VALUES LESS THAN (100), P2 (200), P3 (MAXVALUE)
    Router r = new Router(metadata(1, "<FLAGS>0</FLAGS>", "ID",
                                   "P1:" + num(100) + ":0", "P2:" + num(200) + ":0", "P3:FF:0"));
    // Partition numbers are the 1-based PART_NUM values, so P1 is 1. The key 99 is below the bound
    // of 100.
    assertEquals(1, r.route("99", "X"));
    assertEquals("P1", r.name("-5", "X"));
    // Bounds are exclusive: 100 is not less than 100, so it goes to P2. Likewise 200 below goes to
    // P3, and the decimal 199.5 stays in P2.
    assertEquals("P2", r.name("100", "X"));
    assertEquals("P2", r.name("199.5", "X"));
    assertEquals("P3", r.name("200", "X"));
    assertEquals(3, r.route("123456789", "X"));
  }

  @Test
  public void listValuesGoToTheirPartitionOthersToDefault() throws Exception
  {
    Router r = new Router(metadata(4, "<FLAGS>0</FLAGS>", "REGION",
                                   "P_EAST:" + str("EAST") + ":0", "P_NS:" + str("NORTH", "SOUTH") + ":0",
                                   "P_OTHER::16384"));
    assertEquals("P_EAST", r.name("1", "EAST"));
    // SOUTH is the second value of the second partition's list, so it routes to partition 2.
    assertEquals(2, r.route("2", "SOUTH"));
    assertEquals("P_NS", r.name("3", "NORTH"));
    assertEquals("P_OTHER", r.name("4", "CENTRAL"));
  }

  @Test
  public void listValueWithoutPartitionOrDefaultIsRefused() throws Exception
  {
    Router r = new Router(metadata(4, "<FLAGS>0</FLAGS>", "REGION",
                                   "P_EAST:" + str("EAST") + ":0", "P_WEST:" + str("WEST") + ":0"));
    assertEquals("P_WEST", r.name("1", "WEST"));
    try
    {
      r.route("2", "CENTRAL");
      fail("a value of no partition was routed");
    }
    catch (OraLoaderException e)
    {
      // Without a default partition, an unlisted value such as CENTRAL must fail with
      // PART_KEY_NOT_FOUND rather than being routed anywhere.
      assertEquals(OraLoaderException.CODE.PART_KEY_NOT_FOUND, e.getCode());
    }
  }

  @Test
  public void intervalKeysBeyondTheStaticPartitionsGoToComputedPartitions() throws Exception
  {
    // P1 < 100, P2 < 200 static, then INTERVAL (100): [200,300) is 3, [300,400) 4, [400,500) 5.
    // SPARE3 holds the interval's data type (NUMBER), INTERVAL_BIVAL the interval as a NUMBER.
    String hundred = StringUtils.byteToHexString(new NUMBER(100).shareBytes());
    Router r = new Router(metadata(1, "<FLAGS>64</FLAGS><SPARE3>2</SPARE3><INTERVAL_STR>100</INTERVAL_STR>"
                                   + "<INTERVAL_BIVAL>" + hundred + "</INTERVAL_BIVAL>", "ID",
                                   "P1:" + num(100) + ":0", "P2:" + num(200) + ":0",
                                   "SYS_P9:" + num(400) + ":32768"));
    assertEquals(1, r.route("50", "X"));
    assertEquals(2, r.route("150", "X"));
    assertEquals(3, r.route("200", "X"));
    assertEquals(3, r.route("299", "X"));
    // Partitions past the static bound of 200 are computed as 3 + floor((key - 200) / 100). For
    // 455 that is 3 + 2 = 5, even though a stored partition with a bound of 400 is listed.
    assertEquals(5, r.route("455", "X"));
    // For 100150, (100150 - 200) / 100 = 999.5, which floors to 999, and 3 + 999 = 1002.
    assertEquals(1002, r.route("100150", "X"));
    // names of interval partitions are not resolved offline
    assertNull(r.partition.getPartitionName(5));
  }
}
