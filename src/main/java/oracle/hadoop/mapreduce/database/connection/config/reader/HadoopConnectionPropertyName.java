package oracle.hadoop.mapreduce.database.connection.config.reader;

/**
 * Names of the configuration properties that hold a job's connection settings.
 */
public interface HadoopConnectionPropertyName
{
  String getUserPropName();

  /** Whether the user name is normalized as a SQL name. */
  boolean isUserNormalized();

  String getUrlPropName();

  /**
   * Read through Configuration.getPassword, so credential providers are consulted before the
   * property itself.
   */
  String getPasswordPropName();

  /**
   * Used only when the password is absent or empty.
   */
  String getEncryptedPasswordPropName();

  String getTNSEntryPropName();

  String getClientTNSAdminPropName();

  /**
   * When blank, the client TNS admin directory is used for the tasks.
   */
  String getClusterTNSAdminPropName();

  String getClientWalletLocationPropName();

  /**
   * When blank, the client wallet location is used for the tasks.
   */
  String getClusterWalletLocationPropName();

  String getConnectionDirectoryPropName();

  /** The cipher transformation that decrypts the encrypted password. */
  String getCipherAlgoKeyName();

  /** The cipher key, Base64 encoded. */
  String getCipherClearTextKeyName();

  String getSystemIdKeyName();
}
