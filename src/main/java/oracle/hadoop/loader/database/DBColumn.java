package oracle.hadoop.loader.database;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.sql.CharacterSet;
import oracle.sql.Datum;

/**
 * Holds one parsed column value as a byte array. A null value and, for non-LOB types, an empty
 * value both count as SQL NULL.
 */
public abstract class DBColumn implements Comparable<DBColumn>
{
    protected static final byte[] EMPTY_BYTES = new byte[0];
    protected final DBContext dbContext;
    protected final IColumn column;
    protected FieldDescriptor fieldDescriptor;
    protected byte[] value;
    protected byte[] replaceValue;

    protected final CharacterSet utf8Charset;


    protected DBColumn(DBContext context, IColumn column)
    {
        // By default the input field has the same name as the column.
        this(context, column, new FieldDescriptor(column.getName()));
    }

    protected DBColumn(DBContext context, IColumn column, FieldDescriptor fieldDescriptor)
    {
        this.dbContext = context;
        this.column = column;
        this.fieldDescriptor = fieldDescriptor;
        // 873 is the AL32UTF8 character set ID
        this.utf8Charset	= CharacterSet.make(873);
    }

    /**
     * Return a new DBColumn based on the input column's data type.
     *
     * @param qm the DBContext instance
     * @param column the column
     * @return a DBColumn subclass matching the column's data type
     * @throws UnsupportedOperationException - if the data type is not supported.
     */
    static DBColumn newDBColumn(DBContext qm, IColumn column)
            throws UnsupportedOperationException
    {
        // Types with no case here, such as LONG or XMLType, are rejected with
        // UnsupportedOperationException when the column is built, not later during parsing.
        switch (column.getDataType())
        {
        case 96:   // CHAR
        case 112:  // CLOB
        case 1:    // VARCHAR2
            return new CharacterColumn(qm, column);
        case 100:  // BINARY_FLOAT
            return new BinaryFloatColumn(qm, column);
        case 101:  // BINARY_DOUBLE
            return new BinaryDoubleColumn(qm, column);
        case 12:   // DATE
            return new DateColumn(qm, column);
        case 2:    // NUMBER
            return new NumberColumn(qm, column);
        case 180:  // TIMESTAMP
            return new TimestampColumn(qm, column);
        case 113:  // BLOB
        case 23:   // RAW
            return new BinaryColumn(qm, column);
        case 231:  // TIMESTAMP WITH LOCAL TIME ZONE
            return new TimestampLTZColumn(qm, column);
        case 181:  // TIMESTAMP WITH TIME ZONE
            return new TimestampTZColumn(qm, column);
        case 252:  // BOOLEAN
            return new BooleanColumn(qm, column);
        case 183:  // INTERVAL DAY TO SECOND
            return new IntervalDSColumn(qm, column);
        case 182:  // INTERVAL YEAR TO MONTH
            return new IntervalYMColumn(qm, column);
         case 69:  // ROWID
         case 208: // UROWID
            return new RowIDColumn(qm, column);
        default:
            throw new UnsupportedOperationException("Column \"" + column.getName() + " is an unsupported type: " + column.getDataType());
        }
    }

    /**
     * Get the Column instance containing database-level details of the column
     * that this object represents.
     *
     * @return the column
     */
    IColumn getColumn()
    {
        return column;
    }

    /**
     * Get the input field name associated with this column.
     *
     * @return the input field name identified
     */
    String getFieldName()
    {
        return this.fieldDescriptor.getName();
    }

    /**
     * Get a copy of the column value.
     *
     * @return the value of the column as a byte[].
     */
    byte[] getBytes()
    {
        // A copy, so the caller may change it; getSharedBytes() avoids the allocation on paths
        // where speed matters.
        return copyBytes(this.value);
    }

    /**
     * Return the value of this column as an allocated but shared byte array.
     * The caller must not change the byte array contents.
     *
     * @return the shared value
     */
    byte[] getSharedBytes()
    {
        return this.value;
    }

    /**
     * Get the length of the column.
     *
     * @return the length. It may be 0.
     */
    int getLength()
    {
        return (this.value == null)? 0 : this.value.length;
    }

    /**
     * Parse the input field into the value of this column.
     *
     * @param ifield the input field
     * @throws OraLoaderException if the field cannot be parsed
     */
    abstract void parse(InputField ifield) throws OraLoaderException;

    /**
     * Specify if the truncate overflow action is supported.
     *
     * @return true if the target data type supports the truncate overflow action.
     */
    boolean supportsOverflowAction()
    {
        // truncation is only supported by character and raw columns
        return !this.column.isLobType() &&
                (this.column.isCharacterType() || this.column.isBinaryType());
    }

    /**
     * Set the value of this column. A zero length value is stored as null.
     *
     * @param value The byte array value.
     */
    void setValue(byte[] value)
    {
        // Storing an empty array as null keeps isNull() and getLength() consistent, so an empty
        // input field becomes SQL NULL.
        if ((null != value) && (0 == value.length))
        {
            // zero length means null
            this.value = null;
        }
        else
        {
            this.value = value;
        }
    }

    /**
     * Set a copy of the field descriptor for this column and validate its
     * overflow and error actions.
     *
     * @param fieldDescriptor a non-null field descriptor with a non-null name.
     */
    void setFieldDescriptor(FieldDescriptor fieldDescriptor) throws OraLoaderException
    {
        if (null == fieldDescriptor)
        {
            throw new IllegalArgumentException("fieldDescriptor is null");
        }
        if (null == fieldDescriptor.getName())
        {
            throw new IllegalArgumentException("fieldDescriptor.name is null");
        }
        // The descriptor is cloned so that the error action changed temporarily in
        // checkErrorAction never affects the caller's object.
        this.fieldDescriptor = fieldDescriptor.clone();
        // The overflow action is checked first, so a truncate setting on an unsupported type fails
        // before any replacement value is parsed.
        checkOverflowAction();
        checkErrorAction();
        checkDateFormat();
    }

    private void checkOverflowAction() throws OraLoaderException
    {
        FieldDescriptor.OverflowAction oa = this.fieldDescriptor.getOverflowAction();
        if (null == oa)
        {
            throw new IllegalArgumentException("fieldDescriptor.overflowAction is null");
        }
        if (! this.supportsOverflowAction() &&
                FieldDescriptor.OverflowAction.truncate == oa)
        {
            throw new OraLoaderException(OraLoaderException.CODE.CONFIG,
                OraLoaderMessage.MSG.ACTION_OVERFLOW_TRUNCATION_NOT_SUPPORTED,
                this.column.getName());
        }
    }

    private void checkErrorAction() throws OraLoaderException
    {
        FieldDescriptor.ErrorAction ea = this.fieldDescriptor.getErrorAction();
        if (null == ea)
        {
            throw new IllegalArgumentException("fieldDescriptor.errorAction is null");
        }
        if (FieldDescriptor.ErrorAction.replace == ea)
        {
            String rv = this.fieldDescriptor.getReplaceValue();
            if (null == rv)
            {
                throw new IllegalArgumentException("fieldDescriptor.replaceValue is null");
            }
            // parse the replacement value with the reject action
            this.fieldDescriptor.setErrorAction(FieldDescriptor.ErrorAction.reject, null);
            InputField ifield = new InputField();
            ifield.setString(rv);

            try
            {
                // This parse overwrites this.value, so setting a field descriptor discards any
                // current column value.
                parse(ifield);
            }
            catch (OraLoaderException ole)
            {
                throw new OraLoaderException(OraLoaderException.CODE.CONFIG, ole,
                        OraLoaderMessage.MSG.ACTION_ERROR_REPLACE_INVALID_VALUE,
                        rv, this.column.getName(), ole.getMessage());
            }
            // this is now a copy of the parsed value
            this.replaceValue = copyBytes(this.value);
            // The original action is restored only after a successful parse, so on failure the
            // descriptor is left set to reject.
            this.fieldDescriptor.setErrorAction(ea, rv);
        }
    }

    private void checkDateFormat() throws OraLoaderException
    {
    }

    /**
     * Compare the value of this object's column with an input DBColumn that
     * must contain the same data type.
     *
     * @return 0 if the values are equal, -1 if this value compares less than
     *         the input column, and 1 if this value compares greater than the input
     *         column.
     * @exception ClassCastException if the input column is not the same data type.
     */
    @Override
    public int compareTo(DBColumn o)
    {
        if (null == o)
        {
            throw new NullPointerException();
        }
        if (this.column.getDataType() != o.column.getDataType())
        {
            throw new ClassCastException(
                    String.format("Columns \"%s\" and \"%s\" are not the same type",
                            this.column.getName(), o.column.getName()));
        }
        // NULL sorts after every non-null value, so in ascending order nulls come last.
        if (this.isNull())
        {
            return o.isNull() ? 0 : 1;
        }
        // Values are compared as unsigned bytes of their internal form, so the order matches the
        // encoding's byte order, not any locale-based collation.
        return o.isNull() ? -1 : compareBytes(this.value, o.value);
    }

    /**
     * Compare two byte arrays as unsigned bytes and return the compare result in
     * Java style (0 - equals, -1 - less than, 1 - greater than).
     *
     * @param b1 the first array
     * @param b2 the second array
     * @return the compare result
     */
    static int compareBytes(byte[] b1, byte[] b2)
    {
        int len1 = b1.length;
        int len2 = b2.length;
        int lim = Math.min(len1, len2);

        int k = 0;
        while (k < lim)
        {
            // The 0xFF mask reads bytes as 0 to 255; without it, bytes of 0x80 and above would
            // sort before 0x00.
            int cb1 = b1[k] & 0xFF;
            int cb2 = b2[k] & 0xFF;
            if (cb1 != cb2)
            {
                return (cb1 < cb2)? -1 : 1;
            }
            k++;
        }
        if (len1 == len2)
        {
            return 0;
        }
        // When one array is a prefix of the other, the shorter sorts first; for example, {1,2}
        // comes before {1,2,0}.
        return (len1 > len2)? 1 : -1;
    }

    /**
     * Handle exception based on the error action specified.
     *
     * @param ifield the input field
     * @param exc the exception raised
     * @throws OraLoaderException if the error action is reject
     */
    protected void handleException(InputField ifield, Exception exc) throws OraLoaderException
    {
        switch (this.fieldDescriptor.getErrorAction())
        {
            case setnull:
                this.value = null;
                break;
            case replace:
                // Each replacement gets a fresh copy, so the stored replaceValue remains as it
                // was.
                this.value = copyBytes(this.replaceValue);
                break;

            case reject:
            default:
                // An OraLoaderException is thrown again as it is, so its code and message are kept
                // and not wrapped in a second layer.
                if (exc instanceof OraLoaderException)
                {
                    throw (OraLoaderException) exc;
                }
                throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR, exc,
                        OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA2, this.column.getName(), exc.getMessage());
         }
    }
    /**
     * Handle non-exception error based on the error action specified.
     *
     * @param ifield the input field
     * @throws OraLoaderException if the error action is reject
     */
    protected void handleError(InputField ifield) throws OraLoaderException
    {
        switch (this.fieldDescriptor.getErrorAction())
        {
            case setnull:
                this.value = null;
                break;
            case replace:
                this.value = copyBytes(this.replaceValue);
                break;
            case reject:
            default:
                Object val = ifield.getValue();
                throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                        OraLoaderMessage.MSG.PARSE_ERROR_INVALID_VALUE, (null != val)? val.toString() : "null");
        }
    }

    /**
     * Returns the column value as a String.
     */
    abstract String getStringValue();

    /**
     * Returns the data type's byte value (which is an 8-bit Java byte).
     * The data type must support this conversion.
     */
    Byte getByteValue() throws SQLException
    {
        throw new UnsupportedOperationException(
                String.format("getByteValue() is not supported by %s", this.getClass().getSimpleName()));

    }

    /**
     * Returns the data type's short value.
     * The data type must support this conversion.
     */
    Short getShortValue() throws SQLException
    {
        throw new UnsupportedOperationException(
                String.format("getShortValue() is not supported by %s", this.getClass().getSimpleName()));

    }

    /**
     * Returns the data type's integer value.
     * The data type must support this conversion.
     */
    Integer getIntegerValue() throws SQLException
    {
        throw new UnsupportedOperationException(
                String.format("getIntegerValue() is not supported by %s", this.getClass().getSimpleName()));

    }

    /**
     * Returns the data type's long value.
     * The data type must support this conversion.
     */
    Long getLongValue() throws SQLException
    {
        throw new UnsupportedOperationException(
                String.format("getLongValue() is not supported by %s", this.getClass().getSimpleName()));

    }

    /**
     * Returns the data type's float value.
     * The data type must support this conversion.
     */
    Float getFloatValue() throws SQLException
    {
        throw new UnsupportedOperationException(
                String.format("getFloatValue() is not supported by %s", this.getClass().getSimpleName()));

    }

    /**
     * Returns the data type's double value.
     * The data type must support this conversion.
     */
    Double getDoubleValue() throws SQLException
    {
        throw new UnsupportedOperationException(
                String.format("getDoubleValue() is not supported by %s", this.getClass().getSimpleName()));

    }

    /**
     * Returns the data type's BigDecimal value.
     * The data type must support this conversion.
     */
    BigDecimal getBigDecimalValue() throws SQLException
    {
        throw new UnsupportedOperationException(
                String.format("getBigDecimalValue() is not supported by %s", this.getClass().getSimpleName()));

    }

    /**
     * Get a Java Date representation of the column value.
     *
     * @return the Java Date value
     */
    Date getDateValue()
    {
        throw new UnsupportedOperationException(
                String.format("getDateValue() is not supported by %s", this.getClass().getSimpleName()));
    }

    /**
     * Returns the data type's Timestamp value.
     * The data type must support this conversion.
     */
    Timestamp getTimestampValue() throws SQLException
    {
        throw new UnsupportedOperationException(
                String.format("getTimestampValue() is not supported by %s", this.getClass().getSimpleName()));

    }

    /**
     * Returns the data type's Timestamp value using the given calendar.
     * The data type must support this conversion.
     */
    Timestamp getTimestampValue(Calendar calendar) throws SQLException
    {
        throw new UnsupportedOperationException(
                String.format("getTimestampValue(Calendar) is not supported by %s", this.getClass().getSimpleName()));

    }

    /**
     * Returns the data type's internal value, which is guaranteed to be
     * a subclass of oracle.sql.Datum.
     */
    abstract Datum getDatumValue();

    /**
     * Is the value of this column null?
     *
     * @return  true if null, false otherwise.
     */
    boolean isNull()
    {
        // Because && binds tighter than ||, this means null, or empty for a non-LOB type; an empty
        // LOB value therefore does not count as null.
        return (null == this.value) || (0 == this.value.length) && ! this.column.isLobType();
    }


    /**
     * Returns a copy of the byte[] array using the length of its contents. If an input
     * null byte[] value is copied, then a null byte[] is returned.
     * @param src the source array
     * @return the copy
     */
    protected static byte[] copyBytes(byte[] src)
    {
        if (null == src)
        {
            return null;
        }
        return copyBytes(src, src.length);
    }

    /**
     * Returns a copy of the byte[] array using the input length value. If an input
     * null byte[] value is copied, then the method returns null. If the array has
     * 0 length or the length to copy is < 1, then an empty array is returned.
     * A length greater than src.length is limited to src.length.
     * 
     * @param src the source array
     * @param len the number of bytes to copy
     * @return the copy
     */
    protected static byte[] copyBytes(byte[] src, int len)
    {
        if (null == src)
        {
            return null;
        }
        if (src.length == 0 || len < 1)
        {
            // This is the shared empty array, not a new one, so callers must not depend on getting
            // a distinct instance.
            return EMPTY_BYTES;
        }
        // The length is capped at src.length; for example, copyBytes(3-byte array, 10) gives 3
        // bytes.
        len = (len < src.length)? len : src.length;
        byte[] dst = new byte[len];
        System.arraycopy(src, 0, dst, 0, len);
        return dst;
    }

    /**
     * Indicates if the fields in this column must be trimmed of leading and
     * trailing whitespace before the parser's value validation.
     *
     * @return true if the input is trimmed
     */
    boolean trimInput()
    {
        return this.fieldDescriptor.getTrimInput();
    }

    /**
     * Perform a use-or-copy of the byte array src.
     *
     * @param src
     * @param srcLength the number of bytes in the src to use if a copy is done
     * @param rtnLength the length of the byte array returned - if needed
     * @return the src or a shallow copy at the requested length. This may be null
     *         if the input byte array is null.
     */
    static byte[] useOrCopy(byte[] src, int srcLength, int rtnLength)
    {
        if (null == src)
        {
            return null;
        }
        if (srcLength < 0 || srcLength > src.length)
        {
            throw new IllegalArgumentException("srcLength is <0 or >src.length");
        }
        if (rtnLength < 0 || rtnLength < srcLength)
        {
            throw new IllegalArgumentException("rtnLength is <0 or <srcLength");
        }
        // When the lengths already match, src is returned without copying and srcLength is
        // ignored, so the caller and the result share the same array.
        if (src.length == rtnLength)
        {
            // use the same length
            return src;
        }
        // need to copy the byte[] to adjust its length
        byte[] rtn = new byte[rtnLength];
        // Bytes beyond srcLength stay zero; for example, src of length 4, srcLength 2 and
        // rtnLength 6 gives {s0, s1, 0, 0, 0, 0}.
        System.arraycopy(src, 0, rtn, 0, srcLength);
        return rtn;
    }

    /**
     * 'Trim' the whitespace at the start and end of the input text, as determined
     * by Character.isWhitespace().
     *
     * @param text the input text
     * @param loc an optional location array that must be at least 2 in length. If any
     *        whitespace is found, this contains the location once adjusted. (0 is
     *        inclusive and 1 is exclusive.)
     *
     * @return the location int[] array that is identical to the loc array parameter
     *         if it was passed
     */
    static int[] trimWhitespace(CharSequence text, int[] loc)
    {
        int len = text.length();
        // use the caller's array if it is large enough
        int[] regionLoc = ((null == loc) || loc.length < 2)? new int[2] : loc;
        int st = 0;
        int end = len;
        while ((st < end) && Character.isWhitespace(text.charAt(st)))
        {
            st++;
        }
        // The st < end guard means text that is all whitespace gives an empty region st == end,
        // not an inverted one.
        while ((st < end) && Character.isWhitespace(text.charAt(end - 1)))
        {
            end--;
        }
        regionLoc[0] = st;
        regionLoc[1] = end;
        return regionLoc;
    }


}
