package oracle.hadoop.loader.lib.input;

import java.text.ParseException;
import java.util.List;

/**
 * An interface for parsing text that has a notion of record internally.
 */
public interface TextParser {
  /**
   * Parse input text into tokens.
   *
   * @param value text of record
   * @return list of tokens extracted by this parser.
   * @throws ParseException
   */
  List<String> getTokenList(CharSequence value)
  throws ParseException;

}
