/*
 * Reduces each supported input type to true, false or null, and stores true and false as a single
 * byte, 1 or 0. Numbers count as true when they are non-zero, booleans pass through, and string
 * and text input are matched against a fixed set of yes/no words by convertFromString, which
 * rejects anything else. Errors raised while parsing, including unsupported types, go to
 * handleException. The value cannot be returned as a Datum, and its string form is "true" or
 * "false", or empty when null.
 */
package oracle.hadoop.loader.database;

import java.math.BigDecimal;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.sql.Datum;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Container for BOOLEAN (aka BIT)
 */
public class BooleanColumn extends DBColumn
{
    /** {@link Log} for logging. */
    private static final Log LOG = LogFactory.getLog(BooleanColumn.class);

    /** Number of bytes for a Boolean. */
    public static final int SIZE_BOOLEAN = 1;

    /**
     * Constructor for <code>BooleanColumn</code>.
     *
     * @param   context     DBContext for choosing the converter
     * @param   column      the column that is bound to this field
     */
    protected BooleanColumn(DBContext context, IColumn column)
    {
        super(context, column);
    }

    @Override
    Datum getDatumValue()
    {
        // Datum does not support boolean datatype;
        throw new UnsupportedOperationException("can not return BOOLEAN as Datum");
    }

    /**
     * The method applies the data type specific parsing logic
     *
     * @param  input    the original input
     * @throws OraLoaderException
     */
    @Override
    void parse(InputField input) throws OraLoaderException
    {
        // Stays null for NULL input, which is then stored as a null value below.
        Boolean parsedValue = null;

        try {
            switch (input.getType()) {

                case NULL:
                    break;

                case BYTE:
                case SHORT:
                case INTEGER:
                case LONG:
                    // Any non-zero integral value is true, so 5 and -1 both give true.
                    parsedValue = input.getNumber().longValue() != 0;
                    break;

                case FLOAT:
                    {
                        final float temp = input.getFloat();
                        // In Java -0.0f == 0.0f, so both zeros give false, while NaN is unequal to
                        // zero and gives true.
                        parsedValue = ((temp != 0.0f) && (temp != -0.0f));
                    }
                    break;

                case DOUBLE:
                    {
                        final double temp = input.getDouble();
                        // The same rule applies to doubles: both 0.0 and -0.0 are false, and NaN
                        // is true.
                        parsedValue = ((temp != 0.0) && (temp != -0.0));
                    }
                    break;

                case BIGDECIMAL:
                    // compareTo ignores scale, so 0.00 equals ZERO and gives false.
                    parsedValue = BigDecimal.ZERO.compareTo(input.getBigDecimal()) != 0;
                    break;

                case BOOLEAN:
                    parsedValue = input.getBoolean();
                    break;

                case STRING:
                    parsedValue = convertFromString(input.getString());
                    break;

                case TEXT:
                    // Text goes through the same word matching as strings.
                    parsedValue = convertFromString(input.getText().toString());
                    break;

                case ERROR:
                    handleError(input);
                    // Returns early, so the byte conversion below is skipped for error input.
                    return;

                default:
                    {
                        final String msg =
                            "BooleanColumn unsupported input type "
                            + input.getValue().getClass();

                        LOG.error(msg);

                        // Caught by the block below and passed to handleException together with
                        // the input.
                        throw new OraLoaderException(
                            OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                            OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                            "BooleanColumn", input.getValue().getClass());
                    }
            }

            if(parsedValue == null) {
                value = null;
            }
            else {
                // A non-null result becomes one byte, 1 for true and 0 for false.
                value = new byte[]{
                    parsedValue ? (byte) 1 : (byte) 0
                };
            }
        }
        catch (Exception ex) {
            handleException(input, ex);
        }
    }

    @Override
    String getStringValue()
    {
        // Any non-zero first byte reads as true.
        return isNull() ? "" : Boolean.toString(value[0] != (byte) 0);
    }

    // utility
    /**
     * Converts an input value from string/text to a boolean value.
     *
     * @return    The boolean value, <code>null</code>, or throws an exception.
     *
     * @throws    OraLoaderException
     */
    private Boolean convertFromString(String txt) throws OraLoaderException
    {
        Boolean bool = null;

        if(null != txt) {
            // Matching ignores case and surrounding whitespace, so " yes " and "y" are true; an
            // empty or blank string matches no word and throws.
            switch (txt.trim().toUpperCase()) {
                case "TRUE":
                case "YES":
                case "ON":
                case "1":
                case "T":
                case "Y":
                    bool = true;
                    break;

                case "FALSE":
                case "NO":
                case "OFF":
                case "0":
                case "F":
                case "N":
                    bool = false;
                    break;

                default:
                    // Unrecognised words such as "maybe" fail the field with a parse error.
                    throw new OraLoaderException(
                        OraLoaderException.CODE.PARSE_ERROR,
                        OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                        "can't convert to boolean");
            }
        }

        // Null is returned only when txt itself was null.
        return bool;
    }

}
