package oracle.hadoop.loader;

import java.math.BigDecimal;
import java.sql.SQLException;

import oracle.core.lmx.CoreException;
import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.messages.OraLoaderMessage.MSG;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.sql.NUMBER;

/**
 * Represents the data for 'NUMBER' columns.
 */
final class NumberColumn extends DBColumn
{
  private static final int ORATYPE = Enums.COL_TYPE.NUMBER.getDatabaseTypeNum();
  /**
   * 127 is the largest exponent magnitude. MAXSB1MINVAL (-127) is the sentinel for "no scale
   * declared", because it lies outside any real scale.
   */
  private static final int LNXEXPMX = 127;
  private static final int LNXEXPBS = 64;
  private static final int LNXPREC  = 126;
  private static final int MAXSB1MINVAL = -LNXEXPMX;

  /**
   * A precision of 0 means no precision was declared, and then no rounding is applied.
   */
  private int precision = 0;
  private int scale = MAXSB1MINVAL;

  /**
   * Initializes the 'NumberColumn' object.
   */
  NumberColumn()
  {
    super();
    // A new column starts as NULL until parse stores a value.
    nind = true;
    value = new NUMBER();
  }

  /**
   * Store the metadata in the column.
   */
  @Override
  protected void setMetadata(Column dbcol)
  {
    if(dbcol.hasPrecision())
      precision = dbcol.getPrecisionNum();

    if (dbcol.hasScale())
      scale = dbcol.getScale();
    else
    {
      /* Without a scale the precision is given in binary digits; convert it
       * to decimal digits: ceil(precision * log10(2)). */
      precision = (int)Math.ceil(precision * 0.30103);
    }
  }

  /**
   * Gets the column data type.
   */
  @Override
  int getType()
  {
    return ORATYPE;
  }

  /**
   * Load the field with data of the appropriate type if not a NULL. Read the
   * appropriate amount of data and construct the value.
   *
   * @param field         Input data field
   * @param nlsc          Provides access to NLS metadata
   * @throws  OraLoaderException Thrown if the data cannot be loaded
   */
  @Override
  void parse(InputField field, NLSContext nlsc) throws OraLoaderException
  {
    byte[] numBytes = EMPTY_BYTES;

    try
    {
      switch(field.getType())
      {
        case NULL:
          nind = true;
          return;

        case BYTE:
        case SHORT:
        case INTEGER:
        case LONG:
           // All integral inputs are widened to long before conversion, so none of them lose
           // precision.
           numBytes = NUMBER.toBytes(field.getNumber().longValue());
           break;

        case FLOAT:
          {
            float v = field.getFloat();
            if(Float.isNaN(v))
              throw new OraLoaderException(
                OraLoaderException.CODE.PARSE_ERROR,
                MSG.PARSE_ERROR_INPUT_DATA, "Invalid Number: NaN");
            else if (v == Float.NEGATIVE_INFINITY)
              throw new OraLoaderException(
                OraLoaderException.CODE.PARSE_ERROR,
                MSG.PARSE_ERROR_INPUT_DATA, "Invalid Number: -Inf");
            else if (v == Float.POSITIVE_INFINITY)
              throw new OraLoaderException(
                OraLoaderException.CODE.PARSE_ERROR,
                MSG.PARSE_ERROR_INPUT_DATA, "Invalid Number: Inf");
            numBytes = NUMBER.toBytes(v);
          }
           break;

        case DOUBLE:
          {
            double v = field.getDouble();
            if(Double.isNaN(v))
              throw new OraLoaderException(
                OraLoaderException.CODE.PARSE_ERROR,
                MSG.PARSE_ERROR_INPUT_DATA, "Invalid Number: NaN");
            else if (v == Double.NEGATIVE_INFINITY)
              throw new OraLoaderException(
                OraLoaderException.CODE.PARSE_ERROR,
                MSG.PARSE_ERROR_INPUT_DATA, "Invalid Number: -Inf");
            else if (v == Double.POSITIVE_INFINITY)
              throw new OraLoaderException(
                OraLoaderException.CODE.PARSE_ERROR,
                MSG.PARSE_ERROR_INPUT_DATA, "Invalid Number: Inf");
            try
            {
              numBytes = NUMBER.toBytes(v);
            }
            catch (SQLException ex)
            {
               // This conversion error is treated as zero.
               if (0 == CoreException.getMessage
                   ((byte) 2).compareTo(ex.getMessage()))
                 numBytes = NUMBER.zero().shareBytes();
               else
                 throw ex;
            }
          }
          break;

        case BOOLEAN:
          numBytes = NUMBER.toBytes(field.getBoolean());
          break;

        case STRING:
          {
            String txt = field.getTrimmedString();

            // A string that is empty after trimming loads as NULL, not as zero.
            if(txt.length() == 0)
            {
              nind = true;
              return;
            }
            try
            {
              // BigDecimal rejects text that is not a plain decimal number with
              // NumberFormatException, which the outer catch turns into a parse error.
              numBytes = NUMBER.toBytes(new BigDecimal(txt));
            }
            catch (SQLException ex)
            {
               // This conversion error is treated as zero.
               if (0 == CoreException.getMessage
                   ((byte) 2).compareTo(ex.getMessage()))
                 numBytes = NUMBER.zero().shareBytes();
               else
                 throw ex;
            }
          }
          break;

        default:
          String errmsg = "NumberColumn unsupported input type " +
                          field.getValue().getClass();

          LOG.error(errmsg);
          throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                    MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2, 
                    "NumberColumn", field.getValue().getClass());
      }

      // Pack 'numBytes' into 'value'
      value.setShareBytes(numBytes);
      NUMBER val = (NUMBER)value;
      // A finite input can still convert to the database infinity encoding when it is out of
      // range, so that result is rejected here.
      if (val.isInf())
        throw new OraLoaderException(
          OraLoaderException.CODE.PARSE_ERROR,
          MSG.PARSE_ERROR_INPUT_DATA, "Invalid Number: Overflow");
      if (!NUMBER.isValid(numBytes))
        throw new OraLoaderException(
          OraLoaderException.CODE.PARSE_ERROR,
          MSG.PARSE_ERROR_INVALID_NUMBER);
      if (scale == MAXSB1MINVAL)
      {
         /* No scale: round to the precision as a floating point number. */
         if(0 != precision)
           value = val.floatingPointRound(precision);
      }
      else
      {
         /* NUMBER.scale() flags a value that exceeds the precision in
          * 'exceeded'. */
         boolean[] exceeded = new boolean[]{false};
         // The digits allowed before the point are precision - scale. Example: NUMBER(5,2) gives
         // 3, so 123.456 becomes 123.46 and 1234.5 sets exceeded. With no precision, 126 digits
         // are allowed.
         value = val.scale((0 !=precision ? precision - scale : LNXPREC), 
                           scale, exceeded);
         if (exceeded[0])
            throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
              MSG.PARSE_ERROR_EXCEEDS_PRECISION, "NumberColumn", "value");
      }
      nind = false;
      return;
    }
    /* Wrap non-OraLoaderException's in an 'OraLoaderException' */
    catch (Exception ex)
    {
      // OraLoaderExceptions thrown above pass through unchanged; only other exceptions get wrapped
      // as parse errors.
      if(ex instanceof OraLoaderException)
        throw (OraLoaderException)ex;
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR, ex,
                          MSG.PARSE_ERROR_INPUT_DATA, ex.getMessage());
    }
  }

  /**
   * Returns the string conversion of the formatted value.
   *
   * @param ctx   NLS metadata
   *
   * @return Formatted string representation of value
   */
  @Override
  public  String getStringValue(NLSContext ctx)
  {
    // A NULL prints as an empty string.
    return (this.nind ? "" : ((NUMBER) value).stringValue());
  }
} /* End 'NumberColumn' */
