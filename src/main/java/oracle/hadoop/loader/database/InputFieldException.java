package oracle.hadoop.loader.database;

/**
 * InputFieldException is thrown when an InputField cannot be created from an object.
 */
public class InputFieldException extends Exception
{
  /**
   * Checked exception thrown when an InputField cannot take a value, such as an unsupported Java
   * type.
   */
  public InputFieldException()
  {
    super();
  }

  public InputFieldException(String message)
  {
    super(message);
  }

  public InputFieldException(Throwable cause)
  {
    super(cause);
  }

  public InputFieldException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
