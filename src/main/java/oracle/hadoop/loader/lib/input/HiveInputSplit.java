/*
 * Carries one inner MapReduce split together with what a task needs to read it as Hive data: the
 * input format class name, extra configuration settings, the SerDe class name with its table
 * properties, and the partition key names, types and values. The constructors pull these from the
 * metastore Table and optional Partition; an old mapred split is wrapped in OldToNewInputSplit and
 * read through OldToNewInputFormat. write and readFields serialize every field in one fixed order,
 * so the two must change together. On the task side, conf must be set before readFields;
 * getRecordReader and getDeserializer then rebuild the reader and SerDe from the stored class
 * names.
 */
package oracle.hadoop.loader.lib.input;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.serde2.Deserializer;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Wrapper InputSplit that wraps a MapReduce InputSplit as well
 * as the partition to which the split belongs.
 * 
 * Skip checkstyle:
 * Checkstyle for javadoc disabled
 */
//CHECKSTYLE:OFF
class HiveInputSplit extends InputSplit implements Writable, Configurable
{
  /**
   * Used by readFields to resolve and instantiate the inner split class, so it must be set through
   * setConf before deserializing.
   */
  Configuration                    conf;
  /**
   * Name of the new-API InputFormat instantiated in getRecordReader; for old mapred splits it ends
   * up as OldToNewInputFormat.
   */
  String                           inputFormatClassName;

  // extra settings applied to the task configuration when the record reader
  // is created
  Configuration                    extraConfSettings;
  // true while extraConfSettings is still the caller's instance; it is copied
  // before the first modification
  private boolean                  isExtraConfSettingsShared;
  /**
   * SerDe class name taken from the storage descriptor's SerDe info and instantiated in
   * getDeserializer.
   */
  String                           deserializerClassName;
  Properties                       serdeProperties;    // required for serde init
  /**
   * Must be Writable because write and readFields cast it to Writable to serialize its contents.
   */
  InputSplit                       mapreduceInnerSplit;
  /**
   * Parallel lists: index i of names, types and values describes the same partition key.
   */
  List<String>                     partitionColNames;
  List<String>                     partitionColTypes;
  List<String>                     partitionColValues;

  /**
   * Used when the split is created by reflection; every field is then filled by readFields.
   */
  public HiveInputSplit()
  {
  }

  /**
   * Shared metadata extraction for the public constructors, which set the inner split afterwards.
   */
  private HiveInputSplit(Configuration     conf,
                         Partition         p,
                         Table             table,
                         Configuration     extraConfSettings) throws IOException
  {
    this.setConf(conf);
    // A partition's own storage descriptor is used when one is given, otherwise the table's.
    StorageDescriptor sd = ((p == null)? table.getSd():p.getSd());

    // input format and deserializer class names, serde properties
    inputFormatClassName = sd.getInputFormat();

    // partition keys not defined for non-partitioned tables
    if (p == null)
      partitionColValues = partitionColNames = partitionColTypes =
      new ArrayList<String>();
    // A partition must carry exactly one value per table partition key.
    if (p != null)
    {
      List<FieldSchema> pkeys = table.getPartitionKeys();
      partitionColValues = p.getValues();

      // Null lists count as size zero, so a null value list and a null key list compare as equal.
      int pColValuesSize = (partitionColValues == null ?
                                         0 : partitionColValues.size());
      int pKeysSize = (pkeys == null? 0 : pkeys.size());
      // Example: a table partitioned by (dt, region) with a partition holding only one value gives
      // sizes 1 and 2, and construction fails here.
      if (pColValuesSize != pKeysSize)
        throw new IOException("Values do not match partition keys");
      // Name and type lists are built only when the table has partition keys, in key order so they
      // line up with the values.
      if (pKeysSize > 0)
      {
        partitionColNames = new ArrayList<String>(pKeysSize);
        partitionColTypes = new ArrayList<String>(pKeysSize);
        for (FieldSchema column : pkeys)
        {
          partitionColNames.add(column.getName());
          partitionColTypes.add(column.getType());
        }
      }
    }

    // Kept by reference; addExtraConfSettings copies it before the first change so the caller's
    // object is never modified.
    this.extraConfSettings = extraConfSettings;

    // extraConfSettings still belongs to the caller
    isExtraConfSettingsShared = true;

    // deserializer
    deserializerClassName = sd.getSerdeInfo().getSerializationLib();
    // Candidates are tried in turn: a missing class is swallowed so the next name is tried, while
    // any other reflective failure ends construction with an IOException.
    boolean metaclsFound = false;
    Properties props = null;
    // MetaStoreUtils lives in different packages depending on the Hive version
    for (String cls:new String[]{"org.apache.hadoop.hive.metastore.MetaStoreUtils",
      "org.apache.hadoop.hive.metastore.utils.MetaStoreUtils"})
    { 
      try
      {
        Class metastoreClass = Class.forName(cls);

        java.lang.reflect.Method m = metastoreClass.getDeclaredMethod("getTableMetadata", new Class[]{Table.class});
        // getTableMetadata is static, so it is invoked with a null target; its Properties become
        // the SerDe initialization properties.
        props = (Properties)m.invoke(null, table);
        metaclsFound = true;  
      }
      catch (ClassNotFoundException cnfe)
      { 
      }
      catch(java.lang.NoSuchMethodException  ie)
      { 
         throw new IOException(ie);
      }
      catch(java.lang.IllegalAccessException ie)
      { 
         throw new IOException(ie);
      }
      catch(java.lang.reflect.InvocationTargetException ie)
      { 
         throw new IOException(ie);
      }
    }
    // Neither class name could be loaded, so no SerDe properties exist.
    if(!metaclsFound)
      throw new IOException("Can't find class MetaStoreUtils");  
    serdeProperties = props;
  }

  /**
   * Primary constructor
   *
   * @param conf the Hadoop configuration
   * @param p the partition of the split, null if non-partitioned
   * @param table the table
   * @param extraConfSettings extra settings for the task configuration
   * @param mapreduceInnerSplit the nested mapreduce input split, should be
   * {@link Writable}
   * @throws IOException if the inner split is not {@link Writable}
   */
  public HiveInputSplit(Configuration      conf,
                        Partition          p,
                        Table              table,
                        Configuration      extraConfSettings,
                        InputSplit         mapreduceInnerSplit)
  throws IOException
  {
    this(conf, p, table, extraConfSettings);
    // Checked here because write later casts the inner split to Writable.
    if (!(mapreduceInnerSplit instanceof Writable))
      throw new IOException("Writable input split required.");
    this.mapreduceInnerSplit = mapreduceInnerSplit;
  }

  /**
   * Constructor for old mapred splits
   *
   * @param conf the Hadoop configuration
   * @param p the partition
   * @param table the table
   * @param extraConfSettings extra settings for the task configuration
   * @param inner the nested mapred input split
   * @throws IOException if there is an error
   */
  public HiveInputSplit(Configuration                   conf,
                        Partition                       p,
                        Table                           table,
                        Configuration                   extraConfSettings,
                        org.apache.hadoop.mapred.InputSplit inner)
  throws IOException
  {
    // The old split is wrapped so the new-API code path can carry and serialize it.
    this(conf, p, table, extraConfSettings, new OldToNewInputSplit(inner, conf));
    // Order matters: the original old format name is saved under the property OldToNewInputFormat
    // reads before inputFormatClassName is overwritten with the wrapper.
    addExtraConfSettings("oracle.hadoop.loader.input.oldInputFormatClass", inputFormatClassName);
    inputFormatClassName = OldToNewInputFormat.class.getName();
  }

  /**
   * Copy-on-write: the first call copies every entry into a fresh Configuration and clears the
   * shared flag; later calls write straight into that copy.
   */
  private void addExtraConfSettings(String key, String value)
  { 
    if(isExtraConfSettingsShared)
    {
      isExtraConfSettingsShared = false;
      // false loads no default resources, so the copy holds only the caller's explicit entries and
      // serializes just those.
      Configuration newExtraConfSettings = new Configuration(false);   
      for(Iterator<Map.Entry<String, String>> it = extraConfSettings.iterator();it.hasNext();)
      {
        Map.Entry<String, String> ee = it.next();
        newExtraConfSettings.set(ee.getKey(), ee.getValue()); 
      }
      extraConfSettings = newExtraConfSettings;
    } 
    extraConfSettings.set(key, value);
  }
  
  /**
   * Construct a RecordReader.
   *
   * @param context the context for this task
   * @return the record reader
   * @throws IOException if one can't be constructed
   * @throws InterruptedException if the thread is interrupted
   */
  public RecordReader<?, ? extends Writable>
                             getRecordReader(TaskAttemptContext context)
  throws IOException, InterruptedException
  {
    //apply extraConfSettings to the confContext
    Configuration confContext = context.getConfiguration();

    // Extra settings are written into the task's configuration before the input format is created,
    // so, for example, OldToNewInputFormat finds the old format class property; this changes the
    // context's configuration in place.
    for(Iterator<Map.Entry<String, String>> it = extraConfSettings.iterator();it.hasNext();)
    {
      Map.Entry<String, String> ee = it.next();
      confContext.set(ee.getKey(), ee.getValue()); 
    }
      
    Class<? extends InputFormat<?, ? extends
                Writable>> inputFormatClass = null;
    try
    {
      inputFormatClass = getMapreduceInputFormatClass(confContext);
    }
    catch (ClassNotFoundException e)
    {
      throw new IOException(e);
    }
    // Creating it through ReflectionUtils with confContext hands Configurable formats the updated
    // settings.
    InputFormat<?, ? extends Writable> inputFormat =
      ReflectionUtils.newInstance(inputFormatClass, confContext);
    RecordReader<?, ? extends Writable> realRR =
      inputFormat.createRecordReader(
        mapreduceInnerSplit, context);
    // The reader is initialized here with the inner split, so the caller gets a ready reader.
    realRR.initialize(mapreduceInnerSplit, context);
    return realRR;
  }

  /**
   * @return names of columns which participate in partition key
   */
  public List<String> getPartitionColumnNames()
  {
    return partitionColNames;
  }

  public List<String> getPartitionColumnTypes()
  {
    return partitionColTypes;
  } 
  /**
   * @return values of columns which participate in partition key
   */
  public List<String>   getPartitionColumnValues()
  {
    return partitionColValues;
  }

  /**
   * Unchecked cast: a class that is not an InputFormat is only detected when it is used.
   */
  @SuppressWarnings("unchecked")
  private Class<? extends InputFormat<?, ? extends Writable>>
                           getMapreduceInputFormatClass(Configuration conf)
                           throws ClassNotFoundException
  {
    return (Class<? extends InputFormat<?, ? extends Writable>>) conf.getClassByName(inputFormatClassName);
  }

  /**
   * Field order here is the wire format and must match readFields exactly.
   */
  @SuppressWarnings("unchecked")
  public void write(DataOutput out) throws IOException
  {
    // The split's class name comes first so readFields can instantiate the right class before
    // reading its fields.
    Text.writeString(out, mapreduceInnerSplit.getClass().getName());
    ((Writable) mapreduceInnerSplit).write(out);

    Text.writeString(out, inputFormatClassName);
    extraConfSettings.write(out);
    Text.writeString(out,deserializerClassName);

    writeProperties(out, serdeProperties);

    writeStringList(out, partitionColNames);
    writeStringList(out, partitionColTypes);
    writeStringList(out, partitionColValues);
  }

  /**
   * Reads fields in the same order write produced them; conf must already be set.
   */
  public void readFields(DataInput in) throws IOException
  {
    String splitcls = Text.readString(in);
    Class<? extends InputSplit> splitType = null;
    try
    {
      splitType = getMapreduceSplitClass(conf, splitcls);
    }
    catch (ClassNotFoundException e)
    {
      throw new IOException(e);
    }
    mapreduceInnerSplit =
      ReflectionUtils.newInstance(splitType, conf);
    ((Writable) mapreduceInnerSplit).readFields(in);

    inputFormatClassName = Text.readString(in);

    // A fresh Configuration without defaults receives exactly the serialized entries; this
    // instance owns it, so no copy is needed later.
    extraConfSettings = new Configuration(false);
    extraConfSettings.readFields(in); 
    isExtraConfSettingsShared = false;
    deserializerClassName = Text.readString(in);
    serdeProperties = readProperties(in);

    // Partition lists come back as new ArrayLists, empty when the count read is zero.
    partitionColNames = readStringList(in);
    partitionColTypes = readStringList(in);
    partitionColValues = readStringList(in);
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends InputSplit>
                        getMapreduceSplitClass(Configuration conf, String splitcls)
                        throws ClassNotFoundException
  {
    return (Class<? extends InputSplit>) conf.getClassByName(splitcls);
  }

  /**
   * Creates the SerDe through reflection with the given conf and initializes it with the stored
   * table properties; a SerDeException is reported as an IOException.
   */
  public Deserializer        getDeserializer(Configuration conf)
  throws IOException, InterruptedException
  {
    Class<? extends Deserializer> deserializerClass = null;
    try
    {
      deserializerClass = getDeserializerClass(conf);
    }
    catch (ClassNotFoundException e)
    {
      throw new IOException(e);
    }

    Deserializer deserializer = ReflectionUtils.newInstance(deserializerClass, conf);
    try
    {
      deserializer.initialize(conf, serdeProperties);
    }
    catch (SerDeException e)
    {
      throw new IOException("Error initializing serde");
    }
    return deserializer;
  }

  @SuppressWarnings("unchecked")
  private Class<? extends Deserializer>
                           getDeserializerClass(Configuration conf)
                           throws ClassNotFoundException
  {
    return (Class<? extends Deserializer>) conf.getClassByName(deserializerClassName);
  }

  /**
   * Length, locations and text form all come from the inner split, so scheduling locality follows
   * it.
   */
  public String toString()
  {
    return mapreduceInnerSplit.toString();
  }

  public long getLength() throws IOException, InterruptedException
  {
    return mapreduceInnerSplit.getLength();
  }

  public String[] getLocations() throws IOException, InterruptedException
  {
    return mapreduceInnerSplit.getLocations();
  }

  public Configuration getConf()
  {
    return this.conf;
  }

  public void setConf(Configuration pconf)
  {
    this.conf = pconf;
  }

  /**
   * Format: a variable-length int count followed by each string in Text encoding.
   */
  private static void writeStringList(DataOutput out, List <String> lsStr)
  throws IOException
  {
    WritableUtils.writeVInt(out, lsStr.size());
    for(String s:lsStr)
      Text.writeString(out, s);
  }

  /**
   * Mirror of writeStringList; the list is presized to the count read.
   */
  private static List<String> readStringList(DataInput in)
  throws IOException
  {
    int cnt = WritableUtils.readVInt(in);
    List<String> res = new ArrayList<String>(cnt);
    for(int i = 0;i < cnt;i++)
      res.add(Text.readString(in));
    return res;
  }
  /**
   * Keys and values are written as their toString forms, preceded by the entry count.
   */
  private static void writeProperties(DataOutput out, Properties p)
  throws IOException
  {
    WritableUtils.writeVInt(out, p.size());
    for(Map.Entry<Object, Object> e:p.entrySet())
    {
      Text.writeString(out, e.getKey().toString());
      Text.writeString(out, e.getValue().toString());
    }
  }
  /**
   * Pairs are read back key then value, matching writeProperties.
   */
  private static Properties readProperties(DataInput in)
  throws IOException
  {
    Properties res = new Properties();
    int cnt = WritableUtils.readVInt(in);
    for(int i = 0;i < cnt;i++)
      res.setProperty(
        Text.readString(in),
        Text.readString(in));
    return res;
  }

}
//CHECKSTYLE:ON
