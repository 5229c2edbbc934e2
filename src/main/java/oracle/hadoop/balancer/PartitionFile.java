package oracle.hadoop.balancer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.task.JobContextImpl;

/**
 * The balancing plan: for every sampled key group (a group of the job's grouping comparator),
 * its chops ("quantiles"), each with its reducer, its sampled records and bytes and, when the
 * group is cut by range, the exclusive upper bound of the chop in the job's sort order (none for
 * the last chop). Keys are looked up by their serialized form with the job's raw comparators, so
 * the partitioner in the map tasks and the output format in the reduce tasks agree. Keys of
 * groups the sample never saw are not planned. Not thread-safe.
 */
public class PartitionFile<K, V> implements Writable
{
  /**
   * reducer stays -1 until the plan assigns one. A null upper means no bound, and only the last
   * chop has one.
   */
  static final class Chop
  {
    int reducer = -1;
    long records;
    long bytes;
    byte[] upper;

    Chop(long records, long bytes, byte[] upper)
    {
      this.records = records;
      this.bytes = bytes;
      this.upper = upper;
    }
  }

  private int m_numReducers;
  private byte[][] m_groupKeys = new byte[0][];
  private Chop[][] m_chops = new Chop[0][];
  private RawComparator<Object> m_groupCmp;
  private RawComparator<Object> m_sortCmp;
  /**
   * Reused by every lookup. getData returns this buffer's backing array, valid only up to
   * getLength and only until the next serialize.
   */
  private final DataOutputBuffer m_buf = new DataOutputBuffer();

  PartitionFile()
  {
  }

  PartitionFile(int numReducers, byte[][] groupKeys, Chop[][] chops,
                RawComparator<Object> groupCmp, RawComparator<Object> sortCmp)
  {
    m_numReducers = numReducers;
    m_groupKeys = groupKeys;
    m_chops = chops;
    m_groupCmp = groupCmp;
    m_sortCmp = sortCmp;
  }

  /** Takes the job's grouping and sort comparators from the configuration. */
  @SuppressWarnings("unchecked")
  void init(Configuration conf)
  {
    // The job ID is only a carrier. The comparators come from conf, which must order keys as the
    // job that made the plan did.
    JobContextImpl jc = new JobContextImpl(conf, new JobID());
    m_groupCmp = (RawComparator<Object>) jc.getGroupingComparator();
    m_sortCmp = (RawComparator<Object>) jc.getSortComparator();
  }

  /** The planned reducer of the record, or -1 when its group is not planned or numPartitions
   * differs from the plan's reducer count. */
  public int getPartition(K key, V value, int numPartitions)
  {
    // A reducer count other than the plan's returns -1 instead of a reducer that may be out of
    // range.
    Chop c = (numPartitions == m_numReducers) ? find(key) : null;
    return (c == null) ? -1 : c.reducer;
  }

  /** The number of chops of the key's group; 1 for a group that is not planned. */
  public int getNumQuantiles(K key, V value)
  {
    // Java evaluates arguments left to right, so getLength is read after serialize has filled the
    // buffer.
    int g = findGroup(serialize(key), m_buf.getLength());
    return (g < 0) ? 1 : m_chops[g].length;
  }

  /** The sampled bytes of the chop holding the record; 0 when its group is not planned. */
  public long getNumQuantileSampledBytes(K key, V value)
  {
    // Unlike getPartition, this ignores the reducer count.
    Chop c = find(key);
    return (c == null) ? 0L : c.bytes;
  }

  int getNumGroups()
  {
    return m_groupKeys.length;
  }

  Chop[] getChops(int g)
  {
    return m_chops[g];
  }

  private Chop find(K key)
  {
    byte[] b = serialize(key);
    // The backing array can be longer than the key, so the length must come from the buffer.
    int len = m_buf.getLength();
    int g = findGroup(b, len);
    // findChop stops at the last chop because its bound is null. A group with no chops would
    // throw.
    return (g < 0) ? null : m_chops[g][findChop(g, b, len)];
  }

  /** The chop of group g that holds the serialized key: the first whose bound is above it. */
  int findChop(int g, byte[] b, int len)
  {
    int i = 0;
    // A key equal to a bound belongs to the next chop. With bounds "m", "t" and none, "a" goes to
    // chop 0, "m" to chop 1 and "z" to chop 2.
    while (m_chops[g][i].upper != null
           && m_sortCmp.compare(b, 0, len, m_chops[g][i].upper, 0, m_chops[g][i].upper.length) >= 0)
      i++;
    return i;
  }

  /** Binary search of the group keys, in grouping comparator order. */
  int findGroup(byte[] b, int len)
  {
    // Group keys must be distinct and sorted by the grouping comparator, or the search can miss.
    int lo = 0;
    int hi = m_groupKeys.length - 1;
    while (lo <= hi)
    {
      // The unsigned shift keeps the midpoint right even if lo + hi overflows an int.
      int mid = (lo + hi) >>> 1;
      byte[] k = m_groupKeys[mid];
      int cmp = m_groupCmp.compare(k, 0, k.length, b, 0, len);
      if (cmp == 0)
        return mid;
      // The group key sorts below the searched key, so look above mid.
      if (cmp < 0)
        lo = mid + 1;
      else
        hi = mid - 1;
    }
    return -1;
  }

  private byte[] serialize(K key)
  {
    try
    {
      m_buf.reset();
      ((Writable) key).write(m_buf);
      return m_buf.getData();
    }
    catch (IOException e)
    {
      throw new IllegalStateException("cannot serialize key " + key, e);
    }
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    // The field order must match readFields.
    WritableUtils.writeVInt(out, m_numReducers);
    WritableUtils.writeVInt(out, m_groupKeys.length);
    for (int g = 0; g < m_groupKeys.length; g++)
    {
      KeyStats.writeBytes(out, m_groupKeys[g]);
      WritableUtils.writeVInt(out, m_chops[g].length);
      for (Chop c : m_chops[g])
      {
        WritableUtils.writeVInt(out, c.reducer);
        WritableUtils.writeVLong(out, c.records);
        WritableUtils.writeVLong(out, c.bytes);
        KeyStats.writeBytes(out, c.upper);
      }
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    m_numReducers = WritableUtils.readVInt(in);
    int n = WritableUtils.readVInt(in);
    m_groupKeys = new byte[n][];
    m_chops = new Chop[n][];
    for (int g = 0; g < n; g++)
    {
      m_groupKeys[g] = KeyStats.readBytes(in);
      m_chops[g] = new Chop[WritableUtils.readVInt(in)];
      for (int i = 0; i < m_chops[g].length; i++)
      {
        int reducer = WritableUtils.readVInt(in);
        long records = WritableUtils.readVLong(in);
        long bytes = WritableUtils.readVLong(in);
        m_chops[g][i] = new Chop(records, bytes, KeyStats.readBytes(in));
        // Set after construction because the Chop constructor leaves reducer at -1.
        m_chops[g][i].reducer = reducer;
      }
    }
  }
}
