package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import oracle.hadoop.loader.OraLoaderMapper;
import oracle.hadoop.loader.utils.FSLogger;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.IndexedRecord;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * An input format that generates Avro GenericData.Record records from files
 * of text.
 *
 * Records are read with the Hadoop text input format, and tokenization of
 * fields is done via a TextParser.
 *
 * The generated Avro GenericData.Record instances always have Schemas
 * where all fields are Strings.  The field names are taken from
 * oracle.hadoop.loader.input.fieldNames, or if that is not set they are
 * generated as F0...Fn
 */
abstract class TextInputFormat extends InputFormat<Object, IndexedRecord> {
  private static final Log LOG = LogFactory.getLog(TextInputFormat.class);

  /**
   * Common base for input format configuration properties.
   */
  public static final String BASE = "oracle.hadoop.loader.input";

  /**
   * A comma separated list of column names.  The names are used to label
   * the fields parsed from each text record.  If not set, then names are
   * generated as F0, F1, ...
   */
  public static final String FIELD_NAMES = BASE + ".fieldNames";

  /**
   * Name of the all String record schema
   */
  private static final String AS_SCHEMA = "All_string_schema";

  /**
   * Initialize the input format.
   *
   * @param config Configuration object
   * @throws IOException
   */
  public abstract void init(Configuration config) throws IOException;

  /**
   * The record is named AS_SCHEMA with no namespace or doc. Each field is a non-null STRING. Field
   * names must be valid Avro names and must not repeat.
   */
  public static Schema generateAllStringSchema(Collection<String> fieldNames) {
    Schema s = Schema.createRecord(AS_SCHEMA, null, null, false);
    List<Schema.Field> fields =
      new ArrayList<Schema.Field>(fieldNames.size());
    for (String fieldName : fieldNames)
      fields.add( new Schema.Field(
                    fieldName,
                    Schema.create(Schema.Type.STRING),
                    null, null ) );
    s.setFields(fields);
    return s;
  }

  /**
   * Generate a Schema where all fields are Strings.
   * The name of each field is F, followed by an integer from 0 to n.
   */
  public static Schema generateDefaultAllStringSchema(int fieldCount) {
    Collection<String> fieldNames = new ArrayList<String>(fieldCount);

    for (int i = 0; i < fieldCount; i++) {
      // For example, a fieldCount of 3 gives F0, F1 and F2.
      String fieldName = "F"+i;
      fieldNames.add( fieldName );
    }
    return generateAllStringSchema( fieldNames );
  }

  /**
   * Initializes this input format, then delegates to the Hadoop
   * TextInputFormat to compute the splits.
   * @param jobCtxt JobContext for this job
   * @throws IOException
   */
  @Override
  public List<InputSplit> getSplits(JobContext jobCtxt)
        throws IOException {
    Configuration config = jobCtxt.getConfiguration();
    // init runs before splitting so that bad settings, such as a missing regex, fail when the job
    // is submitted.
    init(config);
    return ReflectionUtils.newInstance(
               org.apache.hadoop.mapreduce.lib.input.TextInputFormat.class,
               config ).getSplits(jobCtxt);
  }

  /**
   * Common superclass for record readers that parse text.
   */
  public static class TextParsingRecordReader
  extends RecordReader<Object, IndexedRecord>
  {
    final RecordReader<LongWritable, Text> textRecordReader;
    final TextParser              textParser;
    /**
     * A single instance is reused and returned for every record. It is overwritten by the next
     * call to getCurrentValue.
     */
    private GenericData.Record    avroRecord = null;
    private final boolean         defaultSchema;
    private int                   schemaFieldCount = 0;
    private int kvReadFromCurrentSplit = 0;
    private InputSplit currentSplit;
    private TextFileLocationInfo  locationInfo = new TextFileLocationInfo();

    private FSLogger              badFileLogger = null;

    /**
     * Create a new instance.
     * @param config Configuration obect
     * @param textRecordReader reader of the text records
     * @param textParser parser that splits each record into fields
     */
    public TextParsingRecordReader(
        Configuration config,
        RecordReader<LongWritable, Text> textRecordReader,
        TextParser textParser )
    {
      this.textRecordReader     = textRecordReader;
      this.textParser = textParser;

      Collection<String> fieldNames =
        config.getStringCollection(FIELD_NAMES);

      // If there are field names, the schema is generated here.
      //
      // If there were no field names, then the schema is generated when
      // the first record is received. This default schema is based on the
      // number of fields in the widest record read by a RecordReader
      if (fieldNames.size() > 0) {
       // Use the field names
        Schema schema = generateAllStringSchema( fieldNames );
        avroRecord = new GenericData.Record(schema);
        defaultSchema    = false;
        schemaFieldCount = fieldNames.size();
      } else {
        // if we don't know how the input is structured, leave the record
        // unset and let the first row get processed. the avroRecord will
        // be created to match reality.
        avroRecord       = null;
        defaultSchema    = true;
        // MIN_VALUE ensures that the first record with any field count, including zero, replaces
        // the default schema.
        schemaFieldCount = Integer.MIN_VALUE;
      }
    }

    @Override
    public IndexedRecord getCurrentValue()
        throws IOException, InterruptedException {
      List<String> fieldTokenList;

      Text value = textRecordReader.getCurrentValue();
      try{
        fieldTokenList = textParser.getTokenList(value.toString());
      } catch( ParseException parseException ){
        logParsingException(parseException, value);
        throw new IOException(parseException);
      }
      int fieldCount = fieldTokenList.size();
      // With the default schema, a wider row causes a new record and schema to be made. Records
      // already returned keep the older, narrower schema.
      if ((defaultSchema && (schemaFieldCount < fieldCount)) ||
          (null == avroRecord)) {
        // This is first row seen that has more fields than the previous rows:
        //  replace the default schema with one that can hold this many fields
        schemaFieldCount = fieldCount;
        Schema schema = generateDefaultAllStringSchema(schemaFieldCount);
        avroRecord = new GenericData.Record(schema);
      }
      // Use an iterator, because List.get(i) can be slow for LinkedLists
      Iterator<String>  iterator = fieldTokenList.iterator();

      // With named fields, extra tokens beyond the named fields are dropped.
      if (!defaultSchema && (schemaFieldCount < fieldCount))
        fieldCount = schemaFieldCount;
      int i = 0;
      // Set the fields we read from the line
      for (;i<fieldCount; i++)
        avroRecord.put(i, iterator.next());
      // Set any missing fields
      for (;i<schemaFieldCount; i++)
        avroRecord.put(i, null);
      return avroRecord;
    }

    @Override
    public Object getCurrentKey()
        throws IOException, InterruptedException {
      // The same location object is reused for each key and updated in place.
      locationInfo.position = textRecordReader.getCurrentKey().get();
      return locationInfo ;
    }

    @Override
    public void initialize(InputSplit inputSplit,
                           TaskAttemptContext taskCtxt)
        throws IOException, InterruptedException {
      textRecordReader.initialize(inputSplit, taskCtxt);
      currentSplit = inputSplit;
      // The cast assumes that each split given to this reader is a FileSplit.
      locationInfo.file = ((FileSplit)inputSplit).getPath();
      // The record count is reset for each split, so error messages give a position within the
      // split.
      kvReadFromCurrentSplit = 0;
      badFileLogger =
         OraLoaderMapper.getBadFileLogger( taskCtxt );
    }

    @Override
    public void close() throws IOException {
      textRecordReader.close();
    }

    @Override
    public boolean nextKeyValue()
        throws IOException, InterruptedException {
      boolean haveRecord;

      // The assignment is intended. It counts records as they are read, so the current record is
      // number kvReadFromCurrentSplit - 1, counting from zero.
      if (haveRecord = textRecordReader.nextKeyValue())
        kvReadFromCurrentSplit ++;

      return haveRecord;
    }

     @Override
     public float getProgress()
         throws IOException, InterruptedException {
      return textRecordReader.getProgress();
    }

    private void logParsingException( ParseException pe, Text text )
      throws IOException
    {

        StringBuilder sb = new StringBuilder(pe.getMessage());
        sb.append(" (Split: ").append(currentSplit);
        // This gives the zero-based index of the failing record within the current split.
        sb.append("; record: ").append(kvReadFromCurrentSplit-1);
        sb.append("; value offset: ").append(pe.getErrorOffset());
        sb.append(')');
        LOG.warn(sb);

        if( badFileLogger != null )
        {
          badFileLogger.writeToLog( this.getClass(),
              "Error: ", pe.getMessage() + "\n",
              "Split: ", currentSplit + "\n",
              "Record#: ", (kvReadFromCurrentSplit - 1) + "\n",
              "File offset: ", pe.getErrorOffset() + "\n",
              "Value: [", text + "]\n\n" );
        }
      }
  }


  /**
   * Class for the location info object. A record reader creates one
   * instance and passes to every call of getCurrentKey().
   */
  public static class TextFileLocationInfo {
    public Path file;
    public long position;

    public String toString()      {
      // This fails if it is called before initialize sets file.
      return "Offset " + position + " in " + file.toUri().toString();
    }
  }
}
