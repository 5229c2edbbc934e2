package oracle.hadoop.loader.database;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Parser for date / time strings. The set of supported formats is according 
 * to the JDBC specification for java.sql.Date, Time, and Timestamp, with a
 * sign allowed on the year and up to 9 digits for fractional seconds.
 * Values are interpreted in the default time zone given to the parser.
 */
abstract class DateTimeParser
{
  private enum IntSign {
    NONE, 
    MINUS, 
    PLUS_MINUS
  };

  @SuppressWarnings("unused")
  private TimeZone defaultTimezone;
  private Calendar cal;

  private final String formatMsg; 
  private final IntSign yearSign; 
  private final int minDigits; 
  private int digits; 
  private int year;
  private int month; 
  private int dayOfMonth;
  private int hourOfDay; 
  private int minute;
  private int second; 
  private int nanos;
  CharSequence cs = "";         
  private int start = 0;
  int end = 0; 
  int pos = 0;

  private DateTimeParser(IntSign yearSign, String format, int digits, 
                         TimeZone zone)
  {
    defaultTimezone = zone;
    // The calendar is made once per parser and reused across calls, so one instance must not be
    // shared between threads parsing at the same time.
    cal = Calendar.getInstance(zone);
    this.yearSign = yearSign;
    formatMsg = format;
    minDigits = digits;
  }

  long getTime()
  {
    return cal.getTimeInMillis();
  }

  int getNanos()
  {
    return nanos;
  }

  private void clear()
  {
    year = month = dayOfMonth = hourOfDay = minute = second = nanos = 0; 
    cal.clear();
  }
    
  /**
   * Parses cs from start to end into the calendar and nanos. Bounds must satisfy 0 <= start <= end
   * <= cs.length().
   */
  void parse(CharSequence cs, int start, int end)
  {
    if (cs == null) 
      throw new NullPointerException("cs is null");

    if (start < 0 || start > end) 
      throw new StringIndexOutOfBoundsException(start);

    if (end > cs.length()) 
      throw new StringIndexOutOfBoundsException(end);

    this.cs = cs;
    this.start = start;
    this.end = end;
    pos = start;

    // Resets every field and the calendar, so nothing from a previous parse carries over into this
    // one.
    clear();
    parse();

    cal.set(Calendar.YEAR, year);
    // Calendar months start at 0, while parsed months run from 1 to 12.
    cal.set(Calendar.MONTH, month - 1);
    // Day 31 is accepted for any month. Whether the calendar is lenient decides how a day beyond
    // the month's end is handled.
    cal.set(Calendar.DATE, dayOfMonth);
    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, second);
  }

  abstract void parse();

  void parseDate()
  {
    parseYear();
    if (pos >= end || cs.charAt(pos++) != '-')
      throw new IllegalArgumentException(formatMsg);
    parseMonth() ;
    if (pos >= end || cs.charAt(pos++) != '-')
      throw new IllegalArgumentException(formatMsg);
    parseDay();
  }

  void parseTime()
  {
    parseHour();
    if (pos >= end || cs.charAt(pos++) != ':')
      throw new IllegalArgumentException(formatMsg);
    parseMinute();
    if (pos >= end || cs.charAt(pos++) != ':')
      throw new IllegalArgumentException(formatMsg);
    parseSecond();
    if (pos < end && cs.charAt(pos) == '.') {
      ++pos; 
      parseNanos();
    }
  }

  void checkDone()
  {
    // Error if there are extra chars after the date, time, and offset.
    if (pos < end)
      throw new IllegalArgumentException(formatMsg);
  }

  /**
   * Parses date and timestamp values in the format given by the JDBC
   * specification.
   */
  static class JDBCDateTimeParser
    extends DateTimeParser
  {
    private static final String jdbcFormatMsg =
      "Expected format is [+|-]yyyy-[m]m-[d]d[ [h]h:[m]m:[s]s[.fffffffff]]";

    JDBCDateTimeParser(TimeZone zone)
    {
      super(IntSign.PLUS_MINUS, jdbcFormatMsg, 1, zone);
    }

    /**
     * Unlike the XML parser, this one trims surrounding whitespace before parsing.
     */
    void parse() 
    {
      // Trim whitespace; the start/end pointers must be  inside a non-space 
      // character of cs, or just one off the front/back.
      while (pos < end && 
             Character.isWhitespace(cs.charAt(pos)))
        ++pos; 
      while (pos < end && 
             Character.isWhitespace(cs.charAt(end - 1)))
        --end; 
 
      parseDate();
      // A time part is optional. A single space introduces it.
      if (pos < end && cs.charAt(pos) == ' ')
      {
        ++pos;   // the ' ' must be followed by partial-time
        parseTime();
      }
      checkDone(); 
    }  
  }

  /* Parses date and dateTime values in the format given by the XMLSchema
   * specification for xs:date and xs:dateTime.
   */
  static class XMLDateTimeParser
    extends DateTimeParser
  {
    private static final String xmlFormatMsg =
      "Expected format is [-]yyyy-mm-dd[Thh:mm:ss[.fffffffff]]";

    XMLDateTimeParser(TimeZone zone)
    {
      super(IntSign.MINUS, xmlFormatMsg, 2, zone);
    }

    void parse()
    {
      boolean parsedDate = false;

      // At least two characters are needed before index 2 is read.
      if (end - pos < 2) 
        throw new IllegalArgumentException(xmlFormatMsg);

      // Reads the character two places after pos, which decides whether the input is "hh:"
      // time-only.
      if (cs.charAt(pos + 2) != ':')
      {
        parseDate();
        parsedDate = true;
      }
      if (pos < end)  // partial-time and offset
      {
        // Only a value that began with a date needs a 'T' before the time. Time-only input goes
        // straight to parseTime.
        if (parsedDate && cs.charAt(pos++) != 'T')
          throw new IllegalArgumentException(xmlFormatMsg);
        parseTime();
      }
      if (pos < end)  // offset
      {
        // Only the first character of an offset is checked. Any characters left after it make
        // checkDone throw.
        switch (cs.charAt(pos++))
        {
          case 'Z':
          case '+':
          case '-':
            break;
          default:
            throw new IllegalArgumentException(xmlFormatMsg);
        }
      }
      checkDone();
    }
  }

  /**
   * Returns the next decimal integer at pos and leaves pos after its last digit, with the digit
   * count in digits. A leading '-' is taken whenever intSign is not NONE. A leading '+' is taken
   * only for PLUS_MINUS. Throws on empty input, no digits, or a value outside int range.
   */
  private int nextInt(IntSign intSign) 
    throws NumberFormatException
  {
    int ret = 0;
    boolean negative = false;
    // The digits are summed as a negative number so that "-2147483648" fits. Without a minus sign
    // the limit is -2147483647, so the negation on return cannot overflow.
    int limit = -Integer.MAX_VALUE;

    digits = 0;

    if (end - pos > 0)  // sub(pos, end) not an empty string
    {
      if (intSign != IntSign.NONE) // we have a potential leading character
      {
        char c = cs.charAt(pos);
        // Digits and letters sort at or above '0'. They fall through to digit parsing, which
        // rejects letters because it finds no digits.
        if (c < '0') 
        {
          // c is less than '0' but outside the range of digits. It is either a 
          // plus sign, minus sign, or neither one.
          if (c == '-')
          {
            negative = true;
            limit = Integer.MIN_VALUE;
          }
          else if (intSign != IntSign.PLUS_MINUS || c != '+')
          {
            throw new NumberFormatException(cs.subSequence(pos, end).toString());
          }
          ++pos;
        }
      }

      // Accumulate as a negative value so that Integer.MIN_VALUE fits.
      int limitDiv10 = limit / 10;
      int digit = 0;
      while (pos < end && ((digit = Character.digit(cs.charAt(pos), 10)) >= 0))
      {
        ++digits;
        // Overflow is checked before multiplying. For "2147483648", ret reaches -214748364, the
        // product is -2147483640, and subtracting 8 would go below the limit of -2147483647, so
        // the check ret < limit + digit throws.
        if (ret < limitDiv10)
          throw new NumberFormatException(cs.subSequence(start, end).toString());

        ret *= 10;
        if (ret < limit + digit)
          throw new NumberFormatException(cs.subSequence(start, end).toString());
        ret -= digit;
        ++pos;
      }
      if (0 == digits)
        throw new NumberFormatException(cs.subSequence(start, end).toString());
    }
    else throw new NumberFormatException("no input");
    return negative ? ret : -ret;
  }
  
  private void parseYear() 
  {
    year = nextInt(yearSign);
    // Only a four-digit number is accepted for year values.
    if (digits != 4)
      throw new IllegalArgumentException(formatMsg);
  }
  
  private void parseMonth() 
  {
    month = nextInt(IntSign.NONE);
    // minDigits is 1 for JDBC and 2 for XML, so "2020-1-5" passes only the JDBC parser.
    if (month < 1 || month > 12 || digits < minDigits || digits > 2)
      throw new IllegalArgumentException(formatMsg);
  }

  private void parseDay() 
  {
    dayOfMonth = nextInt(IntSign.NONE);
    if (dayOfMonth < 1 || dayOfMonth > 31 || digits < minDigits || digits > 2)
      throw new IllegalArgumentException(formatMsg);
  }

  private void parseHour() 
  {
    hourOfDay = nextInt(IntSign.NONE);
    if (hourOfDay > 23 || digits < minDigits || digits > 2)
      throw new IllegalArgumentException(formatMsg);
  }

  private void parseMinute() 
  {
    minute = nextInt(IntSign.NONE);
    if (minute > 59 || digits < minDigits || digits > 2)
      throw new IllegalArgumentException(formatMsg);
  }

  private void parseSecond() 
  {
    second = nextInt(IntSign.NONE);
    if (second > 59 || digits < minDigits || digits > 2)
      throw new IllegalArgumentException(formatMsg);
  }

  private void parseNanos() 
  {
    nanos = nextInt(IntSign.NONE);
    if (digits > 9)
      throw new IllegalArgumentException(formatMsg);
    // Scales a fraction to nanoseconds by its digit count. For example, ".5" has 1 digit and is
    // multiplied by 10^8, giving 500000000.
    nanos *= TimestampColumn.POWER_OF_TEN[9 - digits];
  }
}
