package oracle.hadoop.loader.metadata;

import oracle.hadoop.loader.database.IColumn;
import oracle.hadoop.loader.database.NumberColumn;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Table column metadata.
 */
public class Column extends MetadataHandler implements IColumn
{
    /**
     * ctor
     *
     * @param parent 
     * @param element 
     * @param delegator 
     */
    Column(MetadataHandler parent, String element, HandlerDelegator delegator)
    {
        m_parent = parent;
        m_parents.push(element);
        m_delegator = delegator;
    }

    /**
     * @return Column.CHILD_ELEMENTS
     */
    private CHILD_ELEMENTS getTopofStack()
    {
        // Returns null on an empty stack. The caller then compares with == only, so a null here
        // never reaches a switch.
        return m_parents.isEmpty() ? null : CHILD_ELEMENTS.getName(m_parents.peek());
    }

    /**
     * isParentColListItem()
     *
     * @return boolean
     */
    private boolean isParentColListItem()
    {
        return CHILD_ELEMENTS.COL_LIST_ITEM == getTopofStack();
    }

    /**
     * Process child SAX callback events
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // LOBMD and PLOBMD hand parsing off to their own handlers. Those handlers push their
        // element onto their own stack, not this one, and they are expected to restore this
        // handler when they finish.
        super.startElement(uri, localName, qName, attributes);
        if (isParentColListItem())
        {
            switch (CHILD_ELEMENTS.getName(qName))
            {
                case PARSED_DEF:
                case CON:
                case TYPEMD:
                case OPQMD:
                case OIDINDEX:
                    m_parents.push(qName);
                    break;
                case LOBMD:
                    lobmd = new Lob(this, qName, m_delegator);
                    setHandler(lobmd);
                    break;
                case PLOBMD:
                    plobmd = new LobPartition(this, qName, m_delegator);
                    setHandler(plobmd);
                    break;
                default:
            }
        }
    }

    /**
     * Process child SAX callback events
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        if (isParentColListItem())
        {
            // A non-numeric value makes parseInt throw NumberFormatException out of the SAX
            // callback.
            switch (LEAF_ELEMENTS.getName(qName))
            {
                case COL_NUM:
                    seenColNum = true;
                    col_num = Integer.parseInt(contents.toString());
                    break;
                case SEGCOL_NUM:
                    seenSegColNum = true;
                    segcol_num = Integer.parseInt(contents.toString());
                    break;
                case NAME:
                    seenName = true;
                    name = contents.toString();
                    // The input field name defaults to the column name until setInputFieldName
                    // overrides it.
                    inputFieldName = name;
                    break;
                case TYPE_NUM:
                    seenTypeNum = true;
                    type_num = Integer.parseInt(contents.toString());
                    // The column type is derived as soon as TYPE_NUM arrives. Type-dependent
                    // methods such as getDataType and isCharType dereference colType, so they need
                    // TYPE_NUM to have been parsed first.
                    setColType();
                    break;
                case LENGTH:
                    seenLength = true;
                    length = Integer.parseInt(contents.toString());
                    break;
                case NOT_NULL:
                    seenNotNull = true;
                    not_null = Integer.parseInt(contents.toString());
                    break;
                case DEFLENGTH:
                    deflength = Integer.parseInt(contents.toString());
                    break;
                case PRECISION_NUM:
                    precision_num = Integer.parseInt(contents.toString());
                    break;
                case SCALE:
                    scale = Integer.parseInt(contents.toString());
                    break;
                case BASE_COL_TYPE:
                    base_col_type = Integer.parseInt(contents.toString());
                    break;
                case PROPERTY:
                    seenProperty = true;
                    property = Integer.parseInt(contents.toString());
                    break;
                case CHARSETID:
                    seenCharsetId = true;
                    charsetid = Integer.parseInt(contents.toString());
                    break;
                case CHARSETFORM:
                    seenCharsetForm = true;
                    charsetform = Integer.parseInt(contents.toString());
                    break;
                case SPARE3:
                    spare3 = Integer.parseInt(contents.toString());
                    break;
                default:
                    break;
            }
        }

        // If getTopofStack returns null, a NULL enum on the other side still never matches,
        // because null != NULL.
        if (getTopofStack() == CHILD_ELEMENTS.getName(qName))
        {
            switch (CHILD_ELEMENTS.getName(qName))
            {
                case PARSED_DEF:
                case CON:
                case TYPEMD:
                case OPQMD:
                case OIDINDEX:
                    m_parents.pop();
                    break;
                case LOBMD:
                    seenLobMd = true;
                    m_parents.pop();
                    setHandler(m_parent);
                    break;
                case PLOBMD:
                    seenPLobMd = true;
                    m_parents.pop();
                    setHandler(m_parent);
                    break;
                case COL_LIST_ITEM:
                    seenColListItem = true;
                    m_parents.pop();
                    setHandler(m_parent);
                    break;
                default:
                    break;
            }
        }

    }

    private void setColType()
    {
        colType = Enums.COL_TYPE.getType(type_num);
    }

    /**
     * Returns true if the column metadata was used properly and seems valid.
     *
     * @return boolean
     */
    boolean isValid()
    {
        return (seenColNum
                && seenSegColNum
                && seenName
                && seenTypeNum
                && seenLength
                && seenNotNull
                && seenCharsetId
                && seenCharsetForm);
    }

    void print()
    {
        System.out.println("Column: ");
        System.out.println("   col_num: " + this.getColumnNum());
        System.out.println("   segcol_num: " + this.getSegmentColumnNum());
        System.out.println("   name: " + this.getName());
        System.out.println("   type_num: " + this.getTypeNum());
        System.out.println("   length: " + this.getLength());
        System.out.println("   not_null: " + this.isNotNull());
        System.out.println("   precision_num: " + this.getPrecisionNum());
        System.out.println("   scale: " + this.getScale());
        System.out.println("   property: " + this.getProperty());
        System.out.println("   charsetid: " + this.getCharsetId());
        System.out.println("   charsetform: " + this.getCharsetForm());
        System.out.println("   spare3: " + this.getSpare3());
        System.out.println("   inputFieldName: " + this.getInputName());
        System.out.println("   inputFormat: " + this.getInputFormat());
        if (null != getLob())
        {
            getLob().print();
        }
        if (null != getLobPartition())
        {
            getLobPartition().print();
        }
    }

    /**
     * return column number
     *
     * @return int
     */
    public int getColumnNum()
    {
        return col_num;
    }

    /**
     *  return segment column number
     *
     * @return int
     */
    public int getSegmentColumnNum()
    {
        return segcol_num;
    }

    /**
     *  return column name
     *
     * @return String
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     *  return column type number
     *
     * @return int
     */
    public int getTypeNum()
    {
        return type_num;
    }

    /**
     *  return column type
     *
     * @return Enums.COL_TYPE
     */
    public Enums.COL_TYPE getColumnType()
    {
        return colType;
    }

    /**
     *  return column datatype
     *
     * @return int
     */
    @Override
    public int getDataType()
    {
        return colType.getDatabaseTypeNum();
    }

    /**
     *  return column length
     *
     * @return int
     */
    @Override
    public int getLength()
    {
        return length;
    }

    /**
     *  return column precision, 0 when not set
     *
     * @return int
     */
    @Override
    public int getPrecision()
    {
        // 0 is returned when no precision was parsed, because the Integer.MIN_VALUE sentinel means
        // unset.
        return hasPrecision() ? precision_num : 0;
    }

    /**
     *  return column precision
     *
     * @return int
     */
    public int getPrecisionNum()
    {
        return precision_num;
    }

    /**
     *  return column scale, -127 when not set
     *
     * @return int
     */
    @Override
    public int getScale()
    {
        // -127 is returned when no scale was parsed. The raw field keeps Integer.MIN_VALUE as the
        // unset marker.
        return hasScale() ? scale : NumberColumn.NO_SCALE;
    }

    /**
     * @return int
     */
    int getBaseColType()
    {
        return base_col_type;
    }

    /**
     * @return boolean
     */
    boolean isZero_baseColType()
    {
        return (0 == base_col_type);
    }

    /**
     *  return column nullability
     *
     * @return boolean
     */
    public boolean isNotNull()
    {
        return (0 != not_null);
    }

    /**
     *  return column property
     *
     * @return int
     */
    public int getProperty()
    {
        return property;
    }

    /**
     *  return character set id
     *
     * @return int
     */
    @Override
    public int getCharsetId()
    {
        return charsetid;
    }

    /**
     *  return character set form
     *
     * @return int
     */
    @Override
    public int getCharsetForm()
    {
        return charsetform;
    }

    /**
     * return spare 3 value
     *
     * @return int
     */
    public int getSpare3()
    {
        return spare3;
    }

    /**
     * Return character length
     *
     * @return int
     */
    @Override
    public int getCharLength()
    {
        // The character length is carried in SPARE3. It is 0 when SPARE3 was absent.
        return spare3;
    }

    /**
     * return input name
     *
     * @return String
     */
    public String getInputName()
    {
        return inputFieldName;
    }

    /**
     * return inputFormat
     *
     * @return String
     */
    public String getInputFormat()
    {
        return inputFormat;
    }

    /**
     * return lob owner
     *
     * @return Lob
     */
    public Lob getLob()
    {
        return lobmd;
    }

    /**
     * return lob partition
     *
     * @return LobPartition
     */
    public LobPartition getLobPartition()
    {
        return plobmd;
    }

    /**
     * return whether the column is a load target
     *
     * @return boolean
     */
    public boolean isLoadTarget()
    {
        return loadTargetCol;
    }

    /**
     * returns whether the column is unsupported
     *
     * @return boolean
     */
    public boolean isUnsupported()
    {
        return getColumnType() == Enums.COL_TYPE.UNSUPPORTED;
    }

    /**
     * returns whether the column is virtual
     *
     * @return boolean
     */
    public boolean isVirtualColumn()
    {
        // The virtual property bit must be set and DEFLENGTH must be nonzero. The property bit
        // alone is not enough.
        return (getProperty() & VIRTUAL_COL_PROPERTY) == VIRTUAL_COL_PROPERTY &&
               0 != deflength;
    }

    /**
     * returns whether the column is character
     *
     * @return boolean
     */
    public boolean isCharType()
    {
        return colType.isCharType();
    }

    /**
     * returns whether the column is float
     *
     * @return boolean
     */
    public boolean isFloatType()
    {
        // A NUMBER that has a precision but no scale is treated as FLOAT. createDDL emits FLOAT(p)
        // for that case.
        return isNumberType() && hasPrecision() && !hasScale();
    }

    /**
     * returns whether the column is number 
     *
     * @return boolean
     */
    @Override
    public boolean isNumberType()
    {
        return colType.isNumberType();
    }

    /**
     * returns whether the column is character
     *
     * @return boolean
     */
    @Override
    public boolean isCharacterType()
    {
        return colType.isCharType();
    }

    /**
     * returns whether the column is binary (RAW or BLOB)
     *
     * @return boolean
     */
    @Override
    public boolean isBinaryType()
    {
        // Oracle type 23 is RAW.
        // Oracle type 113 is BLOB.
        return ((colType.getDatabaseTypeNum() == 23) ||
                (colType.getDatabaseTypeNum() == 113));
    }

    @Override
    public boolean isDateTimeType()
    {
        return colType.isDateTimeType();
    }

    /**
     * Returns whether the column is an interval
     *
     * @return boolean
     */
    @Override
    public boolean isIntervalType()
    {
        return colType.isIntervalType();
    }

    /**
     * returns whether the column is NCHAR or NVARCHAR2
     *
     * @return boolean
     */
    public boolean isNChar()
    {
        return isCharType() &&
               getCharsetForm() == NCHARSET_FORM;
    }

    /**
     * returns whether the column is CLOB, BLOB, NCLOB
     *
     * @return boolean
     */
    @Override
    public boolean isLobType()
    {
        return isLob();
    }

    /**
     * returns whether the column is CLOB, BLOB, NCLOB
     *
     * @return boolean
     */
    public boolean isLob()
    {
        return isBlob() || isClob() || isNClob();
    }

    /**
     * returns whether the column is BLOB
     *
     * @return boolean
     */
    public boolean isBlob()
    {
        return colType.isBlob();
    }

    /**
     * returns whether the column is CLOB
     *
     * @return boolean
     */
    public boolean isClob()
    {
        return colType.isClob();
    }

    /**
     * returns whether the column is NCLOB
     *
     * @return boolean
     */
    public boolean isNClob()
    {
        return isClob() &&
               getCharsetForm() == NCHARSET_FORM;
    }

    /**
     * Sets the 'load target' flag.
     *
     * @param flag 
     */
    public void setLoadTarget(boolean flag)
    {
        loadTargetCol = flag;
    }

    /**
     * Sets the input field name.
     *
     * @param fieldName
     */
    public void setInputFieldName(String fieldName)
    {
        // A null name is stored as an empty string, so getInputName never returns null after this
        // call.
        inputFieldName = (null == fieldName) ? "" : fieldName;
    }

    /**
     * Sets the input format for date and timestamp columns. 
     *
     * @param format
     */
    public void setInputFormat(String format)
    {
        inputFormat = (null == format) ? "" : format;
    }

    /**
     * returns true when the column has valid precision
     */
    public boolean hasPrecision()
    {
        // Using MIN_VALUE because precision=0 is a valid precision for numbers.
        return precision_num != Integer.MIN_VALUE;
    }

    /**
     * hasScale()
     *
     * @return true  - column has scale, false - column has no scale
     */
    public boolean hasScale()
    {
        // Using MIN_VALUE because scale=0 is a valid scale value for numbers.
        // Unset for scales not applicable to the column data type.
        return scale != Integer.MIN_VALUE;
    }

    /**
     * isColumnLengthInChars()
     *
     * @return boolean
     */
    public boolean isColumnLengthInChars()
    {
        // Tests the CHAR_COL_PROPERTY bit (8388608 = 1<<23) of PROPERTY.
        return (getProperty() & CHAR_COL_PROPERTY) != 0;
    }

    /**
     * CREATE DDL without NOT NULL constraint
     *
     * @return String
     */
    String createDDL()
    {
        return createDDL(false);
    }

    /**
     * createDDL()
     *
     * @param withNotNull
     * @return String
     */
    String createDDL(boolean withNotNull)
    {

        // NOT_NULL_STR is an instance field, reset on each call. Concurrent createDDL calls on the
        // same column would therefore interfere with each other.
        NOT_NULL_STR = "";
        if (withNotNull)
        {
            NOT_NULL_STR = isNotNull() ? NOT_NULL : "";
        }

        StringBuilder builder = new StringBuilder();
        // Virtual columns produce an empty string rather than a column definition.
        if (isVirtualColumn())
        {
            LOG.warn("Cannot generate DDL for virtual column " + getColumnType().name());
            return builder.toString();
        }

        switch (getColumnType())
        {
            case VARCHAR2:
            case CHAR:
                // NCHAR takes precedence over the char-length form. Both use SPARE3 (the character
                // length), not LENGTH. For example, name X, VARCHAR2, spare3 10 with NCHAR form
                // gives "X" padded to 33 and then NVARCHAR2(10).
                if (isNChar())
                {
                    builder.append(String.format(NCHAR_COL_FORMAT,
                                                 MiscUtils.enquoteDouble(getName()), getColumnType().name(), getSpare3(), NOT_NULL_STR));
                }
                else if (isColumnLengthInChars())
                {
                    builder.append(String.format(CHAR_LENGTH_COL_FORMAT,
                                                 MiscUtils.enquoteDouble(getName()), getColumnType().name(), getSpare3(), NOT_NULL_STR));
                }
                else
                {
                    builder.append(String.format(LENGTH_COL_FORMAT,
                                                 MiscUtils.enquoteDouble(getName()), getColumnType().name(), getSpare3(), NOT_NULL_STR));
                }
                break;
            case NUMBER:
                if (hasPrecision())
                {
                    if (hasScale())
                    {
                        builder.append(String.format(NUM_PS_COL_FORMAT,
                                                     MiscUtils.enquoteDouble(getName()), getColumnType().name(), getPrecisionNum(), getScale(), NOT_NULL_STR));
                    }
                    else
                    {
                        // With precision but no scale, the column is emitted as FLOAT(precision),
                        // dropping the NUMBER name.
                        builder.append(String.format(FLOAT_COL_FORMAT,
                                                     MiscUtils.enquoteDouble(getName()), getPrecisionNum(), NOT_NULL_STR));
                    }
                }
                else
                {
                    // A NUMBER with no precision is emitted as bare NUMBER, even if a scale was
                    // parsed.
                    builder.append(String.format(NOLENGTH_COL_FORMAT,
                                                 MiscUtils.enquoteDouble(getName()), getColumnType().name(), NOT_NULL_STR));
                }
                break;
            case DATE:
                builder.append(String.format(NOLENGTH_COL_FORMAT,
                                             MiscUtils.enquoteDouble(getName()), getColumnType().name(), NOT_NULL_STR));
                break;
            case RAW:
                builder.append(String.format(LENGTH_COL_FORMAT,
                                             MiscUtils.enquoteDouble(getName()), getColumnType().name(), getLength(), NOT_NULL_STR));
                break;
            case BINARY_FLOAT:
            case BINARY_DOUBLE:
                builder.append(String.format(NOLENGTH_COL_FORMAT,
                                             MiscUtils.enquoteDouble(getName()), getColumnType().name(), NOT_NULL_STR));
                break;
            case TIMESTAMP:
                // The TIMESTAMP fractional precision comes from SCALE. If SCALE was absent, this
                // prints -127.
                builder.append(String.format(LENGTH_COL_FORMAT,
                                             MiscUtils.enquoteDouble(getName()), getColumnType().name(), getScale(), NOT_NULL_STR));
                break;
            case TIMESTAMPTZ:
                builder.append(String.format(TIMESTAMPTZ_COL_FORMAT,
                                             MiscUtils.enquoteDouble(getName()), getScale(), NOT_NULL_STR));
                break;
            case TIMESTAMPLTZ:
                builder.append(String.format(TIMESTAMPLTZ_COL_FORMAT,
                                             MiscUtils.enquoteDouble(getName()), getScale(), NOT_NULL_STR));
                break;
            case INTERVALYM:
                builder.append(String.format(INTERVALYTM_COL_FORMAT,
                                             MiscUtils.enquoteDouble(getName()), getPrecisionNum(), NOT_NULL_STR));
                break;
            case INTERVALDS:
                builder.append(String.format(INTERVALDTS_COL_FORMAT,
                                             MiscUtils.enquoteDouble(getName()), getPrecisionNum(), getScale(), NOT_NULL_STR));
                break;
            default:
                // Unsupported types append nothing and return an empty string.
                LOG.warn("Cannot generate DDL for  unusupported type " + getColumnType().name());
        }
        return builder.toString();
    }

    /**
     * this enum contains all the leaf elements for a column
     */
    enum LEAF_ELEMENTS
    {

        COL_NUM,
        SEGCOL_NUM,
        NAME,
        TYPE_NUM,
        LENGTH,
        NOT_NULL,
        DEFLENGTH,
        PRECISION_NUM,
        SCALE,
        BASE_COL_TYPE,
        PROPERTY,
        CHARSETID,
        CHARSETFORM,
        SPARE3,
        /**
         * NULL is the fallback for unknown or null tag names. It is not an element name.
         */
        NULL;

        /**
         * valueOf() returns a "LEAF_ELEMENTS" with the same name as the input that is case sensitive.
         * @param name
         * @return  Column.LEAF_ELEMENTS enum
         */
        static LEAF_ELEMENTS getName(String name)
        {
            try
            {
                return valueOf(name);
            } catch (Throwable t)
            {
                return NULL;
            }
        }
    }

    /**
     *  this enum contains all the child elements for a column 
     */
    enum CHILD_ELEMENTS
    {

        PARSED_DEF,
        CON,
        TYPEMD,
        LOBMD,
        PLOBMD,
        OPQMD,
        OIDINDEX,
        COL_LIST_ITEM,
        NULL;

        /**
         *  valueOf() returns a "CHILD_ELEMENTS" with the same name as the input that is case sensitive.
         * 
         * @param name
         * @return  Column.CHILD_ELEMENTS enum
         */
        static CHILD_ELEMENTS getName(String name)
        {
            try
            {
                return valueOf(name);
            } catch (Throwable t)
            {
                return NULL;
            }
        }
    }

    // Track column tag's children to ensure we have a correctly formatted document
    boolean seenColNum = false;
    boolean seenSegColNum = false;
    boolean seenName = false;
    boolean seenTypeNum = false;
    boolean seenLength = false;
    boolean seenNotNull = false;
    boolean seenProperty = false;
    boolean seenCharsetId = false;
    boolean seenCharsetForm = false;
    boolean seenColListItem = false;
    boolean seenLobMd = false;
    boolean seenPLobMd = false;
    /**
     * Each format left-pads the quoted column name to 33 characters, followed by the type text.
     * NOT_NULL_STR is either empty or " NOT NULL".
     */
    public static final int NUM_DEFAULT_SCALE = 0;
    public static final int NUM_DEFAULT_PRECISION = 38;
    // charset form of NCHAR/NVARCHAR2
    private static final int NCHARSET_FORM = 2;
    private static final int CHAR_COL_PROPERTY = 8388608;
    private static final int VIRTUAL_COL_PROPERTY = 65536;
    // hold the column data type determined from type_num
    private Enums.COL_TYPE colType;
    private String inputFieldName = null;
    private String inputFormat = "";
    private boolean loadTargetCol = true;
    // Values of col_list_item children
    private int col_num = 0;
    private int segcol_num = 0;
    private String name = null;
    private int type_num = 0;
    private int length = 0;
    private int precision_num = Integer.MIN_VALUE;
    private int scale = Integer.MIN_VALUE;
    private int not_null = 0;
    private int deflength = 0;
    private int base_col_type = 0;
    private int property = 0;
    private int charsetid = 0;
    private int charsetform = 0;
    private int spare3 = 0;
    // Children
    private Lob lobmd = null;
    private LobPartition plobmd = null;
    private static final String NUM_PS_COL_FORMAT = "%1$-33s%2$s(%3$d,%4$d)%5$s";
    private static final String FLOAT_COL_FORMAT = "%1$-33sFLOAT(%2$d)%3$s";
    private static final String LENGTH_COL_FORMAT = "%1$-33s%2$s(%3$d)%4$s";
    private static final String NOLENGTH_COL_FORMAT = "%1$-33s%2$s%3$s";
    private static final String CHAR_LENGTH_COL_FORMAT = "%1$-33s%2$s(%3$d CHAR)%4$s";
    private static final String NCHAR_COL_FORMAT = "%1$-33sN%2$s(%3$d)%4$s";
    private static final String TIMESTAMPTZ_COL_FORMAT = "%1$-33sTIMESTAMP(%2$d) WITH TIME ZONE%3$s";
    private static final String TIMESTAMPLTZ_COL_FORMAT = "%1$-33sTIMESTAMP(%2$d) WITH LOCAL TIME ZONE%3$s";
    private static final String INTERVALYTM_COL_FORMAT = "%1$-33sINTERVAL YEAR(%2$d) TO MONTH%3$s";
    private static final String INTERVALDTS_COL_FORMAT = "%1$-33sINTERVAL DAY(%2$d) TO SECOND(%3$d)%4$s";
    private String NOT_NULL_STR = "";
    private static final String NOT_NULL = " NOT NULL";
    private static Log LOG = LogFactory.getLog(Column.class.getName());
}
