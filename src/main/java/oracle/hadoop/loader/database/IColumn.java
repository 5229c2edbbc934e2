package oracle.hadoop.loader.database;

public interface IColumn
{
  /**
   * Name of this column.
   */
  public String getName();

  /**
   * Data type of this column.
   */
  public int getDataType();

  /**
   * Size of values in this column.
   */
  public int getLength();

  /**
   * Get the Oracle character set ID for this column.
   */
  public int getCharsetId();

  /**
   * Get the Oracle character form for this column.
   */
  public int getCharsetForm();

  /**
   * Get the maximum length in characters for this column.
   */
  public int getCharLength();

  /**
   * If this is a DECIMAL or NUMBER, the precision of the column.
   */
  public int getPrecision();

  /**
   * If this is a DECIMAL or NUMBER, the scale of the column.
   */
  public int getScale();

  /**
   * True if this column is a number type.
   */
  public boolean isNumberType();

  /**
   * True if this column is a character type.
   */
  public boolean isCharacterType();

  /**
   * True if this column is a binary type.
   */
  public boolean isBinaryType();

  /**
   * True if this column is a date/time type.
   */
  public boolean isDateTimeType();

  /**
   * True if this column is an interval type.
   */
  public boolean isIntervalType();

  /**
   * True if this column is a large object (LOB) type.
   */
  public boolean isLobType();
}
