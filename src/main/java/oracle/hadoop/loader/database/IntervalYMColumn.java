/*
 * Parses text into an INTERVAL YEAR TO MONTH column value stored as five bytes, and turns those
 * bytes back into a string or an INTERVALYM datum. parse takes the field's text, trims it when
 * trimInput() allows, and hands it to parseComponents. parseComponents picks the SQL or ISO form
 * from the first characters, matches the whole string, checks and normalizes years and months, and
 * returns them signed. toBytes packs that pair into the inherited value field, which
 * getStringValue and getDatumValue read back, giving an empty string or null when the value is
 * null.
 */
package oracle.hadoop.loader.database;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Enums;
import oracle.sql.INTERVALYM;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntervalYMColumn extends DBColumn {
  private static final Log LOG = LogFactory.getLog(IntervalYMColumn.class);

  public static final int DEFAULT_YEAR_PRECISION = 2;
  /**
   * Four bytes for years and one for months, as laid out by toBytes.
   */
  public static final int SIZE_INTERVALYM = 5;

  private final int yearPrecision;

  // {sign}{years}-{months}
  //       yyyy- MM
  // 123456789 12
  private static final String PATTERN_SQL_YEAR_TO_MONTH =
    "([+-]?) *([0-9]{1,9}) *- *([0-9]{1,2})";
  /**
   * The match must cover the whole string: spaces may follow the sign and surround the hyphen, so
   * "+5 - 3" gives sign "+", 5 years and 3 months.
   */
  private static final Pattern s_sqlYMPattern =
    Pattern.compile(PATTERN_SQL_YEAR_TO_MONTH);
  // {sign}P(yyyyY)?(MM)M(dd)D((T)(hh)H(mm)M(ss.sss)S)?
  private static final String PATTERN_ISO_YEAR_TO_MONTH =
    "(-)?P(?:([0-9]{1,9})Y)?(?:([0-9]{1,9})M)?(?:[0-9]+D)?(T([0-9]+H)?([0-9]+M)?([0-9]+(?:\\.[0-9]+)?S)?)?";
  /**
   * Day and T time parts are matched but never read; group 4 is the T part and is used only to
   * reject a bare T.
   */
  private static final Pattern s_isoYMPattern =
        Pattern.compile(PATTERN_ISO_YEAR_TO_MONTH);

  protected IntervalYMColumn(DBContext dbContext, IColumn col) {
    super(dbContext, col);

    // Used as the index into IntervalDSColumn.MAX_VALUE_BY_PRECISION when parsed years are
    // checked.
    yearPrecision = col.getPrecision();
  }

  @Override
  void parse(InputField fld) throws OraLoaderException {
    try {
      String in = null;
      switch (fld.getType()) {
      case TEXT:
        in = fld.getText().toString();
        if (trimInput()) {
          in = in.trim();
        } // end if
        break;
      case STRING:
        in = fld.getString();
        if (trimInput()) {
          in = in.trim();
        } // end if
        break;
      case NULL:
        // no op
        break;
      case ERROR:
        // NULL value and discard the field.
        handleError(fld);
        // Returns at once, skipping the null check and the conversion below.
        return;
      default:
        final String errMsg =
          "IntervalYMColumn  unsupported input type " + fld.getValue().getClass();
        LOG.error(errMsg);
        // This is thrown inside the try, so it also reaches handleException in the catch below
        // rather than leaving parse directly.
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                            OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                            "IntervalYMColumn", fld.getValue().getClass());
      } // end switch

      // A NULL field leaves in null, and empty text, including text that trimming empties, also
      // gives a null value rather than a parse error.
      if (null == in || in.length() == 0) {
        value = null;
      }else{
        int[] intComp = parseComponents(in, yearPrecision);
        value = toBytes(intComp);
      } // end if
    } catch (Exception e) {
      // Failures from matching, the range checks, the precision lookup or the byte packing all
      // arrive here together with the field.
      handleException(fld, e);
    } // end try
  }

  @Override
  String getStringValue() {
    if (isNull()) {
      return "";
    }
    return new INTERVALYM(value).stringValue();
  }

  @Override
  oracle.sql.INTERVALYM getDatumValue() {
    if (isNull()) {
      return null;
    }
    return new INTERVALYM(copyBytes(value));
  }

  /**
   * {sig}yyyy- MM
   * - MM
   * P (yyyyY) (MM)M (dd)D (T (hh)H (mm)M (ss.sss)S)? *
   */
  private static int[] parseComponents(String in, int precision)
    throws OraLoaderException {
    // Returns {years, months}, with both carrying the input's sign and months always within
    // -11..11; for example "P1Y14M" gives {2, 2} and "-2-11" gives {-2, -11}.
    int year = 0;
    int month = 0;

    boolean isISOFormat = false;

    // determine which format
    int i = 0;
    int n = in.length();
    if (n > 0) {
      // Only a leading 'P' or "-P" selects the ISO form; every other start goes to the SQL
      // pattern.
      switch (in.charAt(i)) {
      case '-' :
        if (i+1 < n && in.charAt(i+1) == 'P') {
          isISOFormat = true;
        } // end if
        break;
      case 'P' :
        isISOFormat = true;
        break;
      } // end switch
    } // end if

    Matcher m = null;
    if (isISOFormat == false) {
      m = s_sqlYMPattern.matcher(in);
    } else {
      m = s_isoYMPattern.matcher(in);
    } // end if

    if (!m.matches()) {
      // bad format
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                          OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                          "invalid INTERVAL YEAR TO MONTH");
    } // end matches

    if (isISOFormat == false) {
      // normalize { yymm}
      year = Integer.parseInt(m.group(2));
      // SQL months allow two digits, so 12 to 99 are rejected here instead of being carried into
      // years as the ISO branch does.
      month = Integer.parseInt(m.group(3)); // [0,11]
      if (month > 11) {
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                            OraLoaderMessage.MSG.PARSE_ERROR_INVALID_MONTHS,
                            0, 11);
      } // end if
    } else {
      // normalize
      String yr = m.group(2);
      String mo = m.group(3);
      // "P" alone, "P5D" or "PT5H" match the ISO pattern but carry neither years nor months, so
      // they are rejected.
      if (null == yr && null == mo) {
        // bad format; required y or m.
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                            OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                            "invalid INTERVAL YEAR TO MONTH");
      }else if (null != m.group(4) && (null == m.group(5) && null == m.group(6) && null == m.group(7)) ) {
        // bad format; "T" without any time component
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                            OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                            "invalid INTERVAL YEAR TO MONTH");
      } // end if

      if (yr != null) {
        year = Integer.parseInt(yr);
      } // end if
      if (mo != null) {
        month = Integer.parseInt(mo);
      } // end if

      // normalize month { yymm }
      if (month > 11) {
        // Nine month digits cannot overflow int: 999999999 / 12 added to a nine-digit year stays
        // under 1.1 billion; 14 months becomes 1 year and 2 months.
        year += month / 12;
        month %= 12;
      } // end if
    } // end if

    // check precision
    if (year > IntervalDSColumn.MAX_VALUE_BY_PRECISION[precision]) {
      // The bound is compared with the year before the sign is applied, so negative intervals are
      // held to the same limit.
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                          OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_PRECISION,
                          Enums.COL_TYPE.INTERVALYM.toString(), "years");
    } // end if

    // Group 1 is the sign in both patterns: an empty string or "+" in the SQL form, null or "-" in
    // the ISO form.
    String sign = m.group(1);
    if (sign != null && sign.equalsIgnoreCase("-")) {
      year = -year;
      month = -month;
    } // end if

    return new int[]{ year, month };
  }

  /**
   * {years}{months}
   * [y,y,y,y] [m]
   */
  private static byte[] toBytes(int[] intComp) {
    // convert to the Oracle internal format
    byte[] bytes = new byte[SIZE_INTERVALYM]; // yr=4b, m=1b

    // year(big-endian)
    int year = intComp[0] + IntervalDSColumn.INTERVAL_4BYTE_OFFSET;
    // Bytes 0 to 3 hold the year plus INTERVAL_4BYTE_OFFSET, most significant byte first.
    bytes[0] = (byte)((year >> 24) & 0x0000FF);
    bytes[1] = (byte)((year >> 16) & 0x0000FF);
    bytes[2] = (byte)((year >> 8) & 0x0000FF);
    bytes[3] = (byte)(year & 0x0000FF);
    // month (60 = 0)
    bytes[4] = (byte)(intComp[1] + IntervalDSColumn.INTERVAL_1BYTE_OFFSET);

    return bytes;
  }
}
