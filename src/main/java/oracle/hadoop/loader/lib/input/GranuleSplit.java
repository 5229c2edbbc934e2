/*
 * A FileSplit that also carries a granule descriptor, so that one split covers a run of granules
 * from a single Data Pump file. Its start and length come from the descriptor's raw offset and
 * size, so generic Hadoop code sees an ordinary byte range. write and readFields handle the
 * FileSplit fields first and the descriptor second; both must keep that order. The static
 * iterators read a plain FileSplit by its path, start and length when no descriptor exists.
 */
package oracle.hadoop.loader.lib.input;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.hadoop.loader.lib.DataPumpReader;
import oracle.hadoop.loader.lib.DataPumpReader.GranDesc;
import oracle.hadoop.loader.lib.DataPumpReader.PositionAwareIterator;
import oracle.hadoop.loader.lib.DataPumpRowReader;
import oracle.hadoop.loader.lib.RefColDesc;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.FileSplit;

public class GranuleSplit extends FileSplit {

  private GranDesc<DataInput, DataOutput, Configuration> granDesc;

  public GranuleSplit(
      GranDesc<DataInput, DataOutput, Configuration> granDesc,
      String[] splitHosts) {

    // The descriptor's file description must be a PathDPFileDesc; any other kind fails the cast.
    super(((PathDPFileDesc) granDesc.getFileDesc()).getPath(),
        granDesc.getRawStartingOffset(),
        granDesc.getRawSize(),
        splitHosts);

    this.granDesc = granDesc;
  }

  /**
   * Used before readFields; granDesc stays null until readFields fills it.
   */
  public GranuleSplit() {
    super();
  }

  @Override
  public void write(
      final DataOutput out)
      throws IOException {

    super.write(out);

    GranDesc.saveGranDesc(granDesc, out);
  }

  @Override
  public void readFields(
      final DataInput in)
      throws IOException {

    super.readFields(in);

    granDesc =
        GranDesc.readGranDesc(in);
  }

  public PositionAwareIterator<DataPumpRowReader> iterator(
      final Configuration conf)
      throws IOException {

    // RefColDesc.All selects every column.
    return iterator(conf, new RefColDesc.All());

  }

  public PositionAwareIterator<DataPumpRowReader> iterator(
      final Configuration conf,
      final RefColDesc refColDesc)
      throws IOException {

    return DataPumpReader.iterator(granDesc, conf, refColDesc);

  }

  public static PositionAwareIterator<DataPumpRowReader> iterator(
      final FileSplit fsplit,
      final Configuration conf)
      throws IOException {
    return iterator(fsplit, conf, new RefColDesc.All());

  }

  public static PositionAwareIterator<DataPumpRowReader> iterator(
      final FileSplit fsplit,
      final Configuration conf,
      final RefColDesc refColDesc)
      throws IOException {

    // Without a descriptor, the reader gets the split's path and byte range and works out the rows
    // from those alone.
    return DataPumpReader.iterator(
        new PathDPFileDesc(fsplit.getPath()),
        conf,
        fsplit.getStart(),
        fsplit.getLength(),
        refColDesc);

  }
}
