package oracle.hadoop.loader.lib.input;

import java.io.IOException;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.messages.OraLoaderMessage;

import org.apache.avro.generic.IndexedRecord;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * An input format that reads delimited input files, with fields delimited
 * with a configurable field terminator (a comma by default) and optional
 * configurable enclosers around the fields (none by default). Each line is
 * parsed into fields.
 * <p>
 * The following table defines the properties to configure the field
 * terminator and enclosers for the {@code DelimitedTextInputFormat}.
 *
 * <table border="2">
 * <caption>Delimited Text Input Communication Class Properties</caption> <tbody>
 * <tr style="background-color:silver">
 * <td width="2">Property</td>
 * <td>Description</td>
 * <td>Type</td>
 * <td>Recommended Value</td>
 * </tr>
 * <tr valign="top">
 * <td>{@code oracle.hadoop.loader.input.fieldTerminator}</td>
 * <td>Single character to terminate the fields in an input line of text.</td>
 * <td align="center">Single character</td>
 * <td align="center">Default field terminator is comma (,)</td>
 * </tr>
 * <tr valign="top">
 * <td>{@code oracle.hadoop.loader.input.initialFieldEncloser}</td>
 * <td>Optional single character to enclose the beginning of a field. It must
 * differ from the field terminator.</td>
 * <td align="center">Single character</td>
 * <td align="center">No value to indicate that the input does not have
 * enclosers</td>
 * </tr>
 * <tr valign="top">
 * <td>{@code oracle.hadoop.loader.input.trailingFieldEncloser}</td>
 * <td>Optional single character to enclose the end of a field. By default,
 * {@code oracle.hadoop.loader.input.trailingFieldEncloser} is set to the value
 * of {@code oracle.hadoop.loader.input.initialFieldEncloser}. If you specify
 * {@code oracle.hadoop.loader.input.trailingFieldEncloser}, then you must also
 * specify {@code oracle.hadoop.loader.input.initialFieldEncloser}. It must
 * differ from the field terminator.</td>
 * <td align="center">Single character</td>
 * <td align="center">No value to indicate that the input does not have an
 * ending field encloser</td>
 * </tr>
 * </tbody>
 * </table>
 */
public final class DelimitedTextInputFormat
    extends TextInputFormat {

  private static final Log LOG =
      LogFactory.getLog(DelimitedTextInputFormat.class);

  public static final String FIELD_TERMINATOR =
      "oracle.hadoop.loader.input.fieldTerminator";

  public static final String INITIAL_FIELD_ENCLOSER =
      "oracle.hadoop.loader.input.initialFieldEncloser";

  public static final String TRAILING_FIELD_ENCLOSER =
      "oracle.hadoop.loader.input.trailingFieldEncloser";

  private char fieldTerminator = ',';
  private Character initialFieldEncloser = null;
  private Character trailingFieldEncloser = null;

  /**
   * Runs the initialization sequence.
   *
   * @param conf Configuration object
   */
  @Override
  public void init(Configuration conf)
      throws IOException {

    try {

      fieldTerminator =
          Utils.getCharacter(conf, FIELD_TERMINATOR, fieldTerminator);

      initialFieldEncloser =
          Utils.getCharacter(conf, INITIAL_FIELD_ENCLOSER, null);

      // The trailing encloser defaults to the initial one, so setting only the initial encloser
      // uses it on both sides.
      trailingFieldEncloser =
          Utils.getCharacter(conf, TRAILING_FIELD_ENCLOSER, initialFieldEncloser);

      // An encloser equal to the terminator would make field boundaries ambiguous, so both
      // enclosers are checked against it.
      if ((initialFieldEncloser != null)
          && (initialFieldEncloser.charValue() == fieldTerminator)) {

        throw new OraLoaderException(
            OraLoaderException.CODE.OLH_CONFIG,
            OraLoaderMessage.MSG.OLH_PROPERTIES_INCONSISTENT_VALUES,
            INITIAL_FIELD_ENCLOSER,
            FIELD_TERMINATOR);

      }

      if ((trailingFieldEncloser != null)
          && (trailingFieldEncloser.charValue() == fieldTerminator)) {

        throw new OraLoaderException(
            OraLoaderException.CODE.OLH_CONFIG,
            OraLoaderMessage.MSG.OLH_PROPERTIES_INCONSISTENT_VALUES,
            TRAILING_FIELD_ENCLOSER,
            FIELD_TERMINATOR);

      }

      // Setting only one of the two enclosers is rejected; since the trailing one defaults to the
      // initial, this catches a trailing encloser given without an initial one.
      if ((initialFieldEncloser == null) ^ (trailingFieldEncloser == null)) {

        throw new OraLoaderException(
            OraLoaderException.CODE.OLH_CONFIG,
            OraLoaderMessage.MSG.OLH_PROPERTIES_INCONSISTENT_VALUE_LENGTHS,
            INITIAL_FIELD_ENCLOSER,
            TRAILING_FIELD_ENCLOSER);

      }
    } catch (OraLoaderException e) {
      LOG.error("Bad value(s) for input terminator and/or enclosers", e);
      throw new IOException(e);
    }
  }

  /**
   * Create a record reader for a given split.
   *
   * @param split InputSplit to be read
   * @param context Context information for InputSplit
   * @return A new RecordReader
   */
  @Override
  public RecordReader<Object, IndexedRecord> createRecordReader(
      InputSplit split, TaskAttemptContext context)
      throws IOException, InterruptedException {

    Configuration conf =
        context.getConfiguration();

    // init is rerun per reader so the configuration of the task context decides the delimiters,
    // not one seen earlier.
    this.init(conf);

    org.apache.hadoop.mapreduce.lib.input.TextInputFormat lineFormat =
        ReflectionUtils.newInstance(
            org.apache.hadoop.mapreduce.lib.input.TextInputFormat.class, conf);

    // The encloser-aware parser is used only when enclosers exist; the previous check ensures the
    // trailing encloser is non-null then.
    CharDelimitedTextParser parser =
        (initialFieldEncloser == null)
        ? new CharDelimitedTextParser(fieldTerminator)
        : new CharDelimitedTextParser(
            fieldTerminator,
            initialFieldEncloser.charValue(),
            trailingFieldEncloser.charValue());

    // Lines come from the standard Hadoop text reader; this reader only splits each line into
    // fields.
    return new TextParsingRecordReader(
        conf, lineFormat.createRecordReader(split, context), parser);
  }
}
