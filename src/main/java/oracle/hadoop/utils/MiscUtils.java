package oracle.hadoop.utils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.hadoop.io.Text;

/**
 * String, hex and environment helpers used throughout the loader.
 */
public final class MiscUtils
{
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private MiscUtils()
  {
  }

  /**
   * Wraps the text in double quotes (a quoted SQL identifier); null stays null.
   */
  public static String enquoteDouble(String s)
  {
    return enquote(s, '"');
  }

  /**
   * Wraps the text in the given quote character; null stays null.
   */
  public static String enquote(String s, char quote)
  {
    // Quote characters inside s are not escaped. enquote("a", '\'') gives 'a'.
    return (s == null) ? null : quote + s + quote;
  }

  /**
   * Value 0-15 of a hex digit (either case).
   * @throws NumberFormatException for any other character
   */
  public static int hexDigitToByte(char c)
  {
    int v = Character.digit(c, 16);
    if (v < 0)
      throw new NumberFormatException("Invalid hex digit '" + c + "'");
    return v;
  }

  /**
   * Bytes of a hex string of either case. An odd length reads as if led by a 0 digit.
   * @throws NumberFormatException for a character that is not a hex digit
   */
  public static byte[] hexStringToByte(String hex)
  {
    int n = hex.length();
    // The length is (n+1)/2 bytes. "ABC" gives 2 bytes, 0x0A and 0xBC.
    byte[] b = new byte[(n + 1) / 2];
    int i = 0;
    int j = 0;
    // With an odd length, the first digit alone fills the first byte.
    if (n % 2 != 0)
      b[j++] = (byte)hexDigitToByte(hex.charAt(i++));
    while (i < n)
    {
      b[j++] = (byte)((hexDigitToByte(hex.charAt(i)) << 4) | hexDigitToByte(hex.charAt(i + 1)));
      i += 2;
    }
    return b;
  }

  /**
   * {@link #hexStringToByte(String)} applied to the text.
   */
  public static byte[] hexTextToByte(Text t)
  {
    return hexStringToByte(t.toString());
  }

  /**
   * Two upper-case hex digits per byte.
   */
  public static String toUpperHexString(byte[] b)
  {
    char[] c = new char[b.length * 2];
    for (int i = 0; i < b.length; i++)
    {
      // Masking after the sign-extending shift keeps the high nibble. (byte)0xA5 >> 4 is -6, and &
      // 0xF gives 0xA.
      c[2 * i] = HEX[(b[i] >> 4) & 0xF];
      c[2 * i + 1] = HEX[b[i] & 0xF];
    }
    return new String(c);
  }

  /**
   * Left-pads {@code s} with {@code pad} to {@code width}; a longer string is returned unchanged.
   */
  public static String lpad(String s, int width, char pad)
  {
    // No truncation: a string at least width long is returned itself.
    if (s.length() >= width)
      return s;
    StringBuilder sb = new StringBuilder(width);
    for (int i = s.length(); i < width; i++)
      sb.append(pad);
    return sb.append(s).toString();
  }

  /**
   * Class name and identity hash of an object, whatever its toString does.
   */
  public static String objectToString(Object o)
  {
    if (o == null)
      return "null";
    // identityHashCode is used so an overridden hashCode or toString cannot change or fail the
    // result.
    return o.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(o));
  }

  /**
   * A duration as h:mm:ss.mmm.
   */
  public static String formatMilliseconds(long ms)
  {
    long s = ms / 1000;
    // Hours do not wrap at 24. 3723004 ms gives "1:02:03.004".
    return String.format("%d:%02d:%02d.%03d", s / 3600, (s / 60) % 60, s % 60, ms % 1000);
  }

  /**
   * The jar file the class was loaded from, or null if it was not loaded from a local jar.
   */
  public static File getJarAsFile(Class<?> c)
  {
    CodeSource cs = c.getProtectionDomain().getCodeSource();
    URL url = (cs == null) ? null : cs.getLocation();
    // Only file: URLs can be turned into a local File.
    if (url == null || !"file".equals(url.getProtocol()))
      return null;
    try
    {
      // toURI decodes escapes such as %20 that URL.getPath would keep.
      File f = new File(url.toURI());
      // A class directory rather than a jar file gives null.
      return (f.isFile()) ? f : null;
    }
    catch (URISyntaxException | IllegalArgumentException e)
    {
      return null;
    }
  }

  /**
   * True if both files resolve to the same canonical path.
   */
  public static boolean isSameFile(File a, File b) throws IOException
  {
    // Canonical paths resolve symbolic links and "." or ".." parts. Canonicalizing can itself
    // throw IOException.
    return a.getCanonicalFile().equals(b.getCanonicalFile());
  }

  /**
   * Local host name without its domain; "localhost" if it cannot be found.
   */
  public static String getSimpleHostName()
  {
    String host;
    try
    {
      // getLocalHost throws UnknownHostException, which is an IOException.
      host = InetAddress.getLocalHost().getHostName();
    }
    catch (IOException e)
    {
      return "localhost";
    }
    int dot = host.indexOf('.');
    // dot > 0 keeps a name that starts with a dot whole.
    return (dot > 0) ? host.substring(0, dot) : host;
  }

  /**
   * Sorts the array in place and returns how many elements equal their predecessor.
   */
  public static int ensureSortedAndFindDuplicates(int[] a)
  {
    // The caller's array is reordered.
    Arrays.sort(a);
    int n = 0;
    for (int i = 1; i < a.length; i++)
    {
      // Each extra copy counts once: {3,1,3,3} gives 2.
      if (a[i] == a[i - 1])
        n++;
    }
    return n;
  }

  public static boolean isNullOrEmpty(String s)
  {
    return s == null || s.isEmpty();
  }

  /**
   * The part of {@code xml} from the first {@code startTag} through the last {@code endTag},
   * both tags included.
   * @throws IOException if either tag is missing
   */
  public static String getXMLFragment(String xml, String startTag, String endTag)
    throws IOException
  {
    int start = xml.indexOf(startTag);
    int end = xml.lastIndexOf(endTag);
    // end < start also rejects an end tag that occurs only before the first start tag.
    if (start < 0 || end < start)
      throw new IOException("No " + startTag + "..." + endTag + " element in XML text");
    return xml.substring(start, end + endTag.length());
  }

  /**
   * Values of manifest attributes of the jar the class was loaded from.
   * @param section manifest section name, or null for the main attributes
   * @return one value per key ("" for a missing attribute), or null if the class does not come
   *         from a jar with a manifest
   */
  public static String[] getInfoFromJar(Class<?> c, String section, String[] keys)
  {
    File jar = getJarAsFile(c);
    if (jar == null)
      return null;
    try (JarFile jf = new JarFile(jar))
    {
      Manifest mf = jf.getManifest();
      Attributes attrs = (mf == null) ? null
        : (section == null) ? mf.getMainAttributes() : mf.getAttributes(section);
      if (attrs == null)
        return null;
      String[] values = new String[keys.length];
      for (int i = 0; i < keys.length; i++)
      {
        String v = attrs.getValue(keys[i]);
        // "" marks a missing attribute, so null stays reserved for a missing jar or manifest.
        values[i] = (v == null) ? "" : v;
      }
      return values;
    }
    catch (IOException e)
    {
      return null;
    }
  }
}
