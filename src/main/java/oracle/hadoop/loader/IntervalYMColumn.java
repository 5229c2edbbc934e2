package oracle.hadoop.loader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.sql.INTERVALYM;

/**
 * INTERVALYM column.
 */
final class IntervalYMColumn extends DBColumn
{
  private static final int ORATYPE = Enums.COL_TYPE.INTERVALYM.getDatabaseTypeNum();

  private int yearPrecision;

  /* regex pattern for SQL INTERVAL YEAR TO MONTH string
   *   [+-] years - months
   * Group 1: [+-]
   * Group 2: years
   * Group 3: months
   */
  private static final String PATTERN_SQL_YEAR_TO_MONTH =
    "([+-]?) *([0-9]{1,9}) *- *([0-9]{1,2})";
  /**
   * Months are 1 or 2 digits; a value above 11 is rejected later rather than carried.
   */
  private static final Pattern s_sqlYMPattern =
    Pattern.compile(PATTERN_SQL_YEAR_TO_MONTH);

  /* regex pattern for ISO INTERVAL YEAR TO MONTH string
   *   [-]Pyears Mmonths Ddays Thours Mminutes S seconds[.fraction]0*
   * Group 1: sign of first part
   * Group 2: years
   * Group 3: months
   * Group 4: T time portion
   * Group 5: hours
   * Group 6: minutes
   * Group 7: seconds
   */
  private static final String PATTERN_ISO_YEAR_TO_MONTH =
    "(-)?P(?:([0-9]{1,9})Y)?(?:([0-9]{1,9})M)?(?:[0-9]+D)?(T([0-9]+H)?([0-9]+M)?([0-9]+(?:\\.[0-9]+)?S)?)?";
  /**
   * Days and the time portion are accepted only so that full ISO durations match; their values are
   * never read.
   */
  private static final Pattern s_isoYMPattern =
    Pattern.compile(PATTERN_ISO_YEAR_TO_MONTH);

  /**
   * 4 bytes hold the years and 1 byte holds the months.
   */
  private static final int INTERVALYMMAXLENGTH = 5;

  IntervalYMColumn()
  {
    nind = true;
    value = new INTERVALYM();
  }

  @Override
  protected void setMetadata(Column col)
  {
    yearPrecision = col.getPrecisionNum();
  }

  @Override
  int getType()
  {
    return ORATYPE;
  }

  @Override
  void parse(InputField input, NLSContext nls) throws OraLoaderException
  {
    switch (input.getType())
    {
    case NULL:
      nind = true;
      break;
    case STRING:
      try
      {
        // An empty trimmed value is loaded as null.
        String v = input.getTrimmedString();
        if (v.length() == 0)
        {
          nind = true;
        }
        else
        {
          int[] comps = parseComponents(v, yearPrecision);
          byte[] bytes = toBytes(comps);
          value.setShareBytes(bytes);
          nind = false;
        }
      }
      catch (Exception e)
      {
        /*
         * wrap and clean bad JDK exceptions
         */
        if (e instanceof OraLoaderException)
        {
          throw (OraLoaderException)e;
        }
        else
        {
          // A non-loader exception, such as a NumberFormatException, is wrapped as a parse error.
          throw new OraLoaderException(
                                OraLoaderException.CODE.PARSE_ERROR,
                                e,
                                OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                                e.getMessage());
        }
      }
      break;
    default:
      {
        // Only NULL and STRING inputs are supported.
        Class<?> inputClass = input.getValue().getClass();
        String errmsg = new StringBuilder().append("IntervalYMColumn ")
                          .append(" unsupported input type ")
                          .append(inputClass)
                          .toString();
        LOG.error(errmsg);
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                     OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                     "IntervalYMColumn",
                                     inputClass);
      }
    }
  }

  /**
   * Parse the components of a interval year to month string.
   * Components: years months.
   * Accept SQL and ISO representations of interval year to month.
   * @param s string
   * @param yp year precision
   * @return integer array
   */
  private static int[] parseComponents(String s, int yp) throws OraLoaderException
  {
    int year = 0;
    int month = 0;

    // determine which regex to use
    boolean iso = false;
    int len = s.length();
    if (len > 0)
    {
      // A leading "P" or "-P" selects the ISO pattern; any other start uses the SQL pattern.
      switch (s.charAt(0))
      {
      case '-':
        if (len > 1 && s.charAt(1) == 'P')
        {
          iso = true;
        }
        break;
      case 'P':
        iso = true;
        break;
      default:
      }
    }

    Matcher m = null;
    if (iso == false)
    {
      // SQL (maximum string: -YYYYYYYYY-MM)
      m = s_sqlYMPattern.matcher(s);
    }
    else
    {
      // ISO format
      m = s_isoYMPattern.matcher(s);
    }
    if (m.matches() == false)
    {
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                                   "invalid INTERVAL YEAR TO MONTH");
    }
    if (iso == false)
    {
      year = Integer.parseInt(m.group(2));
      month = Integer.parseInt(m.group(3));
      if (month > 11)
      {
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INVALID_MONTHS,
                                     0, 11);
      }
    }
    else
    {
      String syear = m.group(2);
      String smonth = m.group(3);
      // either a year or month component must be present
      if (syear == null && smonth == null)
      {
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                                     "invalid INTERVAL YEAR TO MONTH");
      }

      // ensure hours, or minutes, or seconds is present
      if (m.group(4) != null &&
        (m.group(5) == null && m.group(6) == null && m.group(7) == null))
      {
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                                     "invalid INTERVAL YEAR TO MONTH");
      }

      if (syear != null)
      {
        year = Integer.parseInt(syear);
      }
      if (smonth != null)
      {
        month = Integer.parseInt(smonth);
      }

      // "normalize" months greater than 11
      if (month > 11)
      {
        year += month / 12;
        month %= 12;
      }
    }

    // magnitude check on years
    if (year > MAX_VALUE_BY_PRECISION[yp])
    {
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_PRECISION,
                                   Enums.COL_TYPE.INTERVALYM.toString(),
                                   "years");
    }

    // negate year and month if first sign is '-'
    String s1 = m.group(1);
    if (s1 != null && s1.equalsIgnoreCase("-"))
    {
      year = -year;
      month = -month;
    }
    return new int[]{year, month};
  }

  /**
   * Convert INTERVALYM components to a 5-byte array.
   * Offsets are added to the year and month components
   * so that the on-disk representations are non-negative.
   * @param comps INTERVALYM components
   * @return INTERVALYM 5-byte array
   */
  private static byte[] toBytes(int[] comps)
  {
    byte[] bytes = new byte[INTERVALYMMAXLENGTH];
    // Years are stored big-endian in bytes 0 to 3 with the sign bit flipped, and months in byte 4,
    // using the same offsets as IntervalDSColumn.
    int val = comps[0] + IntervalDSColumn.INTERVAL_4BYTE_OFFSET;
    bytes[0] = (byte)((val >> 24) & 0xFF);  // most sig byte
    bytes[1] = (byte)((val >> 16) & 0xFF);
    bytes[2] = (byte)((val >>  8) & 0xFF);
    bytes[3] = (byte)((val >>  0) & 0xFF);  // least sig byte
    bytes[4] = (byte)(comps[1] + IntervalDSColumn.INTERVAL_1BYTE_OFFSET);
    return bytes;
  }

  /**
   * Get column value as string.
   * @param nls NLS session parameters
   * @return String value
   */
  @Override
  public String getStringValue(NLSContext nls)
  {
    // A null value is returned as the empty string.
    String s = "";
    if (!nind)
    {
      s = ((INTERVALYM)value).stringValue();
    }
    return s;
  }

}
