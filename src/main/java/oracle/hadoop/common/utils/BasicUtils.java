package oracle.hadoop.common.utils;

/**
 * Small string helpers shared by the loader and its output formats.
 */
public final class BasicUtils
{
  private BasicUtils()
  {
  }

  /**
   * True for null, an empty string, or a string of white space only.
   */
  public static boolean isBlank(CharSequence s)
  {
    if (s == null)
      return true;
    for (int i = 0; i < s.length(); i++)
    {
      // Character.isWhitespace does not count no-break spaces, so a string of them is not blank.
      if (!Character.isWhitespace(s.charAt(i)))
        return false;
    }
    return true;
  }
}
