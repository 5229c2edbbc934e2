/*
 * Read-only description of one table: schema, table name, columns in ordinal order and optional
 * named keys, as built by TableBuilder. Besides the getters it renders the table as a DP metadata
 * XML document in getDPMetadata, escaping the schema, table and column names through escapeXml.
 * writeDPMetadata frames that document for a stream as a two-byte charset id followed by the XML
 * encoded in the database character set, and then closes the stream.
 */
package oracle.hadoop.loader.database;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.CharacterSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableImpl implements ITable
{
  private static final Log LOG = LogFactory.getLog(TableImpl.class);

  private static final String LINE_SEP =
    System.getProperty("line.separator");

  private final DBContext dbContext;
  private final String    schema;
  private final String    name;
  private final ArrayList<IColumn> columnList;
  private final Map<String, IKey>   keyDefs;

  /**
   * TableImpl constructor.
   *
   * The caller must pass in a Collection containing the columns of the table
   * in the correct order.
   *
   * @param dbContext database context
   * @param schema schema name of the table
   * @param name table name
   * @param collection Collection object containing the columns of the table
   *          (in ordinal position order)
   */

  TableImpl(final DBContext dbContext, final String schema,
            final String name, final Collection<IColumn> collection,
            final Map<String, IKey>   keyDefs)
  {
    this.dbContext = dbContext;
    this.schema = schema;
    this.name = name;
    // The collection's iteration order sets COL_NUM in the metadata; TableBuilder passes the
    // values of a LinkedHashMap, so this is the order in which columns were added.
    columnList = new ArrayList<IColumn>(collection.size());
    columnList.addAll(collection);

    // Null and empty key maps are both stored as null, so getKeys returns null rather than an
    // empty map for a table without keys; the copy keeps later defineKey calls on the builder from
    // reaching this table.
    if ((null == keyDefs) || keyDefs.isEmpty()) {
      this.keyDefs = null;
    } else {
      this.keyDefs = new HashMap<String, IKey>();
      this.keyDefs.putAll(keyDefs);
    }
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.database.ITable#getSchema()
   */
  @Override
  public String getSchema()
  {
    return schema;
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.database.ITable#getName()
   */
  @Override
  public String getName()
  {
    return name;
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.database.ITable#getColumnCnt()
   */
  @Override
  public int getColumnCnt()
  {
    return columnList.size();
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.database.ITable#getColumns()
   */
  @Override
  public List<IColumn> getColumns()
  {
    return Collections.unmodifiableList(columnList);
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.database.ITable#getKeys()
   */
  @Override
  public Map<String, IKey> getKeys()
  {
    // The view covers the copied map only; the IKey objects in it are the same instances the
    // builder created.
    return (null == keyDefs) ? null : Collections.unmodifiableMap(keyDefs);
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.database.ITable#getMetadata(java.io.OutputStream)
   */
  @Override
  @Deprecated
  public void getMetadata(OutputStream stream) throws IOException
  {
    writeDPMetadata(stream);
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.database.ITable#writeDPMetadata(java.io.OutputStream)
   */
  @Override
  public void writeDPMetadata(OutputStream stream) throws IOException
  {
    DataOutputStream dos = null;

    try {
      // charset form 1: the database character set
      CharacterSet metadataCharset =
        CharacterSet.make(dbContext.getCharsetID(DBContext.CHAR_FORM_OF_USE));
      // dos.writeShort emits the charset id as two big-endian bytes ahead of the converted XML
      // bytes.
      dos = new DataOutputStream(stream);

      // Charset ID
      dos.writeShort(metadataCharset.getOracleId());

      // Metadata XML string, convert for the charset ID
      dos.write(metadataCharset.convert(getDPMetadata()));
      // Closing the DataOutputStream also closes the caller's stream, so nothing more can be
      // written to it after this call.
      dos.close();
      // Setting dos to null after a successful close keeps the finally block from closing it a
      // second time.
      dos = null;
    } catch (SQLException sqle) {
      // A SQLException from the character set calls is rethrown as IOException to fit the method's
      // signature.
      throw new IOException(sqle);
    } finally {
      if (null != dos) {
        try {
          // Reached only after a failure; an error on close is swallowed so it cannot hide the
          // exception already being thrown.
          dos.close();
        } catch (IOException e) {
          // ignore errors on close
        }
      }
    }
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.database.ITable#getDPMetadata()
   */
  @Override
  public String getDPMetadata()
  {
    // Elements are written in a fixed order, each followed by LINE_SEP, so the text differs with
    // the platform line separator; character set names and the timezone are appended as given,
    // while names go through escapeXml.
    StringBuilder sb = new StringBuilder(1024);

    sb.append("<?xml version=\"1.0\"?><ROWSET><ROW><STRMTABLE_T>").append(
      LINE_SEP);
    sb.append("<VERS_MAJOR>1</VERS_MAJOR>").append(LINE_SEP);
    sb.append("<VERS_MINOR>0 </VERS_MINOR>").append(LINE_SEP);
    sb.append("<VERS_DPAPI>3</VERS_DPAPI>").append(LINE_SEP);
    sb.append("<ENDIANNESS>0</ENDIANNESS>").append(LINE_SEP);

    // Character sets
    sb.append("<CHARSET>").append(dbContext.getCharsetName()).append(
      "</CHARSET>").append(LINE_SEP);
    sb.append("<NCHARSET>").append(dbContext.getNCharsetName()).append(
      "</NCHARSET>").append(LINE_SEP);
    sb.append("<DBTIMEZONE>").append(dbContext.getDBTimezone()).append(
      "</DBTIMEZONE>").append(LINE_SEP);

    // Schema and Table name
    sb.append("<OWNER_NAME>");
    escapeXml(getSchema(), sb);
    sb.append("</OWNER_NAME>").append(LINE_SEP);
    sb.append("<NAME>");
    escapeXml(getName(), sb);
    sb.append("</NAME>").append(LINE_SEP);

    // Column info
    sb.append("<COL_LIST>").append(LINE_SEP);

    int colNum = 0;
    for (IColumn col : getColumns()) {
      sb.append("<COL_LIST_ITEM>").append(LINE_SEP);
      // The pre-increment numbers columns from 1 in list order, so a three-column table yields
      // COL_NUM 1, 2 and 3.
      sb.append("  <COL_NUM>").append(++colNum).append("</COL_NUM>").append(
        LINE_SEP);
      sb.append("  <NAME>");
      escapeXml(col.getName(), sb);
      sb.append("</NAME>").append(LINE_SEP);
      sb.append("  <TYPE_NUM>").append(col.getDataType()).append("</TYPE_NUM>").append(
        LINE_SEP);
      sb.append("  <LENGTH>").append(col.getLength()).append("</LENGTH>").append(
        LINE_SEP);
      sb.append("  <PRECISION_NUM>").append(col.getPrecision()).append(
        "</PRECISION_NUM>").append(LINE_SEP);
      sb.append("  <SCALE>").append(col.getScale()).append("</SCALE>").append(
        LINE_SEP);
      sb.append("  <CHARSETID>").append(col.getCharsetId()).append(
        "</CHARSETID>").append(LINE_SEP);
      sb.append("  <CHARSETFORM>").append(col.getCharsetForm()).append(
        "</CHARSETFORM>").append(LINE_SEP);
      sb.append("  <CHARLENGTH>").append(col.getCharLength()).append(
        "</CHARLENGTH>").append(LINE_SEP);
      sb.append("</COL_LIST_ITEM>").append(LINE_SEP);
    }

    sb.append("</COL_LIST>").append(LINE_SEP);
    sb.append("</STRMTABLE_T></ROW></ROWSET>").append(LINE_SEP);

    String retval = sb.toString();

    // The guard avoids building the long log message when debug logging is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug("DPstream metadata: " + retval);
    }

    return retval;
  }

  /**
   * Escape a XML string
   *
   * @param text input string
   * @param sb StringBuilder object to use for the output (optional)
   *
   * @return string escaped in XML syntax
   */

  private static StringBuilder escapeXml(String text, StringBuilder sb)
  {
    // A null text returns sb untouched, which may itself be null; otherwise a builder sized to the
    // text is created when sb is null, and "A<B&C" appends "A&lt;B&amp;C".
    StringBuilder retVal = sb;

    if (null != text) {
      final int textLen = text.length();

      if (null == retVal) {
        retVal = new StringBuilder(textLen);
      }

      // One pass, replace the 4 special XML characters
      char ch;
      for (int i = 0; i < textLen; i++) {
        ch = text.charAt(i);

        switch (ch) {
        case '&':
          retVal.append("&amp;");
          break;
        case '"':
          retVal.append("&quot;");
          break;
        case '<':
          retVal.append("&lt;");
          break;
        case '>':
          retVal.append("&gt;");
          break;
        default:
          retVal.append(ch);
          break;
        }
      }
    }

    // The result is the same builder the caller passed when one was given, so the callers here
    // ignore it and keep using sb.
    return retVal;
  }
}
