/*
 * Supplies the English message texts that OraLoaderMessage looks up. A static two-column table
 * pairs each MSG constant's name with a MessageFormat pattern, and ListResourceBundle serves that
 * table through getContents. Placeholders {0}, {1} and {2} are filled, in order, from the
 * arguments passed to OraLoaderMessage.getString, while a pattern fetched with no arguments is
 * returned unformatted. Two texts embed OraLoaderConf property constants by string concatenation,
 * so their wording is fixed when this class is initialized.
 */
package oracle.hadoop.loader.messages;

import java.util.ListResourceBundle;

import oracle.hadoop.loader.utils.OraLoaderConf;

/**
 * Patterns in MESSAGE_TEXTS follow MessageFormat rules: braces mark placeholders, and a single
 * apostrophe starts quoted text, so a literal apostrophe must be written twice. Double quotes pass
 * through unchanged, which is why names are wrapped in escaped double quotes. Example:
 * OLH_CONFIG_INVALID_PROPERTY_FOR_COL with args "p.", "fmt" and "C1" yields: missing or invalid
 * property "p.*fmt" value for column "C1". Trailing spaces inside some texts are kept as written.
 */
public class OraLoaderResourceBundle extends ListResourceBundle
{
  // keys are the names of the MSG enum constants
  static final Object[][] MESSAGE_TEXTS =
    {
     {OraLoaderMessage.MSG.TABLE_CONFIG_UNSUPP_LOAD_TARGET_COL.toString(),
      "unsupported load target column \"{0}\""},
     {OraLoaderMessage.MSG.TABLE_CONFIG_NOT_LOAD_TARGET_COL.toString(),
      "{0} column \"{1}\" is not a load target column"},
     {OraLoaderMessage.MSG.TABLE_CONFIG_PARTITION_ERROR.toString(),
      "table partition configuration error: {0}"},
     {OraLoaderMessage.MSG.TABLE_CONFIG_UNSUPP_INTERVAL_TYPE.toString(),
      "unsupported interval type \"{0}\""},
     // PARTITION related
     {OraLoaderMessage.MSG.PART_INVALID_INTERVAL_KEY.toString(),
      "{0} value not allowed for interval partition key"},
     {OraLoaderMessage.MSG.PART_KEY_NOT_FOUND.toString(),
      "partition key does not map to any partition"},
     {OraLoaderMessage.MSG.PART_INVALID_KEY_COL.toString(),
      "column type \"{0}\" not allowed in key"},
     {OraLoaderMessage.MSG.PART_ERROR_COMPUTING_KEY.toString(),
      "unable to compute partition key \"{0}\""},
     {OraLoaderMessage.MSG.PART_UNSUPPORTED_PARTITION_TYPE.toString(),
      "unsupported table partition type"},
     {OraLoaderMessage.MSG.PART_MAX_PARTITION_EXCEEDED.toString(),
      "key maps to a partition beyond the maximum permitted number of partitions"},
     {OraLoaderMessage.MSG.PART_TOTAL_SUBPART_EXCEEDS_MAX.toString(),
      "total number of partitions/subpartitions exceeds the maximum limit"},
     {OraLoaderMessage.MSG.INTERNAL_ERROR.toString(),
      "internal error: {0}"},
     {OraLoaderMessage.MSG.OLH_CONFIG_NO_COLS_TO_LOAD.toString(),
      "no columns to load"},
     {OraLoaderMessage.MSG.OLH_CONFIG_LOADER_MAP_META_MISMATCH.toString(),
      "table or schema \"{0}\" in loader map (target table) does not match metadata \"{1}\""},
     {OraLoaderMessage.MSG.OLH_CONFIG_LOAD_COL_NOT_FOUND.toString(),
       "load target column \"{0}\" does not exist in the table \"{1}\""},
     {OraLoaderMessage.MSG.OLH_CONFIG_SORTKEY_COL_NOT_FOUND.toString(),
       "sort key column \"{0}\" does not exist in the table \"{1}\""},
     {OraLoaderMessage.MSG.OLH_CONFIG_DUPLICATE_LOAD_COL.toString(),
      "duplicate column name \"{0}\" in loader map file"},
     {OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY.toString(),
      "missing or invalid property \"{0}\" value"},
     {OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY_FOR_COL.toString(),
      "missing or invalid property \"{0}*{1}\" value for column \"{2}\""},
     {OraLoaderMessage.MSG.OLH_CONFIG_CONFLICTING_PROPERTIES.toString(),
      "conflicting properties {0}"},
     {OraLoaderMessage.MSG.OLH_PROPERTIES_INCONSISTENT_VALUES.toString(),
      "the values for \"{0}\" and \"{1}\" should be different. "},
     {OraLoaderMessage.MSG.OLH_PROPERTIES_INCONSISTENT_VALUE_LENGTHS.toString(),
      "properties \"{0}\" and \"{1}\" must be either both empty or both not empty."},
     {OraLoaderMessage.MSG.OLH_CONFIG_INVALID_CONF.toString(),
      "null or empty configuration"},
     {OraLoaderMessage.MSG.OLH_CONFIG_DEPRECATED_PROP.toString(),
      "property \"{0}\" is deprecated; use \"{1}\" instead"},
     {OraLoaderMessage.MSG.OLH_CONFIG_INITIALIZE.toString(),
      "error during initialization: {0}"},
     {OraLoaderMessage.MSG.OLH_CONFIG_DB_CONN_ERROR.toString(),
      "Oracle database connection error: {0}"},
     {OraLoaderMessage.MSG.OLH_CONFIG_INVALID_TABLE_NAME.toString(),
      "invalid database table or schema name: \"{0}\""},
     {OraLoaderMessage.MSG.OLH_CONFIG_SORT_ERROR.toString(),
      "cannot sort by key when number of reducers is zero"},
     {OraLoaderMessage.MSG.OLH_CONFIG_DIRECT_PATH.toString(),
      "OCI Direct Path requires a partitioned table and one or more reduce tasks"},
     {OraLoaderMessage.MSG.OLH_CONFIG_INVALID_DATE_FORMAT.toString(),
      "Could not create SimpleDateFormat \"{0}\" for column \"{1}\""},
     {OraLoaderMessage.MSG.PARSE_ERROR_INVALID_NUMBER.toString(),
      "invalid number"},
     {OraLoaderMessage.MSG.PARSE_ERROR_INVALID_MONTHS.toString(),
      "months must be between {0} and {1}"},
     {OraLoaderMessage.MSG.PARSE_ERROR_INVALID_HOURS.toString(),
      "hours must be between {0} and {1}"},
     {OraLoaderMessage.MSG.PARSE_ERROR_INVALID_MINUTES.toString(),
      "minutes must be between {0} and {1}"},
     {OraLoaderMessage.MSG.PARSE_ERROR_INVALID_SECONDS.toString(),
      "seconds must be between {0} and {1}"},
     {OraLoaderMessage.MSG.PARSE_ERROR_INVALID_TZ_OFFSET.toString(),
      "time zone offset must be between -12:59 and +14:00 [{0}]"},
     {OraLoaderMessage.MSG.PARSE_ERROR_INVALID_TZ_REGION.toString(),
      "time zone region {0} is not suported"},
     {OraLoaderMessage.MSG.PARSE_ERROR_INVALID_NANOS.toString(),
      "nanoseconds must be between 0 and 999999999 [{0}]"},
     {OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_PRECISION.toString(),
      "{0} {1} exceeds precision"},
     {OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_LIMIT.toString(),
      "value exceeds {0} length limit({1}) actual({2})"},
     {OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_LIMIT2.toString(),
      "value too large for column \"{0}\" (actual: {1}, maximum: {2})"},
     {OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA.toString(),
      "error parsing input data: {0}"},
     {OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA2.toString(),
      "error converting input data to column \"{0}\" : {1}"},
     {OraLoaderMessage.MSG.PARSE_ERROR_GENERIC.toString(),
      "{0} parse error: {1} at index {2}"},
     {OraLoaderMessage.MSG.PARSE_ERROR_FIELD_NOT_IN_INPUT.toString(),
      "field \"{0}\" not found in input record with fields {1}"},
     {OraLoaderMessage.MSG.PARSE_NAMED_FIELD_GENERIC_ERROR.toString(),
      "error while processing input record field \"{0}\": {1}"},
     {OraLoaderMessage.MSG.PARSE_ERROR_INVALID_CHARSET_ID.toString(),
      "Can not make character set from id {0}"},
     {OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_1.toString(),
      "input field type \"{0}\" is not supported"},
     {OraLoaderMessage.MSG.PARSE_ERROR_INVALID_VALUE.toString(),
      "input field value \"{0}\" is invalid"},
     {OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2.toString(),
      "\"{0}\" cannot be parsed from input type \"{1}\""},
     // Parser errors
     {OraLoaderMessage.MSG.PARSER_SETUP_ERROR.toString(),
      "Bad terminator or encloser value"},
     {OraLoaderMessage.MSG.PARSER_ERROR_BAD_CHAR_OUTSIDE_ENCLOSURE.toString(),
      "Invalid character \"{0}\" outside an enclosed string"},
     {OraLoaderMessage.MSG.PARSER_ERROR_UNFINISHED_ENCLOSURE.toString(),
      "Record terminator found before trailing field encloser"},
     {OraLoaderMessage.MSG.PARSER_ERROR_PATTERN_DOES_NOT_MATCH.toString(),
      "Input does not match the pattern"},
     {OraLoaderMessage.MSG.OLH_CONFIG_INVALID_TABLE_NAME.toString(),
      "invalid database table or schema name"},
     {OraLoaderMessage.MSG.PART_ERROR_COMPUTING_KEY.toString(),
      "unable to compute partition key \"{0}\""},
     {OraLoaderMessage.MSG.JDBC_BIND_ERROR.toString(),
      "cannot bind column type: {0}"},
     // Oracle OCI errors
     {OraLoaderMessage.MSG.OCI_ERROR.toString(),
      "an OCI error occurred: {0}"},
     // Oracle OCI descriptors errors
     {OraLoaderMessage.MSG.OCI_MAX_DESCRIPTORS.toString(),
      "The maximum batch size for TIMESTAMP or INTERVAL columns was exceeded"},
     // Metadata related errors
     {OraLoaderMessage.MSG.IO_ERROR_FETCH_METADATA.toString(),
      "error fetching table {0} metadata "},
     {OraLoaderMessage.MSG.IO_ERROR_PARSE_METADATA.toString(),
      "error parsing table metadata: {0}"},
     // XML related errors
     {OraLoaderMessage.MSG.IO_ERROR_XML_PARSE.toString(),
      "error parsing or validating xml file: \"{0}\" "},
     // File I/O errors
     {OraLoaderMessage.MSG.IO_ERROR_FILE_EXISTS.toString(),
      "error creating file: \"{0}\" already exists "},
     {OraLoaderMessage.MSG.IO_ERROR_FILE_OPEN.toString(),
      "error opening file: \"{0}\" "},
     {OraLoaderMessage.MSG.IO_ERROR_FILE_READ.toString(),
      "error reading file: \"{0}\" "},
     {OraLoaderMessage.MSG.IO_ERROR_FILE_WRITE.toString(),
      "error writing file: \"{0}\" "},
     // generic errors
     {OraLoaderMessage.MSG.GENERIC_ERROR_INVALID_ARG.toString(),
      "invalid or missing argument: {0} "},
     {OraLoaderMessage.MSG.GENERIC_ERROR_CREATE_SAXPARSER.toString(),
       "error creating SAXParser"},
     // database password errors
     {OraLoaderMessage.MSG.OLH_CONFIG_SA_UTIL_NULL_CONSOLE.toString(),
       "cannot prompt for database password, System console is null"},
     {OraLoaderMessage.MSG.OLH_CONFIG_SA_UTIL_INVALID_PASSWORD.toString(),
       "invalid database password"},
     // partition file errors
     {OraLoaderMessage.MSG.PARTITION_FILE_INVALID_REDUCER_ID.toString(),
      "invalid partition file: incorrect reducer id={0} in QUANTILE id={1} of DB_PARTITION id={2}"},
     {OraLoaderMessage.MSG.PARTITION_FILE_INVALID_REDUCER_ASSIGN.toString(),
      "invalid partition file: at least one reducer is unassigned"},
     {OraLoaderMessage.MSG.PARTITION_FILE_INVALID_PERCENT_DATA.toString(),
      "invalid partition file: estimated percent data={0} does not sum to one"},
     {OraLoaderMessage.MSG.PARTITION_FILE_INVALID_SORTED_KEY.toString(),
      "invalid partition file: KEY cannot be null in QUANTILE id={0} of DB_PARTITION id={1}"},
     {OraLoaderMessage.MSG.PARTITION_FILE_INVALID_UNSORTED_KEY.toString(),
      "invalid partition file: KEY must be null in QUANTILE id={0} of DB_PARTITION id={1}"},
     // Hive errors
     {OraLoaderMessage.MSG.HIVE_COL_TYPE_NOT_SUPPORTED.toString(),
       "Hive column type {0} is not supported"},
     {OraLoaderMessage.MSG.HIVE_TABLE_TYPE_NOT_SUPPORTED.toString(),
      "Hive table type {0} is not supported"},
     // skip bad input record errors
     {OraLoaderMessage.MSG.SKIPPING_RECORD_SEE_BADFILE.toString(),
      "skipping record. See bad file(s) for details."},
     {OraLoaderMessage.MSG.SKIPPING_RECORD_ENABLE_BADFILE.toString(),
      "skipping record. Turn on " + OraLoaderConf.PROPERTY.LOG_BAD_RECORDS +
          " to see the skipped records."},
     // action errors
     {OraLoaderMessage.MSG.ACTION_OVERFLOW_TRUNCATION_NOT_SUPPORTED.toString(),
      "column \"{0}\" does not support truncate on overflow"},
     {OraLoaderMessage.MSG.ACTION_ERROR_REPLACE_INVALID_VALUE.toString(),
      "\"{0}\" is not a valid replacement value for column \"{1}\" : {2}"},
     // classpath check
     {OraLoaderMessage.MSG.OLH_CLASSPATH_UNEXPECTED_JAR_LOCATION.toString(),
      "Class {0} was expected to come from {1}, not {2}. This may indicate a problem with how environment variable HADOOP_CLASSPATH was set. Set configuration property \"" + OraLoaderConf.PROPERTY.OLH_ENFORCE_CLASSPATH + "\" to false to disable this check."}
     };

  /**
   * Get the list of errors.
   * @return list of errors
   */
  @Override
  protected Object[][] getContents()
  {
      // Returns the shared static array itself rather than a copy. ListResourceBundle reads it
      // once to build its key lookup, and the lookup holds one value per key. When a key appears
      // in more than one row, the later row is the one kept. A null key or null text in any row
      // makes that loading step throw NullPointerException.
      return MESSAGE_TEXTS;
  }
}
