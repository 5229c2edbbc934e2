/*
 * A split made of an ordered list of inner splits plus host hints for scheduling, whose length is
 * the sum of the inner lengths. It is serialized as a count followed by, for each inner split, its
 * class name and the bytes produced by Hadoop's SerializationFactory for that class. readFields
 * reverses this by loading each class by name and deserializing into a new instance, so a
 * configuration must be set before either write or readFields runs.
 */
package oracle.hadoop.loader.lib.input;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.io.serializer.Deserializer;
import org.apache.hadoop.io.serializer.SerializationFactory;
import org.apache.hadoop.io.serializer.Serializer;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.StringInterner;

/**
 * A split comprised of others. Useful to combine small input files hierarchically.
 * Analogous to CombineFileSplit.
 */
public class GroupInputSplit extends InputSplit implements Writable, Configurable
{
  /**
   * The list order is the order in which GroupRecordReader reads the inner splits.
   */
  List<InputSplit> innerSplits;
  String[] locations;
  /**
   * Needed by write and readFields for serializer lookup and class loading; the empty constructor
   * leaves it null, but ReflectionUtils.newInstance sets it on Configurable objects.
   */
  Configuration conf; // serialization needs this

  public GroupInputSplit()
  {
  }

  GroupInputSplit(Configuration conf, List<InputSplit> splits,
                  String[] locations)
  {
    this.innerSplits = splits;
    this.locations = locations;
    setConf(conf);
  }

  /**
   * {@inheritDoc}
   */
  public long getLength() throws IOException, InterruptedException
  {
    // Inner lengths 100 and 250 give 350; a null list gives 0.
    long ret = 0;
    if (null != innerSplits)
      for (InputSplit split: innerSplits)
        ret += split.getLength();
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public String[] getLocations() throws IOException, InterruptedException
  {
    // Never returns null; a missing array becomes an empty one.
    if (null == locations)
      return new String[0];
    else
      return locations;
  }

  @SuppressWarnings("unchecked")
  public void write(DataOutput out) throws IOException
  {
    // A null list is written as count 0, so reading it back gives an empty list, not null.
    int size = (null != innerSplits ? innerSplits.size() : 0);
    WritableUtils.writeVInt(out, size);
    if (size > 0)
    {
      SerializationFactory factory = new SerializationFactory(conf);
      for (InputSplit split: innerSplits)
      {
        // The class name comes before each split so that readFields knows which class to create
        // and which deserializer to use.
        Text.writeString(out, split.getClass().getName());
        Serializer s =
          factory.getSerializer(split.getClass());
        // The cast requires the stream to be a DataOutputStream; readFields has the same
        // requirement for DataInputStream.
        s.open((DataOutputStream) out);
        s.serialize(split);
      }
    }
  }

  @SuppressWarnings("unchecked")
  public void readFields(DataInput in) throws IOException
  {
    int size = WritableUtils.readVInt(in);
    innerSplits = new ArrayList<InputSplit>(size);
    Class<?> inputSplitClass;

    try
    {
      SerializationFactory factory = new SerializationFactory(conf);
      for (int i = 0; i < size; i++)
      {
        String className = StringInterner.weakIntern(Text.readString(in));
        // An unknown class name raises ClassNotFoundException, which is rethrown below wrapped in
        // an IOException.
        inputSplitClass = conf.getClassByName(className);

        // A fresh instance is created first because the deserializer may fill in and return the
        // object it is given.
        InputSplit split =
          (InputSplit) ReflectionUtils.newInstance(inputSplitClass, conf);

        Deserializer deserializer =
          factory.getDeserializer(inputSplitClass);

        deserializer.open((DataInputStream) in);
        split = (InputSplit) deserializer.deserialize(split);
        innerSplits.add(split);
      }
    }
    catch(java.lang.ClassNotFoundException e)
    {
      throw new IOException(e);
    }
  }

  @Override
  public Configuration getConf()
  {
    return conf;
  }

  @Override
  public void setConf(Configuration conf)
  {
    this.conf = conf;
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    buf.append("InnerSplits: ");
    buf.append(innerSplits);
    buf.append(" locations: ");
    buf.append(Arrays.toString(locations));
    return buf.toString();
  }
}
