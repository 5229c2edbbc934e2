/*
 * Parses input of many types into a double and stores the bytes of the driver's BINARY_DOUBLE form
 * of it, or null. Text and string input are trimmed when trimInput() allows it, then read with
 * Double.parseDouble, and blank input becomes null. Numeric, BigDecimal and boolean inputs are
 * converted or mapped to a double. Parse failures, including NumberFormatException and the
 * unsupported-type error, pass to handleException. The string, double and Datum accessors each
 * decode the stored bytes again through BINARY_DOUBLE.
 */
package oracle.hadoop.loader.database;

import java.sql.SQLException;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.sql.BINARY_DOUBLE;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Container for BINARY_DOUBLE.
 */
public class BinaryDoubleColumn extends DBColumn
{
    /** {@link Log} for logging. */
    private static final Log LOG = LogFactory.getLog(BinaryDoubleColumn.class);

    /** Number of bytes for a BINARY_DOUBLE. */
    public static final int SIZE_BINARY_DOUBLE = 8;

    /**
     * Constructor for <code>BinaryDoubleColumn</code>.
     *
     * @param   context     DBContext for choosing the converter
     * @param   column      the column that is bound to this field
     */
    protected BinaryDoubleColumn(DBContext context, IColumn column)
    {
        super(context, column);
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

                case NULL:
                    value = null;
                    break;

                case TEXT:
                    {
                        String txt = input.getText().toString();
                        // trimInput() decides whether surrounding whitespace is removed; when it
                        // is, all-space input ends up empty and is stored as null.
                        if(trimInput()) {
                            txt = txt.trim();
                        }
                        if(0 == txt.length()) {
                            value = null;
                        }
                        else {
                            // Malformed text throws NumberFormatException, which is caught below;
                            // an out-of-range value such as "1e400" parses to Infinity rather than
                            // failing.
                            final Double dbl = Double.parseDouble(txt);
                            // shareBytes hands over the BINARY_DOUBLE's byte array, which becomes
                            // the stored value.
                            value = new BINARY_DOUBLE(dbl).shareBytes();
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
                        // Integral and floating inputs go through Number.doubleValue; a long above
                        // 2^53 can lose low digits, for example 9007199254740993 becomes
                        // 9007199254740992.
                        final Double dbl = input.getNumber().doubleValue();
                        value = new BINARY_DOUBLE(dbl).shareBytes();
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
                            final Double dbl = Double.parseDouble(str);
                            value = new BINARY_DOUBLE(dbl).shareBytes();
                        }
                    }
                    break;

                case BIGDECIMAL:
                    {
                        // BigDecimal.doubleValue rounds to the nearest double and gives Infinity
                        // for magnitudes beyond the double range.
                        final Double dbl = input.getBigDecimal().doubleValue();
                        value = new BINARY_DOUBLE(dbl).shareBytes();
                    }
                    break;

                case BOOLEAN:
                    {
                        // true maps to 1.0 and false to 0.0.
                        final double dbl = input.getBoolean() ? 1.0 : 0.0;
                        value = new BINARY_DOUBLE(dbl).shareBytes();
                    }
                    break;

                case ERROR:
                    // An error input goes to handleError and is not parsed.
                    handleError(input);
                    break;

                default:
                    {
                        final String msg =
                            "BinaryDoubleColumn  unsupported input type " + input.getValue().getClass();

                        LOG.error(msg);

                        // Caught by the block below and passed to handleException together with
                        // the input.
                        throw new OraLoaderException(
                            OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                            OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                            "BinaryDoubleColumn", input.getValue().getClass());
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
        // A null value renders as an empty string; otherwise BINARY_DOUBLE formats the stored
        // bytes.
        return (isNull() ? "" : new BINARY_DOUBLE(value).stringValue());
    }

    @Override
    Double getDoubleValue() throws SQLException
    {
        return isNull() ? null : new BINARY_DOUBLE(value).doubleValue();
    }

    @Override
    BINARY_DOUBLE getDatumValue()
    {
        // The Datum is built from copyBytes(value) rather than from the stored array.
        return isNull() ? null : new BINARY_DOUBLE(copyBytes(value));
    }

}
