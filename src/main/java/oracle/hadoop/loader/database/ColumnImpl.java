package oracle.hadoop.loader.database;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ColumnImpl implements IColumn
{
    /** the logger */
    private static Log LOG = LogFactory.getLog(ColumnImpl.class);

    /**
     * Immutable after construction; every factory fills all eight fields, using 0 for those the
     * type does not use.
     */
    private final String name;
    private final int    typeNum;
    private final int    length;
    private final int    precision;
    private final int    scale;
    private final int    charsetId;
    private final int    charsetForm;
    private final int    charLength;

    /** the length of the internal representation of a LOB locator */
    private static final int LOB_LOCATOR_LENGTH = 86;

    /**
     * Get the column name
     * 
     * @return the column name
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Get the Oracle data type number
     * 
     * @return the Oracle data type number
     */
    @Override
    public int getDataType()
    {
        return typeNum;
    }

    /**
     * Get the byte length (not the character length) of the data type.
     * 
     * @return the length of the column in bytes
     */
    @Override
    public int getLength()
    {
        return length;
    }

    /**
     * Get the character set ID. This is needed for all of the CHAR, VARCHAR2, and
     * CLOB data types.
     * 
     * @return the character set ID
     */
    @Override
    public int getCharsetId()
    {
        return charsetId;
    }

    /**
     * Get the character set form (1 for the implicit form, 2 for the NCHAR form).
     * This is needed for all of the CHAR, VARCHAR2, and CLOB data types.
     * 
     * @return the character set form
     */
    @Override
    public int getCharsetForm()
    {
        return charsetForm;
    }

    /**
     * The declared character length. This is needed for the CHAR and VARCHAR2
     * data types.
     * 
     * @return the character length
     */
    @Override
    public int getCharLength()
    {
        return charLength;
    }

    /**
     * The number precision.
     * 
     * @return the precision
     */
    @Override
    public int getPrecision()
    {
        return precision;
    }

    /**
     * The number scale.
     * 
     * @return the scale
     */
    @Override
    public int getScale()
    {
        return scale;
    }

    /**
     * Is this a number data type such as NUMBER, BINARY_FLOAT, etc.
     * 
     * @return true if the type is NUMBER, BINARY_FLOAT, etc.
     */
    @Override
    public boolean isNumberType()
    {
        // A column maps to at most one of these type families; BOOLEAN (252) and the row ID types
        // (69, 208) are in none of them.
        return typeNum == 2 ||     // NUMBER
               typeNum == 100 ||   // BINARY_FLOAT
               typeNum == 101;     // BINARY_DOUBLE
    }

    /**
     * Is this a character data type such as CHAR, VARCHAR2, etc.
     * 
     * @return true if the type is CHAR, VARCHAR2, etc.
     */
    @Override
    public boolean isCharacterType()
    {
        // CLOB counts as character here, so callers that must tell inline text from LOB text also
        // need isLobType().
        return typeNum == 96 ||    // CHAR
                typeNum == 1 ||    // VARCHAR2
                typeNum == 112;    // CLOB
    }

    /**
     * Is this a binary type? This includes RAW and BLOB, but not ROWID
     * 
     * @return true if the type is binary
     */
    @Override
    public boolean isBinaryType()
    {
        // ROWID and UROWID are kept out, so they never take the binary handling even though their
        // values are byte strings.
        return typeNum == 23 ||    // RAW
                typeNum == 113;    // BLOB
    }

    /**
     * Indicates if the data type is a date, time, or time stamp
     * 
     * @return true if the the data type is a date, time, or time stamp
     */
    @Override
    public boolean isDateTimeType()
    {
        return typeNum == 12 ||    // DATE
               typeNum == 180 ||   // TIMESTAMP
               typeNum == 181 ||   // TIMESTAMP WITH TIME ZONE
               typeNum == 231;     // TIMESTAMP WITH LOCAL TIME ZONE
    }

    /**
     * Indicates if the data type is an interval such as INTERVAL YEAR TO MONTH or
     * INTERVAL DAY TO SECOND.
     * 
     * @return true if the the data type is an interval.
     */
    @Override
    public boolean isIntervalType()
    {
        return typeNum == 182 ||   // INTERVAL YEAR TO MONTH
               typeNum == 183;     // INTERVAL DAY TO SECOND
    }

    /**
     * Does this column contain a LOB locator?
     * 
     * @return can this column contain a LOB locator?
     */
    @Override
    public boolean isLobType()
    {
        // BLOB and CLOB also pass isBinaryType() or isCharacterType(), so a LOB test has to come
        // before those tests when the handling differs.
        return typeNum == 113 ||   // BLOB
                typeNum == 112;    // CLOB
    }

    /**
     * Only this class can construct Column instances. The static newXxx factory
     * methods below are the only way to create a column.
     * 
     * @param name the column name.
     * @param typeNum the data type number that is the Oracle internal type
     *        representation of the column.
     * @param length the length of the column in bytes.
     * @param precision the precision
     * @param scale the scale
     * @param charsetId the Oracle character set ID
     * @param csform the character set form
     * @param charLength the column length in characters
     */
    private ColumnImpl(String name,
                       int typeNum,
                       int length,
                       int precision,
                       int scale,
                       int charsetId,
                       int csform,
                       int charLength)
    {
        this.name = name;
        this.typeNum = typeNum;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.charsetId = charsetId;
        this.charsetForm = csform;
        this.charLength = charLength;
    }

    /**
     * Ensure that the column name is not null or empty.
     * 
     * @param name the column name
     */
    private static void checkName(String name)
    {
        // Every factory calls this before building the column, so no column exists with a null or
        // empty name.
        if (name == null || name.isEmpty())
            throw new IllegalArgumentException("column name is null or empty");
    }

    /**
     * Check the character length against the byte length. Currently performs
     * no checks.
     * 
     * @param queryManager the DBContext instance.
     * @param typeNum the data type number that is the Oracle internal type
     *        representation of the column.
     * @param byteLength the length in bytes
     * @param charLength the length in characters
     * @param csform the character set form
     */
    private static void checkCharLength(DBContext queryManager,
                                        int typeNum,
                                        int byteLength,
                                        int charLength,
                                        int csform)
    {
    }

    /**
     * Create a CHAR column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @param length the length of the column in bytes.
     * @param charLength the length of the column in Oracle Database server
     *        characters.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newCHAR(DBContext qm, String name, int length, int charLength)
    {
        // CHAR and NCHAR share type number 96 and differ only in csform (1 or 2), so the form
        // field is the only way to tell them apart.
        final int typeNum = 96;
        checkName(name);
        final int csform = DBContext.CHAR_FORM_OF_USE;
        // The character set comes from the database context, so two contexts with different
        // database character sets give different IDs for the same column.
        final int charsetId = qm.getCharsetID(csform);
        checkCharLength(qm, typeNum, length, charLength, csform);
        return new ColumnImpl(name, typeNum, length, 0, 0, charsetId, csform, charLength);
    }

    /**
     * Create an NCHAR column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @param length the length of the column in bytes.
     * @param charLength the length of the column in Oracle Database server
     *        characters.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newNCHAR(DBContext qm, String name, int length, int charLength)
    {
        final int typeNum = 96;
        checkName(name);
        final int csform = DBContext.NCHAR_FORM_OF_USE;
        final int charsetId = qm.getCharsetID(csform);
        checkCharLength(qm, typeNum, length, charLength, csform);
        return new ColumnImpl(name, typeNum, length, 0, 0, charsetId, csform, charLength);
    }

    /**
     * Create a VARCHAR2 column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @param byteLength the length of the column in bytes.
     * @param charLength the length of the column in Oracle Database server
     *        characters.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newVARCHAR2(DBContext qm, String name, int byteLength, int charLength)
    {
        // VARCHAR2 and NVARCHAR2 share type number 1 and differ only in the character set form.
        final int typeNum = 1;
        checkName(name);
        final int csform = DBContext.CHAR_FORM_OF_USE;
        final int charsetId = qm.getCharsetID(csform);
        checkCharLength(qm, typeNum, byteLength, charLength, csform);
        return new ColumnImpl(name, typeNum, byteLength, 0, 0, charsetId, csform, charLength);
    }

    /**
     * Create an NVARCHAR2 column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @param byteLength the length of the column in bytes.
     * @param charLength the length of the column in Oracle Database server
     *        characters.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newNVARCHAR2(DBContext qm, String name, int byteLength, int charLength)
    {
        final int typeNum = 1;
        checkName(name);
        final int csform = DBContext.NCHAR_FORM_OF_USE;
        final int charsetId = qm.getCharsetID(csform);
        checkCharLength(qm, typeNum, byteLength, charLength, csform);
        return new ColumnImpl(name, typeNum, byteLength, 0, 0, charsetId, csform, charLength);
    }

    /**
     * Create a NUMBER column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newNUMBER(DBContext qm, String name)
    {
        // A scale of -127 together with precision 0 marks a NUMBER with no declared precision or
        // scale, as opposed to NUMBER(p) with scale 0.
        return newNUMBER(qm, name, 0, NumberColumn.NO_SCALE);
    }

    /**
     * Create a NUMBER column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @param precision the precision.
     * @return a column instance of type IColumn.
     */
    static IColumn newNUMBER(DBContext qm, String name, int precision)
    {
        // NUMBER(p) means scale 0, so NUMBER(5) holds whole numbers of up to five digits.
        return newNUMBER(qm, name, precision, 0);
    }

    /**
     * Create a NUMBER column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @param precision the precision.
     * @param scale the number of digits to the right of the decimal point.
     * @return a column instance of type IColumn.
     */
    static IColumn newNUMBER(DBContext qm, String name, int precision, int scale)
    {
        checkName(name);
        // NUMBER always records 22 bytes, whatever the precision, and carries no character set.
        return new ColumnImpl(name, 2, NumberColumn.SIZE_NUMBER, precision, scale, 0, 0, 0);
    }

    /**
     * Create a BINARY_FLOAT column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newBINARY_FLOAT(DBContext qm, String name)
    {
        checkName(name);
        // BINARY_FLOAT takes 4 bytes and BINARY_DOUBLE takes 8, matching the sizes of Java float
        // and double.
        return new ColumnImpl(name, 100, BinaryFloatColumn.SIZE_BINARY_FLOAT, 0, 0, 0, 0, 0);
    }

    /**
     * Create a BINARY_DOUBLE column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newBINARY_DOUBLE(DBContext qm, String name)
    {
        checkName(name);
        return new ColumnImpl(name, 101, BinaryDoubleColumn.SIZE_BINARY_DOUBLE, 0, 0, 0, 0, 0);
    }

    /**
     * Create a BOOLEAN column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newBOOLEAN(DBContext qm, String name)
    {
        checkName(name);
        // BOOLEAN is 252 with a 1-byte length; it belongs to no type family, so it relies on its
        // own case in DBColumn.newDBColumn.
        return new ColumnImpl(name, 252, BooleanColumn.SIZE_BOOLEAN, 0, 0, 0, 0, 0);
    }

    /**
     * Create a INTERVAL YEAR TO MONTH column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @return a column instance of type IColumn.
     */
    static IColumn newINTERVALYM(DBContext qm, String name)
    {
        // The default year precision is 2, so INTERVAL YEAR TO MONTH then allows years up to 99.
        return newINTERVALYM(qm, name, IntervalYMColumn.DEFAULT_YEAR_PRECISION);
    }

    /**
     * Create a INTERVAL YEAR TO MONTH column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @param precision the year precision.
     * @return a column instance of type IColumn.
     */
    static IColumn newINTERVALYM(DBContext qm, String name, int precision)
    {
        checkName(name);
        // The year precision goes into both precision and scale, because this type has no
        // fractional seconds part.
        return new ColumnImpl(name, 182, IntervalYMColumn.SIZE_INTERVALYM, precision, precision, 0, 0, 0);
    }

    /**
     * Create a INTERVAL DAY TO SECOND column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @return a column instance of type IColumn.
     */
    static IColumn newINTERVALDS(DBContext qm, String name)
    {
        // Defaults are day precision 2 and fractional seconds precision 6, which is microseconds.
        return newINTERVALDS(qm, name, IntervalDSColumn.DEFAULT_DAY_PRECISION,
                             IntervalDSColumn.DEFAULT_SEC_PRECISION);
    }

    /**
     * Create a INTERVAL DAY TO SECOND column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @param precision the day precision.
     * @param scale the fractional seconds precision.
     * @return a column instance of type IColumn.
     */
    static IColumn newINTERVALDS(DBContext qm, String name, int precision, int scale)
    {
        checkName(name);
        return new ColumnImpl(name, 183, IntervalDSColumn.SIZE_INTERVALDS, precision, scale, 0, 0, 0);
    }

    /**
     * Create a DATE column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newDATE(DBContext qm, String name)
    {
        checkName(name);
        // DATE is 7 bytes and has no fractional seconds, so precision and scale stay 0.
        return new ColumnImpl(name, 12, 7, 0, 0, 0, 0, 0);
    }

    /**
     * Create a TIMESTAMP column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newTIMESTAMP(DBContext qm, String name)
    {
        // A fractional seconds precision of 6 gives microsecond resolution.
        return newTIMESTAMP(qm, name, 6);
    }

    /**
     * Create a TIMESTAMP column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @param precision the fractional seconds precision.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newTIMESTAMP(DBContext qm, String name, int precision)
    {
        checkName(name);
        // The fractional seconds precision is stored as both precision and scale; TIMESTAMP and
        // TIMESTAMP WITH LOCAL TIME ZONE are 11 bytes, and WITH TIME ZONE is 13 to make room for
        // the zone.
        return new ColumnImpl(name, 180, 11, precision, precision, 0, 0, 0);
    }

    /**
     * Create a TIMESTAMPTZ column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newTIMESTAMPTZ(DBContext qm, String name)
    {
        return newTIMESTAMPTZ(qm, name, 6);
    }

    /**
     * Create a TIMESTAMPTZ column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @param precision the fractional seconds precision.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newTIMESTAMPTZ(DBContext qm, String name, int precision)
    {
        checkName(name);
        return new ColumnImpl(name, 181, TimestampTZColumn.SIZE_TIMESTAMPTZ, precision, precision, 0, 0, 0);
    }

    /**
     * Create a TIMESTAMPLTZ column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newTIMESTAMPLTZ(DBContext qm, String name)
    {
        return newTIMESTAMPLTZ(qm, name, 6);
    }

    /**
     * Create a TIMESTAMPLTZ column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @param precision the fractional seconds precision.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newTIMESTAMPLTZ(DBContext qm, String name, int precision)
    {
        checkName(name);
        return new ColumnImpl(name, 231, 11, precision, precision, 0, 0, 0);
    }

    /**
     * Create a RAW column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @param length the length of the column.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newRAW(DBContext qm, String name, int length)
    {
        checkName(name);
        return new ColumnImpl(name, 23, length, 0, 0, 0, 0, 0);
    }

    /**
     * Create a BLOB column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newBLOB(DBContext qm, String name)
    {
        checkName(name);
        // A LOB column records the size of its locator, not the size of its data, so the length
        // does not limit the content.
        return new ColumnImpl(name, 113, LOB_LOCATOR_LENGTH, 0, 0, 0, 0, 0);
    }

    /**
     * Create a CLOB column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @param noConvertS2C passed to the DBContext when looking up the character
     *        set ID.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newCLOB(DBContext qm, String name, boolean noConvertS2C)
    {
        final int typeNum = 112;
        final int length = LOB_LOCATOR_LENGTH;
        final int precision = 0;
        final int scale = 0;
        // The character length is 0 because a LOB has no declared character length.
        final int charLength = 0;
        checkName(name);
        final int csform = DBContext.CHAR_FORM_OF_USE;
        // Unlike the CHAR and VARCHAR2 factories, this lookup passes noConvertS2C and does not
        // call checkCharLength.
        final int charsetId = qm.getCharsetID(csform, noConvertS2C);
        return new ColumnImpl(name, typeNum, length, precision, scale, charsetId, csform, charLength);
    }

    /**
     * Create an NCLOB column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * @param noConvertS2C passed to the DBContext when looking up the character
     *        set ID.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newNCLOB(DBContext qm, String name, boolean noConvertS2C)
    {
        final int typeNum = 112;
        final int length = LOB_LOCATOR_LENGTH;
        final int precision = 0;
        final int scale = 0;
        final int charLength = 0;
        checkName(name);
        final int csform = DBContext.NCHAR_FORM_OF_USE;
        final int charsetId = qm.getCharsetID(csform, noConvertS2C);
        return new ColumnImpl(name, typeNum, length, precision, scale, charsetId, csform, charLength);
    }

    /**
     * Create a UROWID column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newURowID(DBContext qm, String name)
    {
        checkName(name);
        // UROWID records a fixed 4000 bytes and ROWID 10; both are built as RowIDColumn.
        return new ColumnImpl(name, 208, RowIDColumn.UROWID_LENGTH, 0, 0, 0, 0, 0);
    }

    /**
     * Create a RowID column instance.
     * 
     * @param qm a non-null DBContext instance.
     * @param name the column name.
     * 
     * @return a column instance of type IColumn.
     */
    static IColumn newRowID(DBContext qm, String name)
    {
        checkName(name);
        return new ColumnImpl(name, 69, RowIDColumn.ROWID_LENGTH, 0, 0, 0, 0, 0);
    }
}
