package oracle.hadoop.loader.utils;

/**
 * A command-line option written as "-name value". A required option must be given.
 */
public class CmdLineOption
{
  private final String name;
  private final boolean required;
  private final String description;

  /**
   * name includes the leading dash, because the parser looks options up by the argument as typed,
   * such as "-conf".
   */
  public CmdLineOption(String name, boolean required, String description)
  {
    this.name = name;
    this.required = required;
    this.description = description;
  }

  public String getName()
  {
    return name;
  }

  public boolean isRequired()
  {
    return required;
  }

  public String getDescription()
  {
    return description;
  }
}
