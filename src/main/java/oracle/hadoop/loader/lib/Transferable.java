package oracle.hadoop.loader.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * State that can be saved to a data output and restored from a data input, e.g. to ship a
 * granule descriptor inside a split.
 * @param <SI> serialized input
 * @param <SO> serialized output
 */
public interface Transferable<SI extends DataInput, SO extends DataOutput>
{
  void saveState(SO out) throws IOException;

  /**
   * Must read exactly the fields saveState wrote, in the same order.
   */
  void restoreState(SI in) throws IOException;
}
