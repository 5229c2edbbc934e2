package oracle.hadoop.loader.lib.input;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import oracle.hadoop.loader.messages.OraLoaderMessage;

/**
 * Line-oriented parsing of character-delimited files.
 * <p>This implementation of Parser handles line-oriented parsing of
 * char-delimited files. It does not support newlines in fields.</p>
 * <p>A terminator is an unprotected character indicating the end of a field.
 * A terminator may be positioned in the middle of the line. White space
 * is allowed before the field enclosure start delimiter, however the white
 * space is discarded.</p>
 * <p>Only white space is accepted between a closing enclosure delimiter and the
 * next terminator. Errors are reported by throwing ParseException.</p>
 */
public class CharDelimitedTextParser implements TextParser {

    private final char terminator;

    private final Character initialEnclosureDelimiter;
    private final Character trailingEnclosureDelimiter;

    public CharDelimitedTextParser(char terminator) {
        this.terminator = terminator;
        this.initialEnclosureDelimiter = null;
        this.trailingEnclosureDelimiter = null;
    }

    public CharDelimitedTextParser(char terminator,
                                   char initialEnclosureDelimiter,
                                   char trailingEnclosureDelimiter) {
        this.terminator = terminator;
        this.initialEnclosureDelimiter = initialEnclosureDelimiter;
        this.trailingEnclosureDelimiter = trailingEnclosureDelimiter;

        // The enclosure delimiters must not equal the terminator or be whitespace. Otherwise a
        // character could both open a field and end it, or be skipped as leading space before an
        // enclosure.
        if (terminator == initialEnclosureDelimiter ||
            terminator == trailingEnclosureDelimiter ||
            Character.isWhitespace(initialEnclosureDelimiter) ||
            Character.isWhitespace(trailingEnclosureDelimiter)) {
            throw new IllegalArgumentException(
                OraLoaderMessage.getString(OraLoaderMessage.MSG.PARSER_SETUP_ERROR));
        }
    }

    // Deterministic parsing automat has 6 states:
    private enum State {
        LOOKING_FOR_FIRST_NON_WHITESPACE,
        ENCLOSED_STRING_STARTED,
        TDELIMITER_INSIDE_ENCLOSED_STRING,
        WAITING_4_TERMINATOR_AFTER_ENCLOSED_STRING, // with trailing Delimiter
        UNDELIMITED_STRING_STARTED,
        LINE_ALREADY_OVER // parser does NOT accept more characters for this line
    };

    /**
     * Splits line into tokens.
     * @param line String presented as a sequence of char suitable for char-delimited parsing
     * @return list of all parsed tokens
     * @throws ParseException if the line is not well formed
     */
    @Override
    public List<String> getTokenList(CharSequence line) throws ParseException {
        // A null line is parsed like an empty one and yields a single null token.
        if (line == null)
            line = "";

        final List<String> tokens = new LinkedList<String>();

        State currentState = State.LOOKING_FOR_FIRST_NON_WHITESPACE;
        final StringBuilder sbBuffer = new StringBuilder();

        // main parsing loop
        for (int index = 0, iLength = line.length(); index < iLength; index++) {
            final char currentChar = line.charAt(index);
            currentState = parse(currentChar, currentState, sbBuffer, tokens, index);
        }

        // finish the line with an end-of-line char so the last token is stored;
        // an enclosure still open at this point is reported as a parse error
        final char SEOF = '\n';
        // The end-of-line char always flushes the token being built. In the unfinished-enclosure
        // state it raises a ParseException at index line.length().
        currentState = parse (SEOF, currentState, sbBuffer, tokens, line.length());

        return tokens;
    }

    /**************************** HELPER-FUNCTIONS FOR PARSER AUTOMATON ********************/

    // finish and store ENCLOSED token
    protected void addEnclosedToken(StringBuilder sbBuffer, List<String> tokens) {
        addUnenclosedToken(sbBuffer, tokens);       // by default same processing
    }

    // finish and store UN-ENCLOSED token; an empty token is stored as null
    protected void addUnenclosedToken(StringBuilder sbBuffer, List<String> tokens) {
        // An empty field becomes null, not "". For example, with terminator ',' the line "a,,b"
        // gives [a, null, b] and "a," gives [a, null].
        if (sbBuffer.length() == 0)
            tokens.add(null);
        else
            tokens.add(sbBuffer.toString());            // token is composed and finished
        sbBuffer.setLength(0);
    }

    protected boolean isWhiteSpace(char currentChar) {
        // When the terminator is itself whitespace, such as a tab, it still acts as a terminator
        // rather than being skipped.
        return (Character.isWhitespace(currentChar) && !isTerminator(currentChar));
    }

    protected boolean isTerminator(char currentChar) {
        return (currentChar == terminator);
    }

    protected boolean isInitialDelimiter(char currentChar) {
        return (initialEnclosureDelimiter!= null && currentChar == initialEnclosureDelimiter);
    }

    protected boolean isTrailingDelimiter(char currentChar) {
        return (trailingEnclosureDelimiter != null && currentChar == trailingEnclosureDelimiter);
    }

    protected boolean isEndOfLine(char currentChar) {
        return (currentChar == '\n');
    }

    /************** PARSING AUTOMATON: PARSING IS INCREMENTAL ***********************/

    private State parse(char currentChar, State currentState, StringBuilder sbBuffer, List<String> tokens, int index) throws ParseException {
        // a state may hand the current char on to the next state;
        // skipByDefault ends the loop once the char has been consumed
        boolean skipByDefault=false;
        while(true) {
            // this line controls the way this loop is terminated
            if(skipByDefault) return currentState;
            // process constant char thru automate
            switch (currentState) {
                // The end-of-line char is fed only once per line, so reaching this state with
                // another char means a state transition went wrong.
                case LINE_ALREADY_OVER:
                    // no char may follow the end of line
                    throw new ParseException(OraLoaderMessage.getString(OraLoaderMessage.MSG.INTERNAL_ERROR, "This line was fully processed already."), index);

                case LOOKING_FOR_FIRST_NON_WHITESPACE:              // wait first non-whitespace char outside quotes
                    if (isEndOfLine(currentChar)) {
                        // end of line, no token found at all -> complete field with NULL
                        addUnenclosedToken(sbBuffer, tokens);
                        currentState = State.LINE_ALREADY_OVER;
                        skipByDefault=true;
                    } else if(isWhiteSpace(currentChar)){
                        // white space char
                        // do nothing, skip and continue waiting
                        currentState = State.LOOKING_FOR_FIRST_NON_WHITESPACE;
                        skipByDefault=true;
                    } else if(isTerminator(currentChar)){
                        // empty token was finished by terminator
                        addUnenclosedToken(sbBuffer, tokens);
                        currentState = State.LOOKING_FOR_FIRST_NON_WHITESPACE;
                        skipByDefault=true;
                    } else if(isInitialDelimiter(currentChar)){
                        // this char commands switching to quoted-string state
                        // store nothing in token (quotes are ignored)
                        currentState = State.ENCLOSED_STRING_STARTED;
                        skipByDefault=true;
                    } else {
                        // this is start of non-delimited token
                        sbBuffer.append(currentChar);
                        // Once an unenclosed field has started, whitespace and enclosure chars are
                        // kept as data. For example, "a b" stays "a b", and trailing spaces are
                        // not trimmed.
                        currentState = State.UNDELIMITED_STRING_STARTED;
                        skipByDefault=true;
                    }
                    break;

                // A trailing delimiter inside an enclosure is ambiguous until the next char is
                // seen. For example, with '"' the text "a""b" yields a"b, while "a" followed by a
                // comma closes the field.
                case TDELIMITER_INSIDE_ENCLOSED_STRING:             // waiting for next after possible trailing delimiter
                    if (isTrailingDelimiter(currentChar)) {
                        // this is double trailing delimiter- it means that inside quoted string there is single delimiter - returning it to the token (reduction of double 2 single)
                        sbBuffer.append(currentChar);
                        currentState = State.ENCLOSED_STRING_STARTED;
                        skipByDefault=true;
                    } else {
                        // the enclosed token has ended before, finish token
                        addEnclosedToken(sbBuffer,tokens);
                        // the current char is then handled by the waiting state
                        currentState = State.WAITING_4_TERMINATOR_AFTER_ENCLOSED_STRING;
                        // The char after the closing delimiter is not consumed here. The loop
                        // hands it to the waiting state, which accepts a terminator, end of line
                        // or whitespace.
                        skipByDefault=false;
                    }
                    break;

                case ENCLOSED_STRING_STARTED:
                    if (isTrailingDelimiter(currentChar)) {
                        currentState = State.TDELIMITER_INSIDE_ENCLOSED_STRING;
                        skipByDefault=true;
                    } else if (isEndOfLine(currentChar)) {               // LINE end inside quotation- incorrect quoting is detected and reported
                        throw new ParseException(
                        		OraLoaderMessage.getString(OraLoaderMessage.MSG.PARSER_ERROR_UNFINISHED_ENCLOSURE) ,index);
                    } else {
                        // static string continued: any char inside static string is copied to token as is
                        sbBuffer.append(currentChar);
                        // stay on same state
                        currentState = State.ENCLOSED_STRING_STARTED;
                        skipByDefault=true;
                    }
                    break;

                case UNDELIMITED_STRING_STARTED:                        // continuing un-delimited token which cannot be closed by whitespace
                    if (isTerminator(currentChar)) {
                        // un-delimited token finished by TERMINATOR
                        addUnenclosedToken(sbBuffer, tokens);
                        currentState = State.LOOKING_FOR_FIRST_NON_WHITESPACE;
                        skipByDefault=true;
                    } else if (isEndOfLine(currentChar)) {
                        // un-delimited token finished by END-OF LINE
                        addUnenclosedToken(sbBuffer, tokens);
                        currentState = State.LINE_ALREADY_OVER;
                        skipByDefault=true;
                    } else {
                        // simply continue building UN-delimited token
                        sbBuffer.append(currentChar);
                        // stay on the same state
                        currentState = State.UNDELIMITED_STRING_STARTED;
                        skipByDefault=true;
                    }
                    break;

                case WAITING_4_TERMINATOR_AFTER_ENCLOSED_STRING:
                    if(isTerminator(currentChar)) {
                        // recognized terminator: wait for another token; TERMINATOR is NOT copied
                        currentState = State.LOOKING_FOR_FIRST_NON_WHITESPACE;
                        skipByDefault=true;
                        break;
                    }
                    // The enclosed token was already added when the enclosure closed, so end of
                    // line adds nothing more. "\"x\"" gives one token, not two.
                    if (isEndOfLine(currentChar)) {
                        // the enclosed token was already stored, the line is finished
                        currentState = State.LINE_ALREADY_OVER;
                        skipByDefault=true;
                        break;
                    }
                    if (isWhiteSpace(currentChar) ) {
                        // do nothing and wait for terminator
                        currentState = State.WAITING_4_TERMINATOR_AFTER_ENCLOSED_STRING;
                        skipByDefault=true;
                        break;
                    }

                    // any other char after the closing enclosure is invalid
                    throw new ParseException(
                    		OraLoaderMessage.getString(OraLoaderMessage.MSG.PARSER_ERROR_BAD_CHAR_OUTSIDE_ENCLOSURE, currentChar),
                            index);
                default:
                    throw new ParseException(OraLoaderMessage.getString(OraLoaderMessage.MSG.INTERNAL_ERROR, "Invalid text parser state: "+currentState), index);
            }
        }
    }


}
