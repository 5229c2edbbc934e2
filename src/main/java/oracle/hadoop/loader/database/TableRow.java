package oracle.hadoop.loader.database;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Enums;
import oracle.sql.CharacterSet;
import oracle.sql.Datum;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * This class encapsulates an row of data for a table in the database.
 */
public class TableRow {

  private static final Log LOG = LogFactory.getLog(TableRow.class);
  private static final byte[] EMPTY_BYTES = new byte[0];

  //----------------------------------------------------------------------------
  //
  // RowKey subclass
  //
  //----------------------------------------------------------------------------
  /**
   * A row key wrapper class for a row. It shares the column values and the
   * column storage of the row it was created from.
   */
  public static class RowKey implements Comparable<RowKey> {

    private final List<IColumn>      keyCols;
    private final DBColumn[]         rowDBColumns;
    private final byte[][]           rowColumnStorage;
    private final int[]              colIdxs;
    private final int                colCnt;

    /**
     * The key holds the row's own column and storage arrays, not copies, so it always reflects the
     * row's current values without being rebuilt; an empty key column list is rejected so that
     * every key has at least one column to compare.
     */
    private RowKey(List<IColumn> keyCols
                  ,TableRow      row
                  ,int[]         colIdxs) {
      if (keyCols.isEmpty())
        throw new IllegalArgumentException("keyCols is empty!");
      this.keyCols = keyCols;
      this.rowDBColumns = row.dbColumns;
      this.rowColumnStorage = row.columnStorage;
      this.colIdxs = colIdxs;
      this.colCnt = keyCols.size();
    }
    // ctor

    private int translateIdx(int idx) { return (null != colIdxs) ? colIdxs[idx] : idx; }

    private DBColumn getDBColumn(int idx) { return this.rowDBColumns[translateIdx(idx)]; }

    public Datum getDatumValue(int idx) throws UnsupportedOperationException {
      return this.rowDBColumns[translateIdx(idx)].getDatumValue();
    }

    public int getKeyColCnt() { return this.colCnt; }

    public List<IColumn> getColumns() { return Collections.unmodifiableList(this.keyCols); }

    public byte[] getSharedColumnStorage(int idx) {
      return this.rowColumnStorage[translateIdx(idx)];
    }

    /**
     * Unlike getSharedColumnStorage, this returns a copy, so callers may change the result without
     * touching the row; a SQL NULL column yields null.
     */
    public byte[] getColumnStorage(int idx) {
      byte[] data = this.rowColumnStorage[translateIdx(idx)];
      return (data == null) ? null : data.clone();
    }

    /**
     * An accessor for the RowKey column  value of the 'idx' element as a string.
     *
     * @param idx
     * @return A String object for this RowKey column, or null if the value
     * is SQL NULL.
     */
    public String getStringValue(int idx) { return getDBColumn(idx).getStringValue(); }

    /**
     * <pre>
     * This writable's implementation of unwrap() doesn't provide any
     * masking of transient values.
     * </pre>
     */
    public RowKeyWritable unwrap(RowKeyWritable wrapper) {
      if (null == wrapper)
        wrapper = new RowKeyWritable(this);
      else if (this.colCnt != wrapper.getColumnCnt())
        throw new IllegalArgumentException("column count numbers don't match");
      for (int i = 0; i < colCnt; i++) {
        // A NULL column is written as null even if storage still holds old bytes, so the writable
        // encodes it with the NULL indicator.
        wrapper.setBytes(i, this.getDBColumn(i).isNull() ? null : this.getSharedColumnStorage(i));
      }            // endfor
      return wrapper;
    }
    // unwrap

    boolean isNull(int idx) { return this.getDBColumn(idx).isNull(); }

    /**
     * <pre>
     * Compares two RowKey objects for ordering.  This method is typically
     * non-performant and should be avoided if possible in favor of the
     * RawComparator.
     *
     * If the keys have different number of columns then always throw an
     * exception.
     *
     * The columns are compared in order; once we find a mismatch, we return
     * the corresponding integer.
     * </pre>
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(RowKey rhs) {
      if (null == rhs)
        throw new NullPointerException();
      // Keys of different widths cannot be ordered, so this is reported as a type mismatch rather
      // than a result.
      if (this.colCnt != rhs.colCnt)
        throw new ClassCastException("Keys have different number of columns");
      int rc = 0;
      // The loop stops at the first column that differs; later columns only break ties.
      for (int i = 0; i < colCnt && rc == 0; i++) {
        rc = this.getDBColumn(i).compareTo(rhs.getDBColumn(i));
      }                        // endfor
      return rc;
    }                          // endcompareTo

  }

  //----------------------------------------------------------------------------
  //
  // TableRowWritable class
  //
  //----------------------------------------------------------------------------

  /**
   * A Writable for transporting the contents of a row.
   */
  public static class TableRowWritable extends BaseWritable {
    public TableRowWritable(ITable table) { super(table.getColumnCnt()); }

    public TableRowWritable() { super(); }
  }    // TableRowWritable

  //----------------------------------------------------------------------------
  //
  // RowKeyWritable class
  //
  //----------------------------------------------------------------------------
  /**
   * A Writable for transporting the contents of a row's Key. Transient
   * columns are not supported.
   */
  public static class RowKeyWritable extends BaseWritable {
    public RowKeyWritable(RowKey rowKey) { super(rowKey.colCnt); }

    // RowKeyWritable ctor

    public RowKeyWritable(IKey key) { super(key.getColumnCnt()); }

    public RowKeyWritable() { super(); }

    @Override
    public void setTransient(int idx) {
      throw new UnsupportedOperationException("RowKeyWritable.setTransient()");
    }

  }    // RowKeyWritable

  /**
   * <pre>
   * Class that compares RowKey objects faster then the RowKey compareTo() method.
   * This comparator is useful for situations where datum objects are
   * unavailable, such as during shuffle and sort phase of a job.  It can compare
   * RowKeyWritable objects without de-serializing them.
   * </pre>
   */
  public static class RowKeyWritableComparator implements
    RawComparator<RowKeyWritable> {

    /**
     * Buffers are reused across calls to avoid allocation per comparison, so one comparator
     * instance must not be shared between threads.
     */
    private final DataInputBuffer dib1 = new DataInputBuffer();
    private final DataInputBuffer dib2 = new DataInputBuffer();

    // RowKeyWritableComparator ctor

    /**
     * Compare two RowKeyWritable objects. NULL columns compare higher than
     * non-NULL columns.
     *
     * @param w1 the first object
     * @param w2 the second object
     * @return a negative, zero or positive value depending on the RowKey object contents
     *
     * @see org.apache.hadoop.io.RawComparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(RowKeyWritable w1, RowKeyWritable w2) {
      final int ncols = w1.getColumnCnt();
      // the following condition should never be true.
      if (ncols != w2.getColumnCnt())
        throw new RuntimeException(new OraLoaderException(OraLoaderException.CODE.INTERNAL
                                                         ,OraLoaderMessage.MSG.INTERNAL_ERROR
                                                         ,"Keys are not the same length"));
      int rc = 0;
      for (int i = 0; rc == 0 && i < ncols; i++) {
        final byte[] data1 = w1.getSharedBytes(i);
        final byte[] data2 = w2.getSharedBytes(i);
        // A null column sorts after any non-null column; two nulls are equal and move on to the
        // next column.
        if (null == data1) {
          rc = (null == data2) ? 0 : 1;
        }
        else if (null == data2)
          rc = -1;
        else
          rc = DBColumn.compareBytes(data1, data2);
      }            // endfor
      return rc;
    }             // endcompare

    /**
     * <pre>
     * Compare two serialized RowKeyWritable objects. NULL columns compare
     * higher than non-NULL columns.
     *
     * @param b1, an array byte[], row buffer 1.
     * @param s1, an integer, the start position b1 array
     * @param l1, an integer, the length of whole record in b1 array
     * @param b2, an array byte[], row buffer 2.
     * @param s2, an integer, the start position b2 array
     * @param l2, an interger, the length of whole record in b2 array.
     *
     * @return -1 , or 0, or 1 depending on the RowKey's columns' values.
     * </pre>
     *
     * @see org.apache.hadoop.io.RawComparator#compare(byte[], int, int,
     *      byte[], int, int)
     */
    public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
      // This reads the layout written by BaseWritable.write: a column count, then per column a
      // length (negative for NULL or transient) followed by that many bytes.
      try {
        dib1.reset(b1, s1, l1);
        dib2.reset(b2, s2, l2);

        int ncols = WritableUtils.readVInt(dib1);
        if (ncols != WritableUtils.readVInt(dib2))
          throw new IllegalArgumentException("Keys have different column counts");
        for (int col = 0; col < ncols; col++) {
          int len1 = WritableUtils.readVInt(dib1);
          int len2 = WritableUtils.readVInt(dib2);
          // Any negative length other than -1 (the transient marker -2) takes the non-null path
          // here, and the Math.min below then reads no bytes for it.
          if (len1 != BaseWritable.NULL_INDICATOR) {
            if (len2 == BaseWritable.NULL_INDICATOR) {
              return -1;
            }
            int ml = Math.min(len1, len2);
            // Bytes are compared as unsigned values, so 0x80 sorts above 0x7F.
            for (int i = 0; i < ml; i++) {
              int b1i = dib1.readUnsignedByte();
              int b2i = dib2.readUnsignedByte();
              if (b1i != b2i)
                return (b1i > b2i) ? 1 : -1;
            }
            // When one value is a prefix of the other, the shorter one sorts first, e.g. {1,2}
            // before {1,2,0}.
            if (len1 != len2)
              return (len1 > len2) ? 1 : -1;
          } else if (len2 != BaseWritable.NULL_INDICATOR)
            return 1;
        }                        // endfor
        return 0;    // equal
      } catch (IOException e) {
        // The buffers are in memory, so an IOException here can only come from truncated or
        // malformed input.
        throw new RuntimeException(e); // should never happen.
      }      // endtry
    }        // endcompare

  }    // RowKeyWritableComparator

  //----------------------------------------------------------------------------
  //
  // Instance variables and ctors
  //
  //----------------------------------------------------------------------------
  private final ITable         table;
  private final DBColumn[]     dbColumns;
  private final Map<String, Integer> mapByName;
  private final byte[][]       columnStorage;
  private final Map<String, RowKey>  rowKeys;
  private final DBContext            dbContext;
  private CharacterSet         srcClobCharSet;
  private CharacterSet         srcNClobCharSet;
  private boolean              needTranscodeClob = false;
  private boolean              needTranscodeNClob = false;

  TableRow(DBContext dbContext, ITable table, DBColumn[] dbColumns, Map<String, Integer> mapByName) {
    this.dbContext = dbContext;
    this.table = table;
    this.dbColumns = dbColumns;
    this.mapByName = mapByName;
    // Storage holds one slot per column; each slot points at that column's current Oracle bytes,
    // or null until set.
    this.columnStorage = new byte[dbColumns.length][];
    // Each table key becomes a RowKey bound to this row, so keys are built once and reused for
    // every value set into the row.
    Map<String, IKey> keys = table.getKeys();
    if (null == keys || keys.isEmpty()) {
      this.rowKeys = null;
    } else {
      this.rowKeys = new HashMap<String, RowKey>();
      for (Map.Entry<String, IKey> entry : keys.entrySet()) {
        final String keyName = entry.getKey();
        IKey keyDef = entry.getValue();
        int[] colIdxs = new int[keyDef.getColumnCnt()];
        int i = 0;
        for (IColumn column : keyDef.getColumns()) {
          Integer colIdx = mapByName.get(column.getName());
          // A key naming a column absent from the table fails here, when the row is built, rather
          // than later when the key is read.
          if (null == colIdx)
            throw new IllegalArgumentException(
              String.format("key \"%s\" reference a column \"%s\" that is not present in the table."
                           ,keyName
                           ,column.getName()));
          colIdxs[i++] = colIdx.intValue();
        }
        // endfor
        RowKey rowkey = new RowKey(keyDef.getColumns(), this, colIdxs);
        rowKeys.put(keyName, rowkey);
      }          // endfor
    }
    // endif
  }              // ctor

  //----------------------------------------------------------------------------
  //
  // Methods
  //
  //----------------------------------------------------------------------------

  public DBContext getDBContext() {
    return this.dbContext;
  }

  /**
   * Set an individual row field value. The only exceptions thrown from this
   * method will relate to the parsing error. i.e the data position and name in
   * the input is using for meaningful and user hidden error message.
   *
   * @param idx the column index
   * @param field the InputField instance that is containing the value of column,
   * and should be validated
   *
   * @exception oraLoaderException propagate the OraLoaderException
   * @return void
   */
  public void setColumnValue(int idx, InputField field) throws OraLoaderException {
    byte[] oraBytes = null;
    InputFieldDictionary.Entry entry = field.getDictionaryEntry();
    // A dictionary entry that already holds converted bytes skips parsing; otherwise the field is
    // parsed once and the result is cached in the entry for later rows that share it.
    if (null != entry && entry.hasOraBytes()) {
      oraBytes = entry.getOraBytes();
      this.dbColumns[idx].setValue(oraBytes);
    } else {
      DBColumn dbColumn = this.dbColumns[idx];
      /*
                * Validate the InputField and set dbColumn
                */
      dbColumn.parse(field);

      // Storage shares the column's byte array rather than copying it, so the next parse of this
      // column may change bytes already handed out.
      oraBytes = dbColumn.getSharedBytes();
      if (null != entry)
        entry.setOraBytes(oraBytes);
    }    // enfif
    this.columnStorage[idx] = oraBytes;
  }      // setvalue(col, field) throws oraLoaderException

  /**
   * Set an individual row field value. The only exceptions thrown from this
   * method will relate to the parsing error. i.e the data position and name in
   * the input is using for meaningful and user hidden error message.
   *
   * @param name column name
   * @param field the InputField instance that is containing the value of column,
   * and should be validated
   *
   * @exception oraLoaderException propagate the OraLoaderException
   *
   * @return void
   */
  public void setColumnValue(String name, InputField field) throws OraLoaderException {
    setColumnValue(getDBColumnIdx(name), field);
  }

  private void setColumnValue(int idx, AbstractInputRecord input) throws OraLoaderException
                                                                         ,InputFieldException {
    InputField field = input.get(idx);
    // A missing field is reported with the list of available field names to help the user match
    // input to columns.
    if (null == field) {
      throw new InputFieldException(
        OraLoaderMessage
         .getString(OraLoaderMessage.MSG.PARSE_ERROR_FIELD_NOT_IN_INPUT
                   ,this.dbColumns[idx].getFieldName()
                   ,getFieldListDescription(input.getAvailableFieldNames())));
    }    // endif
    setColumnValue(idx, field);
  }

  public void setColumnValues(AbstractInputRecord input) throws OraLoaderException
                                                               ,InputFieldException {
    for (int i = 0; i < this.dbColumns.length; i++) {
      setColumnValue(i, input);
    }
  }

  public void setColumnValues(AbstractInputRecord input, final int[] idxs) throws OraLoaderException
                                                                                  ,InputFieldException {
    // Only the listed columns are set; the others keep whatever values they held from earlier
    // rows.
    for (int idx : idxs) {
      setColumnValue(idx, input);
    }
  }

  private static String getFieldListDescription(List<String> names) {
    StringBuilder sb = new StringBuilder(10 * names.size()); // a guess
    boolean bFirst = true;
    for (String str : names) {
      if (bFirst)
        bFirst = false;
      else
        sb.append(", ");
      sb.append('"');
      sb.append(str);
      sb.append('"');
    }    // endfor
    return sb.toString();
  }

  private String[]                                   _fieldNames;

  public String[] getFieldNames() {
    // Field names are computed once and cached; a copy is returned so callers cannot change the
    // cache.
    if (null == _fieldNames) {
      int size = this.dbColumns.length;
      _fieldNames = new String[size];
      for (int i = 0; i < size; i++) {
        _fieldNames[i] = dbColumns[i].getFieldName();
      }
    }    // endif
    return _fieldNames.clone();
  }

  /**
   * Several columns can read the same input field, so each field name maps to a set of columns.
   */
  public Map<String, Set<IColumn>> getFieldColumnMap() {
    Map<String, Set<IColumn>> map = new HashMap<String, Set<IColumn>>(dbColumns.length); // a
                                                                                // guess

    for (DBColumn dbCol : this.dbColumns) {
      String fieldName = dbCol.getFieldName();
      Set<IColumn> set = map.get(fieldName);
      if (null == set) {
        set = new HashSet<IColumn>();
        map.put(fieldName, set);
      }
      set.add(dbCol.getColumn());
    }    // endfor
    return map;
  }

  public ITable getTable() { return this.table; }

  /**
   * Accessor for the byte[] data associated with the column.
   *
   * @param column name
   * @return A byte[] for this column, or null if the value is SQL NULL.
   */
  public byte[] getBytes(String name) { return getDBColumn(name).getBytes(); }

  /**
   * Sets the byte[] data associated with the column.
   *
   * @param column name
   * @param b byte[]
   * @return void
   */
  public void setBytes(String name, final byte[] b) { setBytes(getDBColumnIdx(name), b); }

  /**
   * Sets the byte[] data associated with the column. It doesn't copy the byte[] data.
   *
   * @param column name
   * @param b byte[]
   * @return void
   */
  public void setSharedBytes(String name, final byte[] b) { setSharedBytes(getDBColumnIdx(name), b); }

  /**
   * Sets the byte[] data associated with the column by its index.
   *
   * @param int, column index
   * @param b byte[]
   * @return void
   */
  public void setBytes(int idx, final byte[] b) { setSharedBytes(idx, DBColumn.copyBytes(b)); }

  /**
   * An expert and high performance call with possible bug potential:
   * Sets the byte[] data associated with the column by its index.<br/>
   * The byte[] data is not copied.
   *
   * @param int, column index
   * @param b byte[]
   * @return void
   */
  public void setSharedBytes(int idx, final byte[] b) {
    // The column takes the array as its value and storage is refreshed from the column, keeping
    // both in step.
    this.dbColumns[idx].setValue(b);
    this.columnStorage[idx] = this.dbColumns[idx].getSharedBytes();
  }

  /**
   * An expert call and very low level access to the column storage.<br/>
   * You need to read and examine the <a href='DbColumn.html'>DbColumn</a> class
   * to understand how the byte storage is organized.<br/>
   * This method is meant for low-level performance tuning. You should only use
   * this method if you are wiling to read, understand and replicate DbColumn's
   * internal logic for data transformation.
   *
   * @return byte[][].
   */
  public byte[][] getColumnStorage() { return this.columnStorage; }

  /**
   * An expert call and very low level access to the column storage.<br/>
   * read the {@code getColumnStorage} first.
   *
   * @return the length of column's byte array.
   */
  public int getColumnSize(int idx) { return (this.columnStorage[idx] == null) ? 0 : this.columnStorage[idx].length; }

  /**
   * An expert call and very low level access to the column storage.<br/>
   * read the {@code getColumnStorage} first.
   *
   * @return the length of column's byte array.
   */
  public int getColumnSize(String name) { return getColumnSize(getDBColumnIdx(name)); }

  public boolean isNull(String name) { return getDBColumn(name).isNull(); }

  public boolean isNull(int idx) { return this.dbColumns[idx].isNull(); }

  /*
   * Note: A general comment on performance of wrap and unwrap().<br/> The
   * performance of these calls is all important. This method is called for each
   * row output from the each MR record reader, sometimes several times.
   */

  /**
   * <pre>
   * Copies the contents of the passed in wrapper to this object. Transient
   * markers are ignored.  Simply does and setSharedBytes() for each column of the
   * wrapper's elements.
   * </pre>
   */
  public void wrap(TableRowWritable wrapper) {
    int sz = this.table.getColumnCnt();
    if (sz != wrapper.getColumnCnt())
      throw new IllegalArgumentException("column count numbers don't match");
    for (int i = 0; i < sz; i++) {
      this.dbColumns[i].setValue(wrapper.getSharedBytes(i));
      this.columnStorage[i] = this.dbColumns[i].getSharedBytes();
    }        // endfor
  }          // wrap

  /**
   * Creates a wrapper copy of this object
   */
  public TableRowWritable unwrap(TableRowWritable wrapper) {
    // A new wrapper is sized to the table; a reused one must match its column count exactly.
    int sz = this.table.getColumnCnt();
    if (null == wrapper)
      wrapper = new TableRowWritable(this.table);
    else if (wrapper.getColumnCnt() != sz)
      throw new IllegalArgumentException("column count numbers don't match");

    for (int i = 0; i < sz; i++) {
      wrapper.setSharedBytes(i, this.dbColumns[i].isNull() ? null : this.columnStorage[i]);
    }    // endfor
    return wrapper;
  }    // unwrap

  /**
   * Get the <a href=RowKey>RowKey</a> object for the key.
   *
   * @param keyName
   * @return the <a href=RowKey>RowKey</a>
   */
  public RowKey getRowKey(String keyName) {
    // A table without keys has no key map, so every lookup throws.
    if (null != rowKeys && rowKeys.containsKey(keyName))
      return this.rowKeys.get(keyName);
    throw new IllegalArgumentException("no RowKey found for this keyNames: " + keyName);
  }

  /**
   * An accessor for the column value of the column name as a 'java.lang.String'.
   *
   * @param colName
   * @return A String object for this column, or null if the value is SQL NULL.
   */
  public String getStringValue(String colName) { return getDBColumn(colName).getStringValue(); }

  public String getStringValue(int idx) { return this.dbColumns[idx].getStringValue(); }

  /**
   * An accessor for the column value of the column name as a 'byte' object.
   *
   * @param colName
   * @return A Byte object for this column, or null if the value is SQL NULL.
   */
  public Byte getByteValue(String colName) throws SQLException { return getDBColumn(colName).getByteValue(); }

  public Byte getByteValue(int idx) throws SQLException { return this.dbColumns[idx].getByteValue(); }

  /**
   * An accessor for the column value of the column name as a 'short' object.
   *
   * @param colName
   * @return A Short object for this column, or null if the value is SQL NULL.
   */
  public Short getShortValue(String colName) throws SQLException { return getDBColumn(colName).getShortValue(); }

  public Short getShortValue(int idx) throws SQLException { return this.dbColumns[idx].getShortValue(); }

  /**
   * An accessor for the column value of the column name as a 'java.lang.Integer'
   *
   * @param colName
   * @return An Integer object for this column, or null if the value is SQL
   * NULL.
   */
  public Integer getIntegerValue(String colName) throws SQLException { return getDBColumn(colName).getIntegerValue(); }

  public Integer getIntegerValue(int idx) throws SQLException { return this.dbColumns[idx].getIntegerValue(); }

  /**
   * An accessor for the column value of the column name as a 'java.lang.Long'
   * object.
   *
   * @param colName
   * @return A Long object for this column, or null if the value is SQL NULL.
   */
  public Long getLongValue(String colName) throws SQLException { return getDBColumn(colName).getLongValue(); }

  public Long getLongValue(int idx) throws SQLException { return this.dbColumns[idx].getLongValue(); }

  /**
   * An accessor for the column value of the column name as a 'java.lang.Float'
   * object.
   *
   * @param colName
   * @return A Float object for this column, or null if the value is SQL NULL.
   */
  public Float getFloatValue(String colName) throws SQLException { return getDBColumn(colName).getFloatValue(); }

  public Float getFloatValue(int idx) throws SQLException { return this.dbColumns[idx].getFloatValue(); }

  /**
   * An accessor for the column value of the column name as a 'java.lang.Double'
   * object.
   *
   * @param colName
   * @return A Double object for this column, or null if the value is SQL NULL.
   */
  public Double getDoubleValue(String colName) throws SQLException { return getDBColumn(colName).getDoubleValue(); }

  public Double getDoubleValue(int idx) throws SQLException { return this.dbColumns[idx].getDoubleValue(); }

  /**
   * An accessor for the column value of the column name as a
   * java.math.BigDecimal object.
   *
   * @param colName
   * @return A BigDecimal object for this column, or null if the value is SQL
   * NULL.
   */
  public BigDecimal getBigDecimalValue(String colName) throws SQLException { return getDBColumn(colName).getBigDecimalValue(); }

  public BigDecimal getBigDecimalValue(int idx) throws SQLException { return this.dbColumns[idx].getBigDecimalValue(); }

  /**
   * An accessor for the column value of the column name as a 'java.sql.Date'
   * object.
   *
   * @param colName
   * @return a Date object for this column
   */
  public Date getDateValue(String colName) { return getDBColumn(colName).getDateValue(); }

  public Date getDateValue(int idx) { return this.dbColumns[idx].getDateValue(); }

  /**
   * An accessor for the column value of the column name as a 'java.sql.Timestamp'
   * object.
   *
   * @param colName
   * @param cal Calendar used for the time zone of the in-database timestamp
   * data.
   * @return a Timestamp object for this column
   */
  public Timestamp getTimestampValue(String colName, Calendar cal) throws SQLException { return getDBColumn(colName).getTimestampValue(cal); }

  public Timestamp getTimestampValue(String colName) throws SQLException { return getDBColumn(colName).getTimestampValue(); }

  public Timestamp getTimestampValue(int idx, Calendar cal) throws SQLException { return this.dbColumns[idx].getTimestampValue(cal); }

  public Timestamp getTimestampValue(int idx) throws SQLException { return this.dbColumns[idx].getTimestampValue(); }

  /**
   * An accessor for the column value of the column name as a 'Datum' Subtype.
   *
   * @param colName
   * @return A Datum subtype for this colName, or null if the value is SQL NULL.
   */
  public Datum getDatumValue(String colName) throws UnsupportedOperationException {
    return getDBColumn(colName).getDatumValue();
  }

  //----------------------------------------------------------------------------
  // Static methods
  //----------------------------------------------------------------------------
  /**
   * A central location for the conditions that invalidate a column from being
   * part of a row key.
   *
   * @param column
   * @return
   */
  public static boolean isValidKeyColumn(IColumn column) {
    // Timestamps with time zone, unsupported types and LOBs cannot be part of a row key.
    Enums.COL_TYPE type = Enums.COL_TYPE.getType(column.getDataType());
    return type != Enums.COL_TYPE.TIMESTAMPTZ
        && type != Enums.COL_TYPE.UNSUPPORTED
        && !column.isLobType();
  }

  //------------------------------------------------------------------------
  // Private methods
  //------------------------------------------------------------------------
  private int getDBColumnIdx(String colName)
  {
    Integer idx = this.mapByName.get(colName);
    if (null == idx)
      throw new IllegalArgumentException("column " + colName + " not found in table");
    return idx;
  }

  private DBColumn getDBColumn(String colName) { return this.dbColumns[getDBColumnIdx(colName)]; }

  //----------------------------------------------------------------------------
  //
  // Implementation classes
  //
  //----------------------------------------------------------------------------

  /**
   * Base class that implements a Writable wrapper for the Oracle Data Types.<br/>
   * <b>This is the base class for Tabular Wrappers.</b><br/>
   * RowKeyWritable and TableRowWritable. Supports Oracle
   * data types only.<br/>
   * These writables store the column data of a row or of a row's Key.
   */
  abstract static class BaseWritable implements Writable {
    private byte[][] columnBytes;
    private BitSet   isTransient;
    private int      ncols;

    // used to distinguish between binary representations of
    // NULL and "transient" values:
    final static int NULL_INDICATOR        = -1;
    /**
     * Both indicators are negative so that they never clash with a real byte length, which is zero
     * or more.
     */
    final static int TRANSIENT_INDICATOR   = -2;
    private final static int HASH_CONSTANT = 23;
    private final static int HASH_TOTAL    = 31;

    /** ctor needed for readFields */
    protected BaseWritable() {
    }

    /** This ctor will be used for read/write operations */
    protected BaseWritable(int sz) {
      this.ncols = sz;
      this.columnBytes = new byte[this.ncols][];
      // Every column starts as null and not transient.
      this.isTransient = new BitSet(this.ncols);
    }

    /**
     * Get the number of columns.
     *
     * @return number of columns
     */
    public int getColumnCnt() { return this.ncols; }

    /**
     * Copies the specified byte[] into the Writable.
     *
     * @param b the byte array to associate with the Writable.
     * @return void
     */
    public void setBytes(int idx, final byte[] b) { this.columnBytes[idx] = DBColumn.copyBytes(b); }

    /**
     * Associates the given byte[] with this Writable. This is useful if the byte
     * array is created by another Writable, in which case it is not necessary to
     * copy the contents. It also should not be called on a Writable after it is
     * wrapped by this Writable.
     *
     * @param b the byte array to associate with this Writable.
     * @return void
     */
    public void setSharedBytes(int idx, final byte[] b) {
      this.columnBytes[idx] = b;
    }

    /**
     * Associates the given byte buffer the with this Writable. The byte buffer
     * it will be copied into a new byte array.
     *
     * @param b the byte array to associate with this Writable.
     * @return void
     */
    public void setBytes(int idx, final ByteBuffer b) {
      byte[] data = null;
      if (null != b) {
        // The copy starts at the buffer's current position and takes limit() bytes, so a buffer
        // whose position is not zero will underflow.
        data = new byte[b.limit()];
        b.get(data);
      }
      setSharedBytes(idx, data);
    }

    /**
     * Sets this column as transient. This <b>cannot be undone</b> for now.
     *
     * @param idx the column index to be marked transient.
     */
    public void setTransient(int idx) { this.isTransient.set(idx); }

    /**
     * Returns a new byte[] copy of the column's data.
     *
     * @return a new byte[] copy (must not be mutated).
     */
    public byte[] getBytes(int idx) { return DBColumn.copyBytes(this.columnBytes[idx]); }

    /**
     * Returns the instance byte[] of the column's data.
     * Typically used when this Writable is wrapped by another Writable. Caution -- this buffer <i>must not be mutated</i>.
     *
     * @return a reference to the inner byte array (should not be changed)
     */
    public byte[] getSharedBytes(int idx) { return this.columnBytes[idx]; }

    public boolean isTransient(int idx) { return this.isTransient.get(idx); }

    /**
     * Serializes the column count followed by each column's length and bytes.
     *
     * @param out the {@code DataOutput} to serialize this object into.
     */
    @Override
    public void write(DataOutput out) throws IOException {
      WritableUtils.writeVInt(out, this.ncols);
      for (int i = 0; i < this.ncols; i++) {
        // Transient wins over the data: a transient column writes only its marker, even if bytes
        // are set.
        if (isTransient.get(i))
          WritableUtils.writeVInt(out, TRANSIENT_INDICATOR);
        else if (null == columnBytes[i])
          WritableUtils.writeVInt(out, NULL_INDICATOR);
        else {
          WritableUtils.writeVInt(out, columnBytes[i].length);
          out.write(columnBytes[i]);
        }    // endif
      }      // endfor
    }        // endwrite

    /**
     * De-serializes the format written by {@code write}.
     *
     * @param in the {@code DataInput} to de-serialize this object from.
     */
    @Override
    public void readFields(DataInput in) throws IOException {
      final int n = WritableUtils.readVInt(in);

      // Arrays are reallocated only when the column count changes, so a reused instance keeps its
      // arrays; every slot is overwritten below.
      if (n != this.ncols) {
        this.ncols = n;
        this.columnBytes = new byte[this.ncols][];
        this.isTransient = new BitSet(this.ncols);
      }

      for (int i = 0; i < n; i++) {
        final int len = WritableUtils.readVInt(in);
        // This clears the transient bit left from an earlier record as well as setting it for this
        // one.
        isTransient.set(i, len == TRANSIENT_INDICATOR);
        if (len < 0) // NULL or transient
          this.columnBytes[i] = null;
        else if (len == 0)
          this.columnBytes[i] = EMPTY_BYTES;
        else {
          byte[] bytes = new byte[len];
          in.readFully(bytes);
          this.columnBytes[i] = bytes;
        }      // endif
      }        // endfor n
    }          // readFields

    /**
     * Compares the specified object for equality with <i>this</i> Writable. An
     * object is only considered equal to another instance of
     * {@code BaseWritable} having exactly the same number of columns, and
     * columns elements equal to <i>this</i> Writable (the transient fields are
     * not part of equals).
     *
     * @param obj the reference object with which to compare.
     * @see Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      else if (!(obj instanceof BaseWritable)) {
        return false;
      }
      BaseWritable rhs = (BaseWritable)obj;
      if (this.ncols != rhs.ncols)
        return false;

      for (int i = 0; i < this.ncols; i++) {
        byte[] data1 = this.columnBytes[i];
        byte[] data2 = rhs.columnBytes[i];
        // Arrays.equals treats two nulls as equal, so matching NULL columns compare equal.
        if (!Arrays.equals(data1, data2))
          return false;
      }      // endifs
      return true;
    }        // equals

    /**
     * A hash Code that is consistent with {@code equals}: if two Writables return
     * {@code true} for {@code equals} they will have the same value for
     * {@code hashCode}.
     *
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
      int result = HASH_TOTAL;
      for (int i = 0; i < this.ncols; i++) {
        // Arrays.hashCode returns 0 for null, so NULL columns still add to the hash; e.g. one null
        // column gives 23*31+0 = 713.
        result = HASH_CONSTANT * result + Arrays.hashCode(this.columnBytes[i]);
      }
      return result;
    }        // hashCode()
  }          // BaseWritable
}            // class TableRow
