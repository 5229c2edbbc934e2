package oracle.hadoop.balancer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * What the sample holds about one key group: the serialized key of its first sampled record,
 * the sampled records and bytes (in KeyLoad.getValueLength units) and, for range chopping, the
 * serialized key and length of every sampled record.
 */
public class KeyStats<K> implements Writable
{
  private byte[] m_keyBytes;
  private K m_key;
  private long m_records;
  private long m_bytes;
  private int m_numSamples;
  private byte[][] m_sampleKeys = new byte[0][];
  /**
   * Starts empty. addSample grows both arrays together so index i pairs a key with its length.
   */
  private long[] m_sampleLengths = new long[0];

  public KeyStats()
  {
  }

  KeyStats(byte[] keyBytes)
  {
    m_keyBytes = keyBytes;
  }

  /** The group's representative key; set in the driver before the plan is made. */
  public K getKey()
  {
    return m_key;
  }

  void setKey(K key)
  {
    m_key = key;
  }

  byte[] getKeyBytes()
  {
    return m_keyBytes;
  }

  /** Sampled records of the group. */
  public long getRecords()
  {
    return m_records;
  }

  /** Sampled bytes of the group, the sum of KeyLoad.getValueLength. */
  public long getBytes()
  {
    return m_bytes;
  }

  int getNumSamples()
  {
    return m_numSamples;
  }

  byte[] getSampleKey(int i)
  {
    return m_sampleKeys[i];
  }

  long getSampleLength(int i)
  {
    return m_sampleLengths[i];
  }

  /** Counts one record; sampleKey is null unless the record's key is kept for range chopping. */
  void add(long length, byte[] sampleKey)
  {
    m_records++;
    m_bytes += length;
    if (sampleKey != null)
      addSample(sampleKey, length);
  }

  private void addSample(byte[] key, long length)
  {
    if (m_numSamples == m_sampleKeys.length)
    {
      // Capacity doubles with a floor of 16: 0, 16, 32, 64.
      int n = Math.max(16, m_numSamples * 2);
      m_sampleKeys = Arrays.copyOf(m_sampleKeys, n);
      m_sampleLengths = Arrays.copyOf(m_sampleLengths, n);
    }
    m_sampleKeys[m_numSamples] = key;
    m_sampleLengths[m_numSamples++] = length;
  }

  void merge(KeyStats<K> other)
  {
    m_records += other.m_records;
    m_bytes += other.m_bytes;
    // Sample key arrays are shared with other, not copied. This instance's key bytes and key are
    // kept.
    for (int i = 0; i < other.m_numSamples; i++)
      addSample(other.m_sampleKeys[i], other.m_sampleLengths[i]);
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    // m_key is not written; only its serialized bytes travel. A read instance has a null key until
    // setKey.
    writeBytes(out, m_keyBytes);
    WritableUtils.writeVLong(out, m_records);
    WritableUtils.writeVLong(out, m_bytes);
    // Only the first m_numSamples entries are written, not the spare capacity.
    WritableUtils.writeVInt(out, m_numSamples);
    for (int i = 0; i < m_numSamples; i++)
    {
      writeBytes(out, m_sampleKeys[i]);
      WritableUtils.writeVLong(out, m_sampleLengths[i]);
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    m_keyBytes = readBytes(in);
    m_records = WritableUtils.readVLong(in);
    m_bytes = WritableUtils.readVLong(in);
    int n = WritableUtils.readVInt(in);
    // Reset before addSample so that reading into a used instance replaces the samples instead of
    // appending. Pre-sizing to n avoids any regrowth.
    m_numSamples = 0;
    m_sampleKeys = new byte[n][];
    m_sampleLengths = new long[n];
    for (int i = 0; i < n; i++)
      addSample(readBytes(in), WritableUtils.readVLong(in));
  }

  /** Writes a byte array that may be null. */
  static void writeBytes(DataOutput out, byte[] b) throws IOException
  {
    // -1 marks null, so null and an empty array read back as different values.
    WritableUtils.writeVInt(out, (b == null) ? -1 : b.length);
    if (b != null)
      out.write(b);
  }

  static byte[] readBytes(DataInput in) throws IOException
  {
    int n = WritableUtils.readVInt(in);
    if (n < 0)
      return null;
    byte[] b = new byte[n];
    in.readFully(b);
    return b;
  }
}
