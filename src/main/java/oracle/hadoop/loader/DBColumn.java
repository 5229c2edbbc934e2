package oracle.hadoop.loader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.sql.Datum;
import oracle.sql.NUMBER;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Abstract base class for an Oracle database column.  
 */
abstract class DBColumn implements Writable
{

  /**
   * Parsed value of column
   */
  protected Datum value; // not NLS-specific
  
  /**
   * Null indicator
   */
  protected boolean nind;
  
  /**
   * Apache commons logging
   */
  static final Log LOG = LogFactory.getLog(DBColumn.class);

  /**
   * Create a new typed column object to match the supplied metadata column
   */
  static DBColumn newDBColumn(Column targetColumn)
  {
    // The type number selects the subclass from CLASSES; an unregistered type throws
    // IllegalArgumentException.
    int type = targetColumn.getColumnType().getDatabaseTypeNum();
    Class clz = CLASSES.get(type);

    if (clz == null)
      throw new IllegalArgumentException(
              "Could not find class for type " + type);

    // The subclass needs a no-argument constructor for ReflectionUtils.
    DBColumn ret = (DBColumn)ReflectionUtils.newInstance(clz, null);
    ret.setMetadata(targetColumn);
    return ret;
  }

  /**
   * Create a new typed column object from serialized data
   */
  static DBColumn newDBColumn(DataInput in) throws IOException
  {
    // Reads the type short that write emits first; readFields then consumes the rest of the
    // record.
    int type = in.readShort();
    Class clz = CLASSES.get(type);

    if (clz == null)
      throw new IllegalArgumentException(
              "Could not find class for type " + type);

    DBColumn ret = (DBColumn)ReflectionUtils.newInstance(clz, null);
    ret.readFields(in);
    return ret;
  }

  private static DatatypeFactory s_datatypeFactory = null;

  private static XMLGregorianCalendar s_defaultCalendar = null;

  private final static Object s_factoryLock = new Object();

  static final byte[] EMPTY_BYTES = new byte[0];

  static final String EMPTY_STRING = "";

  static final int ONE_BILLION = 1000000000;

  /**
   * Index is the digit count: entry n is the largest n-digit value, for example index 3 is 999.
   */
  static final int[] MAX_VALUE_BY_PRECISION = {0, 9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999};

  /**
   * Type number to subclass registry used by both newDBColumn factories; a new column type must be
   * registered here.
   */
  private final static Map<Integer, Class<? extends DBColumn>> CLASSES = 
                         new ConcurrentHashMap<Integer, Class<? extends DBColumn>>();

  static
  {
    CLASSES.put(Enums.COL_TYPE.BINARY_DOUBLE.getDatabaseTypeNum(), BinaryDoubleColumn.class);
    CLASSES.put(Enums.COL_TYPE.BINARY_FLOAT.getDatabaseTypeNum(), BinaryFloatColumn.class);
    CLASSES.put(Enums.COL_TYPE.NUMBER.getDatabaseTypeNum(), NumberColumn.class);
    CLASSES.put(Enums.COL_TYPE.CHAR.getDatabaseTypeNum(), CharColumn.class);
    CLASSES.put(Enums.COL_TYPE.VARCHAR2.getDatabaseTypeNum(), VarcharColumn.class);
    CLASSES.put(Enums.COL_TYPE.DATE.getDatabaseTypeNum(), DateColumn.class);
    CLASSES.put(Enums.COL_TYPE.TIMESTAMP.getDatabaseTypeNum(), TimestampColumn.class);
    CLASSES.put(Enums.COL_TYPE.TIMESTAMPTZ.getDatabaseTypeNum(), TimestampTZColumn.class);
    CLASSES.put(Enums.COL_TYPE.TIMESTAMPLTZ.getDatabaseTypeNum(), TimestampLTZColumn.class);
    CLASSES.put(Enums.COL_TYPE.INTERVALYM.getDatabaseTypeNum(), IntervalYMColumn.class);
    CLASSES.put(Enums.COL_TYPE.INTERVALDS.getDatabaseTypeNum(), IntervalDSColumn.class);
    CLASSES.put(Enums.COL_TYPE.RAW.getDatabaseTypeNum(), RawColumn.class);
  }

  final void setColumnMetadata(Column mdc) throws OraLoaderException
  {
    // Rejects metadata for a different column type before the subclass applies it.
    if (mdc.getColumnType().getDatabaseTypeNum() != getType())
      throw new OraLoaderException(
              OraLoaderException.CODE.INTERNAL,
              OraLoaderMessage.MSG.INTERNAL_ERROR,
              "column type != column metadata type " + getType() + " != "
              + mdc.getColumnType().getDatabaseTypeNum());

    setMetadata(mdc);
  }

  protected abstract void setMetadata(Column mdc);

  /**
   * Returns true if column value is NULL.
   */
  boolean isNull()
  {
    return nind;
  }

  /**
   * Returns column type.
   */
  abstract int getType();

  /**
   * Returns the column length.
   */
  long getLength()
  {
    // NULL has length 0 whatever the datum still holds.
    if (nind)
      return 0L;
    else
    {
      return value.getLength();
    }
  }

  /**
   * Returns associated column data as a new byte array
   */
  byte[] getBytes()
  {
    return value.getBytes();
  }

  /**
   * Returns the datum object, don't touch
   */
  Datum getDatum()
  {
    return value;
  }

  /**
   * Parse the input field, and store the value.
   * @param dfield input field
   * @param nlsContext NLSContext handle
   * @throws OraLoaderException
   */
  abstract void parse(InputField dfield, NLSContext nlsContext)
    throws OraLoaderException;

  /**
   * Writes this DBcolumn to the output steam.
   *
   * @param out output stream to write the type, null indicator and data to.
   */
  public void write(DataOutput out) throws IOException
  {
    // Layout: type short, null byte (1 is NULL, 0 is not), then for non-null a length short and
    // the datum bytes. readFields expects this layout after the type.
    out.writeShort(getType());
    if (nind)
      out.writeByte(1);
    else
    {
      out.writeByte(0);
      byte[] data = value.shareBytes();
      // writeShort keeps only the low 16 bits, so the length must fit a short for readFields to
      // read it back.
      out.writeShort(data.length);
      out.write(data);
    }
  }

  /**
   * Return Hadoop DBColumn serialization size compatible with write
   * @return size = 1 + 2, plus 2 + datum length if not null
   */
  public long getSerializationSize()
  {
    // Both divisions give byte counts, 1 and 2. For example, a non-null 8-byte datum gives 1 + 2 +
    // 2 + 8 = 13.
    long size = Byte.SIZE/Byte.SIZE +          // nind
                Short.SIZE/Byte.SIZE;          // size of type
    if (!nind)
      size += Short.SIZE/Byte.SIZE +          // length of datum
              value.getLength();
    return size;
  }

  /**
   *
   * @param in DataInput
   * @throws IOException
   */
  public void readFields(DataInput in) throws IOException
  {
    byte ind = in.readByte();
    nind = (ind != 0);
    // Only 0 and 1 are valid null bytes.
    if (nind && ind != 1)
      throw new IOException("nind encoding error");
    byte data[] = EMPTY_BYTES;
    if (!nind)
    {
      // Length is read as a signed short, so it must stay below 32768.
      data = new byte[in.readShort()];
      in.readFully(data);
    }
    // A NULL column gets an empty byte array as its datum.
    value.setShareBytes(data);
  }

  /**
   * Compares types first, and then value.
   * @param o Object to be compared with
   */
  public int compareTo(Object o)
  {
    DBColumn other = (DBColumn)o;
    // compare the classes
    if (getType() != other.getType())
      throw new ClassCastException("Columns are not the same type");
    // NULL sorts after every non-null value. Non-null values compare as unsigned bytes.
    if (nind)
      return other.nind ? 0 : 1;
    else
      return other.nind ? -1 :
             compareBytes(value.shareBytes(), other.value.shareBytes());
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;

    if (!(obj instanceof DBColumn))
      return false;

    DBColumn other = (DBColumn)obj;
    if (getType() != other.getType())
      return false;
    // Two NULLs are equal whatever their datums hold; a NULL never equals a non-null.
    if (!nind && !other.nind)
      return this.value.equals(other.value);
    else
      return nind == other.nind;
  }

  /**
   * Return a String representation of this column.
   */
  public abstract String getStringValue(NLSContext nlsContext);

  /**
   * Returns a user-defined hash code
   */
  @Override
  public int hashCode()
  {
    // Seeded with the type, so equal bytes of different types usually hash apart. A NULL hashes
    // the same whatever its stale datum holds, which keeps it consistent with equals.
    int result = CONSTANT * TOTAL + getType();
    if (isNull())
      return CONSTANT * result;
    result = CONSTANT * result + 1;
    byte[] data = value.shareBytes();
    for (int j = 0; j < data.length; j++)
      result = CONSTANT * result + data[j];
    return result;
  }

  String numberToString(InputField itm) throws OraLoaderException
  {
    byte[] data;
    try
    {
      switch (itm.getType())
      {
        case NULL:
          return EMPTY_STRING;
        case BYTE:
        case SHORT:
        case INTEGER:
        case LONG:
          // All integer kinds go through long; the result is checked with NUMBER.isValid below.
          data = NUMBER.toBytes(itm.getNumber().longValue());
          break;
        case FLOAT:
          data = NUMBER.toBytes(itm.getFloat().floatValue());
          break;
        case DOUBLE:
          data = NUMBER.toBytes(itm.getDouble().doubleValue());
          break;
        case BOOLEAN:
          data = NUMBER.toBytes(itm.getBoolean().booleanValue());
          break;
        default:
        {
          String msg = "numberToString "
                       + " unsupported input type " + itm.getValue().getClass();
          LOG.error(msg);
          throw new OraLoaderException(
            OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
            OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
            "numberToString", itm.getValue().getClass());
        }
      }
    }
    catch (Exception ex)
    {
      // Every failure, including the unsupported-type exception above, ends up as PARSE_ERROR with
      // the invalid-number message.
      throw new OraLoaderException(
        OraLoaderException.CODE.PARSE_ERROR,
        ex, OraLoaderMessage.MSG.PARSE_ERROR_INVALID_NUMBER);
    }

    if (!NUMBER.isValid(data))
      throw new OraLoaderException(
        OraLoaderException.CODE.PARSE_ERROR,
        OraLoaderMessage.MSG.PARSE_ERROR_INVALID_NUMBER);

    return NUMBER.toString(data);
  }

  /**
   * Compare two arrays of bytes.
   * @return 0 if they are equal, -1 if left is smaller, and 1 if left is 
   * greater than right.
   */
  int compareBytes(byte[] left, byte[] right)
  {
    int sizeLeft = left.length;
    int sizeRight = right.length;
    int sizeToBeUsed = Math.min(sizeLeft, sizeRight);

    // Bytes compare as unsigned. When one array is a prefix of the other, the shorter one is
    // smaller.
    for (int ctr = 0; ctr < sizeToBeUsed; ctr++)
    {
      int leftByte = left[ctr] & 0xFF;
      int rightByte = right[ctr] & 0xFF;
      if (leftByte == rightByte)
        continue;
      else if (leftByte < rightByte)
        return -1;
      else
        return 1;
    }

    if (sizeLeft == sizeRight)
      return 0;
    else if (sizeLeft > sizeRight)
      return 1;
    else
      return -1;
  }

  /**
   * Sets the data value of this column.
   * @param data byte[] raw data from the input field.
   */
  void setBytes(byte[] data)
  {
    // An empty array means NULL, and the datum keeps its old bytes.
    if (data.length == 0)
    {
      nind = true;
    }
    else
    {
      nind = false;
      value.setBytes(data);
    }
  }

  void setShareBytes(byte[] data)
  {
    if (data.length == 0)
    {
      nind = true;
    }
    else
    {
      nind = false;
      value.setShareBytes(data);
    }
  }

  /**
   * Returns the DatatypeFactory.
   */
  protected DatatypeFactory getDatatypeFactory() throws OraLoaderException
  {
    // Double-checked lazy initialization under s_factoryLock. The default calendar is the current
    // month at day 1, 00:00:00.0; it fills fields that parsed timestamps leave undefined.
    if (s_datatypeFactory == null)
    {
      synchronized (s_factoryLock)
      {
        if (s_datatypeFactory == null)
        {
          try
          {
            s_datatypeFactory = DatatypeFactory.newInstance();
            s_defaultCalendar = s_datatypeFactory.newXMLGregorianCalendar(
              new GregorianCalendar());
            s_defaultCalendar.setDay(1);
            s_defaultCalendar.setHour(0);
            s_defaultCalendar.setMinute(0);
            s_defaultCalendar.setSecond(0);
            s_defaultCalendar.setFractionalSecond(BigDecimal.ZERO);
          }
          catch (DatatypeConfigurationException ex)
          {
            throw new OraLoaderException(
              OraLoaderException.CODE.INTERNAL, ex,
              OraLoaderMessage.MSG.INTERNAL_ERROR,
              "error creating DatatypeFactory instance");
          }
        }
      }
    }

    return s_datatypeFactory;
  }

  /**
   * Converts a JDBC timestamp to XMLGregorianCalendar type dateTime.
   *
   * @param timestamp The timestamp to be converted.
   */
  protected String jdbcTimestampToXMLdateTime(String timestamp)
  {
    String ret = timestamp;

    // Only strings longer than a bare date (yyyy-mm-dd, 10 characters) get the date/time space
    // replaced. For example, "2000-01-02 03:04:05" becomes "2000-01-02T03:04:05".
    if (timestamp.length() > 10)
    {
      int index = timestamp.indexOf(' ');
      if (index != -1)
      {
        StringBuffer tmp = new StringBuffer(timestamp);
        tmp.setCharAt(index, 'T');
        ret = tmp.toString();
      }
    }

    return ret;
  }

  /**
   * Parses a string in timestamp format to generate a <code>Calendar</code> 
   * object. If the rounded fraction of second reaches a full second, the 
   * result is moved on by one second. If a fraction of second is included, 
   * then can set fractional second value as nanoseconds in 
   * <code>fractionalNanos</code> after rounding to the given 
   * <code>fractionalPrecision</code>.
   *
   * @param timestamp XML representation of <code>dateTime</code>.
   * @param timeZone Time zone for this <code>dateTime</code>.
   * @param fractionalPrecision Fractional second digits used to round fractional second.
   * @param fractionalNanos Single dimensional array to return the fractional second as 
   *                        nanoseconds.
   */
  protected GregorianCalendar parseTimestamp(String timestamp,
                              TimeZone timeZone, int fractionalPrecision, int[] fractionalNanos) 
                              throws OraLoaderException
  {
    XMLGregorianCalendar xmlCalendar;
    // Parsing shares the one factory, so it is serialized on the same lock used to create it.
    synchronized (s_factoryLock)
    {
      xmlCalendar = getDatatypeFactory().newXMLGregorianCalendar(
                                          timestamp);
    }
    // Set the fractional nanoseconds
    if ((fractionalNanos != null) && (fractionalNanos.length != 0) && 
                 (fractionalPrecision >= 0 && fractionalPrecision < S_MATHCTX.length))
    {
      BigDecimal fractionalSecond = xmlCalendar.getFractionalSecond();
      if (fractionalSecond != null)
      {
        // Adding 1 keeps leading zeros inside the rounding precision. For example, 0.1234567 at
        // precision 3 becomes 1.123, then 1123000000, then 123000000 nanoseconds. A fraction of
        // 0.9996 rounds to 2.000, which gives exactly ONE_BILLION.
        fractionalNanos[0] = 
        // round
        fractionalSecond.add(BigDecimal.ONE).round(S_MATHCTX[fractionalPrecision]) 
        // move to nanosecond place
        .movePointRight(9) 
        // get the integer
        .intValueExact() 
        // remove the leading 1
        - ONE_BILLION;
      }
      else
        fractionalNanos[0] = 0;
    }
    // 
    // set fractionalSecond to null so that toGregorianCalendar()
    // does not interpret the fractionalSecond field.
    //
    xmlCalendar.setFractionalSecond(null);
    // A timestamp without its own zone uses timeZone. s_defaultCalendar is only set after
    // getDatatypeFactory has run, which parseTimestamp always does first.
    GregorianCalendar cal = xmlCalendar.toGregorianCalendar(
                                // If the timestamp does NOT include a timezone 
      
      (xmlCalendar.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) ? 
                                   // - use input time zone
                                   timeZone : 
                                   // Else use default timezone.
        null, null, s_defaultCalendar);
    // rounding carried the fraction over to a full second
    if ((fractionalNanos != null) && (fractionalNanos[0] == ONE_BILLION))
    {
      // Carries the full second produced by rounding into the calendar.
      cal.add(java.util.Calendar.SECOND, 1);
      fractionalNanos[0] = 0;
    }
    //
    // Dates falling in the 10 day gap between 4 October 1582 and
    // 15 October 1582 are moved to 15 October 1582.
    //

    if ((cal.get(cal.YEAR) == 1582) && (cal.get(cal.MONTH) == cal.OCTOBER))
    {
      // Days 5 to 14 of October 1582 fall in the Julian-to-Gregorian cutover gap.
      final int whichDay = cal.get(cal.DAY_OF_MONTH);
      if ((whichDay > 4) 
        && (whichDay < 15))
      {
        cal.set(cal.DAY_OF_MONTH, 15);
      }
    }
    return cal;
  }

  private static final int CONSTANT = 19;

  /**
   * Fixed seed used by hashCode; changing it changes every hash.
   */
  private static final int TOTAL = CONSTANT + 28;

  /**
   * Entry n rounds to n + 1 significant digits, which fits the leading 1 added in parseTimestamp
   * plus n fraction digits. Valid precisions are therefore 0 to 9.
   */
  protected static final MathContext[] S_MATHCTX = {
    new MathContext(1), new MathContext(2), new MathContext(3),
    new MathContext(4), new MathContext(5), new MathContext(6),
    new MathContext(7), new MathContext(8), new MathContext(9),
    new MathContext(10)};
}
