/*
 * Wraps the job's own reducer, named by ORIGINAL_REDUCER, and runs it on this task's whole input.
 * Afterwards it reads the task's input-record and shuffle-byte counters, which by then cover all
 * of that input. It writes them as one line "records bytes" to a file named by the task number.
 */
package oracle.hadoop.balancer;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskCounter;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Runs the job's own reducer (ORIGINAL_REDUCER), then records the records and shuffle bytes this
 * reducer received in _reducers/reducer-NNNNN of the report directory, for Balancer.saveAuto.
 */
public class CountingReducer extends Reducer<Object, Object, Object, Object>
{
  /**
   * A subdirectory of the balancer's report directory.
   */
  static final String DIR = "_reducers";

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void run(Context context) throws IOException, InterruptedException
  {
    Configuration conf = context.getConfiguration();
    Reducer reducer = (Reducer) ReflectionUtils.newInstance(
      conf.getClass(BalancerConf.Property.ORIGINAL_REDUCER.toString(), Reducer.class), conf);
    reducer.run(context);
    // The task number, not the attempt, so a retried attempt overwrites the same file.
    int id = context.getTaskAttemptID().getTaskID().getId();
    Path p = new Path(new Path(BalancerConf.getJobReportDirPath(conf), DIR), fileName(id));
    try (PrintWriter out = new PrintWriter(new OutputStreamWriter(p.getFileSystem(conf).create(p, true),
                                                                  StandardCharsets.UTF_8)))
    {
      out.println(context.getCounter(TaskCounter.REDUCE_INPUT_RECORDS).getValue() + " "
                  + context.getCounter(TaskCounter.REDUCE_SHUFFLE_BYTES).getValue());
    }
  }

  static String fileName(int reducer)
  {
    // Zero-padded to five digits: reducer 7 gives reducer-00007.
    return String.format("reducer-%05d", reducer);
  }
}
