/*
 * Stand-in for the vendor JDBC driver's oracle.sql.ZONEIDMAP, written from the loader's callers:
 * time-zone region names and their numeric region ids. The database's own region ids cannot be
 * had, so the ids here are NOT the database's: each region id of the JDK (an Area/Location id of
 * TimeZone.getAvailableIDs(), without Etc/ and SystemV/) gets its index + 1 in the sorted list.
 * Name -> id -> name round-trips within one JDK; the numbers follow the JDK's time-zone data, so
 * a JDK with other data may number regions differently. All ids are below 8192 (13 bits).
 */
package oracle.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class ZONEIDMAP
{
  private static final String[] REGIONS;

  static
  {
    List<String> ids = new ArrayList<String>();
    for (String id : TimeZone.getAvailableIDs())
      if (id.indexOf('/') > 0 && !id.startsWith("Etc/") && !id.startsWith("SystemV/"))
        ids.add(id);
    REGIONS = ids.toArray(new String[ids.size()]);
    Arrays.sort(REGIONS);
    if (REGIONS.length >= 8192)
      throw new IllegalStateException("Too many time-zone regions: " + REGIONS.length);
  }

  /** The region id of a zone name, or -1 when it is no region. */
  public static int getID(String region)
  {
    int i = region == null ? -1 : Arrays.binarySearch(REGIONS, region);
    return i < 0 ? -1 : i + 1;
  }

  public static boolean isValidID(int id)
  {
    return id >= 1 && id <= REGIONS.length;
  }

  /** The region name of an id, or null for an unknown id. */
  public static String getRegion(int id)
  {
    return isValidID(id) ? REGIONS[id - 1] : null;
  }

  public static boolean isValidRegion(String region)
  {
    return getID(region) > 0;
  }
}
