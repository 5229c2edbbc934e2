/*
 * Parses input of many types into a float and stores the bytes of the driver's BINARY_FLOAT form
 * of it, or null. Text and string input are trimmed when trimInput() allows it, then read with
 * Float.parseFloat, and blank input becomes null. Every numeric, BigDecimal or boolean input is
 * narrowed or mapped to a float, which can lose precision. Parse failures, including
 * NumberFormatException and the unsupported-type error, pass to handleException. The string, float
 * and Datum accessors each decode the stored bytes again through BINARY_FLOAT.
 */
package oracle.hadoop.loader.database;

import java.sql.SQLException;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.sql.BINARY_FLOAT;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Container for BINARY_FLOAT
 */
public class BinaryFloatColumn extends DBColumn
{
    /** {@link Log} for logging. */
    private static final Log LOG = LogFactory.getLog(BinaryFloatColumn.class);

    /** Number of bytes for a BINARY_FLOAT. */
    public static final int SIZE_BINARY_FLOAT = 4;

    /**
     * Constructor for <code>BinaryFloatColumn</code>
     *
     * @param   context     DBContext for choosing the converter
     * @param   column      the column that is bound to this field
     */
    protected BinaryFloatColumn(DBContext context, IColumn column)
    {
        super(context, column);
    }

    /**
     * The method applies the data type specific parsing logic
     * to distinguish between errors on a row level and errors
     * on a overridden-field level.
     *
     * @param  input    the original input
     * @throws OraLoaderException
     */
    @Override
    void parse(InputField input) throws OraLoaderException
    {
        try {
            switch (input.getType()) {

                case NULL:
                    value = null;
                    break;

                case TEXT:
                    {
                        String txt = input.getText().toString();
                        // Whitespace is removed only when trimInput() says so; all-space input
                        // then ends up empty and is stored as null.
                        if(trimInput()) {
                            txt = txt.trim();
                        }
                        if(0 == txt.length()) {
                            value = null;
                        }
                        else {
                            // Float.parseFloat rounds to float precision, and an out-of-range
                            // value such as "3.4e39" becomes Infinity; malformed text throws
                            // NumberFormatException, which is handled below.
                            final Float flt = Float.parseFloat(txt);
                            value = new BINARY_FLOAT(flt).shareBytes();
                        }
                    }
                    break;

                case BYTE:
                case SHORT:
                case INTEGER:
                case LONG:
                case FLOAT:
                case DOUBLE:
                    {
                        // Every numeric input is narrowed with floatValue, so long and double
                        // inputs can lose precision or overflow: 16777217 becomes 16777216.0f and
                        // 1e40 becomes Infinity.
                        final Float flt = input.getNumber().floatValue();
                        value = new BINARY_FLOAT(flt).shareBytes();
                    }
                    break;

                case STRING:
                    {
                        String str = input.getString();
                        if(trimInput()) {
                            str = str.trim();
                        }
                        if(0 == str.length()) {
                            value = null;
                        }
                        else {
                            final Float flt = Float.parseFloat(str);
                            value = new BINARY_FLOAT(flt).shareBytes();
                        }
                    }
                    break;

                case BIGDECIMAL:
                    {
                        // BigDecimal.floatValue rounds to the nearest float and gives Infinity
                        // beyond the float range.
                        final Float flt = input.getBigDecimal().floatValue();
                        value = new BINARY_FLOAT(flt).shareBytes();
                    }
                    break;

                case BOOLEAN:
                    {
                        // true maps to 1.0f and false to 0.0f.
                        final float flt = input.getBoolean() ? 1.0f : 0.0f;
                        value = new BINARY_FLOAT(flt).shareBytes();
                    }
                    break;

                case ERROR:
                    // An error input goes to handleError and is not parsed.
                    handleError(input);
                    break;

                default:
                    {
                        final String msg =
                            "BinaryFloatColumn  unsupported input type "
                            + input.getValue().getClass();

                        LOG.error(msg);

                        // Caught by the block below and passed to handleException together with
                        // the input.
                        throw new OraLoaderException(
                            OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                            OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                            "BinaryFloatColumn", input.getValue().getClass());
                    }
            }
        }
        catch (Exception ex) {
            handleException(input, ex);
        }
    }

    @Override
    String getStringValue()
    {
        // A null value renders as an empty string; otherwise BINARY_FLOAT formats the stored
        // bytes.
        return (isNull() ? "" : new BINARY_FLOAT(value).stringValue());
    }

    @Override
    Float getFloatValue() throws SQLException
    {
        // Decodes the stored four-byte form back into a Float, or returns null when there is no
        // value.
        return isNull() ? null : new BINARY_FLOAT(value).floatValue();
    }

    @Override
    BINARY_FLOAT getDatumValue()
    {
        // The Datum is built from copyBytes(value) rather than from the stored array.
        return isNull() ? null : new BINARY_FLOAT(copyBytes(value));
    }

}
