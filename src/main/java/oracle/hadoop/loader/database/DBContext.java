package oracle.hadoop.loader.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.utils.MiscUtils;
import oracle.jdbc.OracleConnection;
import oracle.sql.CharacterSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple class which encapsulates all of the DB context information
 * needed for encoding Hadoop values to Oracle values to be written
 * to DB.
 *
 */
public class DBContext
{
    /**
     * All per-database state is fixed in the constructor. Accessors hand out clones of the
     * calendars and copies of the pad bytes, so callers cannot change shared state.
     */
    private static final Log LOG = LogFactory.getLog(DBContext.class);
    /**
     * The only formOfUse values accepted by the per-form methods.
     */
    public static final int CHAR_FORM_OF_USE = 1;
    public static final int NCHAR_FORM_OF_USE = 2;
    public static final String LOCAL_TIMEZONE = "LOCAL";
    public static final String DEFAULT_NLS_DATE_FORMAT = "SYYYY-MM-DD";
    public static final String DEFAULT_NLS_TIMESTAMP_FORMAT = "SYYYY-MM-DD HH24:MI:SS.FF";
    public static enum DB_PROPERTY
    {
        /**
         * The properties flagged as required (DBTimezone, CharSetID, NCharSetID) are the ones
         * whose absence makes the constructor throw IllegalArgumentException.
         */
        DBVersion(false),           // Database version
        DBTimezone(true),           // Time zone of the database
        NLSCalendar(false),         // Type of calendar
        SessionTimezone(false),     // Time zone of the session
        CharSetID(true),            // CharSet ID
        NCharSetID(true),           // National CharSet ID
        CharPad(false),             // CharSet PAD byte
        NCharPad(false),            // National CharSet PAD byte
        DateFormat(false),          // NLS date format
        TimestampFormat(false),     // NLS timestamp format
        TimestampTZFormat(false),   // NLS TZ timestamp format
        PortString(false);          // Platform port string

        private final boolean required;

        DB_PROPERTY( boolean required )
        {
            this.required = required;
        }

        public boolean isRequired()
        {
            return( required );
        }
    }

    /** UTC calendar */
    private static final GregorianCalendar utcCalendar=
        new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);

    static
    {
        // A non-lenient calendar throws on out-of-range fields, such as a 30th of February,
        // instead of rolling them into the next month.
        utcCalendar.setLenient(false);
    }

    /**
     * The calendar used to 'break' java (UTC) time into Oracle
     * components.
     */
    private final GregorianCalendar dbCalendar;

    /**
     * The calendar using the session time zone.
     */
    private final GregorianCalendar sessCalendar;

    /**
     * The JVM (default) calendar. All operations which start for
     * java time must start with this calendar.
     */
    private static final GregorianCalendar defaultCalendar =
        new GregorianCalendar(TimeZone.getDefault(), Locale.US);

    static
    {
        // Non-lenient for the same reason as utcCalendar.
        defaultCalendar.setLenient(false);
    }

    /**
     * Must stay below defaultCalendar. Static fields initialize in textual order, so placed
     * earlier this would read a null calendar and class initialization would fail.
     */
    private static final TimeZone defaultTimeZone =  defaultCalendar.getTimeZone();

    /** Default port string value. */
    private static final String DEFAULT_PORT_STRING = "x86_64/Linux_2.4.xx";

    /** OracleId of the character set */
    private final int csID;

    /** OracleId of the national character set */
    private final int ncsID;

    /**
     * True if the character set is fixed width; false otherwise.
     */
    private final boolean csID_isFixedWidth;

    /**
     * True if the national character set is fixed width; false otherwise.
     */
    private final boolean ncsID_isFixedWidth;

    /**
     * The maximum number of bytes required to encode a character
     * from this character set.
     */
    private final int csID_maxBytesPerChar;

    /**
     * The maximum number of bytes required to encode a character
     * from this national character set.
     */
    private final int ncsID_maxBytesPerChar;

    /**
     * The name of the database character set.
     */
    private final String charsetName;

    /**
     * The name of the database national character set.
     */
    private final String ncharsetName;

    /** The platform port string for the current database instance */
    private final String portString;

    /** The byte value for padding in a character field */
    private final byte[] padBytes;

    /** The byte value for padding in a national character field */
    private final byte[] npadBytes;

    /**
     * Database properties.
     */
    private Map<DB_PROPERTY, String> dbProperties;

    /**
     * Property map. Maps the property names used by the database
     * to the corresponding DB_PROPERTY values.
     */
    private static final Map<String, DB_PROPERTY> propMap;
    static
    {
        // Read-only after this block. The keys are the property_name values the query in
        // getDBProperties returns, plus the PORTSTRING label it selects.
        propMap = new Hashtable<String, DB_PROPERTY>();
        propMap.put("DBTIMEZONE", DB_PROPERTY.DBTimezone);
        propMap.put("NLS_CALENDAR", DB_PROPERTY.NLSCalendar);
        propMap.put("NLS_CHARACTERSET", DB_PROPERTY.CharSetID);
        propMap.put("NLS_DATE_FORMAT", DB_PROPERTY.DateFormat);
        propMap.put("NLS_NCHAR_CHARACTERSET", DB_PROPERTY.NCharSetID);
        propMap.put("NLS_TIMESTAMP_FORMAT", DB_PROPERTY.TimestampFormat);
        propMap.put("NLS_TIMESTAMP_TZ_FORMAT", DB_PROPERTY.TimestampTZFormat);
        propMap.put("PORTSTRING", DB_PROPERTY.PortString);
    }

    /**
     * Retrieves the database properties for the connection.
     *
     * @param con The JDBC connection.
     *
     * @return Database properties
     *
     * @throws SQLException
     */
    private static Properties getDBProperties(Connection con)
        throws SQLException
    {
        Properties result = new Properties();
        // The query turns both character set names into numeric ids with nls_charset_id, because
        // the constructor parses CharSetID and NCharSetID with Integer.parseInt. Statement and
        // result set are closed by try-with-resources even when the query fails.
        try (Statement stmt = con.createStatement()) {
            // Get the character sets, timezones, NLS settings, version
            // and the port string of the database instance
            try (ResultSet rset =
                 stmt.executeQuery(
                   "select property_name as name, " +
                   "       decode(property_name, " +
                   "                'NLS_CHARACTERSET', " +
                   "                cast(nls_charset_id(property_value) as varchar2(30)), " +
                   "               'NLS_NCHAR_CHARACTERSET', " +
                   "                cast(nls_charset_id(property_value) as varchar2(30)), " +
                   "      property_value) as value " +
                   "from sys.database_properties " +
                   "where property_name in ( 'NLS_CHARACTERSET', 'NLS_NCHAR_CHARACTERSET', " +
                   "                       'NLS_CALENDAR', 'NLS_DATE_FORMAT',     " +
                   "                       'NLS_TIMESTAMP_FORMAT', 'NLS_TIMESTAMP_TZ_FORMAT', " +
                   "                       'DBTIMEZONE' ) " +
                   "union " +
                   "select     'DBVERSION', version " +
                   "from       sys.product_component_version " +
                   "where      product like 'Oracle Database%' " +
                   "union " +
                   "select     'PORTSTRING', dbms_utility.port_string " +
                   "from       sys.dual"))
           {
                String name;
                while( rset.next() )
                {
                    name = rset.getString(1);
                    // Only names found in propMap are stored, keyed by the enum constant name so
                    // that newContext(Properties) can map them back with DB_PROPERTY.valueOf. All
                    // other rows are dropped.
                    if( propMap.containsKey(name) )
                        result.setProperty(propMap.get(name).name(),
                                           rset.getString(2));
                }
            }
        }

        // get session timezone
        result.put(DB_PROPERTY.SessionTimezone.name(),
                   ((OracleConnection)con).getSessionTimeZone());
        if( LOG.isDebugEnabled() )
            LOG.debug("Database properties:" + result.toString());
        return( result );
    }

    /**
     * Creates a database context object for a particular connection
     *
     * @param con database connection
     * @return a DBContext object
     * @throws SQLException
     */
    public static DBContext newContext(Connection con)
        throws SQLException
    {
        // con must be an OracleConnection, because getDBProperties casts it to read the session
        // time zone.
        return( newContext(getDBProperties(con)) );
    }

    /**
     * Creates a database context object for the set of
     * database properties specified.
     *
     * @param prop A set of database properties
     *
     * @return A database context object
     * @throws java.sql.SQLException
     * @throws java.lang.IllegalArgumentException
     */
    public static DBContext newContext(Properties prop)
        throws IllegalArgumentException, SQLException
    {
        // Keys must be DB_PROPERTY constant names exactly as written, e.g. "CharSetID", not
        // database names like NLS_CHARACTERSET. Values are taken through toString.
        Map<DB_PROPERTY, String> props =
            new HashMap<DB_PROPERTY, String>();

        Iterator<Map.Entry<Object,Object>> i = prop.entrySet().iterator();
        Map.Entry<Object,Object> e;
        while( i.hasNext() )
        {
            e = i.next();
            try
            {
                // valueOf throws IllegalArgumentException for an unknown key. It is caught, logged
                // at INFO and skipped, so a misspelt key is not an error here but can surface in
                // the constructor as a missing required property.
                props.put(DB_PROPERTY.valueOf(e.getKey().toString()),
                          e.getValue().toString());
            }
            catch (Exception ex)
            {
                // Ignore invalid property
                LOG.info("Skipping unknown property: " + e.getKey());
            }
        }
        return( new DBContext(props) );
    }

    /**
     * Creates a database context object for the set of
     * database properties specified.
     *
     * @param props database properties
     * @throws java.sql.SQLException
     * @throws java.lang.IllegalArgumentException
     */
    private DBContext(Map<DB_PROPERTY, String> props)
        throws SQLException
    {
        DB_PROPERTY prop;
        // Must be assigned before the session time zone lookup below, which reads the map through
        // getDatabaseProperty. The map is kept as passed in, not copied.
        dbProperties = props;

        // Character set id
        prop = DB_PROPERTY.CharSetID;
        if( !props.containsKey(prop) )
            throw new IllegalArgumentException(
                "Required property " + prop + " is missing");
        // parseInt throws NumberFormatException, itself an IllegalArgumentException, for a
        // non-numeric id.
        csID = Integer.parseInt(props.get(prop));
        CharacterSet csCHAR = CharacterSet.make(csID);
        // The round trip through CharacterSet.make is the support check. Construction goes on only
        // when the CharacterSet reports back the same Oracle id that was requested.
        if( csCHAR.getOracleId() != csID )
            throw new IllegalArgumentException(
                "Unsupported character set id: " + csID);

        // NLS character set id
        prop = DB_PROPERTY.NCharSetID;
        if( !props.containsKey(prop) )
            throw new IllegalArgumentException(
                "Required property " + prop + " is missing");
        ncsID = Integer.parseInt(props.get(prop));
        CharacterSet csNCHAR = CharacterSet.make(ncsID);
        if( csNCHAR.getOracleId() != ncsID )
            throw new IllegalArgumentException(
                "Unsupported character set id: " + ncsID);
        charsetName = csCHAR.toString();
        ncharsetName = csNCHAR.toString();
        csID_isFixedWidth = isFixedWidthCharSet(csID);
        ncsID_isFixedWidth = isFixedWidthCharSet(ncsID);
        csID_maxBytesPerChar = getMaxCharSizeForCharSet(csID);
        ncsID_maxBytesPerChar = getMaxCharSizeForCharSet(ncsID);

        // DB timezone
        prop = DB_PROPERTY.DBTimezone;
        if( !props.containsKey(prop) )
            throw new IllegalArgumentException(
                "Required property " + prop + " is missing");

        // DB timezone
        String dbTImeZoneStr = props.get(prop);
        // An invalid DB time zone string makes getTimeZone throw IllegalArgumentException and
        // construction fails. Unlike the session zone, no default is applied.
        dbCalendar = new GregorianCalendar(getTimeZone(dbTImeZoneStr),
                                           Locale.US);
        dbCalendar.setLenient(false);
        if( LOG.isDebugEnabled() )
            LOG.debug("Created DB calendar with DB timezone " +
                      dbCalendar.getTimeZone().getDisplayName());


       // For session calendar set default
        String sessTzsString = LOCAL_TIMEZONE;

        // If session time zone is set, use it
        prop = DB_PROPERTY.SessionTimezone;
        // Without SessionTimezone the session calendar uses LOCAL, i.e. the JVM default zone. A
        // value that is present but invalid makes getTimeZone throw.
        if( props.containsKey(prop) )
            sessTzsString = getDatabaseProperty(prop);

        sessCalendar = new GregorianCalendar(getTimeZone(sessTzsString), Locale.US);
        sessCalendar.setLenient(false);

        // NLS char pad
        String nlsCharPad = props.get(DB_PROPERTY.CharPad);
        // An absent or empty value falls back to a single space encoded in the column's character
        // set, so the pad may be more than one byte long. Otherwise the value is read as a hex
        // string of the pad bytes.
        if( nlsCharPad == null || nlsCharPad.isEmpty() )
            padBytes = csCHAR.convert(" ");
        else
            padBytes = MiscUtils.hexStringToByte(nlsCharPad);

        // NLS nhar pad
        String nlsNcharPad = props.get(DB_PROPERTY.NCharPad);
        if( nlsNcharPad == null || nlsNcharPad.isEmpty() )
            npadBytes = csNCHAR.convert(" ");
        else
            npadBytes = MiscUtils.hexStringToByte(nlsNcharPad);

        // port string
        prop = DB_PROPERTY.PortString;
        // Only an absent key selects the default; an empty string is kept as given.
        if( props.containsKey(prop) )
            portString = props.get(prop);
        else
            portString = DEFAULT_PORT_STRING;
    }

    /**
     * Retrieves a database property.
     *
     * @param prop property to retrieve
     * @return value of the database property
     */
    public String getDatabaseProperty(DB_PROPERTY prop)
    {
        return( dbProperties.get(prop) );
    }

    /**
     * Get the character set id for the particular form of use. Follows default
     * rules for non-transportable datatypes.
     *
     * @param formOfUse The required form of use.
     * @return The corresponding Oracle character set identity
     */
    public int getCharsetID(int formOfUse)
    {
        return( getCharsetID(formOfUse, false) );
    }

    /**
     * Get the character set id for the particular form of use.
     * @param formOfUse The required form of use.
     * @param transportable true if the type is transportable across
     * different character sets; false otherwise.
     * @return The corresponding Oracle character set identity
     */
    public int getCharsetID(int formOfUse, boolean transportable)
    {
        // Stays 0 for a formOfUse other than CHAR_FORM_OF_USE or NCHAR_FORM_OF_USE. Unlike
        // getMaxCharSize, isFixedWidth and getPadBytes, this method does not throw.
        int charsetId = 0;

        // 2000 is the AL16UTF16 character set id
        switch (formOfUse)
        {
        case CHAR_FORM_OF_USE:
            // For a transportable type, a variable-width character set is replaced by id 2000.
            // Fixed-width sets are kept, and these include 2000 itself and every id absent from
            // charSizeMap.
            charsetId = ( transportable ?
                          (csID_isFixedWidth ? csID : 2000) :
                           csID);
            break;
        case NCHAR_FORM_OF_USE:
            charsetId = ( transportable ?
                          (ncsID_isFixedWidth ? ncsID : 2000) :
                           ncsID);
            break;
        }

        return( charsetId );
    }

    /**
     * Returns the name of the database character set.
     *
     * @return database character set name
     */
    public String getCharsetName()
    {
        return( charsetName );
    }

    /**
     * Returns the name of the database national character set name.
     *
     * @return national character set name
     */
    public String getNCharsetName()
    {
        return( ncharsetName );
    }

    /**
     * Gets the maximum number of bytes required to encode a single
     * character in the specified character form of use.
     *
     * @param formOfUse The required form of use.
     * @return The largest possible character size in bytes.
     */
    public int getMaxCharSize(int formOfUse)
    {
        switch( formOfUse )
        {
        case CHAR_FORM_OF_USE :
            return( csID_maxBytesPerChar );
        case NCHAR_FORM_OF_USE:
            return( ncsID_maxBytesPerChar );
        default:
            throw new IllegalArgumentException("bad formOfUse: " + formOfUse);
        }
    }

    /**
     * Gets a flag indicating if the database character set is fixed width.
     *
     * @param formOfUse The required form of use.
     * @return true is fixed width; false otherwise
     */
    public boolean isFixedWidth(int formOfUse)
    {
        switch( formOfUse )
        {
        case CHAR_FORM_OF_USE :
            return( csID_isFixedWidth );
        case NCHAR_FORM_OF_USE:
            return( ncsID_isFixedWidth );
        default:
            throw new IllegalArgumentException("bad formOfUse: " + formOfUse);
        }
    }

    /**
     * Determines if the character set is fixed width.
     *
     * @param charsetID Oracle character set id.
     * @return true is fixed width; false otherwise
     */
    public static boolean isFixedWidthCharSet(int charsetID)
    {
        // 2000 is the AL16UTF16 character set id
        return( (charsetID == 2000) ||
                (getMaxCharSizeForCharSet(charsetID) == 1) );
    }

    /**
     * Retrieves the largest possible character size in bytes.
     *
     * @param charsetID Oracle charset id.
     * @return Maximum number of bytes per character.
     */
    static int getMaxCharSizeForCharSet( int charsetID )
    {
        // Ids without an entry are taken as one byte per character, which also makes
        // isFixedWidthCharSet report them as fixed width. Id 2000 is listed with 2 bytes but is
        // still fixed width through that method's own check.
        return( (charSizeMap.containsKey(charsetID) ?
                 charSizeMap.get(charsetID) : 1) );
    }

    /**
     * Character size lookup map. Maps character set IDs to the
     * maximum number of bytes required to encode a character in
     * that character set.
     */
    private static final Map<Integer,Integer> charSizeMap;
    static
    {
        // The constructor and isFixedWidthCharSet read this map, so instances can only be built
        // after class initialization completes.
        charSizeMap = buildCharSizeMap();
    }

    /**
     * Builds the character size map.
     *
     * @return map of character sets to character size
     */
    private static Map<Integer,Integer> buildCharSizeMap()
    {
        // Only multi-byte character sets need an entry, since missing ids default to one byte. The
        // result is wrapped unmodifiable.
        Map<Integer,Integer> map = new HashMap<Integer,Integer>(43);

        map.put(829, 2);
        map.put(830, 3);
        map.put(831, 3);
        map.put(832, 2);
        map.put(833, 2);
        map.put(834, 2);
        map.put(835, 2);
        map.put(836, 2);
        map.put(837, 3);
        map.put(838, 2);
        map.put(840, 2);
        map.put(842, 2);
        map.put(845, 2);
        map.put(846, 2);
        map.put(850, 2);
        map.put(851, 2);
        map.put(852, 2);
        map.put(853, 2);
        map.put(854, 4);
        map.put(860, 4);
        map.put(861, 2);
        map.put(863, 4);
        map.put(864, 2);
        map.put(865, 2);
        map.put(866, 2);
        map.put(867, 2);
        map.put(868, 2);
        map.put(871, 3);
        map.put(872, 4);
        map.put(873, 4);
        map.put(992, 2);
        map.put(2000, 2);

        return( Collections.unmodifiableMap(map) );
    }

    /**
     * Get the database timezone.
     * @return DB timezone in the format [+|-]hh:mm
     */
    public String getDBTimezone()
    {
        // Returns the string as supplied, before the normalization getTimeZone applies. It may be
        // a region name rather than an offset.
        return( getDatabaseProperty(DB_PROPERTY.DBTimezone) );
    }

    /**
     * Returns the platform string for this database instance.
     *
     * @return port string
     */
    public String getPortString()
    {
        return( portString );
    }

    /**
     * Returns a copy of the JDBC client Calendar without any settings.
     * Both the TimeZone and the Locale are set.
     *
     * @return a copy of the JDBC client Calendar with no settings
     */
    public static GregorianCalendar getDefaultCalendar()
    {
        // Each caller gets its own instance, because GregorianCalendar is mutable and not
        // thread-safe. Handing out the shared static one would let one caller's set() change
        // another caller's result.
        return( (GregorianCalendar) defaultCalendar.clone() );
    }

    /**
     * Returns the default (JDBC) client timezone.
     *
     * @return JDBC client timezone.
     */
    public static TimeZone getDefaultTimeZone()
    {
        // Captured once when the class loads, so a later TimeZone.setDefault does not change it.
        // getTimeZone("LOCAL") instead reads the default at each call.
        return( defaultTimeZone );
    }

    /**
     * Returns the database calendar. The calendar is set up
     * to use the database timezone.
     *
     * @return database calendar
     */
    GregorianCalendar getDBCalendar()
    {
        // Cloned for the same reason as getDefaultCalendar, so callers may modify the result
        // freely.
        return( (GregorianCalendar) dbCalendar.clone() );
    }

    /**
     * Returns the session calendar. The calendar is set up
     * to use the session timezone.
     *
     * @return session calendar
     */
    GregorianCalendar getSessionCalendar()
    {
        // Cloned for the same reason as getDefaultCalendar.
        return( (GregorianCalendar) sessCalendar.clone() );
    }

    /**
     * Returns a UTC calendar.
     *
     * @return UTC calendar
     */
    public static GregorianCalendar getUTCCalendar()
    {
        // Cloned for the same reason as getDefaultCalendar.
        return( (GregorianCalendar) utcCalendar.clone() );
    }

    /**
     * Returns the pad character for the particular form of
     * use.
     *
     * @param formOfUse The required form of use.
     *
     * @return padding bytes
     */
    public byte[] getPadBytes(int formOfUse)
    {
        byte[] bytes;
        switch (formOfUse)
        {
        case CHAR_FORM_OF_USE:
            bytes = padBytes;
            break;
        case NCHAR_FORM_OF_USE:
            bytes = npadBytes;
            break;
        default:
           throw new IllegalArgumentException("bad formOfUse: " + formOfUse);
        }

        // create a deep copy of the pad bytes array to avoid potential
        // failure due to accidently changing the pad bytes
        // Note that the returned byte array has the same length as
        // underlying pad bytes.
        byte[] copyBytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, copyBytes, 0, bytes.length);

        return( copyBytes );
    }

    /**
     * Returns the number of pad bytes for a CHAR/NCHAR field.
     * @param fieldBytes Field bytes
     * @param isNCHAR true if national character form of use; false otherwise
     * @return number of pad bytes in the field
     */
    int getNumBytesOfPadding(byte[] fieldBytes,
                             boolean isNCHAR)
    {
        int fieldLength = fieldBytes.length;
        // getPadBytes returns a fresh copy on every call, so this allocates once per field.
        byte[] paddingBytes = getPadBytes(
            isNCHAR ? NCHAR_FORM_OF_USE : CHAR_FORM_OF_USE);
        int padLength = paddingBytes.length;

        // Scan backwards from the end of the field, matching the pad pattern
        int usedBytes = 0;
        // Scans backwards: i walks over the field and j over the pad pattern. When j matches index
        // 0 it is reset to the pattern length, and the loop's --j turns that into the last index.
        // This way whole pad units are matched back to back from the end.
        for (int i = fieldLength - 1, j = padLength - 1; i >= 0; --i, --j)
        {
            if (fieldBytes[i] == paddingBytes[j])
            {
                if (j == 0)
                {
                    j = padLength;
                }
            }
            else
            {
                // On a mismatch, a partly matched pad unit (pattern positions j+1 up to the last)
                // counts as data, not padding. Example with pattern {P0,P1} and field {A,B,P0,P1}:
                // i=3 and i=2 match, j resets, then B fails at i=1 with j=1, so usedBytes = 1 + 2
                // - 1 = 2 and 2 pad bytes are reported. For field {A,P1}, A fails at i=0 with j=0,
                // giving usedBytes = 0 + 2 - 0 = 2 and no padding.
                usedBytes = i + padLength - j;
                break;
            }
        }
        // If the scan reaches the start of the field without a mismatch, usedBytes stays 0 and the
        // whole field counts as padding. An empty field returns 0.
        return (fieldBytes.length - usedBytes);
    }

    /**
     * Returns the timezone corresponding to the timezone string
     * specified.
     *
     * @param tzString time zone string in the format [+|-]hh:mm
     *
     * @return the time zone for the time zone string
     *
     * @throws java.lang.IllegalArgumentException
     */
    public static TimeZone getTimeZone(String tzString)
        throws IllegalArgumentException
    {
        // "Normalize" time zone for JVM
        tzString = ( tzString != null ? tzString.trim() : "" );
        // LOCAL is matched in any case.
        if( tzString.equalsIgnoreCase(LOCAL_TIMEZONE) )
            return( TimeZone.getDefault() );
        String timeZoneId = "";
        if( tzString.length() > 0 )
        {
            switch(tzString.charAt(0))
            {
            case '+':
            case '-':
                // A leading sign marks a bare [+|-]hh:mm offset, which needs the GMT prefix to
                // form a Java custom time zone ID.
                timeZoneId = "GMT" + tzString; break;
            default:
                // An unsigned zero offset is mapped explicitly, since "00:00" is not a Java zone
                // ID. Any other unsigned string is passed through as a region ID such as "UTC" and
                // must equal a JVM zone ID exactly to pass the check below.
                if ((0 == "00:00".compareTo(tzString)) || (0 == "0:00".compareTo(tzString)))
                    timeZoneId = "GMT+00:00";
                else
                    timeZoneId = tzString;
                break;
            }
        }

        TimeZone tz = TimeZone.getTimeZone(timeZoneId);
        // TimeZone.getTimeZone returns GMT for an ID it does not recognize instead of failing.
        // Comparing the returned ID with the requested one is therefore what rejects bad input.
        // The check also rejects offsets the JVM normalizes: "+05:30" becomes "GMT+05:30" and
        // passes, but "+5:30" comes back as "GMT+05:30" and fails. Null or blank input leaves the
        // ID empty, which never matches, so it throws as well.
        if (0 != tz.getID().compareTo(timeZoneId))
            throw new IllegalArgumentException(
                OraLoaderMessage.getString(OraLoaderMessage.MSG.GENERIC_ERROR_INVALID_ARG,
                                             "timezone"));

        return( tz );
    }

    /**
     * Builds the character set name to character set id map.
     *
     * @return map of character set names to character set ids
     */
    private static Map<String,Integer> buildCharSetIdMap()
    {
        // Several names share an id: ASCII and US7ASCII both map to 1, UTF8 and UNICODE_2 to 871,
        // AR8MSAWIN and AR8MSWIN1256 to 560. The map therefore cannot be inverted to recover one
        // name per id.
        Map<String,Integer> map = new HashMap<String,Integer>(330);

        map.put("ASCII", 1);                      // US
        map.put("ISO_LATIN_1", 31);               // Generic ISO Latin 1

        map.put("UNICODE_1", 870);                // Chinese/Japanese/Korean (Traditional) UCS-2 (Server Only)

        map.put("US7ASCII", 1);                   // US
        map.put("WE8DEC", 2);                     // West European 8 bit character set
        map.put("WE8HP", 3);                      // HP West European Laserjet
        map.put("US8PC437", 4);                   // IBM-PC Code Page 437 8 bit
        map.put("WE8EBCDIC37", 5);                // IBM WE EBCDIC Code Page 3270
        map.put("WE8EBCDIC500", 6);               // IBM International EBCDIC Code Page 3270
        map.put("WE8EBCDIC285", 8);               // IBM WE/UK EBCDIC Code Page 3270
        map.put("WE8PC850", 10);                  // IBM-PC Code Page 850 8bit
        map.put("D7DEC", 11);                     // Dec VT100 7 bit National Replacement Set (NRCS)
        map.put("F7DEC", 12);                     // Dec VT100 7 bit NRCS
        map.put("S7DEC", 13);                     // Dec VT100 7 bit NRCS
        map.put("E7DEC", 14);                     // Dec VT100 7 bit NRCS
        map.put("SF7ASCII", 15);                  // Finnish 7 bit
        map.put("NDK7DEC", 16);                   // Norwegian/Danish Dec VT100 7 bit
        map.put("I7DEC", 17);                     // Italian Dec VT100 7 bit
        map.put("NL7DEC", 18);                    // Netherlands Dec VT100 7 bit
        map.put("CH7DEC", 19);                    // Swiss (German/French) Dec VT100 7 bit NRCS
        map.put("YUG7ASCII", 20);                 // Yugoslavian 7 bit
        map.put("SF7DEC", 21);                    // Finnish Dec VT100 7 bit
        map.put("TR7DEC", 22);                    // Turkish Dec VT100 7 bit
        map.put("IW7IS960", 23);                  // Israeli 7 bit
        map.put("IN8ISCII", 25);                  // Indian Script Code for Information Interchange
        map.put("WE8ISO8859P1", 31);              // ISO 8859-1 West European
        map.put("EE8ISO8859P2", 32);              // ISO 8859-2 East European
        map.put("SE8ISO8859P3", 33);              // ISO 8859-3 South European
        map.put("NEE8ISO8859P4", 34);             // ISO 8859-4 North and North-East European
        map.put("CL8ISO8859P5", 35);              // ISO 8859-5 Latin/Cyrillic
        map.put("AR8ISO8859P6", 36);              // ISO 8859-6 Latin/Arabic
        map.put("EL8ISO8859P7", 37);              // ISO 8859-7 Latin/Greek
        map.put("IW8ISO8859P8", 38);              // ISO 8859-8 Latin/Hebrew
        map.put("WE8ISO8859P9", 39);              // ISO 8859-9 West European & Turkish
        map.put("NE8ISO8859P10", 40);             // ISO 8859-10 North European
        map.put("TH8TISASCII", 41);               // Thai Industrial Standard 620-2533 - ASCII 8 bit
        map.put("TH8TISEBCDIC", 42);              // Thai Industrial Standard 620-2533 - EBCDIC 8 bit
        map.put("BN8BSCII", 43);                  // Bangla Standard Code for Information Interchange
        map.put("VN8VN3", 44);                    // Vietnam Standard TCVN-3 (ABC)
        map.put("VN8MSWIN1258", 45);              // Microsoft Windows Code Page 1258 8-bit Vietnamese
        map.put("WE8NEXTSTEP", 50);               // NeXTSTEP PostScript
        map.put("AR8ASMO708PLUS", 61);            // Arabic (Novell)
        map.put("AR8EBCDICX", 70);                // Arabic EBCDIC Code Page 420
        map.put("AR8XBASIC", 72);                 // Arabic - Xbasic
        map.put("EL8DEC", 81);                    // DEC EBCDIC Greek Modern
        map.put("TR8DEC", 82);                    // DEC EBCDIC Turkish
        map.put("WE8EBCDIC37C", 90);              // IBM EBCDIC Code Page 37
        map.put("WE8EBCDIC500C", 91);             // IBM EBCDIC Code Page 500
        map.put("IW8EBCDIC424", 92);              // IBM EBCDIC Hebrew
        map.put("TR8EBCDIC1026", 93);             // IBM EBCDIC Turkish Latin 5 Code Page 1026
        map.put("WE8EBCDIC871", 94);              // IBM EBCDIC code page 871 (Icelandic)
        map.put("WE8EBCDIC284", 95);              // IBM EBCDIC code page 284 (Spanish)
        map.put("WE8EBCDIC1047", 96);             // IBM EBCDIC Open Systems Latin 1
        map.put("EEC8EUROASCI", 110);             // EEC Targon 35 ASCII German
        map.put("EEC8EUROPA3", 113);              // EEC Targon 35 ASCII Latin 3 Esperanto Irish & Maltese
        map.put("LA8PASSPORT", 114);              // German Government Printer Latin American Passport Encoding
        map.put("BG8PC437S", 140);
        map.put("EE8PC852", 150);                 // IBMPC Code Page 852 8 bit Latin 2
        map.put("RU8PC866", 152);                 // IBM Code Page 866
        map.put("RU8BESTA", 153);                 // BESTA Code Page
        map.put("IW8PC1507", 154);                // IBM Code Page 1507
        map.put("RU8PC855", 155);                 // IBM PC Primorye Cyrillic Code Page 855
        map.put("TR8PC857", 156);                 // IBM Code Page 857
        map.put("CL8MACCYRILLIC", 158);
        map.put("CL8MACCYRILLICS", 159);
        map.put("WE8PC860", 160);                 // IBM-PC Code Page 860
        map.put("IS8PC861", 161);                 // IBM-PC Code Page 861
        map.put("EE8MACCES", 162);                // Macintosh 8 bit Central European
        map.put("EE8MACCROATIANS", 163);          // Macintosh 8 bit Central European (Croatian)
        map.put("TR8MACTURKISHS", 164);           // Macintosh Turkish character set
        map.put("IS8MACICELANDICS", 165);         // Macintosh Icelandic character set
        map.put("EL8MACGREEKS", 166);             // Macintosh Greek character set
        map.put("IW8MACHEBREWS", 167);            // Macintosh Hebrew character set
        map.put("EE8MSWIN1250", 170);             // Windows Code Page 1250 8-bit Latin 2
        map.put("CL8MSWIN1251", 171);             // Windows Code Page 1251 8-bit Latin/Cyrillic
        map.put("ET8MSWIN923", 172);              // Windows 8bit Baltic Estonian
        map.put("BG8MSWIN", 173);                 // Windows Code Page 1251 8-bit Latin/Cyrillic
        map.put("EL8MSWIN1253", 174);             // Windows Code Page 1253 8-bit Latin/Greek
        map.put("IW8MSWIN1255", 175);             // Windows Code Page 1255 8-bit Latin/Hebrew
        map.put("LT8MSWIN921", 176);              // Windows 8-bit Baltic Latvian/Latin 7
        map.put("TR8MSWIN1254", 177);             // Windows Code Page 1254
        map.put("WE8MSWIN1252", 178);             // Windows Code Page 1252
        map.put("BLT8MSWIN1257", 179);            // Windows Code Page 1257 8-bit Latin/Baltic
        map.put("D8EBCDIC273", 180);              // IBM-Austrian EBCDIC Code Page 273
        map.put("I8EBCDIC280", 181);              // IBM-Italian EBCDIC Code Page 280
        map.put("DK8EBCDIC277", 182);             // IBM-Denmark Norway EBCDIC Code Page 277
        map.put("S8EBCDIC278", 183);              // IBM-Finland Sweden EBCDIC Code Page 278
        map.put("EE8EBCDIC870", 184);             // IBM-Latin 2 EBCDIC Code Page 870
        map.put("CL8EBCDIC1025", 185);            // Cyrillic EBCDIC 1025 - Multilingual Cyrillic (CP 1025)
        map.put("F8EBCDIC297", 186);              // IBM-French EBCDIC Code Page 297
        map.put("IW8EBCDIC1086", 187);            // Hebrew EBCDIC 8 bit-OpenEdition
        map.put("CL8EBCDIC1025X", 188);           // Cyrillic EBCDIC 1025X - Latin/Kazakh Cyrillic (CP 1025)
        map.put("N8PC865", 190);                  // IBM-PC Code Page 865 8 bit
        map.put("BLT8CP921", 191);                // IBM-PC Code Page 921
        map.put("LV8PC1117", 192);                // IBM-PC Code Page 1117
        map.put("LV8PC8LR", 193);                 // IBM-PC Code Page 8 Latvian/Latin
        map.put("BLT8EBCDIC1112", 194);           // IBM EBCDIC 870 8 Bit Code Page 1112-EBCDIC Baltic Multi (Estonian,Latvian,Lithuanian)
        map.put("LV8RST104090", 195);             // LV8RST 104/90
        map.put("CL8KOI8R", 196);                 // RELCOM Internet Standard
        map.put("BLT8PC775", 197);                // IBM-PC Code Page 775
        map.put("F7SIEMENS9780X", 201);           // Siemens 9750/9780 7 bit French NRCS
        map.put("E7SIEMENS9780X", 202);           // Siemens 9750/9780 7 bit Spanish NRCS
        map.put("S7SIEMENS9780X", 203);           // Siemens 9750/9780 7 bit Swedish NRCS
        map.put("DK7SIEMENS9780X", 204);          // Siemens 9750/9780 7 bit Danish NRCS
        map.put("N7SIEMENS9780X", 205);           // Siemens 9750/9780 7 bit Norwegian NRCS
        map.put("I7SIEMENS9780X", 206);           // Siemens 9750/9780 7 bit Italian NRCS
        map.put("D7SIEMENS9780X", 207);           // Siemens 9750/9780 7 bit German NRCS
        map.put("WE8GCOS7", 210);                 // GCOS7 Code Page
        map.put("EL8GCOS7", 211);                 // GCOS7 Greek Code Page
        map.put("US8BS2000", 221);                // US ASCII (based on BS 4730) EBCDIC 8-bit
        map.put("D8BS2000", 222);                 // German ASCII (based on DIN 66003) EBCDIC 8-bit
        map.put("F8BS2000", 223);                 // French ASCII (based on NF Z 62010) EBCDIC 8-bit
        map.put("E8BS2000", 224);                 // Spanish ASCII (based on Norma ES 61 920) EBCDIC 8-bit
        map.put("DK8BS2000", 225);                // Danish/Norwegian ASCII (based on DS 2089) EBCDIC 8-bit
        map.put("S8BS2000", 226);                 // Swedish ASCII (based on SIS 636 4). EBCDIC 8-bit
        map.put("WE8BS2000", 231);                // Latin 1 BS2000
        map.put("CL8BS2000", 235);                // Cyrillic EBCDIC
        map.put("WE8BS2000L5", 239);
        map.put("WE8DG", 241);                     // DG Latin 1 8 bit
        map.put("WE8NCR4970", 251);               // NCR WE S/970 Multi-National Latin1
        map.put("WE8ROMAN8", 261);                // HP Latin 1 Generic Roman 8-bit MuLTinatioNaL Latin 1 Generic
        map.put("EE8MACCE", 262);                 // Macintosh 8 bit Central European
        map.put("EE8MACCROATIAN", 263);
        map.put("TR8MACTURKISH", 264);
        map.put("IS8MACICELANDIC", 265);
        map.put("EL8MACGREEK", 266);
        map.put("IW8MACHEBREW", 267);
        map.put("US8ICL", 277);                   // ICL RDBMS special character set
        map.put("WE8ICL", 278);
        map.put("WE8ISOICLUK", 279);
        map.put("WE8MACROMAN8", 351);             // Macintosh 8 bit Roman stnd MacTerminal 1.1, PC to Mac Map
        map.put("WE8MACROMAN8S", 352);
        map.put("TH8MACTHAI", 353);               // Macintosh Thai
        map.put("TH8MACTHAIS", 354);
        map.put("HU8CWI2", 368);
        map.put("EL8PC437S", 380);                // Greek MS-DOS 437S
        map.put("EL8EBCDIC875", 381);             // IBM EBCDIC Greek
        map.put("EL8PC737", 382);                 // IBM-PC Code Page 737 (formerly 437G Greek)
        map.put("LT8PC772", 383);                 // IBM-PC Code Page 772-Lithuania (Latin)
        map.put("LT8PC774", 384);                 // IBM-PC Code Page 774-Lithuania (Cyrillic)
        map.put("EL8PC869", 385);                 // IBM-PC Code Page 869 8 bit
        map.put("EL8PC851", 386);                 // IBM-PC Code Page 851 8 bit
        map.put("CDN8PC863", 390);                // IBM-PC Code Page 863 French-Canadian
        map.put("HU8ABMOD", 401);
        map.put("AR8ASMO8X", 500);                // Arabic Server-Only
        map.put("AR8NAFITHA711T", 504);
        map.put("AR8SAKHR707T", 505);
        map.put("AR8MUSSAD768T", 506);
        map.put("AR8ADOS710T", 507);
        map.put("AR8ADOS720T", 508);              // Arabic for MS-DOS Server Only
        map.put("AR8APTEC715T", 509);
        map.put("AR8NAFITHA721T", 511);
        map.put("AR8HPARABIC8T", 514);
        map.put("AR8NAFITHA711", 554);
        map.put("AR8SAKHR707", 555);
        map.put("AR8MUSSAD768", 556);
        map.put("AR8ADOS710", 557);
        map.put("AR8ADOS720", 558);               // Arabic for MS-DOS
        map.put("AR8APTEC715", 559);
        map.put("AR8MSAWIN", 560);
        map.put("AR8NAFITHA721", 561);
        map.put("AR8SAKHR706", 563);
        map.put("AR8ARABICMAC", 565);
        map.put("AR8ARABICMACS", 566);
        map.put("AR8ARABICMACT", 567);
        map.put("LA8ISO6937", 590);               // ISO 6937 8-bit Coded Character Set for Text Communication. (Server-Only)
        map.put("US8NOOP", 797);                  // Bit bucket (Server-Only)
        map.put("WE8DECTST", 798);
        map.put("JA16VMS", 829);                  // Japanese VMS: JIS encoding with VMS between Hankaku-Katakana and Kanji
        map.put("JA16EUC", 830);                  // Japanese EUC Code Page
        map.put("JA16EUCYEN", 831);               // Special EUC that uses 0x5C instead of JIS X0201 0x5C
        map.put("JA16SJIS", 832);                 // Shift-JIS
        map.put("JA16DBCS", 833);                 // Japanese DBCS: JIS encoding without shifting
        map.put("JA16SJISYEN", 834);              // Special Shift-JIS that uses 0x5C instead of JIS X0201 0x5C (ASCII Yen Sign)
        map.put("JA16EBCDIC930", 835);            // Japanese Katakana-Hiragana mixed EBCDIC character set
        map.put("JA16MACSJIS", 836);              // Japanese Macintosh Shift-JIS character set
        map.put("JA16EUCTILDE", 837);             // JA16EUC with JIS X 0201 code point 0x7E interpreted as a Tilde
        map.put("JA16SJISTILDE", 838);            // JA16SJIS with JIS X 0201 code point 0x7E interpreted as a Tilde
        map.put("KO16KSC5601", 840);              // Korean EUC character set for KSC 5601
        map.put("KO16DBCS", 842);                 // Korean DBCS with Shifting
        map.put("KO16KSCCS", 845);                // Korean EUC Code Page with ASCII substitution
        map.put("KO16MSWIN949", 846);             // Korean Microsoft Windows Code Page 949
        map.put("ZHS16CGB231280", 850);           // Simplified Chinese EUC character set GB2312
        map.put("ZHS16MACCGB231280", 851);        // MacIntosh Simplified Chinese GB 2312-80
        map.put("ZHS16GBK", 852);                 // Simplified Chinese character set for GBK
        map.put("ZHS16DBCS", 853);                // Simplified Chinese DBCS with Shifting
        map.put("ZHS32GB18030", 854);             // Simplified Chinese Character Set
        map.put("ZHT32EUC", 860);                 // Traditional Chinese character set for CNS 11643 plane 1, 2., and 14
        map.put("ZHT32SOPS", 861);                // Traditional Chinese character set for CNS 1190 plane 1 char, 6th, 7th, 13th, and 14th and unassigned chars
        map.put("ZHT16DBT", 862);                 // Traditional Chinese DBCS with shifting in CMP format
        map.put("ZHT32TRIS", 863);                // Traditional Chinese TRIS encoding format
        map.put("ZHT16DBCS", 864);                // Traditional Chinese DBCS with Shifting
        map.put("ZHT16BIG5", 865);                // Traditional Chinese character set for BIG5 with ASCII substitution
        map.put("ZHT16CCDC", 866);                // Traditional Chinese character set for CCDC
        map.put("ZHT16MSWIN950", 867);            // Traditional Chinese character set for Microsoft Windows 950 standard
        map.put("AL24UTFFSS", 870);               // Unicode 1.1 UTF-8 Universal character set (Server-Only)
        map.put("UTF8", 871);                     // Unicode 3.0 UTF-8 Universal character set
        map.put("UTFE", 872);                     // EBCDIC 16-bit Universal character set
        map.put("AL32UTF8", 873);                 // AL32 Unicode 4.0 UTF-8 Universal character set
        map.put("KO16TSTSET", 996);               // Korean Test Set
        map.put("JA16TSTSET2", 997);
        map.put("JA16TSTSET", 998);               // Japanese 16-bit Test Set
        map.put("US16TSTFIXED", 1001);            // 16-bit with constrained data constraints Test Set (Server-Only)
        map.put("AL16UTF16", 2000);               // Unicode UTF-16 Universal character set
        map.put("AL16UTF16LE", 2002);             // Unicode UTF-16 Universal character set

        //
        // Additional character sets.
        //
        map.put("TH8TISEBCDICS", 319);
        map.put("BLT8EBCDIC1112S", 314);
        map.put("CE8BS2000", 233);
        map.put("CL8EBCDIC1025R", 323);
        map.put("CL8EBCDIC1158R", 326);
        map.put("D8EBCDIC1141", 189);
        map.put("DK8EBCDIC1142", 198);
        map.put("EE8BS2000", 232);
        map.put("EE8EBCDIC870S", 316);
        map.put("EL8EBCDIC423R", 327);
        map.put("EL8EBCDIC875S", 311);
        map.put("EL8EBCDIC875R", 324);
        map.put("F8EBCDIC1147", 208);
        map.put("I8EBCDIC1144", 200);
        map.put("WE8BS2000E", 230);
        map.put("WE8EBCDIC1047E", 100);
        map.put("WE8EBCDIC1140", 7);
        map.put("WE8EBCDIC1145", 98);
        map.put("WE8EBCDIC1146", 9);
        map.put("WE8EBCDIC1148", 27);
        map.put("AR8EBCDIC420S", 320);
        map.put("IW8EBCDIC424S", 315);
        map.put("TR8EBCDIC1026S", 312);
        map.put("ZHT16HKSCS", 868);
        map.put("BLT8ISO8859P13", 47);
        map.put("WE8ISO8859P15", 46);
        map.put("AR8MSWIN1256", 560);
        map.put("S8EBCDIC1143", 199);
        map.put("ZHT16HKSCS31", 992);
        map.put("AZ8ISO8859P9E", 52);
        map.put("CEL8ISO8859P14", 48);
        map.put("CL8ISOIR111", 49);
        map.put("CL8KOI8U", 51);
        map.put("WE8PC858", 28);
        map.put("CL8EBCDIC1025C", 322);
        map.put("CL8EBCDIC1025S", 317);
        map.put("CL8EBCDIC1158", 325);
        map.put("EE8EBCDIC870C", 301);
        map.put("WE8EBCDIC924", 101);
        map.put("WE8EBCDIC1140C", 97);
        map.put("WE8EBCDIC1148C", 99);

        map.put("UNICODE_2", 871);

        return( Collections.unmodifiableMap(map) );
    }

    /**
     * Returns the character set Id for an Oracle internal character
     * set name.
     *
     * @param charSetName Oracle character set name
     * @return Oracle character set Id
     */
    public static int getCharSetId(String charSetName)
    {
        // Null is rejected up front with its own message; an unknown name throws
        // UnsupportedOperationException below.
        if( charSetName == null )
            throw new NullPointerException("charSetName is null!");
        // The name is upper-cased before lookup, so "al32utf8" and "AL32UTF8" give the same id.
        Integer charSetId = charSetIdMap.get(charSetName.toUpperCase());
        if( charSetId == null )
            throw new UnsupportedOperationException(
                "Unsupported charSet: " + charSetName);
        return( charSetId );
    }

    /**
     * Character set name to character set id map.
     */
    private static final Map<String,Integer> charSetIdMap;
    static
    {
        // The map stays null until this last static block runs, so nothing earlier in class
        // initialization may call getCharSetId.
        charSetIdMap = buildCharSetIdMap();
    }
}
