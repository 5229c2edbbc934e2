/*
 * Holds a job's connection settings and turns them into bytes and back. write emits the user, then
 * the password as a length followed by its characters, then seven strings in a fixed order, and
 * read consumes them in that same order. A length of -1 stands for a null password. close
 * overwrites the password's characters with zeros.
 */
package oracle.hadoop.mapreduce.database.connection.config;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.WritableUtils;

/**
 * The connection settings of a job, with the client-side and the cluster-side TNS admin
 * directory and wallet location. {@link #close()} wipes the password.
 */
public class HadoopConnectionConfig implements AutoCloseable
{
  final String user;
  /**
   * The array is the caller's own; close wipes it in place, so any other holder of the same array
   * sees the zeros too.
   */
  final char[] password;
  final String url;
  final String tnsEntry;
  final String clientTNSAdmin;
  final String clusterTNSAdmin;
  final String clientWalletLocation;
  final String clusterWalletLocation;
  final String connectionDirectory;

  /**
   * @param password kept (not copied) and wiped by {@link #close()}; may be null
   */
  public HadoopConnectionConfig(String user, char[] password, String url, String tnsEntry,
                                String clientTNSAdmin, String clusterTNSAdmin,
                                String clientWalletLocation, String clusterWalletLocation,
                                String connectionDirectory)
  {
    this.user = user;
    this.password = password;
    this.url = url;
    this.tnsEntry = tnsEntry;
    this.clientTNSAdmin = clientTNSAdmin;
    this.clusterTNSAdmin = clusterTNSAdmin;
    this.clientWalletLocation = clientWalletLocation;
    this.clusterWalletLocation = clusterWalletLocation;
    this.connectionDirectory = connectionDirectory;
  }

  /**
   * Writes the settings in the form {@link #read(DataInput)} reads.
   */
  public void write(DataOutput out) throws IOException
  {
    WritableUtils.writeString(out, user);
    // Writing -1 keeps a null password apart from an empty one, which is written as length 0.
    WritableUtils.writeVInt(out, (password == null) ? -1 : password.length);
    if (password != null)
    {
      // writeChar writes each char as two bytes, so no character set encoding is involved.
      for (char c : password)
        out.writeChar(c);
    }
    // This order has to match the order of the constructor arguments in read, or the values would
    // come back in the wrong fields.
    for (String s : new String[] { url, tnsEntry, clientTNSAdmin, clusterTNSAdmin,
                                   clientWalletLocation, clusterWalletLocation,
                                   connectionDirectory })
      WritableUtils.writeString(out, s);
  }

  public static HadoopConnectionConfig read(DataInput in) throws IOException
  {
    String user = WritableUtils.readString(in);
    int n = WritableUtils.readVInt(in);
    char[] password = (n < 0) ? null : new char[n];
    // When n is -1 the loop does not run and the password stays null; when n is 3 it reads six
    // bytes.
    for (int i = 0; i < n; i++)
      password[i] = in.readChar();
    // Java evaluates arguments from left to right, so the seven readString calls fill url through
    // connectionDirectory in the order write used.
    return new HadoopConnectionConfig(user, password, WritableUtils.readString(in),
                                      WritableUtils.readString(in), WritableUtils.readString(in),
                                      WritableUtils.readString(in), WritableUtils.readString(in),
                                      WritableUtils.readString(in), WritableUtils.readString(in));
  }

  @Override
  public void close()
  {
    if (password != null)
      Arrays.fill(password, '\0');
  }
}
