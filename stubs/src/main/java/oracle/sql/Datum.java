/*
 * Stand-in for the vendor JDBC driver's oracle.sql.Datum, written from the loader's callers: a
 * holder of a value's database internal bytes.
 */
package oracle.sql;

import java.util.Arrays;

public abstract class Datum
{
  private byte[] data;

  protected Datum()
  {
    this(new byte[0]);
  }

  /** Wraps the bytes without copying them. */
  protected Datum(byte[] bytes)
  {
    data = bytes;
  }

  /** The held bytes themselves, not a copy. */
  public byte[] shareBytes()
  {
    return data;
  }

  public void setShareBytes(byte[] bytes)
  {
    data = bytes;
  }

  /** A copy of the held bytes. */
  public byte[] getBytes()
  {
    return data == null ? null : data.clone();
  }

  public void setBytes(byte[] bytes)
  {
    data = bytes == null ? null : bytes.clone();
  }

  public long getLength()
  {
    return data == null ? 0 : data.length;
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj != null && obj.getClass() == getClass() &&
           Arrays.equals(data, ((Datum)obj).data);
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(data);
  }
}
