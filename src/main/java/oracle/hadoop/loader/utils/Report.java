/*
 * Writes a load job's final text report to a new file in the directory Utils.getOlhLogsDir gives,
 * through a TextDocumentWriter. writeFinalReport opens the file, then writes the banner, a list
 * summarizing the job, the counters table, the reducers' section and, when the job's output format
 * is a DBOutputFormat, that format's section. The writer is closed in a finally block.
 * writeCounters puts the counters in a three-column table, or writes a single paragraph when the
 * job has no counters.
 */
package oracle.hadoop.loader.utils;

import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.JAXBException;

import oracle.hadoop.loader.CounterManager;
import oracle.hadoop.loader.LoaderMetadata;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.OraLoaderReducer;
import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.lib.output.DBOutputFormat;
import oracle.hadoop.utils.DocumentWriter;
import oracle.hadoop.utils.TextDocumentWriter;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.TaskCounter;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * The final text report of a load job, oraloader-report.txt in the job's log directory: the
 * banner, the job summary, the counters, the reducers' metrics and, for the database output
 * formats, the output metrics of the tasks.
 */
public final class Report
{
  private Report()
  {
  }

  public static void writeFinalReport(Job job, LoaderMetadata md, long mrStartMillis, long mrEndMillis)
    throws IOException, InterruptedException, JAXBException, OraLoaderException, ClassNotFoundException
  {
    Configuration conf = job.getConfiguration();
    Path dir = Utils.getOlhLogsDir(conf);
    Path file = new Path(dir, Utils.generateFileName((String) null, "report", null, "txt"));
    // The true passed to create lets an existing file at this path be overwritten rather than
    // making the call fail.
    TextDocumentWriter doc =
      new TextDocumentWriter(new PrintStream(dir.getFileSystem(conf).create(file, true), false, "UTF-8"));
    try
    {
      doc.writeVerbatim(Product.getBanner(""));
      doc.startSection("Load Job Report", 1);
      // The pattern ends with the zone, so the start and end times show which time zone they are
      // in.
      SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
      doc.startList();
      doc.addListItem("Job ID", String.valueOf(job.getJobID()));
      doc.addListItem("Job name", job.getJobName());
      doc.addListItem("Job status", job.isSuccessful() ? "succeeded" : "failed");
      doc.addListItem("Target table", md.getDBMetadata().getTable().getSchemaQualifiedName());
      doc.addListItem("Output format", OraLoaderConf.getOutputFormatClassName(conf));
      doc.addListItem("Reduce tasks", String.valueOf(job.getNumReduceTasks()));
      doc.addListItem("MapReduce start", time.format(new Date(mrStartMillis)));
      doc.addListItem("MapReduce end", time.format(new Date(mrEndMillis)));
      // Milliseconds become seconds with one decimal, e.g. a start at 1000 and an end at 91500
      // give 90500 ms, printed as 90.5.
      doc.addListItem("Elapsed seconds", String.format("%.1f", (mrEndMillis - mrStartMillis) / 1000.0));
      doc.endList();

      writeCounters(doc, job.getCounters());

      OraLoaderReducer.writeReportSection(doc, job, md.getDBMetadata());
      // The output format is instantiated from the job's class with conf; only a DBOutputFormat
      // adds a section, and any other format adds nothing.
      OutputFormat<?, ?> of = ReflectionUtils.newInstance(job.getOutputFormatClass(), conf);
      if (of instanceof DBOutputFormat)
        ((DBOutputFormat) of).writeReportSection(doc, job);
    }
    finally
    {
      // Closing in finally releases the file stream even when a section throws; the report then
      // ends at the failing section.
      doc.close();
    }
  }

  private static void writeCounters(DocumentWriter doc, Counters counters)
  {
    doc.startSection("Counters", 2);
    // Without counters, a paragraph takes the place of the table and the method returns before
    // starting it.
    if (counters == null)
    {
      doc.writeParagraph("The job's counters are not available.");
      return;
    }
    // The widths are relative (2:3:1), and Value is right-aligned so the numbers line up.
    doc.startTable(new DocumentWriter.ColumnInfo[] {
        new DocumentWriter.ColumnInfo("Group", 2.0f, DocumentWriter.ALIGNMENT.LEFT),
        new DocumentWriter.ColumnInfo("Counter", 3.0f, DocumentWriter.ALIGNMENT.LEFT),
        new DocumentWriter.ColumnInfo("Value", 1.0f, DocumentWriter.ALIGNMENT.RIGHT) });
    // These three built-in task counters come first, each row labelled with the group name
    // "Map-Reduce".
    TaskCounter[] records = { TaskCounter.MAP_INPUT_RECORDS, TaskCounter.MAP_OUTPUT_RECORDS,
                              TaskCounter.REDUCE_OUTPUT_RECORDS };
    for (TaskCounter c : records)
    {
      doc.addTableItem("Map-Reduce");
      doc.addTableItem(counters.findCounter(c).getDisplayName());
      doc.addTableItem(Long.toString(counters.findCounter(c).getValue()));
    }
    // Each of the loader's counters follows, looked up by its group and counter display names;
    // every row adds exactly three items, one per column.
    for (CounterManager.COUNTER c : CounterManager.COUNTER.values())
    {
      doc.addTableItem(c.getGroupDisplayName());
      doc.addTableItem(c.getDisplayName());
      doc.addTableItem(Long.toString(counters.findCounter(c.getGroupDisplayName(), c.getDisplayName()).getValue()));
    }
    doc.endTable();
  }
}
