package oracle.hadoop.mapreduce.database.connection.config.reader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.hadoop.utils.DBUtils;
import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;

import org.apache.hadoop.conf.Configuration;

/**
 * Reads a job's connection settings from its configuration, and clears the secrets from it.
 *
 * The password is read through {@link Configuration#getPassword(String)} (credential providers,
 * then the property itself). Without one, the encrypted password is decrypted: it is the Base64
 * encoded output of the cipher transformation named by the cipher algorithm property (for
 * example {@code AES} or {@code AES/CBC/PKCS5Padding}), with the Base64 encoded key of the
 * cipher key property; a transformation with a feedback mode other than ECB takes its IV from
 * the first block of the decoded bytes. Absent settings read as null.
 */
public class HadoopConnectionConfigReader
{
  private final Configuration conf;
  private final HadoopConnectionPropertyName names;

  HadoopConnectionConfigReader(Configuration conf, HadoopConnectionPropertyName names)
  {
    this.conf = conf;
    this.names = names;
  }

  public HadoopConnectionConfig read() throws IOException
  {
    String user = get(names.getUserPropName());
    if (names.isUserNormalized())
      user = DBUtils.normalizeSQLName(user);
    char[] password = conf.getPassword(names.getPasswordPropName());
    // An empty password counts as absent. After clear() the password reads as "" and the encrypted
    // password also reads as "", so the result is null.
    if (password == null || password.length == 0)
      password = decryptPassword();
    return new HadoopConnectionConfig(user, password, get(names.getUrlPropName()),
                                      get(names.getTNSEntryPropName()),
                                      get(names.getClientTNSAdminPropName()),
                                      get(names.getClusterTNSAdminPropName()),
                                      get(names.getClientWalletLocationPropName()),
                                      get(names.getClusterWalletLocationPropName()),
                                      get(names.getConnectionDirectoryPropName()));
  }

  /**
   * Blanks the password, the encrypted password and the cipher key in the configuration. They
   * are set to "" rather than unset, because a configuration reloads its resource files (for
   * instance a -conf file) when Hadoop adds default resources, which would bring unset values
   * back. The other connection settings stay.
   */
  public void clear()
  {
    for (String p : new String[] { names.getPasswordPropName(),
                                   names.getEncryptedPasswordPropName(),
                                   names.getCipherClearTextKeyName() })
    {
      // Only properties that are present are blanked, so absent ones are not added to the
      // configuration.
      if (conf.get(p) != null)
        conf.set(p, "");
    }
  }

  // The trimmed value, or null when absent or blank.
  private String get(String prop)
  {
    String v = conf.getTrimmed(prop);
    return (v == null || v.isEmpty()) ? null : v;
  }

  private char[] decryptPassword() throws IOException
  {
    String encProp = names.getEncryptedPasswordPropName();
    String encrypted = get(encProp);
    if (encrypted == null)
      return null;
    String algo = get(names.getCipherAlgoKeyName());
    String key = get(names.getCipherClearTextKeyName());
    // Both are required. The message names the properties, never their values.
    if (algo == null || key == null)
      throw new IOException(encProp + " needs " + names.getCipherAlgoKeyName() + " and "
                            + names.getCipherClearTextKeyName());
    byte[] plain = null;
    try
    {
      Cipher cipher = Cipher.getInstance(algo);
      // parts[0] is the key algorithm: "AES" from "AES/CBC/PKCS5Padding".
      String[] parts = algo.split("/");
      SecretKeySpec spec = new SecretKeySpec(Base64.getDecoder().decode(key), parts[0]);
      byte[] data = Base64.getDecoder().decode(encrypted);
      // For AES/CBC the block size is 16, so bytes 0-15 are the IV and the rest is ciphertext.
      // With "AES" alone or ECB there is no IV and every byte is decrypted.
      int ivLen = (parts.length > 1 && !"ECB".equalsIgnoreCase(parts[1])) ? cipher.getBlockSize() : 0;
      if (ivLen > 0)
        cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(data, 0, ivLen));
      else
        cipher.init(Cipher.DECRYPT_MODE, spec);
      plain = cipher.doFinal(data, ivLen, data.length - ivLen);
      CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
      // The backing array can be longer than the decoded text, so exactly limit() chars are
      // copied. The whole backing array is then wiped.
      char[] password = Arrays.copyOf(chars.array(), chars.limit());
      Arrays.fill(chars.array(), '\0');
      return password;
    }
    catch (GeneralSecurityException | IllegalArgumentException e)
    {
      throw new IOException("Cannot decrypt " + encProp, e);
    }
    finally
    {
      // The decrypted bytes are zeroed on success and on failure.
      if (plain != null)
        Arrays.fill(plain, (byte)0);
    }
  }
}
