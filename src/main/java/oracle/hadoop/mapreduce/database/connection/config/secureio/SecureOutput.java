package oracle.hadoop.mapreduce.database.connection.config.secureio;

import java.io.IOException;
import java.util.Arrays;

import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;

import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.Credentials;

/**
 * Stores connection settings as a secret key of the job's credentials. What is written is
 * readable at once through {@link SecureInput}; the job submission hands the credentials to the
 * tasks. {@link #close()}, once the job is over, removes the secret.
 */
public class SecureOutput implements AutoCloseable
{
  /**
   * The same alias is used for writing and reading, so a second write replaces the first.
   */
  static final Text ALIAS = new Text("oracle.hadoop.connection.config");

  private final Credentials credentials;

  SecureOutput(Credentials credentials)
  {
    this.credentials = credentials;
  }

  public void write(HadoopConnectionConfig config) throws IOException
  {
    DataOutputBuffer buf = new DataOutputBuffer();
    config.write(buf);
    // Exactly getLength() bytes are copied, because the buffer's array can be longer than the
    // data.
    credentials.addSecretKey(ALIAS, Arrays.copyOf(buf.getData(), buf.getLength()));
    // The buffer's array held the password chars, so it is zeroed once copied.
    Arrays.fill(buf.getData(), (byte)0);
  }

  @Override
  public void close()
  {
    // The stored secret is zeroed, then removed. After this, SecureInput.read throws.
    byte[] secret = credentials.getSecretKey(ALIAS);
    if (secret != null)
      Arrays.fill(secret, (byte)0);
    credentials.removeSecretKey(ALIAS);
  }
}
