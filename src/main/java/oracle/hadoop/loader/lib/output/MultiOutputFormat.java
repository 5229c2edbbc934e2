/*
 * Base output format for writers that put data files in the task's work directory and name them
 * after the record key. Static helpers open output and input streams through the job's compression
 * codec (GzipCodec when compression is on and no codec is configured) and add the codec's
 * extension to file names. getOutputFileNames lists files already in the job output directory by
 * prefix and extension. The inner KeyBasedFileNameRecordWriter keeps one open stream at a time.
 * The first record opens a file; when loading by partition, each change of database partition id
 * closes that file and opens a new one. Subclasses supply the format name and the way a record is
 * serialized.
 */
package oracle.hadoop.loader.lib.output;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.hadoop.loader.LoaderMetadata;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.OraLoaderKey;
import oracle.hadoop.loader.OraLoaderRecord;
import oracle.hadoop.loader.OraLoaderRecord.OraRecordWritable;
import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.utils.HadoopUtils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Abstract class that support opening multiple file based on the value of the key
 */
public abstract class MultiOutputFormat extends FileOutputFormat<OraLoaderKey, OraRecordWritable> 
{
    /**
     * The file is created with overwrite off, so an existing path makes create fail; the name
     * includes the codec extension when compression is on.
     */
    protected static DataOutputStream openOutputFile(TaskAttemptContext context, Path outDir, String file)
            throws IOException, InterruptedException 
    {
        Path path = getPathForOutputFile(context, outDir, file);
        FileSystem fs = path.getFileSystem(context.getConfiguration());
        FSDataOutputStream fsDOS = fs.create(path, false);
        if (getCompressOutput(context)) 
        {
            CompressionCodec codec = getCompressionCodec(context);
            DataOutputStream dos;
            CompressionOutputStream stream = codec.createOutputStream(fsDOS);
            // CompressionOutputStream is not statically a DataOutputStream, so it is reused only
            // if it already is one and is wrapped otherwise; closing the result closes the codec
            // stream and the file.
            if ((OutputStream) stream instanceof DataOutputStream) 
                dos = (DataOutputStream) (OutputStream) stream;
            else 
                dos = new DataOutputStream(stream);
            return dos;
        } 
        else
            return fsDOS;
    }

    /**
     * Open an input stream for an output file.
     * @param context The TaskAttemptContext object.
     * @param srcPath The path of the file.
     * @return new open InputStream for the file to read from
     * @throws IOException
     */
    protected static InputStream openInputStreamForOutputFile(TaskAttemptContext context, Path srcPath)
            throws IOException 
    {
        // The compression setting must match the one used when the file was written, otherwise
        // compressed bytes are returned raw.
        FileSystem fs = srcPath.getFileSystem(context.getConfiguration());
        FSDataInputStream fsDIS = fs.open(srcPath);
        InputStream is;
        if (getCompressOutput(context)) 
        {
            CompressionCodec codec = getCompressionCodec(context);
            is = codec.createInputStream(fsDIS); 
        } 
        else
            is = fsDIS;
        return is;
    }

    protected static Path getPathForOutputFile(TaskAttemptContext context, Path outDir, String file)
            throws IOException 
    {
        Path path;
        if (getCompressOutput(context)) 
        {
            CompressionCodec codec = getCompressionCodec(context);
            // With gzip, a file "x.dat" becomes "x.dat.gz".
            path = new Path(outDir, file + codec.getDefaultExtension());
        } 
        else
            path = new Path(outDir, file);
        return path;
    }

    private static CompressionCodec getCompressionCodec(JobContext context)
    {
        Class<? extends CompressionCodec> codecClass =
                getOutputCompressorClass(context, GzipCodec.class);
        // A new codec instance is created on each call.
        return ReflectionUtils.newInstance(codecClass, 
                                           context.getConfiguration());
    }

    protected static String getCompressionExtension(Job job)
    {
        if (getCompressOutput(job))
        {
            CompressionCodec codec = getCompressionCodec(job);
            return codec.getDefaultExtension();
        }
        // Null means compression is off, and getOutputFileNames then uses only the plain
        // extension.
        return null;
    }

    protected DataOutputStream openFileInWorkDir(TaskAttemptContext context, String file)
            throws IOException, InterruptedException 
    {
        FileOutputCommitter committer =
                (FileOutputCommitter) getOutputCommitter(context);
        // Files go to the committer's task work directory and reach the output directory only when
        // the task commits.
        Path outputPath = committer.getWorkPath();
        return openOutputFile(context, outputPath, file);
    }

    protected CharSequence[] getOutputFileNames(Job job, String prefix,
                                                String ext,
                                                boolean disableExtensions) 
                throws IOException
    {
        Configuration conf = job.getConfiguration();
        // Lists the job output directory rather than a task work directory, so only files already
        // committed there are found.
        Path workDir = FileOutputFormat.getOutputPath(job);
        FileSystem fs = workDir.getFileSystem(conf);
        String compressionExtension = getCompressionExtension(job);
        int extLength = 0;
        // For ext ".dat" with gzip, the filter matches names with the given prefix that end in
        // ".dat.gz".
        String extPlusDot = ext;
        if (compressionExtension != null) 
        {
            extLength = compressionExtension.length();
            extPlusDot += compressionExtension;
        }
        PathFilter filter = 
            new Utils.RegexPathFilter(null, true, prefix, null, true, extPlusDot);
        FileStatus[] paths = fs.listStatus(workDir, filter);

        // An empty listing gives an empty array, never null.
        if ( paths.length > 0 )
        {
            CharSequence[] names = HadoopUtils.extractNames(paths);

            // Only the compression suffix is stripped: with extLength 3, "x.dat.gz" becomes
            // "x.dat".
            if ( disableExtensions && extLength > 0 )
            {
                // remove the extension
                CharSequence s;
                for ( int i = 0; i < names.length; i++ )
                {
                    s = names[i];
                    names[i] = s.subSequence(0, s.length() - extLength);
                }
            }

            return names;
        }
        else
            return(new CharSequence[0]);
    }

    /**
     * Routes each record to a data file chosen by its key and delegates serialization to the
     * subclass's write(out, key, value).
     */
    protected abstract class KeyBasedFileNameRecordWriter extends RecordWriter<OraLoaderKey, OraRecordWritable> 
    {
        /**
         * The file currently open, or null when none is open.
         */
        protected DataOutputStream lastOutStream = null;
        /**
         * -1 means no record has been written yet, which makes the first write open a file.
         */
        int lastKeyDBPartitionId = -1;
        protected final TaskAttemptContext context;
        protected final DBMetadata dbMetadata;
        protected final boolean loadByPartition;
        protected final OraLoaderRecord loaderRecord;
        protected final Path workDir;

        public KeyBasedFileNameRecordWriter(TaskAttemptContext context) 
                throws IOException 
        {
            this.context = context;
            Configuration conf = context.getConfiguration();
            try 
            {
                // Metadata is read from the task configuration, and a loader failure is rethrown
                // as IOException. The record is built once per writer from the columns to load and
                // the NLS context.
                LoaderMetadata mdata = new LoaderMetadata(context);
                dbMetadata = mdata.getDBMetadata();
                loadByPartition = OraLoaderConf.getLoadByPartition(conf);
                loaderRecord = new OraLoaderRecord(
                        dbMetadata.getTable().getColumnsToLoad().toArray(new Column[0]),
                        dbMetadata.getNLSContext());
            }
            catch(OraLoaderException e)
            {
                throw new IOException(e);
            }
            FileOutputCommitter committer =
                    (FileOutputCommitter) getOutputCommitter(context);
            // The work directory is fixed when the writer is created and is used for both data and
            // log files.
            workDir = committer.getWorkPath();
        }

        /**
         * Get the format name to be used for output file names
         * @return
         */
        abstract public String getFormat();

        /**
         * Get the extension to use for output file names.
         * The default is .dat
         * @return
         */
        public String getExtension()
        {
            return ".dat";
        }

        /**
         * Get the file name to use when generating files.
         * @return The output file name.
         */
        public String getFileName(String key, String extension)
        {
            // The name is built from the task context, this writer's format name, the key text and
            // the extension.
            return Utils.generateFileName(context, getFormat(), key, extension);
        }

        /**
         * Write the given record to the given output stream.  Must be implemented
         * by the subclass.
         * @param out The DatOutputstream
         * @param key The OraLoaderKey.
         * @param value The OraRecordWritable.
         */
        abstract public void write(DataOutputStream out, OraLoaderKey key, 
                                   OraRecordWritable value)
                throws IOException;

        @Override
        public void close(TaskAttemptContext context) 
            throws IOException, InterruptedException 
        {
            // close is safe to call when no file was ever opened.
            if (lastOutStream != null) 
            {
                closeCurrentFile();
            }
        }

        /**
         * Open a DataOutputStream for a file in the WorkDir.
         * @param key The file key.
         */
        protected DataOutputStream openDataFileInWorkDir(String key)
                throws IOException, InterruptedException
        {
            return(openOutputFile(context, workDir, key));
        }

        /**
         * Open a DataOutputStream for a log file in the WorkDir.
         * @param key The file key.
         */
        protected DataOutputStream openLogFileInWorkDir(String key)
                throws IOException, InterruptedException
        {
            // Log files go to a logs directory derived from the work directory, not to the work
            // directory itself.
            Path olhLogsDir = 
                    Utils.getOlhLogsDir(context.getConfiguration(), workDir);
            return(openOutputFile(context, olhLogsDir, key));
        }

        /**
         * Start a new file with a given key.  If another file is already open
         * for the previous key, it is closed.
         * @param key The file key.
         */
        protected void startNewFile(String base, OraLoaderKey key)
                throws IOException, InterruptedException
        {
            // At most one data file is open at a time.
            if (lastOutStream != null)
                closeCurrentFile();
            // The base is the key's string form; openOutputFile adds any codec extension after
            // getExtension's suffix.
            lastOutStream = openDataFileInWorkDir(getFileName(base, getExtension()));
        }

        /**
         * Close the current output file
         */
        protected void closeCurrentFile()
                throws IOException 
        {
            // lastOutStream is cleared after closing so close() and startNewFile do not close it
            // again.
            lastOutStream.close();
            lastOutStream = null;
        }

        /**
         * Write the record to the current output file.
         */
        @Override
        public final void write(OraLoaderKey key, OraRecordWritable value)
                throws IOException, InterruptedException 
        {
            // Without load by partition, every record goes to one file named after the first key.
            // With it, partition ids 3, 3, 5 write the first two records to one file and open a
            // second file for the third, so records are expected to arrive grouped by partition
            // id.
            int keyDBPartitionId = key.getDBPartitionId();
            // if the partition id changed, close the existing file if it was
            // partitioned
            if ( lastKeyDBPartitionId == -1 ||
                 (loadByPartition && lastKeyDBPartitionId != keyDBPartitionId) )
            {
                startNewFile(key.toString(), key);
                lastKeyDBPartitionId = keyDBPartitionId;
            }
            // Serialization is delegated to the subclass, always into the file that is currently
            // open.
            write(lastOutStream, key, value);
        }
    }
    /* ------------------- KeyBasedFileNameRecordWriter ---------------------- */
}
