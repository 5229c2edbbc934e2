package oracle.hadoop.mapreduce.database.connection.config.secureio;

import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;

/**
 * Secure containers that carry a job's connection settings in the job's credentials, never in
 * its configuration. The client (driver) and the cluster (tasks) read the same container; they
 * differ in the connection configuration they make of it.
 */
public final class SecureIOFactory
{
  private SecureIOFactory()
  {
  }

  /** The container input for the driver. */
  public static SecureInput getClientSecureContainerInput(JobContext context)
  {
    // The client and cluster inputs read the same credentials.
    return new SecureInput(context.getCredentials());
  }

  /** The container input for a task. */
  public static SecureInput getClusterSecureContainerInput(JobContext context)
  {
    // The difference from the client side lies only in the connection configuration
    // ConnectionConfigFactory makes of the result.
    return new SecureInput(context.getCredentials());
  }

  /** The container output of a job that has not been submitted yet. */
  public static SecureOutput getSecureContainerOutput(Job job)
  {
    // Written before submission so the credentials travel to the tasks with the job.
    return new SecureOutput(job.getCredentials());
  }
}
