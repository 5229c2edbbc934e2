/*
 * Builds database connection settings and connections for the loader's Hadoop jobs. A private
 * mapper hands the loader's own property keys to a reader from
 * HadoopConnectionConfigReaderFactory, which turns a job Configuration into a
 * HadoopConnectionConfig. At run time a SecureInput is opened from the job for either the client
 * or the cluster side. Its contents are read into a ConnectionConfig, and ConnectionFactory opens
 * a JDBC Connection from it; the isCluster flag selects the side at each step.
 */
package oracle.hadoop.loader;

import java.io.IOException;
import java.sql.Connection;

import oracle.hadoop.database.connection.ConnectionConfig;
import oracle.hadoop.database.connection.ConnectionFactory;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.mapreduce.database.connection.config.ConnectionConfigFactory;
import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;
import oracle.hadoop.mapreduce.database.connection.config.reader.HadoopConnectionConfigReader;
import oracle.hadoop.mapreduce.database.connection.config.reader.HadoopConnectionConfigReaderFactory;
import oracle.hadoop.mapreduce.database.connection.config.reader.HadoopConnectionPropertyName;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureIOFactory;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureInput;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureOutput;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;

public class HadoopConnectionUtil {

    /**
     * Maps each connection setting the shared reader asks for onto the matching OraLoaderConf
     * property key, so the reader is given loader-specific key names.
     */
    private static class HadoopConnectionPropertyNameImpl implements HadoopConnectionPropertyName {

        @Override
        public String getUserPropName() {
            return OraLoaderConf.PROPERTY.CONNECTION_USER.toString();
        }

        /**
         * Always false here, whatever the Configuration contains.
         */
        @Override
        public boolean isUserNormalized() {
            return false;
        }

        @Override
        public String getUrlPropName() {
            return OraLoaderConf.PROPERTY.CONNECTION_URL.toString();
        }

        @Override
        public String getPasswordPropName() {
            return OraLoaderConf.PROPERTY.CONNECTION_PASSWORD.toString();
        }

        @Override
        public String getEncryptedPasswordPropName() {
            return OraLoaderConf.PROPERTY.CONNECTION_ENCRYPTED_PASSWORD.toString();
        }

        @Override
        public String getTNSEntryPropName() {
            return OraLoaderConf.PROPERTY.CONNECTION_TNS_ENTRY_NAME.toString();
        }

        @Override
        public String getClientTNSAdminPropName() {
            return OraLoaderConf.PROPERTY.CONNECTION_TNS_ADMIN.toString();
        }

        @Override
        public String getClusterTNSAdminPropName() {
            return OraLoaderConf.PROPERTY.CONNECTION_CLUSTER_TNS_ADMIN.toString();
        }

        @Override
        public String getClientWalletLocationPropName() {
            return OraLoaderConf.PROPERTY.CONNECTION_WALLET_LOCATION.toString();
        }

        @Override
        public String getClusterWalletLocationPropName() {
            return OraLoaderConf.PROPERTY.CONNECTION_CLUSTER_WALLET_LOCATION.toString();
        }

        @Override
        public String getConnectionDirectoryPropName() {
            return OraLoaderConf.PROPERTY.CONNECTION_DIRECTORY.toString();
        }

        @Override
        public String getCipherAlgoKeyName() {
            return OraLoaderConf.PROPERTY.CIPHER_ALGO.toString();
        }

        @Override
        public String getCipherClearTextKeyName() {
            return OraLoaderConf.PROPERTY.CIPHER_CLEAR_TEXT_KEY.toString();
        }

        @Override
        public String getSystemIdKeyName() {
            return OraLoaderConf.PROPERTY.CONNECTION_SYSTEM_ID.toString();
        }
    }

    /**
     * Creates a fresh mapper and reader on each call and returns what it reads, leaving clearing
     * to readAndClearHadoopConnectionConfig.
     */
    public static HadoopConnectionConfig readHadoopConnectionConfig(Configuration conf) throws IOException {
        return HadoopConnectionConfigReaderFactory.getConfigurationReader(conf, new HadoopConnectionPropertyNameImpl()).read();
    }

    public static HadoopConnectionConfig readAndClearHadoopConnectionConfig(Configuration conf) throws IOException {
        HadoopConnectionConfigReader reader = HadoopConnectionConfigReaderFactory.getConfigurationReader(conf, new HadoopConnectionPropertyNameImpl());
        HadoopConnectionConfig config = reader.read();
        // clear runs only after read has returned, so the config is captured first; if read
        // throws, clear is skipped.
        reader.clear();
        return config;
    }

    public static SecureInput getClientSecureInput(JobContext job) throws IOException {
        return SecureIOFactory.getClientSecureContainerInput(job);
    }

    public static SecureInput getClusterSecureInput(JobContext job) throws IOException {
        return SecureIOFactory.getClusterSecureContainerInput(job);
    }

    /**
     * true selects the cluster-side container and false the client-side one; pass the same flag to
     * getConnectionConfig.
     */
    public static SecureInput getSecureInput(JobContext job, boolean isCluster) throws IOException {
        return isCluster ? getClusterSecureInput(job) : getClientSecureInput(job);
    }

    public static ConnectionConfig getClientConnectionConfig(SecureInput secureInput) throws IOException {
        return ConnectionConfigFactory.getClientConnectionConfig(secureInput.read());
    }

    public static ConnectionConfig getClusterConnectionConfig(SecureInput secureInput) throws IOException {
        return ConnectionConfigFactory.getClusterConnectionConfig(secureInput.read());
    }
    
    /**
     * Must receive the same isCluster flag the SecureInput was opened with, since each side's
     * factory method is handed that input's content.
     */
    public static ConnectionConfig getConnectionConfig(SecureInput secureInput, boolean isCluster) throws IOException {
        return isCluster ? getClusterConnectionConfig(secureInput) : getClientConnectionConfig(secureInput);
    }
    
    /**
     * Only the returned Connection outlives this call, and the caller must close it.
     */
    public static Connection getConnection(JobContext job, boolean isCluster) throws IOException, Exception {
        
        
        // try-with-resources closes the ConnectionConfig first and then the SecureInput, whether
        // getConnection returns or throws; the returned Connection is not one of the resources.
        try (SecureInput  secureInput = getSecureInput(job, isCluster)) {
            try (ConnectionConfig config = getConnectionConfig(secureInput, isCluster)) {
               return ConnectionFactory.getConnection(config);
            }
        }
    }
    
    /**
     * Unlike the readers above, this takes a full Job rather than a JobContext and has no client
     * or cluster choice.
     */
    public static SecureOutput newSecureOutput(Job job) throws IOException {
        return SecureIOFactory.getSecureContainerOutput(job);
    }    
    
}
