package oracle.hadoop.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.mapreduce.Job;

/**
 * Job cache and configuration helpers.
 *
 * The cache helpers keep files in a cache directory shared by the driver and the tasks. Each
 * cached file or directory gets a unique name, which is stored in a configuration property; the
 * readers look the name up by that property.
 */
public final class HadoopUtils
{
  private HadoopUtils()
  {
  }

  /**
   * Opens the cached file whose name is the value of property {@code key}.
   * @param inTask true when called from a task, false from the driver
   */
  public static InputStream readFromCache(Configuration conf, String key, Path cacheDir,
                                          boolean inTask)
    throws IOException
  {
    String name = conf.get(key);
    // Null means nothing was cached under this key in this configuration. inTask changes only the
    // message.
    if (name == null)
      throw new IOException("No cached file is named by " + key
                            + (inTask ? " in the task configuration" : " in the job configuration"));
    Path p = new Path(cacheDir, name);
    // The caller owns and closes the returned stream.
    return p.getFileSystem(conf).open(p);
  }

  /**
   * Fails once the job has been submitted.
   */
  public static void ensureJobNotStarted(Job job)
  {
    // A job has an ID only after it has been submitted.
    if (job.getJobID() != null)
      throw new IllegalStateException("Job " + job.getJobID() + " has already been submitted");
  }

  /**
   * Creates a new file in the cache directory, named {@code fileName} plus a unique suffix, and
   * stores that name in property {@code key}.
   * @param permission permission of the new file, or null for the file system's default
   * @return the stream to write; the caller closes it
   */
  public static OutputStream getOutputStreamToCache(Configuration conf, String key, Path cacheDir,
                                                    String fileName, FsPermission permission)
    throws IOException
  {
    FileSystem fs = cacheDir.getFileSystem(conf);
    // The random UUID suffix keeps names apart when several calls or jobs share cacheDir, e.g.
    // "schema-<uuid>".
    String name = fileName + '-' + UUID.randomUUID();
    Path p = new Path(cacheDir, name);
    // With overwrite false, create fails on an existing path. The static FileSystem.create sets
    // the given permission explicitly, not masked by the umask.
    OutputStream out = (permission == null) ? fs.create(p, false)
                                            : FileSystem.create(fs, p, permission);
    // Set only after the create succeeds, so a failed create leaves the property unchanged.
    conf.set(key, name);
    return out;
  }

  /**
   * The cache subdirectory named by property {@code key}; it is created (as {@code prefix} plus a
   * unique suffix) and its name stored in {@code key} on the first call.
   */
  public static Path getPreCacheSubdir(Configuration conf, String key, Path cacheDir,
                                       String prefix)
    throws IOException
  {
    String name = conf.get(key);
    // Later calls reuse the stored name, so the driver and the tasks agree on one directory.
    if (name != null)
      return new Path(cacheDir, name);
    name = prefix + '-' + UUID.randomUUID();
    Path dir = new Path(cacheDir, name);
    // On failure the property stays unset, so a later call tries again with a fresh name.
    if (!dir.getFileSystem(conf).mkdirs(dir))
      throw new IOException("Cannot create cache directory " + dir);
    conf.set(key, name);
    return dir;
  }

  /**
   * Copies local jars into {@code dir} and adds them to the class path of the job's tasks.
   */
  public static void uploadLocalJarsToCache(Job job, Path dir, Collection<String> localJars)
    throws IOException
  {
    for (Path p : upload(job.getConfiguration(), dir, localJars))
      job.addFileToClassPath(p);
  }

  /**
   * Copies local native libraries into {@code dir} and adds them to the job's cache files, linked
   * under their own names into the tasks' working directories.
   */
  public static void uploadLocalLibsToCache(Job job, Path dir, Collection<String> localLibs)
    throws IOException
  {
    for (Path p : upload(job.getConfiguration(), dir, localLibs))
    {
      try
      {
        // The URI fragment names the symlink in each task's working directory, e.g.
        // ".../libx.so#libx.so".
        job.addCacheFile(new URI(p.toUri().toString() + '#' + p.getName()));
      }
      catch (URISyntaxException e)
      {
        throw new IOException(e);
      }
    }
  }

  private static List<Path> upload(Configuration conf, Path dir, Collection<String> localFiles)
    throws IOException
  {
    FileSystem fs = dir.getFileSystem(conf);
    List<Path> uploaded = new ArrayList<Path>();
    for (String f : localFiles)
    {
      // Blank entries are skipped, and each entry is trimmed before use.
      if (f.trim().isEmpty())
        continue;
      Path src = new Path(f.trim());
      // Qualified, so the path keeps its scheme and authority when it is handed to the job's class
      // path or cache files.
      Path dst = fs.makeQualified(new Path(dir, src.getName()));
      // The local source is kept (delSrc false). Overwrite is true, so when two local files share
      // a base name only the last one copied stays in dir.
      fs.copyFromLocalFile(false, true, src, dst);
      uploaded.add(dst);
    }
    return uploaded;
  }

  /**
   * Deletes the cached file or directory named by property {@code key} and unsets the property.
   */
  public static void deletePathFromPreCache(Job job, String key, Path cacheDir)
    throws IOException
  {
    Configuration conf = job.getConfiguration();
    String name = conf.get(key);
    // Nothing is cached under this key, so there is nothing to do.
    if (name == null)
      return;
    Path p = new Path(cacheDir, name);
    // The delete is recursive, so it also removes a directory made by getPreCacheSubdir.
    p.getFileSystem(conf).delete(p, true);
    // Unset so that a later getPreCacheSubdir call creates a new directory.
    conf.unset(key);
  }

  /**
   * The last path components of the listed files.
   */
  public static CharSequence[] extractNames(FileStatus[] st)
  {
    // An empty listing gives an empty array.
    CharSequence[] names = new CharSequence[st.length];
    for (int i = 0; i < st.length; i++)
      names[i] = st[i].getPath().getName();
    return names;
  }

  /**
   * A configuration property name that cannot be used, or several that conflict.
   */
  public static class ConfPropertyException extends Exception
  {
    private static final long serialVersionUID = 1L;

    /** The offending property names. */
    public final String[] culpritProperties;

    public ConfPropertyException(String message, String... culpritProperties)
    {
      super(message);
      this.culpritProperties = culpritProperties;
    }
  }

  /**
   * Properties named {@code <prefix><SQL name><suffix>}, looked up by the normalized SQL name.
   *
   * The constructor reads every property under the prefix. A quoted name runs to its closing
   * quote, an unquoted one to the first dot; the rest is the suffix. The name is normalized with
   * {@link DBUtils#normalizeSQLName(String)}, so {@code C1.field}, {@code c1.field} and
   * {@code "C1".field} all belong to column {@code C1}, and {@code "c,3".field} to column
   * {@code c,3}.
   */
  public static class SQLNameConf
  {
    private final Configuration conf;
    // normalized name + '"' + suffix -> property name; '"' cannot occur in a normalized name
    private final Map<String, String> props = new HashMap<String, String>();

    /**
     * @throws ConfPropertyException for a property whose name part cannot be parsed, or for
     *         several properties naming the same column and suffix
     */
    public SQLNameConf(Configuration conf, String prefix) throws ConfPropertyException
    {
      this.conf = conf;
      Map<String, List<String>> conflicts = new HashMap<String, List<String>>();
      // Iterating a Configuration yields every property. Only those under the prefix are
      // considered.
      for (Map.Entry<String, String> e : conf)
      {
        String prop = e.getKey();
        if (!prop.startsWith(prefix))
          continue;
        String rest = prop.substring(prefix.length());
        int end;
        if (rest.startsWith("\""))
        {
          // end is the index just past the first quote after the opening one, and 0 when there is
          // no closing quote. For "c,3".field the closing quote is at 4, end is 5, and
          // rest.charAt(5) is '.'.
          end = rest.indexOf('"', 1) + 1;
          // After a quoted name only the end of the string or a dot may follow. A quoted name with
          // nothing after it has an empty suffix.
          if (end == 0 || (end < rest.length() && rest.charAt(end) != '.'))
            throw new ConfPropertyException("Invalid SQL name in property " + prop, prop);
        }
        else
        {
          // For C1.field, end is 2: the name is "C1" and the suffix ".field". Without a dot the
          // whole rest is the name and the suffix is empty.
          end = rest.indexOf('.');
          if (end < 0)
            end = rest.length();
        }
        String name = DBUtils.normalizeSQLName(rest.substring(0, end));
        if (name.isEmpty())
          throw new ConfPropertyException("Invalid SQL name in property " + prop, prop);
        // For example "C1\".field". The suffix keeps its leading dot.
        String key = name + '"' + rest.substring(end);
        // props keeps the last property seen for the key. The conflict check below still fails the
        // whole constructor.
        String other = props.put(key, prop);
        if (other != null)
        {
          List<String> names = conflicts.get(key);
          if (names == null)
          {
            // The property found first is recorded when the list is created, so every property
            // sharing the key is reported.
            names = new ArrayList<String>();
            names.add(other);
            conflicts.put(key, names);
          }
          names.add(prop);
        }
      }
      // All conflicts are collected during the scan and reported together in one exception.
      if (!conflicts.isEmpty())
      {
        List<String> all = new ArrayList<String>();
        for (List<String> names : conflicts.values())
          all.addAll(names);
        throw new ConfPropertyException("Properties name the same SQL name: " + all,
                                        all.toArray(new String[all.size()]));
      }
    }

    /**
     * The value for an already normalized SQL name and a suffix, or {@code defaultValue}.
     */
    public String get(String normalizedName, String suffix, String defaultValue)
    {
      // The suffix must include its leading dot, as in get("C1", ".field", d).
      String prop = props.get(normalizedName + '"' + suffix);
      return (prop == null) ? defaultValue : conf.get(prop, defaultValue);
    }
  }
}
