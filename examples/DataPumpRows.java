/*
 * Example for the README: a subclass of the abstract DataPumpInputFormat (new MapReduce API) that
 * reads the rows of Data Pump files written by DataPumpOutputFormat as TableRows, and a main that
 * prints every row of the files or directories given. Run it with Java's source launcher:
 *   java -cp "$CP" examples/DataPumpRows.java <file or directory>...
 */
import java.io.IOException;

import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.lib.input.DataPumpInputFormat;
import oracle.hadoop.loader.lib.input.DataPumpToTableRowInputFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;

/**
 * Reads the rows of Data Pump files by wrapping the old-API
 * DataPumpToTableRowInputFormat.TableRowRecordReader in a new-API RecordReader, while split
 * listing comes from the DataPumpInputFormat superclass. initialize must run before any other
 * reader method: it rebuilds the new-API FileSplit as an old-API split and creates the single
 * TableRow that each nextKeyValue call hands back to reader.next. Keys are always NullWritable.
 * main adds each argument as an input path, then for each split makes a task context, opens and
 * initializes a reader, prints each row's columns joined by "|" and finally the total row count.
 */
public class DataPumpRows extends DataPumpInputFormat<NullWritable, TableRow>
{
  @Override
  public RecordReader<NullWritable, TableRow> createRecordReader(InputSplit split,
                                                                 TaskAttemptContext context)
  {
    return new RecordReader<NullWritable, TableRow>()
    {
      private DataPumpToTableRowInputFormat.TableRowRecordReader reader;
      private TableRow row;

      @Override
      public void initialize(InputSplit split, TaskAttemptContext context) throws IOException
      {
        // The old-API split copies the path, start and length, and the null host array gives it no
        // locations.
        FileSplit fs = (FileSplit) split;
        reader = new DataPumpToTableRowInputFormat.TableRowRecordReader(
                   new JobConf(context.getConfiguration()),
                   new org.apache.hadoop.mapred.FileSplit(fs.getPath(), fs.getStart(),
                                                          fs.getLength(), (String[]) null),
                   Reporter.NULL);
        // The same row object is passed to every reader.next call, so getCurrentValue returns one
        // object whose contents change; a caller that keeps rows must copy them.
        row = reader.createValue();
      }

      @Override
      public boolean nextKeyValue() throws IOException { return reader.next(NullWritable.get(), row); }

      @Override
      public NullWritable getCurrentKey() { return NullWritable.get(); }

      @Override
      public TableRow getCurrentValue() { return row; }

      @Override
      public float getProgress() throws IOException { return reader.getProgress(); }

      @Override
      public void close() throws IOException { reader.close(); }
    };
  }

  public static void main(String[] args) throws Exception
  {
    Job job = Job.getInstance(new Configuration());
    for (String arg : args) { FileInputFormat.addInputPath(job, new Path(arg)); }
    DataPumpRows format = new DataPumpRows();
    long rows = 0;
    for (InputSplit split : format.getSplits(job)) {
      // Each split gets its own context with a default TaskAttemptID, since no real task runs
      // here.
      TaskAttemptContext ctx = new TaskAttemptContextImpl(job.getConfiguration(), new TaskAttemptID());
      try (RecordReader<NullWritable, TableRow> reader = format.createRecordReader(split, ctx)) {
        reader.initialize(split, ctx);
        while (reader.nextKeyValue()) {
          TableRow row = reader.getCurrentValue();
          StringBuilder sb = new StringBuilder();
          // Columns are joined with "|" and no leading separator, so the values a, b and c print
          // as a|b|c.
          for (int i = 0; i < row.getTable().getColumnCnt(); i++) {
            sb.append(i == 0 ? "" : "|").append(row.getStringValue(i));
          }
          System.out.println(sb);
          rows++;
        }
      }
    }
    System.out.println(rows + " rows");
  }
}
