/*
 * Builds one Hive metastore on an embedded Derby database per class in createTables: an external
 * text table, a partitioned managed table with two partitions, a table with an array column, and a
 * view, each data set written as a single text file. Tests read through HiveToAvroInputFormat, or
 * GroupInputFormat wrapping it, serializing each split and reading it back before a reader opens
 * it. They check field names and values, partition filtering, column selection, the refusal of a
 * view and of an array column, and a full OraLoader job. msConf is shared by all tests; jobConf
 * copies it for each test.
 */
package oracle.hadoop.loader.lib.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.hadoop.loader.OraLoader;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.avro.Schema;
import org.apache.avro.generic.IndexedRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.JobContextImpl;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads Hive tables of an embedded Derby metastore, created in a temp dir, through
 * HiveToAvroInputFormat as a local job does: splits are written and read back before a task opens
 * them.
 */
public class HiveToAvroInputFormatTest
{
  /**
   * A class rule, because the metastore and table files are built once and used by every test.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Holds the metastore connection settings; set once in createTables and copied by jobConf.
   */
  private static Configuration msConf;

  @BeforeClass
  public static void createTables() throws Exception
  {
    File dir = tmp.getRoot();
    // Sends Derby's log into the temporary folder.
    System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
    msConf = new Configuration();
    // create=true makes the Derby database on first connection.
    msConf.set("javax.jdo.option.ConnectionURL",
               "jdbc:derby:;databaseName=" + new File(dir, "metastore_db") + ";create=true");
    msConf.set("metastore.warehouse.dir", new File(dir, "warehouse").toURI().toString());
    // Lets the empty database get the metastore tables on first use, with no schema version check.
    msConf.set("datanucleus.schema.autoCreateAll", "true");
    msConf.set("metastore.schema.verification", "false");
    // the default housekeeping tasks include one of the full Hive build, absent here
    msConf.set("metastore.task.threads.always",
               "org.apache.hadoop.hive.metastore.events.EventCleanerTask");

    HiveMetaStoreClient client = new HiveMetaStoreClient(msConf);
    try
    {
      // The database's location is a folder under the temporary root.
      client.createDatabase(new Database("sales", null,
                                         new File(dir, "sales.db").toURI().toString(), null));
      // The text "\N" is the serde's null marker, so row 2 has null AMOUNT and TS, as
      // readsPlainTable expects.
      client.createTable(table("sales", "plain", dir, TableType.EXTERNAL_TABLE,
                               cols("id:int", "name:string", "amount:decimal(10,2)", "d:date",
                                    "ts:timestamp"),
                               cols(),
                               "1,alpha,12.50,2024-01-02,2024-01-02 03:04:05.5\n"
                               + "2,beta,\\N,2024-02-03,\\N\n"));
      // The partitioned table itself gets no data; its rows sit in the region=east and region=west
      // folders that partition writes.
      Table parted = table("sales", "parted", dir, TableType.MANAGED_TABLE,
                           cols("id:int", "name:string"), cols("region:string"), null);
      client.createTable(parted);
      client.add_partition(partition(parted, "east", "1,a\n2,b\n"));
      client.add_partition(partition(parted, "west", "3,c\n"));
      // The array<string> column is what refusesReferencedColumnOfUnsupportedType reads.
      client.createTable(table("sales", "tags", dir, TableType.MANAGED_TABLE,
                               cols("id:int", "tags:array<string>"), cols(), "1,x\n"));
      // The view has no location or formats; it exists only so that reading it is refused.
      Table view = table("sales", "v", dir, TableType.VIRTUAL_VIEW, cols("id:int"), cols(), null);
      view.setViewOriginalText("select id from plain");
      view.setViewExpandedText("select `plain`.`id` from `sales`.`plain`");
      view.getSd().setLocation(null);
      view.getSd().setInputFormat(null);
      view.getSd().setOutputFormat(null);
      client.createTable(view);
    }
    finally
    {
      // Closed in finally, so a failure while creating a table still closes the client.
      client.close();
    }
  }

  /**
   * Each entry must contain a colon; it splits at the first one, so "amount:decimal(10,2)" gives
   * name amount and type decimal(10,2).
   */
  private static List<FieldSchema> cols(String... nameTypes)
  {
    List<FieldSchema> l = new ArrayList<FieldSchema>();
    for (String nt : nameTypes)
    {
      int i = nt.indexOf(':');
      l.add(new FieldSchema(nt.substring(0, i), nt.substring(i + 1), null));
    }
    return l;
  }

  /** A comma-delimited text table; data, when given, is written into its location. */
  private static Table table(String db, String name, File dir, TableType type,
                             List<FieldSchema> cols, List<FieldSchema> partCols, String data)
    throws IOException
  {
    // Tables live at dir/name rather than under the warehouse folder; partition builds its folders
    // under this location.
    File loc = new File(dir, name);
    Map<String, String> serdeParams = new HashMap<String, String>();
    // Fields are separated by commas for LazySimpleSerDe.
    serdeParams.put("field.delim", ",");
    serdeParams.put("serialization.format", ",");
    // Not compressed, and -1 buckets.
    StorageDescriptor sd =
      new StorageDescriptor(cols, loc.toURI().toString(), "org.apache.hadoop.mapred.TextInputFormat",
                            "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat",
                            false, -1,
                            new SerDeInfo(name, "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe",
                                          serdeParams),
                            null, null, new HashMap<String, String>());
    Map<String, String> params = new HashMap<String, String>();
    // External tables carry the EXTERNAL parameter as well as the table type.
    if (type == TableType.EXTERNAL_TABLE)
      params.put("EXTERNAL", "TRUE");
    Table t = new Table(name, db, "test", 0, 0, 0, sd, partCols, params, null, null,
                        type.toString());
    // With null data no file is written, as for the view and the partitioned table.
    if (null != data)
      write(loc, data);
    return t;
  }

  private static Partition partition(Table t, String value, String data) throws IOException
  {
    StorageDescriptor sd = new StorageDescriptor(t.getSd());
    // Strips "file:" from the URI string to leave the absolute path, then adds the Hive-style
    // region=<value> folder.
    File loc = new File(new File(t.getSd().getLocation().substring("file:".length())),
                        "region=" + value);
    sd.setLocation(loc.toURI().toString());
    write(loc, data);
    // One partition value, matching the single partition column.
    return new Partition(Arrays.asList(value), t.getDbName(), t.getTableName(), 0, 0, sd,
                         new HashMap<String, String>());
  }

  private static void write(File dir, String data) throws IOException
  {
    // Creates the folder first; each table or partition gets one file, 000000_0.
    dir.mkdirs();
    Files.write(new File(dir, "000000_0").toPath(), data.getBytes(StandardCharsets.UTF_8));
  }

  private static Configuration jobConf(String table, String filter)
  {
    // A copy, so the settings of one test stay out of msConf and the other tests.
    Configuration conf = new Configuration(msConf);
    conf.set(HiveToAvroInputFormat.PROPERTY_DATABASE_NAME, "sales");
    conf.set(HiveToAvroInputFormat.PROPERTY_TABLE_NAME, table);
    if (null != filter)
      conf.set(HiveToAvroInputFormat.PROPERTY_PARTITION_FILTER, filter);
    return conf;
  }

  private static List<List<Object>> read(Configuration conf) throws Exception
  {
    return read(new HiveToAvroInputFormat(), conf);
  }

  /**
   * Reads every row through the format; each row as its fields' values, the first entry holding
   * the schema's field names.
   */
  private static List<List<Object>> read(InputFormat<?, ?> format, Configuration conf)
    throws Exception
  {
    List<List<Object>> rows = new ArrayList<List<Object>>();
    // No job ID is needed just to compute splits.
    for (InputSplit s : format.getSplits(new JobContextImpl(conf, null)))
    {
      // as the job client writes the split and the task reads it back
      DataOutputBuffer out = new DataOutputBuffer();
      ((Writable) s).write(out);
      DataInputBuffer in = new DataInputBuffer();
      in.reset(out.getData(), out.getLength());
      // A new instance of the same class needs a no-argument constructor, and is filled only by
      // readFields.
      InputSplit split = ReflectionUtils.newInstance(s.getClass(), conf);
      ((Writable) split).readFields(in);

      // A fresh TaskAttemptID, since the reader needs only a context.
      TaskAttemptContext ctx = new TaskAttemptContextImpl(new JobConf(conf), new TaskAttemptID());
      RecordReader<?, ?> rr = format.createRecordReader(split, ctx);
      // The framework calls initialize itself after createRecordReader, so the test does the same.
      rr.initialize(split, ctx);
      while (rr.nextKeyValue())
      {
        IndexedRecord r = (IndexedRecord) rr.getCurrentValue();
        // Field names are taken from the first record of all splits only, so every split must have
        // the same schema; with no records the list stays empty.
        if (rows.isEmpty())
        {
          List<Object> names = new ArrayList<Object>();
          for (Schema.Field f : r.getSchema().getFields())
            names.add(f.name());
          rows.add(names);
        }
        List<Object> row = new ArrayList<Object>();
        // Values are taken by field index, in schema order.
        for (int i = 0; i < r.getSchema().getFields().size(); i++)
          row.add(r.get(i));
        rows.add(row);
      }
      rr.close();
    }
    return rows;
  }

  @Test
  public void loaderLoadsPartitionedTableWithItsPartitionColumn() throws Exception
  {
    Configuration conf = jobConf("parted", null);
    File out = new File(tmp.getRoot(), "load");
    conf.set("hadoop.tmp.dir", new File(tmp.getRoot(), "hadoop").getPath());
    conf.set("oracle.hadoop.loader.olh_home", new File(".").getAbsolutePath());
    conf.set("mapreduce.job.inputformat.class", HiveToAvroInputFormat.class.getName());
    conf.set("mapreduce.job.outputformat.class", OraLoader.OUTPUT_FORMAT_CSV);
    conf.set("mapreduce.output.fileoutputformat.outputdir", out.toURI().toString());
    // Target table SCOTT.SALES is described by the offline metadata file given below.
    conf.set("oracle.hadoop.loader.loaderMap.targetTable", "SCOTT.SALES");
    conf.set("oracle.hadoop.loader.tableMetadataFile",
             new File("examples/sales_metadata.xml").toURI().toString());
    // SALE_ID gets its value from the Hive ID field; REGION has no field setting, and the expected
    // rows show it filled from the region partition column.
    conf.set("oracle.hadoop.loader.loaderMap.columnNames", "SALE_ID,REGION");
    conf.set("oracle.hadoop.loader.loaderMap.SALE_ID.field", "ID");
    conf.setInt("mapreduce.job.reduces", 0);
    assertEquals(0, ToolRunner.run(conf, new OraLoader(), new String[0]));
    List<String> rows = new ArrayList<String>();
    // A job may write several .dat files, so all are read and the lines sorted, since their order
    // is not fixed.
    for (File f : out.listFiles((d, n) -> n.endsWith(".dat")))
      rows.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
    rows.sort(null);
    assertEquals(Arrays.asList("1,east,", "2,east,", "3,west,"), rows);
  }

  @Test
  public void readsPlainTable() throws Exception
  {
    List<List<Object>> rows = read(jobConf("plain", null));
    // Hive's lower-case column names come back upper-case.
    assertEquals(Arrays.asList("ID", "NAME", "AMOUNT", "D", "TS"), rows.get(0));
    // dates, timestamps and decimals as the text the loader's columns parse
    assertEquals(Arrays.asList(1, "alpha", "12.5", "2024-01-02", "2024-01-02 03:04:05.5"),
                 rows.get(1));
    assertEquals(Arrays.asList(2, "beta", null, "2024-02-03", null), rows.get(2));
    // The list holds the names row plus two data rows.
    assertEquals(3, rows.size());
  }

  @Test
  public void filterSelectsOnePartition() throws Exception
  {
    // Only the west partition matches; its value "west" is appended after the table's own columns.
    List<List<Object>> rows = read(jobConf("parted", "region = \"west\""));
    assertEquals(Arrays.asList(Arrays.asList(3, "c", "west")), rows.subList(1, rows.size()));
  }

  @Test
  public void groupInputFormatGroupsHiveSplits() throws Exception
  {
    Configuration conf = jobConf("parted", null);
    GroupInputFormat.setInnerInputFormat(conf, HiveToAvroInputFormat.class.getName());
    // One split at most, so both partitions' files go into a single group split.
    GroupInputFormat.setMaxSplits(conf, 1);
    GroupInputFormat<?, ?> format = new GroupInputFormat<Object, Object>();
    assertEquals(1, format.getSplits(new JobContextImpl(conf, null)).size());
    List<List<Object>> rows = read(format, conf);
    rows = rows.subList(1, rows.size());
    // the group may hold the partitions' files in any order
    rows.sort((a, b) -> ((Integer) a.get(0)).compareTo((Integer) b.get(0)));
    assertEquals(Arrays.asList(Arrays.asList(1, "a", "east"), Arrays.asList(2, "b", "east"),
                               Arrays.asList(3, "c", "west")),
                 rows);
  }

  @Test
  public void refusesView() throws Exception
  {
    try
    {
      // read must throw; fail runs only if it returns.
      read(jobConf("v", null));
      fail("view read");
    }
    catch (IOException e)
    {
      assertEquals("Hive table type VIRTUAL_VIEW is not supported", e.getMessage());
    }
  }

  @Test
  public void refusesReferencedColumnOfUnsupportedType() throws Exception
  {
    Configuration conf = jobConf("tags", null);
    try
    {
      // With every column read, the array column is refused.
      read(conf);
      fail("array column read");
    }
    catch (IOException e)
    {
      assertEquals("Hive column type array<string> is not supported", e.getMessage());
    }
    // a column the load does not reference is left out
    OraLoaderConf.setReferencedFields(conf, "ID");
    List<List<Object>> rows = read(conf);
    assertEquals(Arrays.asList(Arrays.asList("ID"), Arrays.asList(1)), rows);
  }
}
