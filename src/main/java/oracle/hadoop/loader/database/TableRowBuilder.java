package oracle.hadoop.loader.database;

import java.util.HashMap;
import java.util.Map;

import oracle.hadoop.loader.OraLoaderException;

/**
 * A class for creating <a href=TableRow>TableRows</a> for a given table.
 */
public class TableRowBuilder
{
  //----------------------------------------------------------------------------
  //
  // Instance variables and ctors
  //
  //----------------------------------------------------------------------------
  private final DBContext  dbContext;
  private final ITable                 table;
  private final Map<String, FieldDescriptor> mapFields;
  private FieldDescriptor.DateFormat defaultDateFormat = FieldDescriptor.DateFormat.jdbc;
  private String defaultDatePattern = null;

  /**
   * <pre>
   * Create a new TableRow builder, initialized with table and DBContext.
   *
   * @param dbContext The DBContext pointing to the database schema in which
   * the target table exists.
   *
   * @param table The target table's ITable object.  It must exist in the
   * specified database.
   * </pre>
   */
  public TableRowBuilder(DBContext dbContext, ITable table) {
    if (null == dbContext)
      throw new IllegalArgumentException("dbContext is null");
    if (null == table)
      throw new IllegalArgumentException("table is null");
    this.dbContext = dbContext;
    this.table = table;
    // Every column starts with a descriptor named after the column, so the input field name
    // defaults to the column name.
    this.mapFields = new HashMap<String, FieldDescriptor>(table.getColumnCnt());
    for (IColumn column : table.getColumns()) {
      String name = column.getName();
      this.mapFields.put(name, new FieldDescriptor(name));
    }    // endfor
  }      // ctor

  /**
   * <pre>
   * Explicitly declare the name of the input data field.
   *
   * The default field name is the column name.
   * </pre>
   *
   * @param colName The name if the target column. Must not be {@code null}
   * and must exist in the target table.
   *
   * @param fieldName The target input field name. Must not be {@code null}.
   * If it is the same as the table column name then this method has no effect.
   *
   * @return This TableRowBuilder object
   */
  public TableRowBuilder setFieldName(String colName, String fieldName) {
    // The column is checked before the field name, so an unknown column is reported first.
    FieldDescriptor desc = getFieldDescriptor(colName);
    if (null == fieldName)
      throw new IllegalArgumentException("fieldName is null");
    desc.setName(fieldName);
    return this;
  }    // setFieldName

  /**
   * <pre>
   * Set the expected date format for the column.
   *
   * The format can be one of the xmlschema format, the jdbc format or
   * a Java date time format pattern.
   *
   * By default the table's default date format is used.
   * </pre>
   *
   * @param colName The name if the target column.
   *
   * @param dateFormat One of 'xmlschema', 'jdbc' or a java date
   * format pattern string.
   *
   * @return This TableRowBuilder object
   */
  public TableRowBuilder setDateFormat(String colName, String dateFormat) {
    FieldDescriptor fd = getFieldDescriptor(colName);
    String pattern = null;
    FieldDescriptor.DateFormat format;

    // Matching ignores case for the two keywords; anything else, including a mistyped keyword, is
    // taken as a Java date pattern. A null dateFormat throws NullPointerException.
    switch (dateFormat.toLowerCase()) {
      case "xmlschema":
        format = FieldDescriptor.DateFormat.xmlschema;
        break;

      case "jdbc":
        format = FieldDescriptor.DateFormat.jdbc;
        break;

      default:
        format = FieldDescriptor.DateFormat.java;
        pattern = dateFormat;
        break;
    }
    fd.setDateFormat(format);
    // The pattern is cleared for xmlschema and jdbc so that a pattern set earlier does not remain.
    fd.setDatePattern(pattern);
    return this;
  }    // setDateFormat

  /**
   * <pre>
   * Set the default date format for the table.
   *
   * The format can be one of the xmlschema format, the jdbc format or
   * a Java date time format pattern.
   *
   * The default format is jdbc.
   * </pre>
   *
   * @param dateFormat One of 'xmlschema', 'jdbc' or a java date
   * format pattern string.
   *
   * @return This TableRowBuilder object
   */
  public TableRowBuilder setDefaultDateFormat(String dateFormat) {
    FieldDescriptor.DateFormat format;
    String pattern = null;
    switch (dateFormat.toLowerCase()) {
      case "xmlschema":
        format = FieldDescriptor.DateFormat.xmlschema;
        break;

      case "jdbc":
        format = FieldDescriptor.DateFormat.jdbc;
        break;

      default:
        format = FieldDescriptor.DateFormat.java;
        pattern = dateFormat;
        break;
    }
    // The default applies only to rows created after this call and only to columns with no date
    // format of their own.
    this.defaultDateFormat = format;
    this.defaultDatePattern = pattern;
    return this;
  }    // setDefaultDateFormat

  /**
   * <pre>
   * Set whether the input field for the column is trimmed.
   * </pre>
   *
   * @param colName The name if the target column.
   *
   * @param bTrim true to trim the input field, false otherwise
   *
   * @return This TableRowBuilder object
   */
  public TableRowBuilder setTrimInput(String colName, boolean bTrim) {
    FieldDescriptor desc = getFieldDescriptor(colName);
    desc.setTrim(bTrim);
    return this;
  }    // setTrimInput

  /**
   * <pre>
   * Set the column to cause a row rejection on error.
   *
   * This is a convenience method that removes error string
   * </pre>
   *
   * @param colName The name if the target column.
   *
   * @return This TableRowBuilder object
   */
  public TableRowBuilder onErrorReject(String colName) {
    FieldDescriptor desc = getFieldDescriptor(colName);
    desc.setErrorAction(FieldDescriptor.ErrorAction.reject, null);
    return this;
  }    // onErrorReject

  /**
   * <pre>
   * Set the column to substitute a NULL value on error.
   *
   * This is a convenience method that removes error string
   * </pre>
   *
   * @param colName The name if the target column.
   *
   * @return This TableRowBuilder object
   */
  public TableRowBuilder onErrorSetNull(String colName)
  {
    FieldDescriptor desc = getFieldDescriptor(colName);
    desc.setErrorAction(FieldDescriptor.ErrorAction.setnull, null);
    return this;
  }

  /**
   * <pre>
   * Set the column to substitute a given string value on error.
   * </pre>
   *
   * @param colName The name if the target column.
   * @param errorVal The value to be used if an error occurs.
   *
   * @return This TableRowBuilder object
   */
  public TableRowBuilder onErrorReplace(String colName, String errorVal) {
    FieldDescriptor desc = getFieldDescriptor(colName);
    desc.setErrorAction(FieldDescriptor.ErrorAction.replace, errorVal);
    return this;
  }    // onErrorReplace

  /**
   * <pre>
   * Set the column to raise an error on overflow.
   * </pre>
   *
   * @param colName The name if the target column.
   *
   * @return This TableRowBuilder object
   */
  public TableRowBuilder onOverflowError(String colName) {
    FieldDescriptor desc = getFieldDescriptor(colName);
    desc.setOverflowAction(FieldDescriptor.OverflowAction.error);
    return this;
  }    // onOverflowError

  /**
   * <pre>
   * Set the column to truncate the value on overflow.
   * </pre>
   *
   * @param colName The name if the target column.
   *
   * @return This TableRowBuilder object
   */
  public TableRowBuilder onOverflowTruncate(String colName)
  {
    FieldDescriptor desc = getFieldDescriptor(colName);
    desc.setOverflowAction(FieldDescriptor.OverflowAction.truncate);
    return this;
  }    // onOverflowTruncate

  /**
   * <pre>
   * Create a new row with the specified modifications.
   *
   * Columns without an explicit date format get the default date format.
   * </pre>
   *
   * @return A new TableRow object, according to the modifications, if any, made
   * by the caller.
   */
  public TableRow createTableRow() throws OraLoaderException {
    DBColumn[] dbColumns = new DBColumn[this.table.getColumnCnt()];
    Map<String, Integer> mapByName = new HashMap(dbColumns.length);
    int i = 0;
    for (IColumn column : this.table.getColumns()) {
      /* This is the target column name! */
      String columnName = column.getName();
      // Column positions follow the table's column order; TableRow relies on this map for lookups
      // by name and for key column indexes.
      mapByName.put(columnName, i);

      DBColumn dbCol = DBColumn.newDBColumn(this.dbContext, column);
      FieldDescriptor fd = this.mapFields.get(columnName);
      // The shared descriptor is cloned before the defaults are applied, so the builder's own
      // descriptor keeps no date format and later default changes still apply.
      if (fd.getDateFormat() == null) {
        fd = fd.clone();
        fd.setDateFormat(this.defaultDateFormat);
        fd.setDatePattern(this.defaultDatePattern);
      }
      dbCol.setFieldDescriptor(fd);
      dbColumns[i++] = dbCol;
    }
    // endfor
    return new TableRow(this.dbContext, this.table, dbColumns, mapByName);
  }

  //----------------------------------------------------------------------------
  // Helper Methods
  //----------------------------------------------------------------------------
  private FieldDescriptor getFieldDescriptor(String colName) {
    FieldDescriptor result = this.mapFields.get(colName);
    if (null == result)
      throw new IllegalArgumentException("column \"" + colName + "\" not found in table");
    return result;
  }
}    // TableRowBuilder
