package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.messages.OraLoaderMessage.MSG;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.avro.Schema;
import org.apache.avro.generic.IndexedRecord;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.type.HiveBaseChar;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.api.hive_metastoreConstants;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.hadoop.hive.serde2.Deserializer;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.task.JobContextImpl;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.thrift.TException;

/**
 * Reads the rows of a Hive table (or of its partitions selected by a filter) through the table's
 * own input format and SerDe, and returns each row, partition columns included, as an Avro
 * IndexedRecord whose field names are the upper-cased Hive column names.
 */
public class HiveToAvroInputFormat extends InputFormat<Object, IndexedRecord>
{
  protected static final String PROPERTY_BASE = "oracle.hadoop.loader.input.hive";

  /** Hive database of the table; "default" when unset. */
  public static final String PROPERTY_DATABASE_NAME = PROPERTY_BASE + ".databaseName";

  /** Hive table to read. */
  public static final String PROPERTY_TABLE_NAME = PROPERTY_BASE + ".tableName";

  /** Optional metastore partition filter (e.g. ds = "2024-01-01"); masked in logs. */
  public static final String PROPERTY_PARTITION_FILTER = PROPERTY_BASE + ".internalFilter";

  /** Name the metastore gives a partition whose key value is null. */
  private static final String DEFAULT_PARTITION_NAME = "__HIVE_DEFAULT_PARTITION__";

  protected static final Log LOG = LogFactory.getLog(HiveToAvroInputFormat.class);

  /**
   * Java type of the values a transformation returns; InputFieldHiveAdaptor picks the InputField
   * setter by it.
   */
  public enum TYPE
  {
    ERROR,       // String message
    STRING,      // String
    TEXT,        // Text
    BYTEBUFFER,  // ByteBuffer
    BYTES,       // byte[]
    BYTE,        // Byte
    SHORT,       // Short
    INTEGER,     // Integer
    LONG,        // Long
    FLOAT,       // Float
    DOUBLE,      // Double
    DATE,        // java.sql.Date
    TIMESTAMP,   // java.sql.Timestamp
    BOOLEAN,     // Boolean
    BIGDECIMAL   // BigDecimal
  }

  /**
   * Turns a Hive value, read through its ObjectInspector, into a plain Java value.
   */
  public static abstract class AbstractTransformation
  {
    public abstract Object transform(ObjectInspector oi, Object data);

    /** @return the type of the values returned by transform, or null when it varies */
    public abstract TYPE getType();
  }

  /**
   * Transformation of Hive primitive values: Hive decimals, chars, dates and timestamps become their
   * Hive text (the loader's columns parse dates, timestamps and exact numbers from text), the
   * others stay the Java values Hive gives.
   */
  static class PrimitiveTransformation extends AbstractTransformation
  {
    private final TYPE m_type;

    PrimitiveTransformation(TYPE type)
    {
      m_type = type;
    }

    @Override
    public Object transform(ObjectInspector oi, Object data)
    {
      if (null == data)
        return null;
      // The plain Java value Hive gives for the column's primitive category.
      Object o = ((PrimitiveObjectInspector) oi).getPrimitiveJavaObject(data);
      // Decimals, chars, dates and timestamps become their Hive text; getType maps these
      // categories to STRING to match.
      if (o instanceof HiveDecimal || o instanceof HiveBaseChar
          || o instanceof org.apache.hadoop.hive.common.type.Date
          || o instanceof org.apache.hadoop.hive.common.type.Timestamp)
        return o.toString();
      return o;
    }

    @Override
    public TYPE getType()
    {
      return m_type;
    }
  }

  public HiveToAvroInputFormat()
  {
  }

  @Override
  public List<InputSplit> getSplits(JobContext context)
    throws IOException, InterruptedException
  {
    Configuration conf = context.getConfiguration();
    // An unset or blank database name means the Hive database "default".
    String dbName = conf.get(PROPERTY_DATABASE_NAME, "").trim();
    if (dbName.isEmpty())
      dbName = "default";
    String tableName = conf.get(PROPERTY_TABLE_NAME, "").trim();
    if (tableName.isEmpty())
      throw new IOException(OraLoaderMessage.getString(MSG.OLH_CONFIG_INVALID_PROPERTY,
                                                       PROPERTY_TABLE_NAME));
    // An empty filter selects every partition.
    String filter = conf.get(PROPERTY_PARTITION_FILTER, "").trim();

    // hive-site.xml on the classpath names the metastore; the job's own settings come on top
    Configuration msConf = MetastoreConf.newMetastoreConf();
    // Each job setting overrides the same key from hive-site.xml.
    for (Map.Entry<String, String> e : conf)
      msConf.set(e.getKey(), e.getValue());

    List<InputSplit> splits = new ArrayList<InputSplit>();
    IMetaStoreClient client = null;
    try
    {
      client = new HiveMetaStoreClient(msConf);
      Table tab = client.getTable(dbName, tableName);
      String tableType = tab.getTableType();
      // null unless a storage handler backs the table.
      String handler = tab.getParameters().get(hive_metastoreConstants.META_TABLE_STORAGE);
      // a view has no data of its own, a table of a storage handler no input format
      if (TableType.VIRTUAL_VIEW.toString().equals(tableType) || null != handler)
        throw new IOException(OraLoaderMessage.getString(
          MSG.HIVE_TABLE_TYPE_NOT_SUPPORTED, null == handler ? tableType : tableType + " " + handler));
      // An unpartitioned table is read through the table's own storage descriptor.
      if (tab.getPartitionKeysSize() == 0)
      {
        addSplits(conf, splits, null, tab);
      }
      else
      {
        // (short) -1 asks for every matching partition, with no limit on their number.
        List<Partition> parts = filter.isEmpty()
          ? client.listPartitions(dbName, tableName, (short) -1)
          : client.listPartitionsByFilter(dbName, tableName, filter, (short) -1);
        // Guarded so the message is built only when debug logging is on.
        if (LOG.isDebugEnabled())
          LOG.debug(dbName + "." + tableName + ": " + parts.size() + " partition(s) selected");
        for (Partition part : parts)
          addSplits(conf, splits, part, tab);
      }
    }
    catch (TException e)
    {
      // Metastore errors surface as IOException, the exception getSplits declares.
      throw new IOException(e);
    }
    finally
    {
      // Closed on every path, also when a check above throws.
      if (null != client)
        client.close();
    }
    return splits;
  }

  /**
   * Adds the splits of the table (part == null) or of one partition, read by the input format its
   * storage descriptor names.
   */
  @SuppressWarnings("unchecked")
  private void addSplits(Configuration conf, List<InputSplit> splits, Partition part, Table tab)
    throws IOException, InterruptedException
  {
    // A partition has its own storage descriptor, so its input format and location may differ from
    // the table's.
    StorageDescriptor sd = (null == part) ? tab.getSd() : part.getSd();
    // A fresh JobConf per table or partition, so the input paths set below never reach conf or
    // another partition.
    JobConf fakeJob = new JobConf(conf);
    // subfolders of the location (e.g. union outputs) are read too
    fakeJob.setBoolean(FileInputFormat.INPUT_DIR_RECURSIVE, true);
    // settings the task applies before it opens the split; none beyond the job's own here
    Configuration hiveConf = new Configuration(false);
    Class<?> ifClass;
    try
    {
      // Resolved with the job configuration's class loader.
      ifClass = fakeJob.getClassByName(sd.getInputFormat());
    }
    catch (ClassNotFoundException e)
    {
      throw new IOException(e);
    }
    // The mapred API is tried first, so a class of both APIs is read through mapred. Depth 0 is
    // the location itself.
    if (org.apache.hadoop.mapred.InputFormat.class.isAssignableFrom(ifClass))
      addSplits(fakeJob, splits,
                (Class<? extends org.apache.hadoop.mapred.InputFormat<?, ?>>) ifClass,
                new Path[] { new Path(sd.getLocation()) }, part, tab, hiveConf, 0);
    else if (InputFormat.class.isAssignableFrom(ifClass))
      addSplits(fakeJob, splits, (Class<? extends InputFormat<?, ?>>) ifClass,
                sd.getLocation(), part, tab, hiveConf);
    else
      throw new IOException(OraLoaderMessage.getString(MSG.HIVE_TABLE_TYPE_NOT_SUPPORTED,
                                                       ifClass.getName()));
  }

  /**
   * Adds one HiveInputSplit per split of the table's mapred input format over the given paths.
   *
   * @param curDepth folder depth of paths below the table or partition location (0: the location)
   */
  protected void addSplits(JobConf fakeMapredJob,
                           List<InputSplit> splits,
                           Class<? extends org.apache.hadoop.mapred.InputFormat<?, ?>>
                           mapredIFClass, Path[] paths, Partition part,
                           Table tab, Configuration hiveConf, int curDepth)
    throws IOException, InterruptedException
  {
    // Replaces any input paths already on the JobConf.
    FileInputFormat.setInputPaths(fakeMapredJob, paths);
    org.apache.hadoop.mapred.InputFormat<?, ?> mapredIF =
      ReflectionUtils.newInstance(mapredIFClass, fakeMapredJob);
    // The map-task count is only a hint to the input format for the number of splits.
    for (org.apache.hadoop.mapred.InputSplit s :
           mapredIF.getSplits(fakeMapredJob, fakeMapredJob.getNumMapTasks()))
      splits.add(new HiveInputSplit(fakeMapredJob, part, tab, hiveConf, s));
  }

  /**
   * Adds one HiveInputSplit per split of a table whose input format is of the mapreduce API.
   */
  protected void addSplits(JobConf conf,
                           List<InputSplit> splits,
                           Class<? extends InputFormat<?, ?>> inputFormatClass,
                           String path,
                           Partition partition,
                           Table table,
                           Configuration configuration)
    throws IOException, InterruptedException
  {
    FileInputFormat.setInputPaths(conf, new Path(path));
    InputFormat<?, ?> inputFormat = ReflectionUtils.newInstance(inputFormatClass, conf);
    // A context without a job id, used only to compute the splits.
    for (InputSplit s : inputFormat.getSplits(new JobContextImpl(conf, null)))
      splits.add(new HiveInputSplit(conf, partition, table, configuration, s));
  }

  @Override
  public RecordReader<Object, IndexedRecord> createRecordReader(InputSplit split,
                                                                TaskAttemptContext context)
    throws IOException, InterruptedException
  {
    // Set up per split in initialize.
    return new HiveRecordReader();
  }

  /**
   * @return the type of the Java values of a Hive column, or null for a type that cannot be loaded
   */
  static TYPE getType(ObjectInspector oi)
  {
    // Only primitive columns can be loaded; lists, maps, structs and unions give null.
    if (oi.getCategory() != ObjectInspector.Category.PRIMITIVE)
      return null;
    switch (((PrimitiveObjectInspector) oi).getPrimitiveCategory())
    {
      case BOOLEAN:   return TYPE.BOOLEAN;
      case BYTE:      return TYPE.BYTE;
      case SHORT:     return TYPE.SHORT;
      case INT:       return TYPE.INTEGER;
      case LONG:      return TYPE.LONG;
      case FLOAT:     return TYPE.FLOAT;
      case DOUBLE:    return TYPE.DOUBLE;
      case STRING:
      case CHAR:
      case VARCHAR:
      case DECIMAL:
      case DATE:
      // Text, parsed later by the loader's columns; PrimitiveTransformation turns these Hive
      // values into that text.
      case TIMESTAMP: return TYPE.STRING;
      case BINARY:    return TYPE.BYTES;
      default:        return null;
    }
  }

  /**
   * @return the nullable Avro schema of a column whose values are of the given type
   */
  private static Schema getAvroSchema(TYPE type)
  {
    Schema.Type t;
    switch (type)
    {
      case BOOLEAN: t = Schema.Type.BOOLEAN; break;
      case BYTE:
      case SHORT:
      case INTEGER: t = Schema.Type.INT; break;
      case LONG:    t = Schema.Type.LONG; break;
      case FLOAT:   t = Schema.Type.FLOAT; break;
      case DOUBLE:  t = Schema.Type.DOUBLE; break;
      case BYTES:   t = Schema.Type.BYTES; break;
      default:      t = Schema.Type.STRING; break;
    }
    // NULL is the first branch, which lets a field default be null.
    return Schema.createUnion(Arrays.asList(Schema.create(Schema.Type.NULL), Schema.create(t)));
  }

  /**
   * Reads the rows of one HiveInputSplit, joined with the partition's column values.
   */
  static class HiveRecordReader extends RecordReader<Object, IndexedRecord>
  {
    private RecordReader<?, ? extends Writable> m_innerRR;
    private Deserializer m_deserializer;
    // {deserialized row, partition values}, the layout of the union inspector
    private final Object[] m_row = new Object[2];
    private final List<Object> m_rowList = Arrays.asList(m_row);
    private HiveToAvroLazyRecordWrapper m_value;

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context)
      throws IOException, InterruptedException
    {
      HiveInputSplit hs = (HiveInputSplit) split;
      Configuration conf = context.getConfiguration();
      m_innerRR = hs.getRecordReader(context);
      m_deserializer = hs.getDeserializer(conf);
      StructObjectInspector rowOI;
      try
      {
        rowOI = (StructObjectInspector) m_deserializer.getObjectInspector();
      }
      catch (SerDeException e)
      {
        throw new IOException(e);
      }

      // partition columns, with their values converted from the partition's strings
      List<String> pNames = hs.getPartitionColumnNames();
      List<ObjectInspector> pOIs = new ArrayList<ObjectInspector>(pNames.size());
      List<Object> pValues = new ArrayList<Object>(pNames.size());
      for (int i = 0; i < pNames.size(); i++)
      {
        // Partition columns are primitive, so the type string gives a primitive type info.
        ObjectInspector oi = PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector(
          (PrimitiveTypeInfo) TypeInfoUtils.getTypeInfoFromTypeString(
            hs.getPartitionColumnTypes().get(i)));
        String v = hs.getPartitionColumnValues().get(i);
        pOIs.add(oi);
        // The default partition name stands for a null key value; other strings are converted to
        // the column's type.
        pValues.add(DEFAULT_PARTITION_NAME.equals(v) ? null :
                    ObjectInspectorConverters.getConverter(
                      PrimitiveObjectInspectorFactory.javaStringObjectInspector, oi).convert(v));
      }
      // The same partition values serve every row of the split.
      m_row[1] = pValues;
      // Fields of the row first, then the partition columns, matching the order in m_row.
      StructObjectInspector oi = ObjectInspectorFactory.getUnionStructObjectInspector(
        Arrays.asList(rowOI, ObjectInspectorFactory.getStandardStructObjectInspector(pNames,
                                                                                      pOIs)));

      // only the fields the load references, when the job names them
      Set<String> referenced = null;
      // The Hive names are only upper-cased before matching, so referenced names must be upper
      // case and listed without spaces around the commas.
      String refs = OraLoaderConf.getReferencedFields(conf);
      if (!refs.isEmpty())
        referenced = new HashSet<String>(Arrays.asList(refs.split(",")));

      List<Schema.Field> fields = new ArrayList<Schema.Field>();
      List<String> names = new ArrayList<String>();
      Map<String, AbstractTransformation> transfs = new HashMap<String, AbstractTransformation>();
      for (StructField sf : oi.getAllStructFieldRefs())
      {
        String name = sf.getFieldName().toUpperCase(Locale.ENGLISH);
        if (null != referenced && !referenced.contains(name))
          continue;
        ObjectInspector foi = sf.getFieldObjectInspector();
        TYPE type = getType(foi);
        // Only referenced columns are type-checked; an unsupported type among the others does not
        // stop the read.
        if (null == type)
          throw new IOException(OraLoaderMessage.getString(MSG.HIVE_COL_TYPE_NOT_SUPPORTED,
                                                           foi.getTypeName()));
        // The null default is valid because NULL is the first branch of the union.
        fields.add(new Schema.Field(name, getAvroSchema(type), null, (Object) null));
        names.add(name);
        transfs.put(name, new PrimitiveTransformation(type));
      }
      Schema schema = Schema.createRecord("HiveRow", null, null, false, fields);
      m_value = new HiveToAvroLazyRecordWrapper(oi, schema, names.toArray(new String[0]),
                                                transfs, new PrimitiveTransformation(null));
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException
    {
      // At the end of the split, the last row stays in m_value.
      if (!m_innerRR.nextKeyValue())
        return false;
      try
      {
        // Only m_row[0] changes per row; m_rowList is a view of m_row, so the wrapper always sees
        // the current row.
        m_row[0] = m_deserializer.deserialize(m_innerRR.getCurrentValue());
      }
      catch (SerDeException e)
      {
        throw new IOException(e);
      }
      m_value.setInnerDeserializedObject(m_rowList);
      return true;
    }

    @Override
    public Object getCurrentKey() throws IOException, InterruptedException
    {
      // The key of the table's own reader, passed through.
      return m_innerRR.getCurrentKey();
    }

    @Override
    public IndexedRecord getCurrentValue()
    {
      return m_value;
    }

    @Override
    public float getProgress() throws IOException, InterruptedException
    {
      return m_innerRR.getProgress();
    }

    @Override
    public void close() throws IOException
    {
      // null when initialize failed before the reader was opened.
      if (null != m_innerRR)
        m_innerRR.close();
    }
  }
}
