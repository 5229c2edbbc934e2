package oracle.hadoop.mapreduce.database.connection.config.secureio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.security.Credentials;

/**
 * Reads the connection settings that {@link SecureOutput} stored in the job's credentials.
 * {@link #close()} wipes the passwords of the settings it handed out.
 */
public class SecureInput implements AutoCloseable
{
  private final Credentials credentials;
  private final List<HadoopConnectionConfig> handedOut = new ArrayList<HadoopConnectionConfig>();

  SecureInput(Credentials credentials)
  {
    this.credentials = credentials;
  }

  /**
   * @throws IOException if the job carries no connection settings
   */
  public HadoopConnectionConfig read() throws IOException
  {
    // Missing credentials are treated like a missing secret.
    byte[] secret = (credentials == null) ? null : credentials.getSecretKey(SecureOutput.ALIAS);
    if (secret == null)
      throw new IOException("The job's credentials hold no connection settings");
    DataInputBuffer in = new DataInputBuffer();
    in.reset(secret, secret.length);
    HadoopConnectionConfig config = HadoopConnectionConfig.read(in);
    // Each read makes a new config, and each one is tracked so close() wipes its password. A
    // config must not be used after close().
    handedOut.add(config);
    return config;
  }

  @Override
  public void close()
  {
    for (HadoopConnectionConfig c : handedOut)
      c.close();
    // Emptied so a second close() does nothing and no wiped configs are kept.
    handedOut.clear();
  }
}
