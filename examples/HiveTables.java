// An example for the README ("Loading from a Hive table"): creates, in an embedded Derby Hive
// metastore under the directory given as argument, the database "demo" with the comma-delimited
// text tables that examples/hive_sales_job.xml loads:
//   sales           (sale_id int, region string, sale_date timestamp, amount decimal(10,2)),
//                   over a copy of examples/sales.csv;
//   sales_by_region (sale_id, sale_date, amount), partitioned by region string: the EAST and WEST
//                   rows of examples/sales.csv in partitions region=EAST and region=WEST;
//   sales_tags      (sale_id int, tags array<string>): a column type the loader refuses.
// Run from the project directory: java $OPENS -cp "$CP" examples/HiveTables.java out/hive-metastore
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;

public class HiveTables
{
  public static void main(String[] args) throws Exception
  {
    File dir = new File(args[0]).getAbsoluteFile();
    // mkdirs fails on an existing directory, so each run builds a fresh metastore and warehouse
    // rather than reusing old ones.
    if (!dir.mkdirs())
      throw new IllegalArgumentException(dir + " exists already or cannot be made");
    // Keeps derby.log beside the metastore instead of in the working directory.
    System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
    Configuration conf = new Configuration();
    conf.set("javax.jdo.option.ConnectionURL",
             "jdbc:derby:;databaseName=" + new File(dir, "metastore_db") + ";create=true");
    conf.set("metastore.warehouse.dir", new File(dir, "warehouse").toURI().toString());
    // The empty Derby database gets its schema created on first use; with no schema version
    // recorded, verification has to be off.
    conf.set("datanucleus.schema.autoCreateAll", "true");
    conf.set("metastore.schema.verification", "false");
    // the default housekeeping tasks include one of the full Hive build, absent here
    conf.set("metastore.task.threads.always",
             "org.apache.hadoop.hive.metastore.events.EventCleanerTask");

    // This is a relative path, so run from the project directory. Every line is taken as a data
    // row with at least four comma-separated fields, none of which contains a comma.
    List<String> rows = Files.readAllLines(new File("examples/sales.csv").toPath());
    IMetaStoreClient client = new HiveMetaStoreClient(conf);
    try
    {
      client.createDatabase(new Database("demo", "loader examples",
                                         new File(dir, "demo.db").toURI().toString(), null));
      // The trailing newline ends the last row too.
      client.createTable(table("sales", new File(dir, "sales"), String.join("\n", rows) + "\n",
                               "sale_id:int", "region:string", "sale_date:timestamp",
                               "amount:decimal(10,2)"));
      // There is no data file at the table location; the rows live only in the partition
      // directories below it.
      Table byRegion = table("sales_by_region", new File(dir, "sales_by_region"), null,
                             "sale_id:int", "sale_date:timestamp", "amount:decimal(10,2)");
      byRegion.setPartitionKeys(cols("region:string"));
      client.createTable(byRegion);
      for (String region : Arrays.asList("EAST", "WEST"))
      {
        // the partition's file holds its rows without the partition column
        File loc = new File(dir, "sales_by_region/region=" + region);
        // The fields are sale_id, region, sale_date and amount; region (f[1]) picks the partition
        // and is dropped from the row.
        write(loc, rows.stream().map(r -> r.split(",")).filter(f -> f[1].equals(region))
                   .map(f -> f[0] + "," + f[2] + "," + f[3] + "\n").collect(Collectors.joining()));
        // A copy of the table's descriptor, so the partition shares its columns and SerDe and
        // differs only in location.
        StorageDescriptor sd = new StorageDescriptor(byRegion.getSd());
        sd.setLocation(loc.toURI().toString());
        client.add_partition(new Partition(Arrays.asList(region), "demo", "sales_by_region",
                                           0, 0, sd, new HashMap<String, String>()));
      }
      client.createTable(table("sales_tags", new File(dir, "sales_tags"), "1,big\n2,small\n",
                               "sale_id:int", "tags:array<string>"));
      // A limit of -1 lists every partition name.
      System.out.println("Created demo.sales, demo.sales_by_region (partitions " +
                         client.listPartitionNames("demo", "sales_by_region", (short) -1) +
                         ") and demo.sales_tags in " + dir);
    }
    finally
    {
      client.close();
    }
  }

  /**
   * Each "name:type" splits at the first colon only, so the type keeps any later colons; an entry
   * without a colon throws.
   */
  private static List<FieldSchema> cols(String... nameTypes)
  {
    List<FieldSchema> l = new ArrayList<FieldSchema>();
    for (String nt : nameTypes)
      l.add(new FieldSchema(nt.split(":", 2)[0], nt.split(":", 2)[1], null));
    return l;
  }

  /** An external comma-delimited text table at loc; data, when given, is its one file. */
  private static Table table(String name, File loc, String data, String... nameTypes)
    throws Exception
  {
    HashMap<String, String> serde = new HashMap<String, String>();
    serde.put("field.delim", ",");
    serde.put("serialization.format", ",");
    SerDeInfo serDe =
      new SerDeInfo(name, "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe", serde);
    StorageDescriptor sd =
      new StorageDescriptor(cols(nameTypes), loc.toURI().toString(),
                            "org.apache.hadoop.mapred.TextInputFormat",
                            "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat", false,
                            -1, serDe, null, null, new HashMap<String, String>());
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("EXTERNAL", "TRUE");
    // The directory is made even without data, so the table location always exists.
    write(loc, data);
    return new Table(name, "demo", "loader", 0, 0, 0, sd, new ArrayList<FieldSchema>(), params,
                     null, null, TableType.EXTERNAL_TABLE.toString());
  }

  private static void write(File dir, String data) throws Exception
  {
    dir.mkdirs();
    if (null != data)
      Files.write(new File(dir, "000000_0").toPath(), data.getBytes(StandardCharsets.UTF_8));
  }
}
