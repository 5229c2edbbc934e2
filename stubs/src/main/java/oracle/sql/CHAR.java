/*
 * Stand-in for the vendor JDBC driver's oracle.sql.CHAR, written from the loader's callers:
 * character data held as bytes in a database character set and decoded through it.
 */
package oracle.sql;

public class CHAR extends Datum
{
  /** Fallback when a column's character set is unknown. */
  public static final CharacterSet DEFAULT_CHARSET = CharacterSet.make(873);

  private final CharacterSet charSet;

  /** Wraps bytes already encoded in the given character set. */
  public CHAR(byte[] bytes, CharacterSet cs)
  {
    super(bytes);
    charSet = cs;
  }

  public String getString()
  {
    byte[] b = shareBytes();
    return charSet.toStringWithReplacement(b, 0, b.length);
  }

  public String stringValue()
  {
    return getString();
  }
}
