package oracle.hadoop.loader.database;

/**
 * The FieldDescriptor class encapsulates the attributes of an input field.
 * The attributes control the treatment of raw input data.
 */
class FieldDescriptor implements Cloneable
{
  /**
   * Defines the action for an input value that is too long for a column.
   */
  enum OverflowAction 
  { 
    truncate,    // shorten the value to fit the column
    error        // report an error 
  }

  /**
   * Defines the action for an input value that cannot be
   * used with the column. For example, a Number column 
   * containing text.
   */
  enum ErrorAction 
  { 
    reject,       // report an error  
    setnull,      // insert a null value     
    replace       // use the replacement value instead of the input value
  }
  
  /**
   * Defines the date format in an input value.
   * For fields whose datePattern attribute is not specified, the
   * enum defines the input format of date and timestamp fields.
   */
  enum DateFormat 
  { 
    xmlschema,   // format is compatible with XMLSchema specification
    jdbc,        // format is compatible with JDBC specification
    java         // format is compatible with Java SimpleDateFormat
  }

  private static final OverflowAction DEFAULT_OVERFLOW_ACTION =
    OverflowAction.error;
  private static final ErrorAction DEFAULT_ERROR_ACTION =
    ErrorAction.reject;
  
  private String name;
  private String datePattern;             // date-pattern
  private DateFormat dateFormat;
  private boolean trim;
  private OverflowAction overflowAction;
  private ErrorAction errorAction;
  private String replaceValue;            // value to substitute for error
    
  FieldDescriptor(String name)
  {
    this.name = name;
    this.datePattern = null;
    this.trim = true;
    this.overflowAction = DEFAULT_OVERFLOW_ACTION;
    this.errorAction = DEFAULT_ERROR_ACTION;
    this.replaceValue = null;
  } 
    
  String getName()
  {
    return this.name;
  }

  String getDatePattern()
  {
    return this.datePattern;
  }
  
  DateFormat getDateFormat()
  {
    return this.dateFormat;
  }
  
  boolean getTrimInput()
  {
    return this.trim;
  }

  OverflowAction getOverflowAction()
  {
    return this.overflowAction;
  }

  ErrorAction getErrorAction()
  {
    return this.errorAction;
  }

  String getReplaceValue()
  {
    return this.replaceValue;
  }

  void setName(String name)
  {
    this.name = name;
  }
  
  void setDatePattern(String pat)
  {
    this.datePattern = pat;
  }

  void setDateFormat(DateFormat format)
  {
    this.dateFormat = format;
  }
  
  void setTrim(boolean trim)
  {
    this.trim = trim;
  }

  void setErrorAction(ErrorAction action,
                      String replaceValue)
  {
    this.errorAction = action;
    if (ErrorAction.replace == action)
    {
      this.replaceValue = replaceValue;
    }
    else this.replaceValue = null;
  }
  
  void setOverflowAction(OverflowAction action)
  {
    this.overflowAction = action;
  }

  @Override
  public FieldDescriptor clone()
  {
    FieldDescriptor ret = new FieldDescriptor(name);
    ret.datePattern = datePattern;
    ret.dateFormat = dateFormat;
    ret.trim = trim;
    ret.overflowAction = overflowAction;
    ret.errorAction = errorAction;
    ret.replaceValue = replaceValue;
    return ret;
  }
}
