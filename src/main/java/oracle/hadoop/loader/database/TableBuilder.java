package oracle.hadoop.loader.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Enums;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableBuilder
{
  private static final Log LOG = LogFactory.getLog(TableBuilder.class);
  private final DBContext dbContext;
  private final boolean clobsUseFixedWidthCharset;
  private String schema;
  private String name;
  private final Map<String, IColumn> mapColumns;
  private Map<String, IKey> keyDefs;

  /**
   * Creates a new ITable object, using the specified schema name, table name
   * and set of columns
   *
   * @param columns
   *          an Iterator over the columns in the table
   * @return the new ITable object
   */

  public static ITable createTable(DBContext dbContext, String schema, String name,
                                  Iterator<? extends IColumn> columns)
  {
    // Copy the columns into a List
    List<IColumn> col_list = new LinkedList<IColumn>();

    // Drains the iterator, so the caller cannot reuse it afterwards. A table built this way never
    // has keys.
    while (columns.hasNext()) {
      col_list.add(columns.next());
    }

    return new TableImpl(dbContext, schema, name, col_list, null);
  }

  public TableBuilder(DBContext dbContext, String schema, String name)
  {
    this(dbContext, schema, name, false);
  }

  public TableBuilder(DBContext dbContext, String schema, String name, boolean clobsUseFixedWidthCharset)
  {
    if ((null == dbContext) || (null == schema) || (null == name)) {
      throw new NullPointerException();
    }

    this.dbContext = dbContext;
    this.schema = schema;
    this.name = name;
    this.clobsUseFixedWidthCharset = clobsUseFixedWidthCharset;

    // A LinkedHashMap keeps insertion order. The table's column order, and the columns chosen by
    // defineKey(name), follow the order of the add* calls.
    mapColumns = new LinkedHashMap<String, IColumn>(30);
  }

  private void addToMap(String name, IColumn col)
  {
    if (null == name) {
      throw new NullPointerException("name is null");
    }
    if (null == col) {
      throw new NullPointerException("column is null");
    }
    // Column names must be unique, so a duplicate add throws instead of replacing the earlier
    // column. The name is used as given and is case-sensitive.
    if (mapColumns.containsKey(name)) {
      throw new IllegalArgumentException("Column " + name +
                                         " is already defined");
    }

    mapColumns.put(name, col);
  }

  /**
   * Adds a new column to the table
   *
   * @param name name of the new column
   * @param col_type Oracle data type code of the new column
   * @return this TableBuilder including the new column
   */

  @Deprecated
  public TableBuilder addColumn(String name, int col_type, int length,
                                int charset_id, int charset_form,
                                int char_length, int precision, int scale)
  {
    // charset_form: 1 = implicit (database charset), 2 = national charset
    switch (col_type) {
    case 23: // RAW
      return addRaw(name, length);

    case 96: // CHAR
      if (DBContext.CHAR_FORM_OF_USE == charset_form) {
        return addChar(name, length, char_length);
      } else if (DBContext.NCHAR_FORM_OF_USE == charset_form) {
        return addNChar(name, length, char_length);
      } else {
        throw new IllegalArgumentException("the charsetForm value is invalid " + charset_form);
      }

    case 113: // BLOB
      return addBlob(name);

    case 112: // CLOB
      if (DBContext.CHAR_FORM_OF_USE == charset_form) {
        return addClob(name);
      } else if (DBContext.NCHAR_FORM_OF_USE == charset_form) {
        return addNClob(name);
      } else {
        throw new IllegalArgumentException("the charsetForm value is invalid: " + charset_form);
      }

    case 12: // DATE
      return addDate(name);

    case 2: // NUMBER
      return addNumber(name, precision, scale);

    case 1: // VARCHAR2
      if (DBContext.CHAR_FORM_OF_USE == charset_form) {
        return addVarchar2(name, length, char_length);
      } else if (DBContext.NCHAR_FORM_OF_USE == charset_form) {
        return addNVarchar2(name, length, char_length);
      } else {
        throw new IllegalArgumentException("the charsetForm value is invalid " + charset_form);
      }

    case 180: // TIMESTAMP
      // For the timestamp types the fractional-second precision comes from the scale argument, not
      // from precision.
      return addTimestamp(name, scale);
    case 181: // TIMESTAMP WITH TIME ZONE
      return addTimestampTimezone(name, scale);
    case 231: // TIMESTAMP WITH LOCAL TIME ZONE
      return addTimestampLocalTimezone(name, scale);

    case 182: // INTERVAL YEAR TO MONTH
      return addIntervalYM(name, precision);
    case 183: // INTERVAL DAY TO SECOND
      return addIntervalDS(name, precision, scale);

    case 69: // ROWID
      return addRowID(name);

    case 208: // UROWID
      return addURowID(name);

    case 252: // BOOLEAN
      return addBoolean(name);

    case 100: // BINARY_FLOAT
      return addBinaryFloat(name);

    case 101: // BINARY_DOUBLE
      return addBinaryDouble(name);

    default:
      throw new IllegalArgumentException("the column type is not supported: " +
                                         col_type);
    } // end switch

  }

  public void defineKey(String name, String[] colNames) throws OraLoaderException {
    if (null == name) {
      throw new NullPointerException("keyName is null");
    }
    if (null == colNames) {
      throw new NullPointerException("colNames is null");
    }
    if (colNames.length == 0) {
      throw new IllegalArgumentException("colNames is empty");
    }

    List<IColumn> colList = new ArrayList<IColumn>(colNames.length);

    // Key columns must already have been added, and each must pass TableRow.isValidKeyColumn. A
    // failure throws before any key is recorded.
    for (String colName : colNames) {
      IColumn col = mapColumns.get(colName);
      if (null == col) {
        throw new IllegalArgumentException(
                 String.format("Column \"%s\" is not in the table", colName));
      }

      if (!TableRow.isValidKeyColumn(col)) {
        throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG,
                                     OraLoaderMessage.MSG.PART_INVALID_KEY_COL,
                                     Enums.COL_TYPE.getType(col.getDataType()));
      }

      colList.add(col);
    }

    // Define the key
    KeyImpl key = new KeyImpl(colList);

    // Add it to the map
    if (null == keyDefs) {
      keyDefs = new HashMap<String, IKey>();
    }
    // Defining a key again under the same name replaces the earlier definition.
    keyDefs.put(name, key);
  }

  public void defineKey(String name) throws OraLoaderException {
    // Uses every column added so far, in insertion order, as the key. It throws
    // IllegalArgumentException if no columns exist yet.
    String[] colNames = new String[mapColumns.size()];
    defineKey(name, mapColumns.keySet().toArray(colNames));
  }

  /**
   * Adds a CHAR type column
   */

  public TableBuilder addChar(String name, int length, int charLength)
  {
    addToMap(name, ColumnImpl.newCHAR(dbContext, name, length, charLength));
    return this;
  }

  /**
   * Adds a NCHAR type column
   */
  public TableBuilder addNChar(String name, int length, int charLength)
  {
    addToMap(name, ColumnImpl.newNCHAR(dbContext, name, length, charLength));
    return this;
  }

  /**
   * Adds a VARCHAR2 type column
   */

  public TableBuilder addVarchar2(String name, int length, int charLength)
  {
    addToMap(name, ColumnImpl.newVARCHAR2(dbContext, name, length, charLength));
    return this;
  }

  /**
   * Adds a NVARCHAR2 type column
   */

  public TableBuilder addNVarchar2(String name, int length, int charLength)
  {
    addToMap(name, ColumnImpl.newNVARCHAR2(dbContext, name, length, charLength));
    return this;
  }

  /**
   * Adds a RAW type column
   */

  public TableBuilder addRaw(String name, int length)
  {
    addToMap(name, ColumnImpl.newRAW(dbContext, name, length));
    return this;
  }

  /**
   * Adds a number type column without precision or scale
   */

  public TableBuilder addNumber(String name)
  {
    addToMap(name, ColumnImpl.newNUMBER(dbContext, name));
    return this;
  }

  /**
   * Adds a number type column with precision only.
   */

  public TableBuilder addNumber(String name, int precision)
  {
    addToMap(name, ColumnImpl.newNUMBER(dbContext, name, precision));
    return this;
  }

  /**
   * Adds a number type column with precision and scale.
   */

  public TableBuilder addNumber(String name, int precision, int scale)
  {
    addToMap(name, ColumnImpl.newNUMBER(dbContext, name, precision, scale));
    return this;
  }

  /**
   * Adds a BINARY_FLOAT type column
   */

  public TableBuilder addBinaryFloat(String name)
  {
    addToMap(name, ColumnImpl.newBINARY_FLOAT(dbContext, name));
    return this;
  }

  /**
   * Adds a BINARY_DOUBLE type column
   */

  public TableBuilder addBinaryDouble(String name)
  {
    addToMap(name, ColumnImpl.newBINARY_DOUBLE(dbContext, name));
    return this;
  }

  /**
   * Adds a BOOLEAN type column
   */

  public TableBuilder addBoolean(String name)
  {
    addToMap(name, ColumnImpl.newBOOLEAN(dbContext, name));
    return this;
  }

  public TableBuilder addIntervalYM(String name)
  {
    addToMap(name, ColumnImpl.newINTERVALYM(dbContext, name));
    return this;
  }

  public TableBuilder addIntervalYM(String name, int precision)
  {
    addToMap(name, ColumnImpl.newINTERVALYM(dbContext, name, precision));
    return this;
  }

  public TableBuilder addIntervalDS(String name)
  {
    addToMap(name, ColumnImpl.newINTERVALDS(dbContext, name));
    return this;
  }

  public TableBuilder addIntervalDS(String name, int dayPrecision,
                                    int fracecondsPrecision)
  {
    addToMap(name, ColumnImpl.newINTERVALDS(dbContext, name, dayPrecision,
                                            fracecondsPrecision));
    return this;
  }

  /**
   * Adds a DATE type column
   */

  public TableBuilder addDate(String name)
  {
    addToMap(name, ColumnImpl.newDATE(dbContext, name));
    return this;
  }

  /**
   * Adds TIMESTAMP type column with default precision
   */

  public TableBuilder addTimestamp(String name)
  {
    addToMap(name, ColumnImpl.newTIMESTAMP(dbContext, name));
    return this;
  }

  /**
   * Adds TIMESTAMP type column with the specified precision
   */

  public TableBuilder addTimestamp(String name, int fracsec_precision)
  {
    addToMap(name, ColumnImpl.newTIMESTAMP(dbContext, name,
                                           fracsec_precision));
    return this;
  }

  /**
   * Adds TIMESTAMP WITH TIME ZONE type column with default precision
   */

  public TableBuilder addTimestampTimezone(String name)
  {
    addToMap(name, ColumnImpl.newTIMESTAMPTZ(dbContext, name));
    return this;
  }

  /**
   * Adds TIMESTAMP WITH TIME ZONE type column with the specified precision
   */

  public TableBuilder addTimestampTimezone(String name, int fracsec_precision)
  {
    addToMap(name, ColumnImpl.newTIMESTAMPTZ(dbContext, name,
                                             fracsec_precision));
    return this;
  }

  /**
   * Adds TIMESTAMP WITH LOCAL TIME ZONE type column with default precision
   */

  public TableBuilder addTimestampLocalTimezone(String name)
  {
    addToMap(name, ColumnImpl.newTIMESTAMPLTZ(dbContext, name));
    return this;
  }

  /**
   * Adds TIMESTAMP WITH LOCAL TIME ZONE type column with the specified
   * precision
   *
   */

  public TableBuilder addTimestampLocalTimezone(String name,
                                                int fracsec_precision)
  {
    addToMap(name, ColumnImpl.newTIMESTAMPLTZ(dbContext, name,
                                              fracsec_precision));
    return this;
  }

  /**
   * Adds a BLOB type column
   */

  public TableBuilder addBlob(String name)
  {
    addToMap(name, ColumnImpl.newBLOB(dbContext, name));
    return this;
  }

  /**
   * Adds a CLOB type column
   */

  public TableBuilder addClob(String name)
  {
    // Every CLOB and NCLOB gets the fixed-width charset flag that was set when the builder was
    // constructed.
    addToMap(name, ColumnImpl.newCLOB(dbContext, name,
                                      clobsUseFixedWidthCharset));
    return this;
  }

  /**
   * Adds a NCLOB type column
   */

  public TableBuilder addNClob(String name)
  {
    addToMap(name, ColumnImpl.newNCLOB(dbContext, name,
                                       clobsUseFixedWidthCharset));
    return this;
  }

  /**
   * Adds a UROWID type column
   */

  public TableBuilder addURowID(String name)
  {
    addToMap(name, ColumnImpl.newURowID(dbContext, name));
    return this;
  }

  /**
   * Adds a ROWID type column
   */

  public TableBuilder addRowID(String name)
  {
    addToMap(name, ColumnImpl.newRowID(dbContext, name));
    return this;
  }

  /**
   * Creates a new ITable object as defined by the contents of this
   * TableBuilder
   */

  public ITable createTable()
  {
    // keyDefs is null until defineKey is called. TableImpl copies both the columns and the keys,
    // so later builder changes do not affect tables already created.
    return new TableImpl(dbContext, schema, name, mapColumns.values(), keyDefs);
  }
}
