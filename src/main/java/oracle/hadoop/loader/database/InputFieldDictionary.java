package oracle.hadoop.loader.database;

/**
 * InputFieldDictionary provides fast lookup of {@link InputField} instances associated
 * with a particular index.
 */
public class InputFieldDictionary
{
  /**
   * Slots stay null until setInputField fills them; an index outside 0..size-1 throws
   * ArrayIndexOutOfBoundsException.
   */
  final InputField[] inputFields;

  public InputFieldDictionary(int size)
  {
    inputFields = new InputField[size];
  }

  /**
   * Store a copy of the {@link InputField} at index i.
   *
   * @param i the index associated with the {@link InputField} to store
   * @param field the {@link InputField} to store
   */
  public void setInputField(int i, InputField field)
  {
    // Copying keeps the caller's field, which may be reused for the next record, separate from the
    // stored one.
    InputField newElem = new InputField();
    newElem.set(field);

    // Allocate a new dictionary entry for the stored field
    newElem.enableDictionary();
    inputFields[i] = newElem;
  }

  /**
   * Determine if an {@link InputField} has been stored in the
   * {@link InputFieldDictionary} at position i.
   *
   * @param i the index to test
   * @return true if a {@link InputField} is stored at position i,
   *         otherwise false.
   */
  public boolean isInputFieldSet(int i)
  {
    return null != inputFields[i];
  }

  /**
   * Look-up the {@link InputField} for index i.  If a reuse is provided, it will
   * be modified/set and returned, otherwise a new {@link InputField} will be
   * created and set to the {@link InputField} found for index i.
   *
   * @param i the index to lookup
   * @param reuse a {@link InputField} to reuse
   * @return the {@link InputField} for index i
   */
  public InputField getInputField(int i, InputField reuse)
  {
    // An empty slot is an error rather than a null result, so callers check isInputFieldSet first.
    InputField field = inputFields[i];
    if (null == field)
    {
      throw new IllegalStateException("no InputField set at position " + i);
    }

    if (null == reuse)
    {
      reuse = new InputField();
    }

    // The caller's field then shares the stored entry, so bytes it caches are seen by later
    // lookups.
    reuse.set(field);
    return reuse;
  }

  static class Entry
  {
    private byte[] oraBytes;
    /**
     * A separate flag lets a cached null count as set, which a null check on oraBytes could not
     * show.
     */
    private boolean isOraBytesSet = false;

    void setOraBytes(byte[] ora)
    {
      // The clone stops later writes to the caller's array from changing the cached bytes.
      oraBytes = null == ora ? null : ora.clone();
      isOraBytesSet = true;
    }

    byte[] getOraBytes()
    {
      return oraBytes;
    }

    boolean hasOraBytes()
    {
      return isOraBytesSet;
    }
  }

}
