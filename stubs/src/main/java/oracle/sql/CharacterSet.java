/*
 * Stand-in for the vendor JDBC driver's oracle.sql.CharacterSet, written from the loader's
 * callers: a database character set id with its database name, converting through the matching
 * Java charset. WE8DEC (2) has no Java charset; the loader uses it only as a placeholder before
 * column metadata arrives, so ISO-8859-1 stands in for it. An id without a Java charset gives
 * the UNKNOWN set, whose id (-1) differs from the one asked for: that is the loader's support
 * check.
 */
package oracle.sql;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class CharacterSet
{
  private static final Map<Integer, CharacterSet> SETS = new HashMap<Integer, CharacterSet>();
  private static final CharacterSet UNKNOWN = new CharacterSet(-1, "UNKNOWN", null);

  static
  {
    Object[] table = {
      1, "US7ASCII", "US-ASCII",          2, "WE8DEC", "ISO-8859-1",
      31, "WE8ISO8859P1", "ISO-8859-1",   32, "EE8ISO8859P2", "ISO-8859-2",
      35, "CL8ISO8859P5", "ISO-8859-5",   46, "WE8ISO8859P15", "ISO-8859-15",
      170, "EE8MSWIN1250", "windows-1250", 171, "CL8MSWIN1251", "windows-1251",
      174, "EL8MSWIN1253", "windows-1253", 177, "TR8MSWIN1254", "windows-1254",
      178, "WE8MSWIN1252", "windows-1252", 830, "JA16EUC", "EUC-JP",
      832, "JA16SJIS", "Shift_JIS",       846, "KO16MSWIN949", "x-windows-949",
      852, "ZHS16GBK", "GBK",             854, "ZHS32GB18030", "GB18030",
      865, "ZHT16BIG5", "Big5",           871, "UTF8", "CESU-8",
      873, "AL32UTF8", "UTF-8",           2000, "AL16UTF16", "UTF-16BE",
      2002, "AL16UTF16LE", "UTF-16LE" };
    for (int i = 0; i < table.length; i += 3)
      if (Charset.isSupported((String)table[i + 2]))
        SETS.put((Integer)table[i], new CharacterSet((Integer)table[i], (String)table[i + 1],
                                                     Charset.forName((String)table[i + 2])));
  }

  private final int id;
  private final String name;
  private final Charset charset;

  private CharacterSet(int id, String name, Charset charset)
  {
    this.id = id;
    this.name = name;
    this.charset = charset;
  }

  public static CharacterSet make(int id)
  {
    CharacterSet cs = SETS.get(id);
    return cs == null ? UNKNOWN : cs;
  }

  public int getOracleId()
  {
    return id;
  }

  /** The database's name of the character set. */
  @Override
  public String toString()
  {
    return name;
  }

  /** Encodes; a character the set cannot hold is an error. */
  public byte[] convert(String s) throws SQLException
  {
    try
    {
      ByteBuffer bb = supported().newEncoder().onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(s));
      byte[] b = new byte[bb.remaining()];
      bb.get(b);
      return b;
    }
    catch (CharacterCodingException e)
    {
      throw new SQLException("Cannot convert to " + name + ": " + e, e);
    }
  }

  /** Encodes; a character the set cannot hold becomes the set's replacement ('?' mostly). */
  public byte[] convertWithReplacement(String s)
  {
    return s.getBytes(supported());
  }

  /** Decodes; malformed bytes become U+FFFD. */
  public String toStringWithReplacement(byte[] b, int off, int len)
  {
    return new String(b, off, len, supported());
  }

  private Charset supported()
  {
    if (charset == null)
      throw new UnsupportedOperationException("Unsupported character set");
    return charset;
  }
}
