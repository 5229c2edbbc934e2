/*
 * Parses the sample table metadata documents, and one inline document, through DBMetadata into a
 * Table. Each test checks owner, name, column names and types, NOT NULL flags, the primary key and
 * the list partitions. parse closes its reader whatever happens. names renders columns as
 * NAME:TYPE in iteration order, so a whole column list is compared as one string.
 */
package oracle.hadoop.loader.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The table metadata documents of examples/ parsed into Table. */
public class DBMetadataTest
{
  /**
   * The reader is closed in finally, so it is released even when DBMetadata throws on a malformed
   * document.
   */
  private static Table parse(Reader r) throws Exception
  {
    try
    {
      return new DBMetadata(r).getTable();
    }
    finally
    {
      r.close();
    }
  }

  /**
   * Produces entries like EMPNO:NUMBER in the order the Iterable yields them, so the expected
   * strings also fix the column order.
   */
  private static List<String> names(Iterable<Column> cols)
  {
    List<String> l = new ArrayList<String>();
    for (Column c : cols)
      l.add(c.getName() + ":" + c.getColumnType());
    return l;
  }

  @Test
  public void plainTable() throws Exception
  {
    Table t = parse(new FileReader("examples/emp_metadata.xml"));
    assertEquals("SCOTT", t.getOwner());
    assertEquals("EMP", t.getName());
    assertEquals("[EMPNO:NUMBER, ENAME:VARCHAR2, HIREDATE:DATE, UPDATED:TIMESTAMP]",
                 names(t.getColumns()).toString());
    assertTrue(t.getColumn("EMPNO").isNotNull());
    assertEquals(6, t.getColumn("UPDATED").getScale());
    assertTrue(t.hasPrimaryConstraint());
    assertEquals("[EMPNO:NUMBER]", names(t.getPrimaryConstraintColumns()).toString());
    assertFalse(t.isPartitioned());
  }

  @Test
  public void listPartitionedTable() throws Exception
  {
    Table t = parse(new FileReader("examples/sales_metadata.xml"));
    assertEquals("SALES", t.getName());
    assertEquals("[SALE_ID:NUMBER, REGION:VARCHAR2, SALE_DATE:DATE, AMOUNT:NUMBER]",
                 names(t.getColumns()).toString());
    assertEquals("[SALE_ID:NUMBER]", names(t.getPrimaryConstraintColumns()).toString());
    assertTrue(t.isPartitioned());
    assertEquals(Enums.PARTITION_TYPE.LIST, t.getPartitionType());
    // The subpartition type is expected to come back as UNSUPPORTED for this table, not as a
    // partitioning kind.
    assertEquals(Enums.PARTITION_TYPE.UNSUPPORTED, t.getSubpartitionType());
    assertEquals("[REGION:VARCHAR2]", names(t.getPartitionColumns()).toString());
    List<String> parts = new ArrayList<String>();
    // Each entry is the partition number, the name, and a * for the DEFAULT partition: P_OTHER,
    // number 4, gives 4P_OTHER*. The expected list also fixes that numbering runs from 1 in the
    // order getPartitions yields them.
    for (TablePartition p : t.getPartitions())
      parts.add(p.getPartNum() + p.getName() + (p.isDEFAULT() ? "*" : ""));
    assertEquals("[1P_EAST, 2P_WEST, 3P_NS, 4P_OTHER*]", parts.toString());
  }

  /** LOB metadata inside a column is taken by Lob, which hands the parse back at its end. */
  @Test
  public void lobMetadataReturnsControl() throws Exception
  {
    // BODY's LOBMD block holds its own SCHEMA_OBJ, TYPE_NUM and NAME elements, and NOT_NULL and
    // the whole ID column come after it. The assertions below pass only if BODY keeps its name
    // despite the inner NAME x, if NOT_NULL after the block still applies to BODY, and if ID is
    // still read.
    String doc = "<DATABASE><DB_PROPERTIES><DB_PROPERTY><PROPERTY_NAME>DBTIMEZONE</PROPERTY_NAME>"
      + "<PROPERTY_VALUE>+00:00</PROPERTY_VALUE></DB_PROPERTY><DB_PROPERTY><PROPERTY_NAME>"
      + "NLS_CHARACTERSET_ID</PROPERTY_NAME><PROPERTY_VALUE>873</PROPERTY_VALUE></DB_PROPERTY>"
      + "<DB_PROPERTY><PROPERTY_NAME>NLS_NCHAR_CHARACTERSET_ID</PROPERTY_NAME><PROPERTY_VALUE>2000"
      + "</PROPERTY_VALUE></DB_PROPERTY></DB_PROPERTIES><ROWSET><ROW><TABLE_T><SCHEMA_OBJ>"
      + "<OWNER_NAME>SCOTT</OWNER_NAME><NAME>DOCS</NAME></SCHEMA_OBJ><COL_LIST>"
      + "<COL_LIST_ITEM><COL_NUM>1</COL_NUM><SEGCOL_NUM>1</SEGCOL_NUM><NAME>BODY</NAME>"
      + "<TYPE_NUM>112</TYPE_NUM><CHARSETID>873</CHARSETID><CHARSETFORM>1</CHARSETFORM>"
      + "<LOBMD><SCHEMA_OBJ><NAME>SYS_LOB01</NAME><TYPE_NUM>21</TYPE_NUM></SCHEMA_OBJ>"
      + "<STORAGE><FLAGS>0</FLAGS></STORAGE><TS_NAME>USERS</TS_NAME><CHUNK>8192</CHUNK>"
      + "<NAME>x</NAME></LOBMD><NOT_NULL>1</NOT_NULL></COL_LIST_ITEM>"
      + "<COL_LIST_ITEM><COL_NUM>2</COL_NUM><SEGCOL_NUM>2</SEGCOL_NUM><NAME>ID</NAME>"
      + "<TYPE_NUM>2</TYPE_NUM></COL_LIST_ITEM></COL_LIST></TABLE_T></ROW></ROWSET></DATABASE>";
    Table t = parse(new StringReader(doc));
    assertEquals("[BODY:CLOB, ID:NUMBER]", names(t.getColumns()).toString());
    Column body = t.getColumn("BODY");
    assertTrue(body.isNotNull());
    assertTrue(body.isClob());
  }
}
