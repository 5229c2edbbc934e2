package oracle.hadoop.loader;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.messages.OraLoaderMessage.MSG;

/**
 * OraLoaderException indicates conditions that an application
 * would want to catch.
 */
public final class OraLoaderException extends Exception
{
  /**
   * This code classifies the failure, separately from the message text; callers can branch on it
   * through getCode.
   */
  public enum CODE
  {
    OLH_CONFIG,
    TABLE_CONFIG,
    HADOOP_CONFIG,
    IO_ERROR,
    GENERIC,
    INTERNAL,
    PART_KEY_NOT_FOUND,
    PART_MAX_PARTITION_EXCEEDED,
    PART_TOTAL_SUBPART_EXCEEDS_MAX,
    PART_ERROR,
    CONFIG, 
    ILLEGAL_ARGUMENT, 
    ILLEGAL_STATE,
    OCI_ERROR, 
    JDBC_ERROR,          
    PARSE_ERROR, 
    PARSE_ERROR_CONSTRAINT,
    PARSE_ERROR_UNSUPPORTED_TYPE,
    INVALID_PARTITION_FILE,
  }

  private final CODE code;
  /**
   * Nothing shown in this class reads or writes this field.
   */
  private static OraLoaderMessage s_message;

  /**
   * Creates an OraLoaderException
   * @param code Error code
   * @param m Message to identify the problem.
   * @param args Message parameters
   */
  public OraLoaderException(CODE code,MSG m, Object ... args)
  {
    // The message is resolved from its catalog entry when the exception is built, with args
    // filling in its parameters.
    super(OraLoaderMessage.getString(m, args));
    this.code = code;
  }

  /**
   * Creates an OraLoaderException
   * @param code Error code
   * @param t Base exception.
   * @param m Message to identify the problem.
   * @param args Message parameters
   */
  public OraLoaderException(CODE code, Throwable t,MSG m, Object ... args)
  {
    super(OraLoaderMessage.getString(m, args), t);
    this.code = code;
  }


  /**
   * Retrieve the error code associated with the exception.
   * @return The error code
   */
  public CODE getCode()
  {
    return code;
  }


  /**
   * Creates an OraLoaderException
   * @param code Error code
   * @param t Base exception.
   * @deprecated 
   */
  @Deprecated
  public OraLoaderException(CODE code, Throwable t)
  {
    super(t);
    this.code = code;
  }

  /**
   * Creates an OraLoaderException
   * @param code Error code
   * @param message Message to identify the problem.
   * @param t Base exception.
   * @deprecated 
   */
  @Deprecated
  public OraLoaderException(CODE code, String message, Throwable t)
  {
    super(message, t);
    this.code = code;
  }

  /**
   * Initializes a new instance of the OraLoaderException class. 
   * @param code Error code
   * @param m Message to identify the problem.
   * @deprecated 
   */
  @Deprecated
  public OraLoaderException(CODE code, String  m)
  {
    super(m);
    this.code = code;
  }

  /**
   * Initializes a new instance of the OraLoaderException class.
   * @param code Error code
   * @deprecated 
   */
  @Deprecated
  public OraLoaderException(CODE code)
  {
    // This constructor leaves the message and cause null; only the code is kept.
    this.code = code;
  }
}
