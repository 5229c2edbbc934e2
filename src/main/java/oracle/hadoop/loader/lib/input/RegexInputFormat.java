package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.util.regex.Pattern;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.avro.generic.IndexedRecord;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * An input format that generates Avro GenericData.Record records from text
 * files.  Each text record must match a regular expression, and every
 * capturing group of the expression becomes a field of the record.
 *
 * The generated Avro GenericData.Record instances always have Schemas
 * where all fields are Strings.
 */
public final class RegexInputFormat extends TextInputFormat
{
  /**
   * Logs the reason before init rethrows a configuration failure as an IOException, so the cause
   * shows up in the task log.
   */
  private static final Log LOG =
    LogFactory.getLog(RegexInputFormat.class);

  /**
   * Property to set the regex pattern.  This property is global
   * to the map/reduce job.
   */
  public static final String PATTERN =
    "oracle.hadoop.loader.input.regexPattern";
  /**
   * Property to set whether the regex pattern should be case insensitive.
   */
  public static final String CASE_INSENSITIVE =
    "oracle.hadoop.loader.input.regexCaseInsensitive";

  private RegexParser regexParser;
  int                 regexFlags;

  @Override
  public void init(Configuration config) throws IOException
  {
    String pattern;

    try
    {
      pattern = config.get(PATTERN, "");
      // An empty value and an unset property are treated the same: both fail here, since the
      // default passed to get is the empty string.
      if (pattern.length() == 0)
      {
        throw new OraLoaderException(
      OraLoaderException.CODE.OLH_CONFIG,
      OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY,
      PATTERN);
      }
    }
    catch (OraLoaderException ole)
    {
      // The exception is logged and then wrapped, so callers of init only ever see an IOException
      // for a missing pattern.
      LOG.error(
        "No value found for mandatory parameter " + PATTERN,
        ole );
      throw new IOException(ole);
    }

    try
    {
      // DOTALL is always set, so "." also matches line terminators that can appear inside a
      // record.
      regexFlags    = Pattern.DOTALL;
      boolean isCI = OraLoaderConf.getBoolean(
                       config, CASE_INSENSITIVE, false );
      if ( isCI )
        regexFlags |= Pattern.CASE_INSENSITIVE;

      // Compiling here surfaces a PatternSyntaxException, which is a RuntimeException, as an
      // IOException before any record is read.
      regexParser = new RegexParser( pattern, regexFlags );
    }
    catch (RuntimeException re)
    {
      LOG.error(
        "Invalid value found for parameter "+PATTERN,
        re );
      throw new IOException(re);
    }
  }

  @Override
  public RecordReader<Object, IndexedRecord> createRecordReader(
                                                InputSplit           split,
                                                TaskAttemptContext   context )
      throws IOException, InterruptedException
  {
    Configuration cfg = context.getConfiguration();
    // init runs again in each task because regexParser is not carried over from the client; the
    // task rebuilds it from the job configuration.
    init(cfg);

    org.apache.hadoop.mapreduce.lib.input.TextInputFormat fil;
    fil = ReflectionUtils
          .newInstance(org.apache.hadoop.mapreduce.lib.input.TextInputFormat.class, cfg);

    // The Hadoop text reader supplies each line, and the same regexParser instance is shared by
    // every record of this split.
    return new TextParsingRecordReader(
                 cfg, fil.createRecordReader(split, context), regexParser );
  }

}
