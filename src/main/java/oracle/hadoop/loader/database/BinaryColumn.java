/*
 * Holds a column value as raw bytes and converts each supported input type into them. Binary input
 * goes through copyBytes, text and string input are decoded from hex, and integers, floats and
 * booleans become fixed-width big-endian bytes. Only RAW columns have a byte limit; a value over
 * it is either shortened or rejected, depending on the field's overflow action. Exceptions raised
 * during parsing, including the ones thrown here, end in handleException. The bytes are shown as
 * upper-case hex for text and wrapped in a RAW for Datum use; LOB columns keep assigned arrays as
 * given and cannot be returned as a Datum.
 */
package oracle.hadoop.loader.database;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.RAW;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Container for a generic array of bytes.
 *
 * Truncation is only supported for RAW type.
 */
public class BinaryColumn extends DBColumn
{
    /** {@link Log} for logging. */
    private static final Log LOG = LogFactory.getLog(BinaryColumn.class);

    /**
     * Maximum allowed number of bytes.
     *
     * Currently, truncation is only supported for RAW type.
     * Therefore, the maximum number of bytes that a binary object can hold
     * is unlimited (i.e. {@link Integer#MAX_VALUE}) unless it is RAW type
     * in which case the maximum length is the column's length.
     */
    private final int maxLength;

    /**
     * Constructor for <code>BinaryColumn</code>.
     *
     * @param   context     DBContext for choosing the converter
     * @param   column      the column that is bound to this field
     */
    protected BinaryColumn(DBContext context, IColumn column)
    {
        super(context, column);
        // RAW columns are capped at the column's declared length; other binary types get
        // Integer.MAX_VALUE, so the overflow check in parse cannot trigger for them.
        maxLength = (column.getDataType() == Enums.COL_TYPE.RAW.getDatabaseTypeNum())
            ? column.getLength()
            : Integer.MAX_VALUE;
    }

    /**
     * The method applies the data type specific parsing logic
     * to distinguish between errors on a row level and errors
     * on a overridden-field level.
     *
     * @param    input    the original input
     * @throws   OraLoaderException
     */
    @Override
    void parse(InputField input) throws OraLoaderException
    {
        try {
            switch (input.getType()) {

                case BYTES :
                    value = copyBytes(input.getBytes());
                    break;

                case TEXT:
                    // Text and string input are read as hex digits and decoded into bytes by
                    // MiscUtils.
                    value = MiscUtils.hexTextToByte(input.getText());
                    break;

                case STRING:
                    value = MiscUtils.hexStringToByte(input.getString());
                    break;

                case NULL:
                    value = null;
                    break;

                case BOOLEAN:
                    // A boolean becomes a single byte, 1 for true and 0 for false.
                    value = new byte[]{input.getBoolean() ? (byte) 1 : (byte) 0};
                    break;

                case BYTE:
                    value = new byte[]{input.getByte()};
                    break;

                case SHORT:
                    {
                        // Most significant byte first: 0x1234 becomes {0x12, 0x34}.
                        value = new byte[2];
                        final short v = input.getShort();
                        value[0] = (byte)((v >>> 8) & 0xFF);
                        value[1] = (byte)((v >>> 0) & 0xFF);
                    }
                    break;

                case INTEGER:
                    {
                        // Also big-endian: 258 (0x00000102) becomes {0x00, 0x00, 0x01, 0x02}.
                        value = new byte[4];
                        final int v = input.getInteger();
                        value[0] = (byte)((v >>> 24) & 0xFF);
                        value[1] = (byte)((v >>> 16) & 0xFF);
                        value[2] = (byte)((v >>> 8) & 0xFF);
                        value[3] = (byte)((v >>> 0) & 0xFF);
                    }
                    break;

                case LONG:
                    {
                        // Eight big-endian bytes; each shifted value is masked to its low 8 bits,
                        // so -1L gives eight 0xFF bytes.
                        value = new byte[8];
                        final long v = input.getLong();
                        value[0] = (byte)(0xFF & (v >>> 56));
                        value[1] = (byte)(0xFF & (v >>> 48));
                        value[2] = (byte)(0xFF & (v >>> 40));
                        value[3] = (byte)(0xFF & (v >>> 32));
                        value[4] = (byte)(0xFF & (v >>> 24));
                        value[5] = (byte)(0xFF & (v >>> 16));
                        value[6] = (byte)(0xFF & (v >>> 8));
                        value[7] = (byte)(0xFF & (v >>> 0));
                    }
                    break;

                case FLOAT:
                    {
                        value = new byte[4];
                        // The IEEE 754 bit pattern is stored rather than the numeric value: 1.0f
                        // has bits 0x3F800000 and becomes {0x3F, 0x80, 0x00, 0x00}.
                        final int v = Float.floatToIntBits(input.getFloat());
                        value[0] = (byte) ((v >>> 24) & 0xFF);
                        value[1] = (byte) ((v >>> 16) & 0xFF);
                        value[2] = (byte) ((v >>> 8) & 0xFF);
                        value[3] = (byte) ((v >>> 0) & 0xFF);
                    }
                    break;

                case DOUBLE:
                    {
                        value = new byte[8];
                        // Doubles work the same way: 1.0 has bits 0x3FF0000000000000, so the first
                        // two bytes are 0x3F and 0xF0 and the other six are zero.
                        final long v = Double.doubleToLongBits(input.getDouble());
                        value[0] = (byte)(0xFF & (v >>> 56));
                        value[1] = (byte)(0xFF & (v >>> 48));
                        value[2] = (byte)(0xFF & (v >>> 40));
                        value[3] = (byte)(0xFF & (v >>> 32));
                        value[4] = (byte)(0xFF & (v >>> 24));
                        value[5] = (byte)(0xFF & (v >>> 16));
                        value[6] = (byte)(0xFF & (v >>> 8));
                        value[7] = (byte)(0xFF & (v >>> 0));
                    }
                    break;

                case ERROR:
                    handleError(input);
                    // Returns rather than breaking, so an error input skips the overflow check
                    // below.
                    return;
                default:
                    {
                        final String badTypeString =
                            "BinaryColumn unsupported input type "
                            + input.getValue().getClass();

                        LOG.error(badTypeString);

                        // This exception is caught by the block below and routed through
                        // handleException, like any other parse failure.
                        throw new OraLoaderException(
                            OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                            OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                            "BinaryColumn", input.getValue().getClass());
                    }
            }

            // truncate if value is greater than what the column (or attribute) can hold
            if(getLength() > maxLength) {
                // Unless the field's overflow action is truncate, an oversize value is a
                // constraint error, for example 6 bytes bound for a RAW(4) column.
                if(FieldDescriptor.OverflowAction.truncate != fieldDescriptor.getOverflowAction()) {
                    throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_CONSTRAINT,
                                                 OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_LIMIT,
                                                 "byte",
                                                 maxLength,
                                                 value.length);
                }
                // With truncate, the value is cut to maxLength bytes, so 6 bytes into RAW(4)
                // leaves 4.
                value = copyBytes(value, maxLength);
            }
        }
        catch (Exception ex) {
            handleException(input, ex);
        }
    }

    @Override
    void setValue(final byte[] byteValue)
    {
        // LOB columns store the given array directly; all other columns defer to the superclass.
        if(column.isLobType()) {
            value = byteValue;
        }
        else {
            super.setValue(byteValue);
        }
    }

    @Override
    String getStringValue()
    {
        if(isNull()) {
            return "";
        }

        // For example, {0x0A, 0xFF} renders as "0AFF".
        return MiscUtils.toUpperHexString(value);
    }

    @Override
    protected boolean trimInput()
    {
        return false;
    }

    @Override
    RAW getDatumValue()
    {
        if(column.isLobType()) {
            // LOB values are never returned as a Datum, so callers must check isLobType first.
            throw new UnsupportedOperationException("can not return BLOB as Datum");
        }

        if(isNull()) {
            return null;
        }

        // The RAW is built from copyBytes(value), not from the stored array itself.
        return new RAW(copyBytes(value));
    }
}
