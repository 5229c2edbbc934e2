/*
 * Checks CmdLineParser on a parser with -table and -output registered. Values are read by option
 * name. A missing -output, or a last option with no value, raises OraLoaderException naming that
 * option. parse's second argument decides whether an unregistered option such as -user is
 * accepted.
 */
package oracle.hadoop.loader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import oracle.hadoop.loader.OraLoaderException;

import org.junit.Test;

public class CmdLineParserTest
{
  /**
   * A new parser on every call, so no parsed values carry over between tests.
   */
  private static CmdLineParser parser()
  {
    CmdLineParser p = new CmdLineParser();
    p.addOption(new CmdLineOption("-table", true, "table"));
    p.addOption(new CmdLineOption("-output", true, "output"));
    return p;
  }

  @Test
  public void unregisteredOptionIsRead() throws Exception
  {
    CmdLineParser p = parser();
    // -user is not registered, yet it is read because the second argument is true.
    p.parse(new String[] {"-table", "SCOTT.EMP", "-user", "SCOTT", "-output", "emp.xml"}, true);
    assertEquals("SCOTT.EMP", p.getOptionValue("-table"));
    assertEquals("SCOTT", p.getOptionValue("-user"));
    // An option that was never given reads as null.
    assertEquals(null, p.getOptionValue("-connection_url"));
  }

  @Test
  public void missingRequiredOptionRefused()
  {
    try
    {
      parser().parse(new String[] {"-table", "SCOTT.EMP"}, true);
      fail();
    }
    catch (OraLoaderException e)
    {
      // The error is classed as a configuration error and names the missing option.
      assertEquals(OraLoaderException.CODE.OLH_CONFIG, e.getCode());
      assertTrue(e.getMessage(), e.getMessage().contains("-output"));
    }
  }

  @Test
  public void optionWithoutValueRefused()
  {
    try
    {
      // -table comes last, with nothing after it to take as its value.
      parser().parse(new String[] {"-output", "emp.xml", "-table"}, true);
      fail();
    }
    catch (OraLoaderException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("-table"));
    }
  }

  @Test
  public void unknownOptionRefusedWhenNotAllowed()
  {
    try
    {
      // The same unregistered -user, now refused because the second argument is false.
      parser().parse(new String[] {"-table", "T", "-output", "o", "-user", "U"}, false);
      fail();
    }
    catch (OraLoaderException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("-user"));
    }
  }
}
