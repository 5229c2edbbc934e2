package oracle.hadoop.common.utils;

import oracle.hadoop.utils.DBUtils;

/**
 * SQL helpers of the common library; they apply the same rules as {@link DBUtils}.
 */
public final class SqlUtils
{
  private SqlUtils()
  {
  }

  /**
   * Data-dictionary form of a SQL name, see {@link DBUtils#normalizeSQLName(String)}.
   */
  public static String normalizeSQLName(String name)
  {
    // No rule of its own; any change to normalization belongs in DBUtils.
    return DBUtils.normalizeSQLName(name);
  }
}
