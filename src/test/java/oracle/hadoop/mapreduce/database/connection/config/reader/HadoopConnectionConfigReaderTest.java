/*
 * Encrypts a password with AES/CBC/PKCS5Padding under a fresh random key and IV. It stores the
 * result with the cipher name and the base64 key in a Configuration, then reads that configuration
 * through HadoopConnectionUtil and ConnectionConfigFactory and expects the user and the clear
 * password back.
 */
package oracle.hadoop.mapreduce.database.connection.config.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.hadoop.database.connection.ConnectionConfig;
import oracle.hadoop.loader.HadoopConnectionUtil;
import oracle.hadoop.mapreduce.database.connection.config.ConnectionConfigFactory;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class HadoopConnectionConfigReaderTest
{
  private static final String P = "oracle.hadoop.loader.";

  @Test
  public void encryptedPasswordIsReadBackInClear() throws Exception
  {
    byte[] key = new byte[16];
    byte[] iv = new byte[16];
    // Key and IV are random on every run, so the test rests on no fixed value.
    SecureRandom rnd = new SecureRandom();
    rnd.nextBytes(key);
    rnd.nextBytes(iv);
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    // ï takes two bytes in UTF-8, so the 5-character password is 6 bytes, which PKCS5 padding
    // fills to one 16-byte block. A read that decodes with another charset would not give back the
    // same chars.
    byte[] enc = c.doFinal("tïger".getBytes(StandardCharsets.UTF_8));
    // Layout placed in the setting: the 16 IV bytes first, then the ciphertext, 32 bytes in all
    // here.
    byte[] ivAndEnc = new byte[iv.length + enc.length];
    System.arraycopy(iv, 0, ivAndEnc, 0, iv.length);
    System.arraycopy(enc, 0, ivAndEnc, iv.length, enc.length);

    // false skips the default resources, so only the four keys set below are present.
    Configuration conf = new Configuration(false);
    conf.set(P + "connection.user", "scott");
    conf.set(P + "connection.encryptedPassword", Base64.getEncoder().encodeToString(ivAndEnc));
    conf.set(P + "cipher.algorithm", "AES/CBC/PKCS5Padding");
    conf.set(P + "cipher.open.value", Base64.getEncoder().encodeToString(key));

    // try-with-resources closes the ConnectionConfig after the checks.
    try (ConnectionConfig cc = ConnectionConfigFactory.getClientConnectionConfig(
           HadoopConnectionUtil.readHadoopConnectionConfig(conf)))
    {
      assertEquals("scott", cc.getUser());
      assertArrayEquals("tïger".toCharArray(), cc.getPassword());
    }
  }
}
