package oracle.hadoop.loader.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;

/**
 * Parses "-name value" pairs against the registered options.
 */
public class CmdLineParser
{
  /**
   * Registration order is kept, so the first required option that was registered and is missing is
   * the one reported.
   */
  private final Map<String, CmdLineOption> options = new LinkedHashMap<String, CmdLineOption>();
  private final Map<String, String> values = new HashMap<String, String>();

  public void addOption(CmdLineOption option)
  {
    options.put(option.getName(), option);
  }

  /**
   * Reads args as "-name value" pairs. An option that is not registered is kept when allowUnknown
   * is true and refused otherwise; a missing value or a required option not given is refused.
   */
  public void parse(String[] args, boolean allowUnknown) throws OraLoaderException
  {
    // Values from an earlier parse are dropped.
    values.clear();
    // Arguments are taken in pairs. With an odd count, the last name has no value and is refused
    // below.
    for (int i = 0; i < args.length; i += 2)
    {
      String name = args[i];
      if (!name.startsWith("-") || (!allowUnknown && !options.containsKey(name)))
        throw invalidArg(name);
      if (i + 1 >= args.length)
        throw invalidArg(name);
      // A repeated option keeps the last value given.
      values.put(name, args[i + 1]);
    }
    for (CmdLineOption option : options.values())
    {
      if (option.isRequired() && !values.containsKey(option.getName()))
        throw invalidArg(option.getName());
    }
  }

  /** The value given for the option, or null when it was not given. */
  public String getOptionValue(String name)
  {
    return values.get(name);
  }

  private static OraLoaderException invalidArg(String name)
  {
    return new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG,
                                  OraLoaderMessage.MSG.GENERIC_ERROR_INVALID_ARG, name);
  }
}
