package oracle.hadoop.loader.metadata;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.sql.CharacterSet;
import oracle.sql.ZONEIDMAP;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.util.StringUtils;

/**
 * Gathers database context information.
 *
 * Does not maintain a reference to an OracleConnection; this code makes no
 * requests of the database.
 */
public final class NLSContext
{
  private static Log LOG = LogFactory.getLog(NLSContext.class);

  /** use the associated CharacterSet for the column form of use. */
  public static final int CHAR_FORM_OF_USE = 1;
  /** use the database national character set. */
  public static final int NCHAR_FORM_OF_USE = 2;

  public static final String LOCAL_TIMEZONE = "LOCAL";

  /**
   * The value for sliding 2-digit year dates translation windows.
   * 2000 (January 1 2000 ) is the lower boundary.
   * 2099 the upper boundary.
   */
 private static final Date TWO_DIGIT_YEAR_START =
   new Date("Sat, 01 Jan 2000 00:00:00 GMT");

  private static final String DEFAULT_ORA_DATE_FORMAT = "SYYYY-MM-DD HH24:MI:SS";
  private static final String ORA_TIMESTAMP_FORMAT = "SYYYY-MM-DD HH24:MI:SS.FF";
  private static final String ORA_TIMESTAMP_TZR_FORMAT = "SYYYY-MM-DD HH24:MI:SS.FF TZR";
  private static final String ORA_TIMESTAMP_TZH_FORMAT = "SYYYY-MM-DD HH24:MI:SS.FF TZH:TZM";


  /**
   * The Map of NLS Database Paramaters
   */
  private Map<String, String> dbProperties;

  /**
   * The Calendar holding the database timezone
   */
  private final GregorianCalendar dbCalendar;

  /**
   * Table of all created CharacterSet objects. The pool is shared with the JVM
   * in order to reduce memory & processing costs. The index to the table is the
   * database ID property. Use getCharacterSet() to get instances.
   */
  private static Map<Integer, CharacterSet> characterSets =
    new HashMap<Integer, CharacterSet>();

  /**
   * Table of all created java.text.DateFormats instances. The pool is shared with the JVM
   * in order to reduce memory & processing costs. The index to the table is the
   * database format pattern string. Use getJavaDateFormat() to get instances.
   */
  private static Map<String, DateFormat> javaDateFormats =
    new HashMap<String, DateFormat>();


  /**
   * The Calendar holding the session timezone.
   */
  private static GregorianCalendar sessionCalendar = new GregorianCalendar();
  static
  {
    // Lenient is turned off so out-of-range fields such as month 13 throw rather than roll into
    // the next period; setSessionTimezone repeats this on every replacement calendar.
    sessionCalendar.setLenient(false);
  }

  /** The byte representations of the pad characters. */
  private final byte[] padBytes;
  private final byte[] npadBytes;


  /****************************************************************************
   *
   * constructor methods
   *
   ****************************************************************************/
  public NLSContext(Map<String, String> dbProperties)
  {
    this.dbProperties = dbProperties;

    /* Log the database locales for debugging purposes */
    String language = getDatabaseProperty(Enums.DB_PROPERTY.NLS_LANGUAGE);
    String territory = getDatabaseProperty(Enums.DB_PROPERTY.NLS_TERRITORY);
    String sort = getDatabaseProperty(Enums.DB_PROPERTY.NLS_SORT);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Created OraLocalInfo with language("+language+") territory("+territory+") " +
                "nlssort("+sort+")");
    }

    CharacterSet charSet = null;
    CharacterSet ncharSet = null;

    /* Get the character set */
    String prop = getDatabaseProperty(Enums.DB_PROPERTY.NLS_CHARACTERSET_ID);
    if (prop == null)
      LOG.warn("Did not find " + Enums.DB_PROPERTY.NLS_CHARACTERSET_ID);
    else
    {
      try
      {
        int id = Integer.parseInt(prop);
        charSet = getCharacterSet(id);
      }
      catch(NumberFormatException nfe)
      {
        LOG.warn("Failed to parse CHARSETID "+prop+" "+nfe);
      }
    }

    /* Get the national character set */
    prop = getDatabaseProperty(Enums.DB_PROPERTY.NLS_NCHAR_CHARACTERSET_ID);
    if (prop == null)
      LOG.warn("Did not find " + Enums.DB_PROPERTY.NLS_NCHAR_CHARACTERSET_ID);
    else
    {
      try
      {
        int id = Integer.parseInt(prop);
        ncharSet = getCharacterSet(id);
      }
      catch(NumberFormatException nfe)
      {
        LOG.warn("Failed to parse CHARSETID "+prop+" "+nfe);
      }
    }

    // Create the Calendar needed for DB date and timestamp conversions
    String dbTimezone = getDatabaseProperty(Enums.DB_PROPERTY.DBTIMEZONE);
    // getTimeZone throws IllegalArgumentException for names it cannot map, so an unrecognised
    // DBTIMEZONE makes this constructor fail; a missing one trims to "" and is rejected the same
    // way.
    dbCalendar = new GregorianCalendar(getTimeZone(dbTimezone));
    dbCalendar.setLenient(false);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Created DB calendar with DB timezone " + dbCalendar.getTimeZone().getDisplayName());
    }

    // Get the pad bytes from the properties
    padBytes = getPadBytes(Enums.DB_PROPERTY.CHAR_PAD, charSet);
    npadBytes = getPadBytes(Enums.DB_PROPERTY.NCHAR_PAD, ncharSet);
    if (LOG.isDebugEnabled())
    {
        LOG.debug("created padBytes " + StringUtils.byteToHexString(padBytes));
        LOG.debug("created npadBytes " + StringUtils.byteToHexString(npadBytes));
    }
  }


  /****************************************************************************
   *
   * Static Methods
   *
   ****************************************************************************/
  /**
   * Lookup and return a <tt>CHARSET</tt> given a unique database ID
   * (or "code" in Oracle's terminology). Use this method to ensure that
   * identical instances of CharacterSet objects are used when possible
   * to reduce memory & processing consumption.
   *
   **/
  private static final Object csLock = new Object();
  public static CharacterSet getCharacterSet(int id)
  {
    synchronized(csLock)
    {
      CharacterSet ret = null;
      try
      {
        // Looked up and filled under csLock, so two threads asking for the same id share one
        // cached instance.
        ret = characterSets.get(id);

        //
        // If the charset is not in the cache then try to make it. If we
        // succeed then add it to the cache
        //
        if (ret == null)
        {
          // Get the charcater set (if one is available with this id)
          ret = CharacterSet.make(id);

          // If we got one back, then add it to our cit and return it.
          // otherwise, return an null object
          if (ret.getOracleId() == id)
            characterSets.put(id, ret);
          else
            ret = null;
        }
      }
      catch (Throwable ex)
      {
        ret = null;
      }
      return ret;
    }
  }

  /**
   * Returns a clone of the {@link java.util.Calendar Calendar} representation
   * for this database's time zone.
   *
   * @return a {@link java.util.Calendar Calendar} object.
   */
  public GregorianCalendar getDatabaseCalendar()
  {
    // A Calendar is mutable, so each caller gets its own copy and cannot alter the shared database
    // time zone.
    return (GregorianCalendar) dbCalendar.clone();
  }

  /**
   * Returns a clone of the {@link java.util.Calendar Calendar} representation
   * for the session time zone.
   *
   * @return a {@link java.util.Calendar Calendar} object.
   */
  private static final Object tzLock = new Object();
  public static GregorianCalendar getSessionCalendar()
  {
    synchronized(tzLock)
    {
      // Cloned under the same lock that setSessionTimezone takes, so a caller never sees a
      // calendar that is half replaced.
      return (GregorianCalendar) sessionCalendar.clone();
    }
  }

  /**
   * Set the session calendar to the given time zone.
   *
   * @param tz the session time zone
   */
  public void setSessionTimezone(TimeZone tz)
  {
    synchronized(tzLock)
    {
      // The session calendar is static, so this call changes the session zone for every instance
      // in the JVM, not only this one.
      sessionCalendar = new GregorianCalendar(tz);
      sessionCalendar.setLenient(false);
    }
  }

  /**
   * Get the Oracle datetime format for {@link java.sql.Date java.sql.Date} and
   *{@link java.sql.Timestamp java.sql.Timestamp}.
   *
   * Precision of seconds.
   *
   * @return a String representing an Oracle format for TO_DATE ()
   */
  public String getDatabaseDateTimeFormatPattern()
  {
    return DEFAULT_ORA_DATE_FORMAT;
  }

  /**
   * Get the Oracle datetime format for {@link java.sql.Timestamp
   * java.sql.Timestamp}.
   *
   * Precision of seconds, milliseconds.
   * @return a String representing an Oracle format for TO_DATE ()
   */
  public static String getDatabaseTimestampFormat()
  {
    return ORA_TIMESTAMP_FORMAT;
  }

  /**
   * Get the Oracle format for timestamp with time zone.
   *
   * Precision of seconds, milliseconds, and time zone.
   * @return a String representing an Oracle format for TO_TIMESTAMP_TZ ()
   */
  public static String getDatabaseTimestampTZFormat()
  {
    // Reads sessionCalendar without tzLock. Region IDs known to ZONEIDMAP get the named-region
    // pattern (TZR); any other ID, such as a GMT offset, gets the numeric TZH:TZM pattern.
    if (ZONEIDMAP.isValidRegion(sessionCalendar.getTimeZone().getID()))
      return ORA_TIMESTAMP_TZR_FORMAT;
    else
      return ORA_TIMESTAMP_TZH_FORMAT;
  }

  /**
   * Return the property corresponding to key
   * @param key property key name
   */
  public String getDatabaseProperty(Enums.DB_PROPERTY key)
  {
    return dbProperties.get(key.toString());
  }

  /**
   * Lookup and return a clone of a <tt>DateFormat</tt> instance. Use this
   * method to ensure that clones of identical DateFormat objects are used when
   * possible to reduce memory consumption. The input pattern argument
   * is a string in the format defined by the java.text.SimpleDateFormat
   * class.
   *
   * @param pattern - a String
   *
   **/
  private static final Object dfLock = new Object();
  public static DateFormat getJavaDateFormat(String pattern)
  {
    synchronized(dfLock)
    {
      DateFormat df = null;
      DateFormat ret = null;

      // Test arg and use sanitized string so the HashMap doesn't have a key
      // intolerant of nulls

      String patternKey = (pattern != null)? pattern : "";

      df = javaDateFormats.get(patternKey);

      //
      // If the format is not in the cache then try to make it.  If we
      // succeed then add it to the cache
      //
      if (df == null)
      {
        //
        // With the java.text.DateFormat class, there are no guarantees
        // that the input will result in a valid output format.  For example,
        // the DateFormat produced may eventually throw formatting exceptions.
        //
        try
        {
          // Assume data in DB is valid, and no need for lenient computations
          // of invalid dates.
          df = new SimpleDateFormat(patternKey);
          // Strict parsing; with the start date below, a two-digit year "05" parses as 2005 and
          // "99" as 2099, never as a 1900s year.
          df.setLenient(false);
          ((SimpleDateFormat) df).set2DigitYearStart(TWO_DIGIT_YEAR_START);

          // Add to the cache
          javaDateFormats.put(patternKey, df);
        }
        catch (IllegalArgumentException e)
        {
          if (LOG.isWarnEnabled())
          {
            LOG.warn("Could not make DateFormat from "+patternKey+" "+e);
          }
          df = null;
        }
      }

      // Clone what we are returning ...
      if (df != null)
        ret = (DateFormat) df.clone();
      return ret;
    }
  }

  /**
   * Creates a TimeZone based on timeZoneName.
   *
   * Valid values for timezone are
   *   "LOCAL" for the JVM default time zone
   *   valid JVM time zone names
   *   offsets starting with '+' or '-'
   *   "00:00"
   *   "0:00"
   */
  public static TimeZone getTimeZone(String timeZoneName) throws IllegalArgumentException
  {
    TimeZone ret = null;
    String zoneName = timeZoneName != null? timeZoneName.trim() : "";
    char first = 0;
    // "LOCAL" is matched ignoring case after trimming, and returns the JVM default zone without
    // the ID check below.
    if (zoneName.equalsIgnoreCase(LOCAL_TIMEZONE))
    {
      return TimeZone.getDefault();
    }

    if (zoneName.length() > 0)
    {
      first = zoneName.charAt(0);
      if(first != '+' && first != '-')
      {
        // Only the exact strings "00:00" and "0:00" are rewritten; every other name without a sign
        // is passed through as a JVM zone ID.
        if ("00:00".compareTo(zoneName) == 0 ||
            "0:00".compareTo(zoneName) == 0)
        {
          zoneName = "GMT+00:00";
        }
      }
      else
        zoneName = "GMT" + zoneName;
    }
    ret = TimeZone.getTimeZone(zoneName);

    // TimeZone.getTimeZone returns GMT for unknown IDs instead of failing, so an ID that differs
    // from the request means the name was not recognised. A custom ID that Java writes in another
    // form, such as "GMT+5:30" becoming "GMT+05:30", is rejected too.
    if (0 != ret.getID().compareTo(zoneName))
    {
      /* Reject the entry as being invalid */
      throw new IllegalArgumentException(OraLoaderMessage.getString(OraLoaderMessage.MSG.GENERIC_ERROR_INVALID_ARG,"timezone"));
    }
    return ret;
  }

  /****************************************************************************
   *
   * Padding methods
   *
   ****************************************************************************/
  /**
   * Get the CHAR_PAD bytes
   * @return the bytes
   */
  public byte[] getPadBytes()
  {
    return padBytes;
  }


  /**
   * Get the NCHAR_PAD bytes
   * @return the bytes
   */
  public byte[] getNpadBytes()
  {
    return npadBytes;
  }

  /**
   * Pad the result row data to the length of the column.
   */
  public byte[] padToLength(byte[] data, int startIndex, int length,
                            int limit, int formOfUse)
  {
    byte[] buffer = new byte[length];
    // data is copied from index 0 whatever startIndex is, and data.length must not exceed length.
    System.arraycopy(data, 0, buffer, 0, data.length);
    byte[] padByte;

    if (formOfUse == CHAR_FORM_OF_USE)
      padByte = getPadBytes();
    else
      padByte = getNpadBytes();

    int bytesLeftToAdd = length-data.length;
    // Only whole pad units are added. For example length 10, data 5 bytes and a 2-byte pad give 2
    // units, and the last byte stays zero.
    int charsToAdd = bytesLeftToAdd/padByte.length;

    // The count of pad characters is also capped at limit - startIndex.
    charsToAdd = Math.min(charsToAdd, limit - startIndex);

    int ptr = data.length;
    // ptr < buffer.length stops the loop early, but it does not stop a final pad unit from
    // overrunning the end of buffer.
    for(int i=0;i<charsToAdd && ptr<buffer.length;i++)
    {
      System.arraycopy(padByte, 0, buffer, ptr, padByte.length);
      ptr += padByte.length;
    }

    return buffer;
  }

  /**
   * Removes the padding from padded column values.
   */
  public byte[] unpad(byte[] data, int formOfUse)
  {
    int paddedBytes = getNumBytesOfPadding(data, formOfUse);
    byte[] unpaddedData = new byte[data.length - paddedBytes];
    System.arraycopy(data, 0, unpaddedData, 0, unpaddedData.length);
    return unpaddedData;
  }

  /**
   * Examine left trimmed data. If it ends with  a string of
   * trimmed bytes, report the nunber else return 0
   */
  public int getNumBytesOfPadding(byte[] data, int formOfUse)
  {
    byte[] padBytes;

    if (formOfUse == CHAR_FORM_OF_USE)
      padBytes = getPadBytes();
    else
      padBytes = getNpadBytes();

    int unpaddedLength = 0;
    int p = padBytes.length;
    int i = data.length-1;
    while (i >= 0)
    {
      // The pad sequence is matched backwards one byte at a time, and p wraps so that repeated
      // whole or partial pad units at the end are counted.
      if (data[i] != padBytes[--p])
      {
        // The mismatch lands partway into a pad unit, and those matched bytes of the partial unit
        // are returned to the data. For example, with pad "AB" and data "xAB", a mismatch at i=0
        // with p=1 gives unpaddedLength 1, so 2 pad bytes are reported.
        unpaddedLength = i+padBytes.length-p;
        break;
      }
      if (p == 0)
        p = padBytes.length;
      i--;
    }
    // If the loop runs out without a mismatch, unpaddedLength stays 0 and the whole array counts as
    // padding, including an empty array.
    return data.length - unpaddedLength;
  }

  /****************************************************************************
   *
   * private methods
   *
   ****************************************************************************/
  /** private helper method to make raw information into a byte array. */
  private byte[] getPadBytes(Enums.DB_PROPERTY propName, CharacterSet cs)
  {
    byte[] padBuffer;
    String raw = getDatabaseProperty(propName);

    if (raw == null)
    {
      LOG.warn("Could not find " + propName + " trying default" );
      try
      {
        padBuffer = cs.convert(" ");
      }
      catch(SQLException e)
      {
        throw new RuntimeException(propName + " convert failure", e);
      }
    }
    else
    {
      // The property holds comma-separated signed byte values. The -1 limit keeps empty fields, so
      // a trailing comma makes Byte.parseByte throw NumberFormatException.
      String[] parts = raw.split(",", -1);
      padBuffer = new byte[parts.length];

      for (int i = 0; i < parts.length; i++)
        padBuffer[i] = Byte.parseByte(parts[i]);
    }
    return padBuffer;
  }
}
