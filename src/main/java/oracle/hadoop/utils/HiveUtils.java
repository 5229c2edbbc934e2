package oracle.hadoop.utils;

import java.util.Map;

import org.apache.hadoop.hive.metastore.api.Table;

/**
 * Hive metastore helpers.
 */
public final class HiveUtils
{
  private HiveUtils()
  {
  }

  /**
   * True for a full ACID table: parameter {@code transactional} is true and
   * {@code transactional_properties} is not {@code insert_only}.
   */
  public static boolean isFullAcidTable(Table table)
  {
    Map<String, String> params = table.getParameters();
    // A table without parameters is never full ACID.
    if (params == null)
      return false;
    String tx = params.get("transactional");
    String props = params.get("transactional_properties");
    // Both values are trimmed and compared ignoring case. A missing transactional_properties
    // counts as full ACID.
    return tx != null && "true".equalsIgnoreCase(tx.trim())
      && (props == null || !"insert_only".equalsIgnoreCase(props.trim()));
  }
}
