package oracle.hadoop.loader.database;

import java.util.List;

/**
 * Abstract representation of a record in an intermediate format.
 *
 * The generic "get(int)" and "get(fieldName)" allow fields to be looked up
 * either by their index in the registered list or by their name.
 */
public abstract class AbstractInputRecord
{
    /** Array of names of fields in the input record. */
    protected final String[] registeredFieldNames;

    /**
     * Default contructo for <code>AbstractInputRecord</code>.
     *
     * <p>
     * If no field names are registered, the underlying input source must have a way to
     * provide the required field (a.k.a. input) index.
     * </p>
     */
    protected AbstractInputRecord()
    {
        // Delegates with a null array, so get(int) on a record built this way always throws
        // UnsupportedOperationException.
        this(null);
    }

    /**
     * Constructor for <code>AbstractInputRecord</code>.
     *
     * <p>
     * If the list is empty, the underlying input source must have a way to
     * provide the required field (a.k.a. input) index.
     * </p>
     *
     * @param    fieldNames    array of names of fields in the input source
     */
    protected AbstractInputRecord(String[] fieldNames)
    {
        // The array is cloned so later changes to the caller's array cannot alter the registered
        // names; null stays null rather than becoming empty.
        registeredFieldNames = null == fieldNames ? null : fieldNames.clone();
    }

    //============================================================
    // Basic API methods for the general public.
    //============================================================

    /**
     * Lookup the field value by the field's index in the registered list.
     *
     * @param    index  the index of the field whose value is returned
     *
     * @return    the value of the field, or <code>null</code> if there is no value
     *
     * @throws    InputFieldException  if field cannot be parsed
     */
    public InputField get(int index) throws InputFieldException
    {
        // Index lookup needs a registered name list; without it there is no way to map an index to
        // a name.
        if (null == registeredFieldNames) {
            throw new UnsupportedOperationException("no fields have been registered");
        }
        // An index outside the registered array throws ArrayIndexOutOfBoundsException; the name is
        // then resolved by the subclass.
        return get(registeredFieldNames[index]);
    }

    /**
     * Lookup the field value by name.
     *
     * <p>
     * If the field is not registered, the underlying input source may not have
     * a way to provide the field value by name.
     * </p>
     *
     * @param    fieldName    the name of the field whose value is returned
     *
     * @return    the value of the field, or <code>null</code> if there is no value
     *
     * @throws    InputFieldException  if field cannot be parsed
     */
    public abstract InputField get(String fieldName)
        throws InputFieldException;

    /**
     * Return true if fields names are case sensitive.  Otherwise return false.
     *
     * @return    true if fields names are case sensitive.
     */
    public abstract boolean fieldNamesAreCaseSensitive();

    /**
     * Get list of the registered and available fields.
     *
     * <p>
     * This list may or may not contain all the fields in the intermediate format.
     * In cases of more lenient input sources, the available fields will be a superset
     * of the registered fields.
     * </p>
     *
     * <p>
     * This list may or may not be pre-populated from the very beginning.
     * In cases of a lenient input sources, the list of available fields may be
     * incremental and may only be accumulated after the intermediate source has
     * been traversed by the client.
     * </p>
     *
     * @return    the list of available fields
     */
    public abstract List<String> getAvailableFieldNames();

}
