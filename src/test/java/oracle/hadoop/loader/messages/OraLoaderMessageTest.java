package oracle.hadoop.loader.messages;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Every message key has a text, so no error loses its details to the not-found fallback.
 */
public class OraLoaderMessageTest
{
  @Test
  public void everyMessageHasAText()
  {
    for (OraLoaderMessage.MSG msg : OraLoaderMessage.MSG.values())
      assertFalse(msg.toString(),
                  OraLoaderMessage.getString(msg, "x").startsWith("error message not found"));
  }
}
