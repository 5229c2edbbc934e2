/*
 * Describes fixed-size fields at set byte offsets inside a ByteBuffer and reads or writes typed
 * values there: unsigned integers of 1, 2, 4 and 8 bytes, zero-padded byte arrays, zero-padded
 * text in a given CharacterSet, 16-byte UUIDs, 7-byte dates and 2-byte character set ids. Each
 * field holds only its offset and length, so one instance can serve any number of buffers that
 * share a layout. Multi-byte values follow the buffer's own byte order. The integer accessors use
 * absolute access and leave the buffer position alone, while the array methods and the UUID and
 * date writers move the position to the field and past what they touch.
 */
package oracle.hadoop.loader.lib;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.UUID;

import oracle.hadoop.utils.DBUtils;
import oracle.sql.CharacterSet;

/**
 * ByteBuffer field handler.
 */
public class ByteBufferField   {
  /**
   * Byte index where the field starts; it and length are fixed for the field's lifetime.
   */
  final int offset;
  final int length;

  /**
   * Rejects a negative offset or a length of zero or less with IllegalArgumentException; whether
   * the field fits a given buffer is left to the buffer's own bounds checks at access time.
   */
  public ByteBufferField(int offset,int length) {
    if (offset < 0 || length <= 0)
      throw new IllegalArgumentException();
    this.offset = offset;
    this.length = length;
  }

  public int getOffset() {
    return offset;
  }
  public int getLength() {
    return length;
  }
  /**
   * Exclusive end index: a field at offset 10 with length 4 covers bytes 10 to 13 and returns 14.
   */
  public int getEnd() {
    return offset + length;
  }

  /** Unsigned 8-byte field */
  public static class Ub8 extends ByteBufferField {
    /**
     * The 64-bit pattern is stored and read as a Java long, so a value with the top bit set comes
     * back negative.
     */
    static private final int SIZE = 8;

    public Ub8(int offset) {
      super(offset,SIZE);
    }

    public void set(ByteBuffer buffer,long value) {
      buffer.putLong(offset, value);
    }

    public long get(ByteBuffer buffer) {
      return buffer.getLong(offset);
    }
  }

  /** Unsigned 4-byte field */
  public static class Ub4 extends ByteBufferField {
    static private final int SIZE = 4;
    static private final long MASK = 0xFFFFFFFFL;

    public Ub4(int offset) {
      super(offset,SIZE);
    }

    /**
     * Only the low 32 bits are kept, so 4294967296 is written as 0.
     */
    public void set(ByteBuffer buffer,long value) {
      buffer.putInt(offset, (int)value);
    }

    /**
     * Masking undoes sign extension: bytes FF FF FF FF read by getInt as -1 become 4294967295.
     */
    public long get(ByteBuffer buffer) {
      return buffer.getInt(offset) & MASK;
    }
  }

  /** Unsigned 2-byte field */
  public static class Ub2 extends ByteBufferField {
    static private final int SIZE = 2;
    static private final int MASK = 0xFFFF;

    public Ub2(int offset) {
      super(offset,SIZE);
    }

    /**
     * The int is cut to its low 16 bits, so 65535 stores FF FF and 65536 stores 0.
     */
    public void set(ByteBuffer buffer,int value) {
      buffer.putShort(offset, (short)value);
    }

    /**
     * Masking turns the signed short back into 0 to 65535, so FF FF gives 65535 rather than -1.
     */
    public int get(ByteBuffer buffer) {
      return buffer.getShort(offset) & MASK;
    }

    /**
     * Reads at the buffer's current position and advances it by 2, so repeated calls walk through
     * consecutive unsigned 2-byte values without a field instance.
     */
    public static int getNext(ByteBuffer buffer) {
      return buffer.getShort() & MASK;
    }
  }

  /** Unsigned 1-byte field */
  public static class Ub1 extends ByteBufferField {
    static private final int SIZE = 1;
    static private final short MASK = 0xFF;

    public Ub1(int offset) {
      super(offset,SIZE);
    }

    public void set(ByteBuffer buffer,byte v) {
      buffer.put(offset, v);
    }
    /**
     * Keeps only the low 8 bits of the short: 255 stores FF and 256 stores 00.
     */
    public void set(ByteBuffer buffer,short v) {
      buffer.put(offset, (byte)v);
    }

    /**
     * Signed view: byte F0 returns -16, while getUnsigned returns 240.
     */
    public byte getByte(ByteBuffer buffer) {
      return buffer.get(offset);
    }
    public short getUnsigned(ByteBuffer buffer) {
      return (short)(buffer.get(offset) & MASK);
    }

    /**
     * Relative read at the current position, advancing it by one byte.
     */
    public static short getNextUnsigned(ByteBuffer buffer) {
      return (short)(buffer.get() & MASK);
    }
  }

  /** N-byte field */
  public static class ByteArray extends ByteBufferField {
    public ByteArray(int offset,int length) {
      super(offset,length);
    }

    /**
     * Writes from offset and pads the rest of the field with zero bytes, so a shorter value leaves
     * no old data behind; the position ends at getEnd(). An array longer than the field is
     * rejected before anything is written.
     */
    public void set(ByteBuffer buffer,byte[] values) {
      final int len = values.length;
      if (len > length)
        throw new IndexOutOfBoundsException("Value larger than field size ");
      buffer.position(offset);
      buffer.put(values);
      for (int i=len; i<length; i++)
        buffer.put((byte)0);
    }

    public byte[] get(ByteBuffer buffer) {
      buffer.position(offset);
      byte[] b = new byte[length];
      buffer.get(b);
      return b;
    }

    /**
     * Writes value into every byte of the field, leaving the position at getEnd().
     */
    public void fill(ByteBuffer buffer, byte value) {
      buffer.position(offset);
      for (int i=0; i<length; i++)
        buffer.put(value);
    }

    /**
     * Compare array within buffer with the parameter
     * @param buffer
     * @param values
     * @return whether there is an exact match
     */
    public boolean equals(ByteBuffer buffer, byte[] values) {
      // Only values.length bytes from offset are compared, so an array matching a prefix of the
      // field returns true and an empty array always does; the position is left after the last
      // byte compared.
      buffer.position(offset);
      for (byte b : values)
        if (buffer.get() != b)
          return false;
      return true;
    }
  }

  /** Text field */
  public static class Oratext extends ByteBufferField {
    /**
     * Delegate that does the zero-padded write and, for buffers without an accessible array,
     * copies the field bytes out.
     */
    final ByteArray innerField;

    public Oratext(int offset,int length) {
      super(offset,length);
      innerField = new ByteArray(offset,length);
    }

    public void set(ByteBuffer buffer,String value,CharacterSet charset) {
      // The + 1 reserves at least one zero byte after the text, so a field of length 10 takes at
      // most 9 encoded bytes; the inner field zero-fills the rest.
      byte[] b = charset.convertWithReplacement(value);
      if (b.length + 1 > length)
        throw new IndexOutOfBoundsException("Value larger than field size ");
      innerField.set(buffer,b);
    }

    public String get(ByteBuffer buffer,CharacterSet charset) {
      byte[] a;
      int offset;
      // With a backing array the bytes are scanned in place from this.offset; otherwise the field
      // is copied out and scanned from index 0.
      if (buffer.hasArray()) {
        a = buffer.array();
        offset = this.offset;
      } else {
        a = innerField.get(buffer);
        offset = 0;
      }
      // length of the text up to the last non-zero byte
      int len = 0;
      // For field bytes x, y, 0, 0 the backward scan stops at y and len is 2; zero bytes before
      // the last non-zero byte are kept, and an all-zero field gives len 0 and an empty string.
      for (int i = offset + length - 1; i >= offset; --i)
        if (a[i] != 0) {
          len = i + 1 - offset;
          break;
        }
      return charset.toStringWithReplacement(a,offset,len);
    }
  }

  /** Global unique ID field */
  public static class GUID extends ByteBufferField {
    static private final int SIZE = 16;

    public GUID(int offset) {
      super(offset,SIZE);
    }

    /**
     * Writes the high 64 bits at offset and the low 64 bits at offset + 8, leaving the position at
     * offset + 16; get reads the two halves back in the same order.
     */
    public void set(ByteBuffer buffer,UUID guid) {
      buffer.position(offset);
      buffer.putLong(guid.getMostSignificantBits());
      buffer.putLong(guid.getLeastSignificantBits());
    }

    public UUID get(ByteBuffer buffer) {
      return new UUID(buffer.getLong(offset),buffer.getLong(offset + 8));
    }
  }

  /** OCI Date field */
  public static class OCIDate extends ByteBufferField {
    /**
     * Layout: 2-byte year, then one byte each for month 1 to 12, day, hour 0 to 23, minute and
     * second.
     */
    static private final int SIZE = 7;

    public OCIDate(int offset) {
      super(offset,SIZE);
    }

    public void set(ByteBuffer buffer,Calendar d) {
      buffer.position(offset);
      short year = (short)d.get(Calendar.YEAR);
      // Years from -4712 to 9999 are accepted; anything else throws RuntimeException naming the
      // date.
      if (year < -4712  || year > 9999)
        throw new RuntimeException("Year out of range for " + d.getTime());
      buffer.putShort(year);
      // Calendar.MONTH counts from 0, so January is stored as 1; get subtracts the 1 again.
      buffer.put((byte)(d.get(Calendar.MONTH)+1));
      buffer.put((byte)d.get(Calendar.DATE));
      buffer.put((byte)d.get(Calendar.HOUR_OF_DAY));
      buffer.put((byte)d.get(Calendar.MINUTE));
      buffer.put((byte)d.get(Calendar.SECOND));
    }

    public Calendar get(ByteBuffer buffer,Calendar d) {
      // All reads are absolute, so the buffer position is neither used nor changed.
      d.set(buffer.getShort(offset),buffer.get(offset + 2)-1,buffer.get(offset + 3),
            buffer.get(offset + 4),buffer.get(offset + 5), buffer.get(offset + 6));
      // Only the six fields above are set on the caller's Calendar; milliseconds and time zone
      // keep whatever d already held, and the same instance is returned.
      return d;
    }
  }

  /**
   * Stores a character set as its unsigned 2-byte Oracle id through an inner Ub2 field; get turns
   * the stored id back into a CharacterSet with DBUtils.makeCharacterSet.
   */
  public static class CharacterSetId extends ByteBufferField {
    final Ub2 innerField;
    public CharacterSetId(int offset) {
      super(offset,2);
      innerField = new Ub2(offset);
    }

    public int getId(ByteBuffer buffer) {
      return innerField.get(buffer);
    }

    public CharacterSet get(ByteBuffer buffer) {
      return DBUtils.makeCharacterSet(getId(buffer));
    }

    public void set(ByteBuffer buffer,CharacterSet charset) {
      innerField.set(buffer,charset.getOracleId());
    }
  }

}
