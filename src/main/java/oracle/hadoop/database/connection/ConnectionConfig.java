package oracle.hadoop.database.connection;

import java.util.Arrays;

/**
 * The settings of one database connection. {@link #close()} wipes the password.
 */
public class ConnectionConfig implements AutoCloseable
{
  private final String user;
  /**
   * This is the caller's own array, so close() zeroes the caller's copy too.
   */
  private final char[] password;
  private final String url;
  private final String tnsEntry;
  private final String tnsAdmin;
  private final String walletLocation;

  /**
   * @param password kept (not copied) and wiped by {@link #close()}; may be null
   */
  public ConnectionConfig(String user, char[] password, String url, String tnsEntry,
                          String tnsAdmin, String walletLocation)
  {
    this.user = user;
    this.password = password;
    this.url = url;
    this.tnsEntry = tnsEntry;
    this.tnsAdmin = tnsAdmin;
    this.walletLocation = walletLocation;
  }

  public String getUser()
  {
    return user;
  }

  /**
   * Returns the stored array itself; after close() it holds only '\0' characters.
   */
  public char[] getPassword()
  {
    return password;
  }

  public String getUrl()
  {
    return url;
  }

  public String getTNSEntry()
  {
    return tnsEntry;
  }

  public String getTNSAdmin()
  {
    return tnsAdmin;
  }

  public String getWalletLocation()
  {
    return walletLocation;
  }

  @Override
  public void close()
  {
    // With a null password close() does nothing.
    if (password != null)
      Arrays.fill(password, '\0');
  }
}
