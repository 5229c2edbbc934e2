package oracle.hadoop.loader.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.hadoop.loader.lib.input.PathDPFileDesc;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Reads a Data Pump file named by a Hadoop path through its file system.
 */
public class FSDataPumpReader extends DataPumpReader<DataInput, DataOutput, Configuration>
{
  public FSDataPumpReader(Path path, Configuration conf) throws IOException
  {
    // This class only adapts a Path; opening and parsing the file are done by DataPumpReader.
    super(new PathDPFileDesc(path), conf);
  }
}
