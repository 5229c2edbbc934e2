package oracle.hadoop.loader.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A Data Pump file descriptor.
 * @param <SI> Transferable serialized input object
 * @param <SO> Transferable serialized output object
 * @param <FC> file context
 */
public interface DPFileDesc<SI extends DataInput,SO extends DataOutput,FC>
  extends Transferable<SI,SO> {

  /**
   * Open data pump file.
   * @param fc file context
   * @return data pump input stream
   * @throws IOException
   */
  public PositionableDataInputStream open(FC fc) throws IOException;
}
