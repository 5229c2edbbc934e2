/*
 * Stand-in for the vendor JDBC driver's oracle.core.lmx.CoreException, written from the loader's
 * callers: they use only the messages of its number conversion errors (2 underflow, 3 overflow),
 * matched by equality and by String.contains.
 */
package oracle.core.lmx;

public class CoreException extends Exception
{
  private static final long serialVersionUID = 1L;

  public static String getMessage(byte code)
  {
    switch (code)
    {
      case 2:
        return "Numeric underflow";
      case 3:
        return "Numeric overflow";
      default:
        return "Core error " + code;
    }
  }
}
