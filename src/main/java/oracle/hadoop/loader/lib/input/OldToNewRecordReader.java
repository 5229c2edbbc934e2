/*
 * Adapts an old mapred RecordReader to the new API by keeping one key and one value object created
 * by the old reader and refilling them on every nextKeyValue. initialize must run before
 * nextKeyValue, otherwise key and value are null; its split and context arguments are ignored.
 * Callers that keep returned objects see them overwritten by the next record.
 */
package oracle.hadoop.loader.lib.input;

import java.io.IOException;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * A generic wrapper for old RecordReaders that want to work with MapReduce.
 * @param <KEYIN> the input key
 * @param <VALUEIN> the input value
 */
class       OldToNewRecordReader<KEYIN, VALUEIN> 
                        extends RecordReader<KEYIN, VALUEIN> 
{
  private org.apache.hadoop.mapred.RecordReader<KEYIN, VALUEIN>   oldRecordReader = null;
  private KEYIN currentKey = null;
  private VALUEIN currentValue = null;

  OldToNewRecordReader(org.apache.hadoop.mapred.RecordReader<KEYIN, VALUEIN> oldRecordReader)
  {
    this.oldRecordReader = oldRecordReader;
  }

  public void close() throws IOException
  {
    oldRecordReader.close();
  }

  public KEYIN getCurrentKey() throws IOException, InterruptedException
  {
    return currentKey;
  }

  public VALUEIN getCurrentValue() throws IOException, InterruptedException
  {
    return currentValue;
  }

  public float getProgress() throws IOException, InterruptedException
  {
    return oldRecordReader.getProgress();
  }

  /**
   * Only creates the reusable key and value; the old reader was already opened on its split.
   */
  public void initialize(InputSplit split, TaskAttemptContext context)
  {
    currentKey = oldRecordReader.createKey();
    currentValue = oldRecordReader.createValue();
  }

  /**
   * The old reader fills the same key and value objects in place and returns false at the end of
   * input.
   */
  public boolean nextKeyValue() throws IOException, InterruptedException
  {
    return oldRecordReader.next(currentKey, currentValue);
  }

}
