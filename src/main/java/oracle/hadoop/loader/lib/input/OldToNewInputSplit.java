/*
 * Wraps an old mapred InputSplit so it can travel as a new-API split: length, locations and
 * toString delegate to it, and serialization writes its class name followed by its own fields.
 * readFields resolves that class through conf, so setConf must run before it; the non-empty
 * constructor sets conf immediately.
 */
package oracle.hadoop.loader.lib.input;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * A generic wrapper for old InputSplits that want to work with MapReduce.
 */
class       OldToNewInputSplit       extends InputSplit
                                     implements Writable, Configurable
{
  private org.apache.hadoop.mapred.InputSplit oldInputSplit;
  private Configuration       conf;

  /**
   * Used for reflective creation; conf is then set through setConf and the split by readFields.
   */
  OldToNewInputSplit()
  {
    // empty
  }

  OldToNewInputSplit(org.apache.hadoop.mapred.InputSplit oldInputSplit, Configuration configuration)
  {
    setConf(configuration);
    this.oldInputSplit = oldInputSplit;
  }

  public long getLength() throws IOException, InterruptedException
  {
    return oldInputSplit.getLength();
  }

  public String[] getLocations() throws IOException, InterruptedException
  {
    return oldInputSplit.getLocations();
  }

  public void write(DataOutput  out) throws IOException
  {
    // The class name is written first so readFields can create the right split type before reading
    // its fields.
    Text.writeString(out, oldInputSplit.getClass().getName());
    oldInputSplit.write(out);
  }

  @SuppressWarnings("unchecked")
  public void readFields(DataInput in) throws IOException
  {
    String className = Text.readString(in);
    Class<? extends org.apache.hadoop.mapred.InputSplit> cls;
    try
    {
      // An unknown class name is rethrown unchecked as a RuntimeException rather than an
      // IOException.
      cls = ((Class<? extends org.apache.hadoop.mapred.InputSplit>) conf.getClassByName(className));
    } 
    catch (ClassNotFoundException e)
    {
      throw new RuntimeException(e);
    }
    oldInputSplit = ReflectionUtils.newInstance(cls, conf);
    oldInputSplit.readFields(in);
  }

  public Configuration getConf()
  {
    return conf;
  }

  public void setConf(Configuration c)
  {
    this.conf = c;
  }

  org.apache.hadoop.mapred.InputSplit getOldInputSplit()
  {
    return oldInputSplit;
  }
  public String toString()
  {
    return oldInputSplit.toString();
  }
}
