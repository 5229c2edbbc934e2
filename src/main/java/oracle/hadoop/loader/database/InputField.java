package oracle.hadoop.loader.database;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;

import oracle.hadoop.loader.messages.OraLoaderMessage;

import org.apache.avro.generic.GenericData;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.UTF8;

/**
 * InputField is a container for an input field.
 */
public class InputField
{
  /**
   * A new field holds null with type NULL and has no dictionary entry.
   */
  public InputField()
  {
  }

  /**
   * The type tag tells callers which getter will cast without a ClassCastException.
   */
  public enum TYPE
  {
    NULL,      // Java null
    BOOLEAN,   // Java Boolean
    BYTE,      // Java Byte
    SHORT,     // Java Short
    INTEGER,   // Java Integer
    LONG,      // Java Long
    FLOAT,     // Java Float
    DOUBLE,    // Java Double
    BIGDECIMAL, // java.math.BigDecimal
    STRING,    // Java String or CharSequence
    TEXT ,     // Hadoop Text
    BYTES,     // Java byte[], ByteBuffer, or Avro Fixed
    DATE,      // java.sql.Date
    TIMESTAMP, // java.sql.Timestamp
    ERROR      //Fields with errors
  };

  private Object value = null;
  private TYPE   type = TYPE.NULL;

  private InputFieldDictionary.Entry dictEntry = null;

  /**
   * Set the value.
   * @param v the value.
   * @param t the type of the value
   */
  private void _set(Object v, TYPE t)
  {
    value = v;
    type = t;
    // Any change of value drops the dictionary entry, so a cached database encoding never outlives
    // the value it was computed from.
    dictEntry = null;
  }

  /**
   * Set the value and type from a a different InputField object.
   * @param field an InputField object with the new value.
   */
  public void set(InputField field)
  {
    _set(field.value, field.type);
    // Runs after _set so the source's entry is shared rather than cleared; both fields then see
    // the same cached bytes.
    dictEntry = field.dictEntry;
  }

  /**
   * Set the value to null.
   */
  public void setNull()
  {
    _set(null, TYPE.NULL);
  }

  /**
   * Set the value from a Hadoop Text object.
   * @param text the Text object.
   */
  public void setText(Text text)
  {
    if (null == text)
      setNull();
    else
      _set(text, TYPE.TEXT);
  }

  /**
   * Set the value from a CharSequence object.
   * @param cs the CharSequence object.
   */
  public void setString(CharSequence cs)
  {
    if (null == cs)
      setNull();
    else
      _set(cs.toString(), TYPE.STRING);
  }

  /**
   * Set the value from a Hadoop UTF8 object.
   * @param utf8 The UTF8 object
   */
  public void setString(UTF8 utf8)
  {
    if (null == utf8)
      setNull();
    else
      _set(utf8.toString(), TYPE.STRING);
  }

  /**
   * Set the value from an Avro EnumSymbol object.
   * @param esym The EnumSymbol object
   */
  public void setString(GenericData.EnumSymbol esym)
  {
    if (null == esym)
      setNull();
    else
      _set(esym.toString(), TYPE.STRING);
  }

  /**
   * Set the value from a Character object.
   * @param ch a Character object
   */
  public void setString(Character ch)
  {
    if (null == ch)
      setNull();
    else
      _set(ch.toString(), TYPE.STRING);
  }

  /**
   * Set the value from a Boolean object.
   * @param b the Boolean object
   */
  public void setBoolean(Boolean b)
  {
    if (null == b)
      setNull();
    else
      _set(b, TYPE.BOOLEAN);
  }

  /**
   * Set the value from a Byte object.
   * @param b a Byte object
   */
  public void setByte(Byte b)
  {
    if (null == b)
      setNull();
    else
      _set(b, TYPE.BYTE);
  }

  /**
   * Set the value from a Short object.
   * @param i the Short object.
   */
  public void setShort(Short i)
  {
    if (null == i)
      setNull();
    else
      _set(i, TYPE.SHORT);
  }

  /**
   * Set the value from an Integer object.
   * @param i the Integer object.
   */
  public void setInteger(Integer i)
  {
    if (null == i)
      setNull();
    else
      _set(i, TYPE.INTEGER);
  }

  /**
   * Set the value from a Long object.
   * @param l the Long object.
   */
  public void setLong(Long l)
  {
    if (null == l)
      setNull();
    else
      _set(l, TYPE.LONG);
  }

  /**
   * Set the value from a Float object.
   * @param f the Float object.
   */
  public void setFloat(Float f)
  {
    if (null == f)
      setNull();
    else
      _set(f, TYPE.FLOAT);
  }

  /**
   * Set the value from a Double object.
   * @param d the Double object.
   */
  public void setDouble(Double d)
  {
    if (null == d)
      setNull();
    else
      _set(d, TYPE.DOUBLE);
  }

  /**
   * Set the value from a BigDecimal object.
   * @param bd the BigDecimal object.
   */
  public void setBigDecimal(BigDecimal bd)
  {
    if (null == bd)
      setNull();
    else
      _set(bd, TYPE.BIGDECIMAL);
  }

  /**
   * Set the value from a byte array.
   * @param bytes The byte array.
   */
  public void setBytes(byte[] bytes)
  {
    if (null == bytes)
      setNull();
    else
    {
      // Store a copy of the array.
      byte[] v = new byte[bytes.length];
      // The copy keeps later changes to the caller's array from altering the stored value.
      System.arraycopy(bytes, 0, v, 0, bytes.length);
      _set(v, TYPE.BYTES);
    }
  }

  /**
   * Set the value from a ByteBuffer object.
   * @param bb The ByteBuffer object.
   */
  public void setBytes(ByteBuffer bb)
  {
    if (null == bb)
      setNull();
    else
    {
      // Reads from 0 to limit whatever the position was, so a partly consumed buffer still gives
      // all its bytes; the buffer's position ends at its limit.
      byte[] bytes = new byte[bb.limit()];
      // Without the rewind, get would start at the current position and underflow whenever the
      // position is past 0.
      bb.rewind();
      bb.get(bytes);
      _set(bytes, TYPE.BYTES);
    }
  }

  /**
   * Set the value from an Avro Fixed object.
   * @param f The Fixed object
   */
  public void setBytes(GenericData.Fixed f)
  {
    if (null == f)
      setNull();
    else
    {
      // Store a copy of the object's array.
      byte[] bytes = f.bytes();
      byte[] v = new byte[bytes.length];
      // The Fixed object's array is copied so reuse of the Avro record cannot change this value.
      System.arraycopy(bytes, 0, v, 0, bytes.length);
      _set(v, TYPE.BYTES);
    }
  }

  /**
   * Set the value from a Date object.
   * @param date The Date object.
   */
  public void setDate(Date date)
  {
    if (null == date)
      setNull();
    else
      _set(date, TYPE.DATE);
  }

  /**
   * Set the value from a Timestamp object.
   * @param ts The Timestamp object.
   */
  public void setTimestamp(Timestamp ts)
  {
    if (null == ts)
      setNull();
    else
      _set(ts, TYPE.TIMESTAMP);
  }

  /**
   * Set the value to an error message
   * @param msg the error message
   */
  public void setError(String msg)
  {
    // Unlike the other setters, a null message is stored with type ERROR, not NULL.
    _set(msg, TYPE.ERROR);
  }

  /**
   * Set the value from a java.lang.Object object.
   * @param o the input value
   * @throws InputFieldException if the type of the value is not supported
   */
  public void setValue(Object o) throws InputFieldException
  {
    // Unlike the typed setters, this path writes the fields directly and leaves any dictionary
    // entry in place.
    value = o;

    if (o == null)
    {
      type = TYPE.NULL;
    }
    else if (o instanceof Text)
    {
      type = TYPE.TEXT;
    }
    else if (o instanceof String)
    {
      // String is tested before CharSequence so a String is stored as is rather than copied
      // through toString.
      type = TYPE.STRING;
    }
    else if (o instanceof Integer)
    {
      type = TYPE.INTEGER;
    }
    else if (o instanceof CharSequence)
    {
      // Any other CharSequence, such as an Avro Utf8, is turned into a String so getString can
      // cast it.
      type = TYPE.STRING;
      value = o.toString();
    }
    else if (o instanceof Boolean)
    {
      type = TYPE.BOOLEAN;
    }
    else if (o instanceof Long)
    {
      type = TYPE.LONG;
    }
    else if (o instanceof Float)
    {
      type = TYPE.FLOAT;
    }
    else if (o instanceof Double)
    {
      type = TYPE.DOUBLE;
    }
    else if (o instanceof Timestamp)
    {
      // Timestamp is checked before Date; if the order were swapped a Timestamp would be typed as
      // DATE.
      type = TYPE.TIMESTAMP;
    }
    else if (o instanceof Date)
    {
      type = TYPE.DATE;
    }
    else if (o instanceof BigDecimal)
    {
      type = TYPE.BIGDECIMAL;
    }
    else if (o instanceof GenericData.EnumSymbol)
    {
      type = TYPE.STRING;
      value = o.toString();
    }
    else if (o instanceof GenericData.Fixed)
    {
      // make a copy of the object's array
      type = TYPE.BYTES;
      byte[] bytes = ((GenericData.Fixed)o).bytes();
      value = new byte[bytes.length];
      System.arraycopy(bytes, 0, value, 0, bytes.length);
    }
    else if (o instanceof ByteBuffer)
    {
      // copy the buffer contents into a new array
      type = TYPE.BYTES;
      ByteBuffer bb = (ByteBuffer)o;
      byte[] bytes = new byte[bb.limit()];
      bb.rewind();
      bb.get(bytes);
      value = bytes;
    }
    else if (o.getClass().isArray() &&
             o.getClass().getComponentType() == Byte.TYPE)
    {
      // make a copy of the array
      type = TYPE.BYTES;
      byte[] bytes = (byte[])o;
      value = new byte[bytes.length];
      System.arraycopy(bytes, 0, value, 0, bytes.length);
    }
    else if (o instanceof Short)
    {
      type = TYPE.SHORT;
    }
    else if (o instanceof Byte)
    {
      type = TYPE.BYTE;
    }
    else if (o instanceof Character)
    {
      type = TYPE.STRING;
      value = o.toString();
    }
    else if (o instanceof UTF8)
    {
      type = TYPE.STRING;
      value = o.toString();
    }
    else
    {
      // The value field has already been replaced with the unsupported object while the type still
      // holds the previous tag.
      throw
         new InputFieldException(
               OraLoaderMessage.getString(
                  OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_1,
                  o.getClass().getName()));
    }
  }

  /**
   * Get the value.
   * @return the value.
   */
  public Object getValue()
  {
    return value;
  }

  /**
   * Get the value as a String.
   * @return the value.
   * @throws ClassCastException
   */
  public String getString() throws ClassCastException
  {
    // Works only for STRING fields; a TEXT field must be read with getText.
    return (String)value;
  }

  /**
   * Get the value as a Hadoop Text object.
   * @return the value.
   * @throws ClassCastException
   */
  public Text getText() throws ClassCastException
  {
    return (Text)value;
  }

  /**
   * Get the value as a trimmed String.
   * @return the value.
   * @throws ClassCastException
   */
  public String getTrimmedString() throws ClassCastException
  {
    // Throws NullPointerException when the field is NULL.
    return getString().trim();
  }

  /**
   * Get the value as a byte array.
   * @return the value.
   * @throws ClassCastException
   */
  public byte[] getBytes() throws ClassCastException
  {
    // Returns the stored array itself, so changes by the caller alter this field's value.
    return (byte[])value;
  }

  /**
   * Get the value as a Float object.
   * @return the value.
   * @throws ClassCastException
   */
  public Float getFloat() throws ClassCastException
  {
    return (Float)value;
  }

  /**
   * Get the value as a Double object.
   * @return the value.
   * @throws ClassCastException
   */
  public Double getDouble() throws ClassCastException
  {
    return (Double)value;
  }

  /**
   * Get the value as a Byte object.
   * @return the value.
   * @throws ClassCastException
   */
  public Byte getByte() throws ClassCastException
  {
    return (Byte)value;
  }

  /**
   * Get the value as a Short object.
   * @return the value.
   * @throws ClassCastException
   */
  public Short getShort() throws ClassCastException
  {
    return (Short)value;
  }

  /**
   * Get the value as an Integer object.
   * @return the value.
   * @throws ClassCastException
   */
  public Integer getInteger() throws ClassCastException
  {
    return (Integer)value;
  }

  /**
   * Get the value as a Long object.
   * @return the value.
   * @throws ClassCastException
   */
  public Long getLong() throws ClassCastException
  {
    return (Long)value;
  }

  /**
   * Get the value as a Number object.
   * @return the value.
   * @throws ClassCastException
   */
  public Number getNumber() throws ClassCastException
  {
    // Covers every numeric type, including BIGDECIMAL, since each stored number is a
    // java.lang.Number.
    return (Number)value;
  }

  /**
   * Get the value as a Boolean object.
   * @return the value.
   * @throws ClassCastException
   */
  public Boolean getBoolean() throws ClassCastException
  {
    return (Boolean)value;
  }

  /**
   * Get the value as a BigDecimal object.
   * @return the value.
   * @throws ClassCastException
   */
  public BigDecimal getBigDecimal() throws ClassCastException
  {
    return (BigDecimal)value;
  }

  /**
   * Get the value as a Timestamp object.
   * @return the value.
   * @throws ClassCastException
   */
  public Timestamp getTimestamp() throws ClassCastException
  {
    return (Timestamp)value;
  }

  /**
   * Get the value as a Date object.
   * @return the value.
   * @throws ClassCastException
   */
  public Date getDate() throws ClassCastException
  {
    return (Date)value;
  }

  /**
   * Get the type of InputField.
   * @return the type of field
   */
  public TYPE getType()
  {
    return type;
  }

  /**
   * Enable fast lookup of the {@link InputField} by creating an
   * {@link InputFieldDictionary.Entry} within the {@link InputFieldDictionary}.
   */
  public void enableDictionary()
  {
    // Every call replaces any existing entry, so cached bytes are lost.
    dictEntry = new InputFieldDictionary.Entry();
  }

  /**
   * Return the {@link InputFieldDictionary.Entry} used by {@link InputFieldDictionary}.
   * @return {@link InputFieldDictionary.Entry} used by {@link InputFieldDictionary}
   */
  public InputFieldDictionary.Entry getDictionaryEntry()
  {
    return dictEntry;
  }
}
