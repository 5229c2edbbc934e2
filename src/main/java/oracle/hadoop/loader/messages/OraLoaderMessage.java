/*
 * Turns a constant of the MSG enum into user-facing text. The constant's name is the key looked up
 * in a resource bundle, which is chosen once from the JVM default locale. Any arguments are then
 * substituted into the looked-up pattern with MessageFormat. The texts themselves live in
 * OraLoaderResourceBundle, so a constant added here needs a matching entry there.
 */
package oracle.hadoop.loader.messages;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class OraLoaderMessage
{
  /**
   * Base name passed to ResourceBundle.getBundle; it must equal the fully qualified name of the
   * ListResourceBundle subclass, because class-based bundles are found by that name plus locale
   * suffixes.
   */
  private static final String RSRC_BUNDLE_NAME =
    "oracle.hadoop.loader.messages.OraLoaderResourceBundle";

  /**
   * Each constant's name, obtained with toString(), is its bundle key, so renaming a constant
   * without renaming its bundle entry makes getString return the not-found text.
   */
  public enum MSG
  {
    TABLE_CONFIG_UNSUPP_LOAD_TARGET_COL,
    TABLE_CONFIG_NOT_LOAD_TARGET_COL,
    TABLE_CONFIG_PARTITION_ERROR,
    TABLE_CONFIG_UNSUPP_INTERVAL_TYPE,
    OLH_CONFIG_NO_COLS_TO_LOAD,
    OLH_CONFIG_INVALID_PROPERTY,
    OLH_CONFIG_INVALID_PROPERTY_FOR_COL,
    OLH_CONFIG_CONFLICTING_PROPERTIES,
    OLH_PROPERTIES_INCONSISTENT_VALUES,
    OLH_PROPERTIES_INCONSISTENT_VALUE_LENGTHS,
    OLH_CONFIG_INVALID_CONF,
    OLH_CONFIG_DB_CONN_ERROR,
    OLH_CONFIG_LOADER_MAP_META_MISMATCH,
    OLH_CONFIG_LOAD_COL_NOT_FOUND,
    OLH_CONFIG_SORTKEY_COL_NOT_FOUND,
    OLH_CONFIG_DUPLICATE_LOAD_COL,
    OLH_CONFIG_INITIALIZE,
    OLH_CONFIG_SA_UTIL_NULL_CONSOLE,
    OLH_CONFIG_SA_UTIL_INVALID_PASSWORD,
    OLH_CONFIG_INVALID_TABLE_NAME,
    OLH_CONFIG_SORT_ERROR,
    OLH_CONFIG_DIRECT_PATH,
    OLH_CONFIG_INVALID_DATE_FORMAT,
    OLH_CONFIG_DEPRECATED_PROP,
    OLH_CLASSPATH_UNEXPECTED_JAR_LOCATION,
    PART_INVALID_KEY_COL,
    PART_INVALID_INTERVAL_KEY,
    PART_KEY_NOT_FOUND,
    PART_MAX_PARTITION_EXCEEDED,
    PART_TOTAL_SUBPART_EXCEEDS_MAX,
    PART_UNSUPPORTED_PARTITION_TYPE,
    PART_ERROR_COMPUTING_KEY,
    PARSE_ERROR_INVALID_NUMBER,
    PARSE_ERROR_INVALID_VALUE,
    PARSE_ERROR_INPUT_DATA,
    PARSE_ERROR_INPUT_DATA2,
    PARSE_ERROR_GENERIC,
    PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_1,
    PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
    PARSE_ERROR_INVALID_MONTHS,
    PARSE_ERROR_INVALID_HOURS,
    PARSE_ERROR_INVALID_MINUTES,
    PARSE_ERROR_INVALID_SECONDS,
    PARSE_ERROR_INVALID_TZ_OFFSET,
    PARSE_ERROR_INVALID_TZ_REGION,
    PARSE_ERROR_INVALID_NANOS,
    PARSE_ERROR_EXCEEDS_PRECISION,
    PARSE_ERROR_EXCEEDS_LIMIT,
    PARSE_ERROR_EXCEEDS_LIMIT2,
    PARSE_ERROR_FIELD_NOT_IN_INPUT,
    PARSE_NAMED_FIELD_GENERIC_ERROR,
    PARSE_ERROR_INVALID_CHARSET_ID,
    PARSER_SETUP_ERROR,
    PARSER_ERROR_BAD_CHAR_OUTSIDE_ENCLOSURE,
    PARSER_ERROR_UNFINISHED_ENCLOSURE,
    PARSER_ERROR_PATTERN_DOES_NOT_MATCH,
    JDBC_BIND_ERROR,
    OCI_ERROR,
    OCI_MAX_DESCRIPTORS,
    IO_ERROR_FETCH_METADATA,
    IO_ERROR_PARSE_METADATA,
    IO_ERROR_FILE_EXISTS,
    IO_ERROR_FILE_OPEN,
    IO_ERROR_FILE_READ,
    IO_ERROR_FILE_WRITE,
    IO_ERROR_XML_PARSE,
    GENERIC_ERROR_INVALID_ARG,
    GENERIC_ERROR_CREATE_SAXPARSER,
    INTERNAL_ERROR,
    SKIPPING_RECORD_SEE_BADFILE,
    SKIPPING_RECORD_ENABLE_BADFILE,
    PARTITION_FILE_INVALID_REDUCER_ID,
    PARTITION_FILE_INVALID_REDUCER_ASSIGN,
    PARTITION_FILE_INVALID_PERCENT_DATA,
    PARTITION_FILE_INVALID_SORTED_KEY,
    PARTITION_FILE_INVALID_UNSORTED_KEY,
    HIVE_COL_TYPE_NOT_SUPPORTED,
    HIVE_TABLE_TYPE_NOT_SUPPORTED,
    ACTION_OVERFLOW_TRUNCATION_NOT_SUPPORTED,
    ACTION_ERROR_REPLACE_INVALID_VALUE
  }

  /**
   * Resolved once, when the class is initialized, from the default locale at that moment; a later
   * Locale.setDefault does not change which bundle is used.
   */
  private static ResourceBundle s_bundle = getBundle(Locale.getDefault());

  /**
   * Gets the resource bundle for the input Locale.
   */
  private static ResourceBundle getBundle(Locale locale)
  {
    // For an en_US locale the lookup tries OraLoaderResourceBundle_en_US, then
    // OraLoaderResourceBundle_en, then the base class.
    return ResourceBundle.getBundle(RSRC_BUNDLE_NAME, locale);
  }

  /**
   * Gets the message string for the input msg and args
   */
  public static String getString(MSG msg, Object... args)
  {
    try
    {
      // With no arguments the pattern is returned raw, so placeholders such as {0} and apostrophes
      // stay exactly as written instead of passing through MessageFormat.
      if(args.length==0)
        return s_bundle.getString(msg.toString());

      // Example: PARSE_ERROR_INVALID_MONTHS with args 1 and 12 gives "months must be between 1 and
      // 12"; numeric args are formatted for the default locale, so 4000 shows as "4,000" under an
      // English locale.
      return MessageFormat.format(s_bundle.getString(msg.toString()), args);
    }
    catch (MissingResourceException e)
    {
      // A key absent from the bundle yields this text instead of an exception.
      return "error message not found: " + msg.toString();
    }
  }

}
