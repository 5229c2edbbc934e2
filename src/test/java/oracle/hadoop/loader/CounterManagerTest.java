/*
 * Runs CounterManager.main with System.out redirected into a buffer and checks the printed lines:
 * fourteen of them, two known entries, and a display name on every line that differs from the bare
 * counter name.
 */
package oracle.hadoop.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The CounterManager program prints every group and counter with its display name. */
public class CounterManagerTest
{
  @Test
  public void printsEveryCounterWithItsDisplayName() throws Exception
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // The autoflush UTF-8 stream ensures everything printed reaches buf before it is decoded
    // below.
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try
    {
      CounterManager.main(new String[0]);
    }
    finally
    {
      // Restored in finally so a failing main cannot leave later tests writing into the buffer.
      System.setOut(out);
    }
    List<String> lines = Arrays.asList(new String(buf.toByteArray(), StandardCharsets.UTF_8).split("\n"));
    // split drops the trailing empty string after a final newline, so exactly 14 printed lines are
    // expected.
    assertEquals(4 + 10, lines.size());
    assertTrue(lines.toString(), lines.contains("INPUT_ERROR = Input Errors"));
    assertTrue(lines.toString(), lines.contains("INPUT_ERROR.PARSE_ERROR = Records with parse errors"));
    // Takes the text from after the last '.' up to the first space. For "INPUT_ERROR.PARSE_ERROR =
    // Records with parse errors" that is "PARSE_ERROR". For a group line with no dot, lastIndexOf
    // gives -1, so the text starts at 0 and is "INPUT_ERROR". No line may end with " = " followed
    // by that name.
    for (String line : lines)
      assertTrue(line, !line.endsWith(" = " + line.substring(line.lastIndexOf('.') + 1, line.indexOf(' '))));
  }
}
