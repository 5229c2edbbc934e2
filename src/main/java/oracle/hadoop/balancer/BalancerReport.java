/*
 * Holds the figures of one sampling run with the balancing plan and moves them between the
 * balancer and its readers. write puts the fields in a fixed order, then the PartitionFile, and
 * read takes them back in that same order after checking MAGIC and VERSION. getReducerRecords and
 * writeText turn the sampled counts into whole-input estimates by multiplying by the scale factor.
 */
package oracle.hadoop.balancer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Locale;

import org.apache.hadoop.conf.Configuration;

/**
 * The balancer's report: what was sampled, the estimated reducer loads and the plan. The binary
 * form (magic, version, fields, the PartitionFile) is read back by the partitioner and the
 * output formats; the text form is for the user.
 */
public class BalancerReport
{
  /**
   * read refuses a stream whose first int is not MAGIC, so a file that is not a report fails at
   * once rather than being misread.
   */
  private static final int MAGIC = 0x42414c52; // "BALR"
  /**
   * Any change to the field order in write and read needs a new VERSION, or old reports would be
   * read with the wrong layout.
   */
  private static final int VERSION = 1;

  private double m_scale;
  private int m_numSplits;
  private int m_sampledSplits;
  private long m_inputBytes;
  private double m_sampledFraction;
  private long m_records;
  private long m_bytes;
  private long m_millis;
  private String m_stopReason;
  private double[] m_reducerLoads;
  private PartitionFile<?, ?> m_pf;

  /**
   * Only read uses this constructor; it fills the fields itself from the stream.
   */
  private BalancerReport()
  {
  }

  BalancerReport(double scale, int numSplits, int sampledSplits, long inputBytes,
                 double sampledFraction, long records, long bytes, long millis,
                 String stopReason, double[] reducerLoads, PartitionFile<?, ?> pf)
  {
    m_scale = scale;
    m_numSplits = numSplits;
    m_sampledSplits = sampledSplits;
    m_inputBytes = inputBytes;
    m_sampledFraction = sampledFraction;
    m_records = records;
    m_bytes = bytes;
    m_millis = millis;
    m_stopReason = stopReason;
    m_reducerLoads = reducerLoads;
    m_pf = pf;
  }

  /** Reads a report written by the balancer and closes the stream. */
  public static BalancerReport read(Configuration conf, InputStream in) throws IOException
  {
    try (DataInputStream din = new DataInputStream(in))
    {
      if (din.readInt() != MAGIC)
        throw new IOException("not a balancer report");
      int version = din.readInt();
      if (version != VERSION)
        throw new IOException("balancer report version " + version + " is not " + VERSION);
      BalancerReport r = new BalancerReport();
      r.m_scale = din.readDouble();
      r.m_numSplits = din.readInt();
      r.m_sampledSplits = din.readInt();
      r.m_inputBytes = din.readLong();
      r.m_sampledFraction = din.readDouble();
      r.m_records = din.readLong();
      r.m_bytes = din.readLong();
      r.m_millis = din.readLong();
      r.m_stopReason = din.readUTF();
      // The array length comes first, then that many doubles, matching the loop in write.
      r.m_reducerLoads = new double[din.readInt()];
      for (int i = 0; i < r.m_reducerLoads.length; i++)
        r.m_reducerLoads[i] = din.readDouble();
      PartitionFile<Object, Object> pf = new PartitionFile<Object, Object>();
      pf.readFields(din);
      // The comparators are not stored in the stream, so init must follow readFields. It takes
      // them from conf, so the reader's configuration must name the same grouping and sort
      // comparators the plan was built with.
      pf.init(conf);
      r.m_pf = pf;
      return r;
    }
  }

  void write(OutputStream out) throws IOException
  {
    DataOutputStream dout = new DataOutputStream(out);
    dout.writeInt(MAGIC);
    dout.writeInt(VERSION);
    dout.writeDouble(m_scale);
    dout.writeInt(m_numSplits);
    dout.writeInt(m_sampledSplits);
    dout.writeLong(m_inputBytes);
    dout.writeDouble(m_sampledFraction);
    dout.writeLong(m_records);
    dout.writeLong(m_bytes);
    dout.writeLong(m_millis);
    // writeUTF cannot take null, so a report needs a stop reason before it is written.
    dout.writeUTF(m_stopReason);
    dout.writeInt(m_reducerLoads.length);
    for (double d : m_reducerLoads)
      dout.writeDouble(d);
    m_pf.write(dout);
    // Only flushed, not closed: the caller owns the stream and closes it.
    dout.flush();
  }

  /** Whole input over sampled input: what sampled figures are multiplied by. */
  public double getSampleScaleFactor()
  {
    return m_scale;
  }

  @SuppressWarnings("unchecked")
  public <K, V> PartitionFile<K, V> getPartitionFile()
  {
    return (PartitionFile<K, V>) m_pf;
  }

  /** Estimated records of each reducer, scaled to the whole input. */
  long[] getReducerRecords()
  {
    // Indexed by reducer, so every chop's reducer must lie below the number of reducer loads.
    long[] r = new long[m_reducerLoads.length];
    for (int g = 0; g < m_pf.getNumGroups(); g++)
    {
      for (PartitionFile.Chop c : m_pf.getChops(g))
        r[c.reducer] += Math.round(c.records * m_scale);
    }
    return r;
  }

  /** The text form; groupNames are the display forms of the plan's group keys. */
  void writeText(Writer w, String[] groupNames, Configuration conf)
  {
    PrintWriter out = new PrintWriter(w);
    out.println("Balancer report");
    out.println();
    out.printf(Locale.ROOT, "Input splits: %d, sampled: %d (%.2f%% of %d input bytes)%n",
               m_numSplits, m_sampledSplits, 100 * m_sampledFraction, m_inputBytes);
    out.printf(Locale.ROOT, "Sampled records: %d, sampled bytes: %d, sample scale factor: %.4f%n",
               m_records, m_bytes, m_scale);
    out.printf(Locale.ROOT, "Sampling time: %d ms, stopped: %s%n", m_millis, m_stopReason);
    for (BalancerConf.Property p : BalancerConf.Property.values())
    {
      // Names containing "._" are the properties the balancer sets itself, so only settings the
      // user gave are printed.
      if (conf.get(p.toString()) != null && !p.toString().contains("._"))
        out.println(p + "=" + conf.get(p.toString()));
    }
    double mean = 0;
    for (double d : m_reducerLoads)
      mean += d / m_reducerLoads.length;
    long[] records = getReducerRecords();
    out.println();
    out.println("Reducer  Estimated records  Estimated load  Load factor");
    for (int r = 0; r < m_reducerLoads.length; r++)
      out.printf(Locale.ROOT, "%7d  %17d  %14.0f  %11.3f%n", r, records[r],
                 m_reducerLoads[r] * m_scale, (mean > 0) ? m_reducerLoads[r] / mean : 0.0);
    out.println();
    out.println("Key group  Chops  Reducer  Estimated records  Estimated bytes");
    for (int g = 0; g < m_pf.getNumGroups(); g++)
    {
      PartitionFile.Chop[] chops = m_pf.getChops(g);
      for (PartitionFile.Chop c : chops)
        out.printf(Locale.ROOT, "%9s  %5d  %7d  %17d  %15d%n", groupNames[g], chops.length,
                   c.reducer, Math.round(c.records * m_scale), Math.round(c.bytes * m_scale));
    }
    out.flush();
  }
}
