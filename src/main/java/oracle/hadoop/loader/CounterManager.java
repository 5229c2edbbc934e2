/*
 * Declares the loader's counter groups and counters, each with a display name taken from a
 * resource bundle. The static block loads the bundle once. Each GROUP and COUNTER constant then
 * looks up its name when its enum initializes, and falls back to the constant's own name if the
 * bundle is absent. Each counter is tied to one parent group. getCOUNTER turns an error code into
 * the counter to increment. main prints every name and display name.
 */
package oracle.hadoop.loader;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The CounterManager class defines OracleLoader counters.
 */
public class CounterManager
{
  /**
   * Apache commons logging
   */
  private static final Log LOG = LogFactory.getLog(CounterManager.class);

  /**
   * Deprecated configuration parameters for counters.
   */
  @Deprecated
  public final static String CONF_COUNTER_SWITCH_REDUCER = "REDUCER";

  @Deprecated
  public final static String CONF_COUNTER_SWITCH_MAPPER = "MAPPER";

  @Deprecated
  public final static String CONF_COUNTER_SWITCH_OUTPUT = "OUTPUT";

  /**
   * resource bundle
   */
  public static final String ORALOADER_RESOURCE =
    "oracle.hadoop.loader.OraLoaderResource";
  /**
   * Stays null when the bundle cannot be found; the enum constructors treat null as "use the
   * constant name".
   */
  static ResourceBundle i18nResourceBundle = null;

  static
  {
    try
    {
      i18nResourceBundle = 
              ResourceBundle.getBundle(ORALOADER_RESOURCE);
    }
    catch (MissingResourceException ex)
    {
      // A missing bundle is only logged at info level and is not fatal; display names then equal
      // the constant names.
      if (LOG.isInfoEnabled())
        LOG.info(ex.getMessage(),ex);
    }
  }

  /**
   * Counter groups.
   */
  public enum GROUP
  {
INPUT_ERROR,
    PAYLOAD,
    DBOUTPUT_OVERALL_STATS,
    OUTPUT_ERROR;
    private String displayName;

    /**
     * Runs once per constant. The bundle key is the bare constant name, for example "PAYLOAD". If
     * the bundle is present but lacks the key, getString throws during enum initialization.
     */
    GROUP()
    {
      if (i18nResourceBundle != null)
        displayName =
          i18nResourceBundle.getString(toString());
      else
        displayName = toString();
    }

    public String getDisplayName()
    {
      return displayName;
    }
  };

  /**
   * Counters.
   */
  public enum COUNTER 
  {

PARSE_ERROR(
                  GROUP.INPUT_ERROR),
PART_KEY_NOT_FOUND(
                  GROUP.INPUT_ERROR),
PART_MAX_PARTITION_EXCEEDED(
                  GROUP.INPUT_ERROR),
PART_ERROR(
                  GROUP.INPUT_ERROR),
SKIPPED_RECORDS(
                  GROUP.INPUT_ERROR),
MAP_OUTPUT_BYTES(
                  GROUP.PAYLOAD),
REJECTED_RECORDS_ESTIMATE(
                  GROUP.OUTPUT_ERROR),
REJECTED_RECORDS(
                  GROUP.OUTPUT_ERROR),
DBOF_ROWS_REJECTED(
                  GROUP.DBOUTPUT_OVERALL_STATS),
DBOF_ROWS_IN_QUESTION(
                  GROUP.DBOUTPUT_OVERALL_STATS); 

    /**
     * The group this counter is reported under, fixed at construction.
     */
    private final GROUP parent;
    private String displayName;

    COUNTER(GROUP p)
    {
      this.parent = p;
      // The key joins group and counter names, for example "INPUT_ERROR.PARSE_ERROR".
      if (i18nResourceBundle != null)
        displayName =
                i18nResourceBundle.getString(parent.toString() + '.' + toString());
      else
        displayName = toString();
    }
    
    /**
     * 
     * @return String the display name of the counter
     */
    public String getDisplayName()
    {
      return displayName;
    }

    /**
     * 
     * @return String the display name of the counter's group
     */
    public String getGroupDisplayName()
    {
      // Returns the name the parent group resolved at its own initialization.
      return parent.getDisplayName();
    }

    /**
     * Returns the corresponding <code>COUNTER</code> enum value for a 
     * given <code>OraLoaderException.CODE</code> enum value.
     * @param code <code>OraLoaderException.CODE</code> enum value
     * @return <code>COUNTER</code> enum value, null if there is no corresponding
     *         counter for the input parameter
     */
    public static COUNTER getCOUNTER (OraLoaderException.CODE code)
    {
      // Only these four codes have counters. Every other code, such as INTERNAL or
      // PARSE_ERROR_UNSUPPORTED_TYPE, returns null, so callers must check for null before
      // counting.
      switch(code)
      {
        case PARSE_ERROR :
          return COUNTER.PARSE_ERROR;
        case PART_KEY_NOT_FOUND : 
          return COUNTER.PART_KEY_NOT_FOUND;
        case PART_MAX_PARTITION_EXCEEDED : 
          return COUNTER.PART_MAX_PARTITION_EXCEEDED;
        case PART_ERROR : 
          return COUNTER.PART_ERROR;
        default : return null;
      }
    }
}

/**
 * Test exerciser
 * @param args ignored
 */

public static void main(String[] args)
{
  // Prints each group as "name = display name".
  for (GROUP group : GROUP.values())
  {
    String name = group.toString();
    String displayName = group.getDisplayName();
    System.out.println(name + " = " + displayName);
  }

  // Then prints each counter as "GROUP.COUNTER = display name", the same key shape used for the
  // bundle lookup.
  for (COUNTER counter : COUNTER.values())
  {
    String name = counter.toString();
    String groupName = counter.parent.toString();
    String displayName = counter.getDisplayName();
    System.out.println(groupName + "." + name + " = " + displayName);
  }
}

}
