package oracle.hadoop.loader.utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.VersionInfo;

/**
 * Identity of the loader: name, version and the banners written at the top of logs, scripts,
 * reports and Data Pump files.
 */
public final class Product
{
  public static final String PRODUCT_NAME = "oraloader";
  public static final String PRODUCT_VERSION = "1.0";
  private static final String DESCRIPTION = "Hadoop MapReduce bulk loader for database tables";

  private static final String BALANCER_CLASS = "oracle.hadoop.balancer.Balancer";

  private Product()
  {
  }

  public static String getProductVersion()
  {
    return PRODUCT_VERSION;
  }

  /**
   * The multi-line banner. Every line starts with linePrefix ("--" makes SQL comments) and ends
   * with a newline, so callers print it with print.
   */
  public static String getBanner(String linePrefix)
  {
    // A null prefix counts as no prefix.
    String p = (linePrefix == null) ? "" : linePrefix;
    // With prefix "--" this gives "--oraloader release 1.0 - Hadoop MapReduce bulk loader for
    // database tables\n--\n". The last line holds only the prefix.
    return p + PRODUCT_NAME + " release " + PRODUCT_VERSION + " - " + DESCRIPTION + "\n" + p + "\n";
  }

  /**
   * One line naming the build: the loader version, where its classes were loaded from and when
   * that file was written, and the Hadoop and Java versions it runs with.
   */
  public static String getBuildInfo()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(PRODUCT_NAME).append(' ').append(PRODUCT_VERSION);
    File f = codeFile(Product.class);
    // The location and its time are left out when the classes did not come from a local file.
    if (f != null)
      sb.append(" from ").append(f.getPath()).append(" (").append(new Date(f.lastModified())).append(')');
    sb.append(", Hadoop ").append(VersionInfo.getVersion());
    sb.append(", Java ").append(System.getProperty("java.version"));
    return sb.toString();
  }

  /**
   * Short ASCII identity written into the Hadoop field of a Data Pump file header (65 bytes with
   * a terminating zero, so at most 64 bytes of text).
   */
  public static String getBannerHeader()
  {
    return PRODUCT_NAME + " " + PRODUCT_VERSION;
  }

  /**
   * Text for an XML comment in the table metadata document; it holds no "--" and does not end
   * with '-'.
   */
  public static String getXMLCommentBanner()
  {
    return " Table metadata for " + PRODUCT_NAME + " release " + PRODUCT_VERSION + " ";
  }

  /**
   * Checks that the balancer the task loads comes with this loader: from the same class path
   * entry, or from a jar of the same implementation version. A balancer installed on the cluster
   * and taken first on the class path fails the task with an IOException.
   */
  public static void checkBalancerVersion(Configuration conf) throws IOException
  {
    ClassLoader cl = conf.getClassLoader();
    Class<?> balancer;
    try
    {
      // With initialize=false the class is only located and its static initializers do not run.
      // Without a configuration class loader, this class's loader is used.
      balancer = Class.forName(BALANCER_CLASS, false, (cl != null) ? cl : Product.class.getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      throw new IOException("The sampler is enabled but " + BALANCER_CLASS + " is not on the class path", e);
    }
    File mine = codeFile(Product.class);
    File theirs = codeFile(balancer);
    // Both classes coming from one class path entry proves they belong together. Two unknown
    // locations (null) do not count as a match.
    if (mine != null && mine.equals(theirs))
      return;
    String myVersion = Product.class.getPackage().getImplementationVersion();
    Package bp = balancer.getPackage();
    String theirVersion = (bp == null) ? null : bp.getImplementationVersion();
    // The implementation version comes from the jar manifest and is null without one. Classes with
    // no version never match on version alone.
    if (myVersion != null && myVersion.equals(theirVersion))
      return;
    throw new IOException("The balancer at " + theirs + " (version " + theirVersion
        + ") does not belong to " + PRODUCT_NAME + " " + PRODUCT_VERSION + " at " + mine
        + " (version " + myVersion + "); remove it from the task class path, e.g. through "
        + OraLoaderConf.PROPERTY.BALANCER_JAR_PATTERN);
  }

  /** The jar or class directory a class was loaded from, or null when unknown. */
  private static File codeFile(Class<?> c)
  {
    CodeSource cs = c.getProtectionDomain().getCodeSource();
    URL url = (cs == null) ? null : cs.getLocation();
    // Only file: URLs map to a local File. Any other protocol gives null.
    if (url == null || !"file".equals(url.getProtocol()))
      return null;
    try
    {
      // toURI decodes escapes such as %20. A URL that is not a valid URI falls back to its raw
      // path, which keeps the escapes.
      return new File(url.toURI()).getAbsoluteFile();
    }
    catch (Exception e)
    {
      return new File(url.getPath()).getAbsoluteFile();
    }
  }
}
