package oracle.hadoop.loader.lib.output;

import java.io.IOException;

import oracle.hadoop.loader.LoaderMetadata;

import org.apache.hadoop.mapreduce.Job;

/**
 * Output generation and input verification for a OraLoader job.
 */
public interface JobOutput
{
    /**
     * Generate the job output files.
     * @param job The Job object.
     * @param mdata The LoaderMetadata object.
     */
    public void generateJobOutput(Job job, LoaderMetadata mdata)
                throws IOException;

    /**
     * Check the job input files.
     * @param job The Job object.
     * @param mdata The LoaderMetadata object.
     */
    public void checkJobInput(Job job, LoaderMetadata mdata)
                throws IOException;
}
