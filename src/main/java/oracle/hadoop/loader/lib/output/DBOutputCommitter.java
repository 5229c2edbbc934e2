/*
 * Lets a DBOutputFormat finish or discard its own task output ahead of Hadoop's file-based task
 * commit and abort. Each commit or abort first calls the matching method on the format given at
 * construction, then the FileOutputCommitter step, and exceptions are rewrapped to fit each
 * method's throws clause.
 */
package oracle.hadoop.loader.lib.output;

import java.io.IOException;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.utils.HadoopCompatibility;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;

/*
 * Output committer that lets the DBOutputFormat abort or commit its task
 * output before delegating to FileOutputCommitter.
 */
public class DBOutputCommitter extends FileOutputCommitter {

    /**
     * Format whose commitTask, abortTask and getRecordWriter drive this committer; fixed at
     * construction.
     */
    private final DBOutputFormat outputFormat;

    @SuppressWarnings("deprecation")
    public DBOutputCommitter(DBOutputFormat outputFormat, Path outputPath,
                             TaskAttemptContext context) throws IOException {
        super(outputPath, context);
        this.outputFormat = outputFormat;
    }

    public void abortTask(TaskAttemptContext context)
                         throws HadoopCompatibility.FileOutputCommitterAbortTaskException {
        try {
            // The format aborts first; if it throws IOException, the file-level abort is skipped
            // and the error is wrapped.
            outputFormat.abortTask(context);
            super.abortTask(context);
        } catch (IOException e) {
            throw new HadoopCompatibility.FileOutputCommitterAbortTaskException(e);
        }
    }

    public void commitTask(TaskAttemptContext context) throws IOException {
        try {
            outputFormat.commitTask(context);
            // Signals liveness to the framework after the format commit and before the file commit
            // runs.
            context.progress();

            super.commitTask(context);
        } catch (OraLoaderException e) {
            throw new IOException(e);
        }
    }

    public boolean needsTaskCommit(TaskAttemptContext context)
                      throws IOException {
        // Task's output should be written out iff task opens a record writer
        return (outputFormat.getRecordWriter() != null);
    }
}
