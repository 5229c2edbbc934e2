package oracle.hadoop.loader.lib.input;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.hadoop.loader.messages.OraLoaderMessage;

/**
 * This class uses Java matches() semantics.  For each record,
 * the regular expression must match the entire record.  Each capturing
 * group generates a token.
 */
public class RegexParser implements TextParser {

  /**
   * A compiled Pattern can be shared, and each call to getTokenList makes its own Matcher.
   */
  private final Pattern pattern;

  /**
   * Create a parser instance from a regular expression string.
   * @param regex String of regular expression
   * @param flags Compile time flags (see {@code java.util.regex.Pattern})
   * @throws PatternSyntaxException if the expression is invalid
   */
  public RegexParser(String regex, int flags)
                                       throws PatternSyntaxException {
    this( Pattern.compile(regex, flags ));
  }

  /**
   * Create a parser instance from a compiled pattern
   * @param pattern Compiled regular expression.
   */
  public RegexParser(Pattern pattern){
    this.pattern = pattern;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public List<String> getTokenList( final CharSequence  cs)
    throws ParseException
  {
    List<String> tokenList;

    // The expression must match the entire string
    Matcher matcher = pattern.matcher(cs);
    // matches() needs the whole record to match, so a record with extra text before or after the
    // pattern is rejected. The error offset is always 0.
    if ( !matcher.matches())
      throw new ParseException(
                  OraLoaderMessage.getString(OraLoaderMessage.MSG.PARSER_ERROR_PATTERN_DOES_NOT_MATCH),
                  0 );
    // Group 0 is the whole match and is skipped. A pattern with no capturing groups gives an empty
    // list. A group that took no part in the match adds a null token.
    int groups = matcher.groupCount();
    tokenList = new ArrayList<String>(groups);
    for ( int groupNumber = 1; groupNumber <= groups; groupNumber++ )
          tokenList.add(matcher.group(groupNumber));

    return tokenList;
  }


}
