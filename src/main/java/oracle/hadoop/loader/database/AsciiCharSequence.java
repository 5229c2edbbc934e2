/*
 * Presents a slice of a byte array as a read-only CharSequence, mapping each byte straight to a
 * char and rejecting bytes above 0x7F. The constructors check the slice bounds once and keep the
 * array by reference. subSequence returns a new view over the same array, so changes to the array
 * show through every view. Bytes are only checked when read, so charAt, toString and toCharArray
 * can throw AsciiException, and equals goes through toString when the other side is a different
 * CharSequence type. The hash is taken from the raw bytes on first use and cached.
 */
package oracle.hadoop.loader.database;

import java.util.Arrays;

public class AsciiCharSequence
    implements CharSequence
{
    /** The underlying byte array. */
    private final byte[] ascii;
    /** The zero based index where the sequence starts within the array. */
    private final int start;
    /** The length of the sequence. */
    private final int length;
    /** Hash code - lazy evaluation (only if hashCode requested) */
    private int hash = 0;

    /**
     * Unchecked, so it can be thrown from the CharSequence methods, whose signatures declare no
     * checked exceptions.
     */
    public static class AsciiException
        extends RuntimeException
    {
        private static final long serialVersionUID = 9201401084982551004L;

        public AsciiException()
        {
            super();
        }

        public AsciiException(String message)
        {
            super(message);
        }

        /**
         * Construct an AsciiException with an invalid ascii value in the
         * message.
         *
         * @param   ascii   invalid ascii
         * @return  an <code>AsciiException</code>
         */
        public static AsciiException invalidChar(int ascii)
        {
            // The value arrives as a signed byte, so byte 0xC3 yields the message "invalid ASCII
            // -61".
            return new AsciiException("invalid ASCII " + ascii);
        }
    }

    public AsciiCharSequence(byte[] ascii)
    {
        // A null array passes length 0, so the three-argument constructor raises its own
        // NullPointerException rather than this expression failing.
        this(ascii, 0, ((null == ascii) ? 0 : ascii.length));
    }

    public AsciiCharSequence(byte[] ascii, int start)
    {
        // The length runs to the end of the array; a start past the array length makes it
        // negative, which the checks below reject.
        this(ascii, start, ((null == ascii) ? 0 : (ascii.length - start)));
    }

    public AsciiCharSequence(byte[] ascii, int start, int length)
    {
        if(null == ascii){
            throw new NullPointerException("ascii is null");
        }
        if(0 > start){
            throw new StringIndexOutOfBoundsException(start);
        }
        if(0 > length){
            throw new StringIndexOutOfBoundsException(length);
            }
        // The slice must end inside the array; for example, start 3 with length 5 needs at least 8
        // bytes.
        if((start + length) > ascii.length){
            throw new StringIndexOutOfBoundsException(start+length);
        }
        // The array is stored as given, not copied.
        this.ascii = ascii;
        this.start = start;
        this.length = length;
    }

    @Override
    public int length()
    {
        return length;
    }

    @Override
    public char charAt(int index) throws AsciiException
    {
        // Java bytes are signed, so 0x80 to 0xFF arrive negative; 0x41 maps to 'A', while 0xC3
        // reads as -61 and is rejected.
        byte afterSign = ascii[start + index];
        if (0 > afterSign) {
            throw AsciiException.invalidChar((int)afterSign);
        }
        return (char)afterSign;
    }

    @Override
    public CharSequence subSequence(int begin, int end)
    {
        if(0 > begin){
            throw new StringIndexOutOfBoundsException(begin);
        }
        if(end > length){
            throw new StringIndexOutOfBoundsException(end);
        }
        // A new view that shares the array: with start 2, subSequence(1, 4) gives start 3 and
        // length 3.
        return new AsciiCharSequence(ascii, start + begin, end - begin);
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) {
            return true;
        }
        if (null == other) {
            return false;
        }
        if (!(other instanceof CharSequence)) {
            return false;
        }
        if (!(other instanceof AsciiCharSequence)) {
            // Other CharSequence types are compared by text, which decodes this sequence and so
            // throws AsciiException if it holds a non-ASCII byte.
            return toString().contentEquals((CharSequence)other);
        }
        AsciiCharSequence acs = (AsciiCharSequence)other;
        if (length != acs.length) {
            return false;
        }
        // Two AsciiCharSequence values are compared byte by byte, so no byte is checked for
        // validity on this path.
        for (int I = 0; I < length; I++) {
            if (ascii[start + I] != acs.ascii[acs.start + I]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // A hash of 0 counts as not yet computed, so an empty sequence always returns 0, and a
        // range whose hash is 0 is recomputed on every call.
        if ((0 == hash) && (0 < length)) {
            // When the view covers the whole array, the range copy is skipped.
            if ((0 == start) && (ascii.length == length)) {
                hash = Arrays.hashCode(ascii);
            }
            else {
                byte[] range = Arrays.copyOfRange(ascii, start, (start + length));
                hash = Arrays.hashCode(range);
            }
        }
        return hash;
    }

    @Override
    public String toString() throws AsciiException
    {
        return new String(toCharArray());
    }

    public char[] toCharArray() throws AsciiException
    {
        char[] chars = new char[length];
        // Each byte goes through charAt, so the first non-ASCII byte aborts the whole conversion.
        for (int I = 0; I < length; I++) {
            chars[I] = charAt(I);
        }
        return chars;
    }

}
