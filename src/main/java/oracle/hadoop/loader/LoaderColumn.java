/*
 * Holds one mapping from an input field to a database column, with the field's format and the
 * overflow, error and replacement settings. The column name is the JAXB element text, and the
 * field and format are its "field" and "format" attributes. Each getter turns null into an empty
 * string, and equals and hashCode compare through those getters, so an unset setting and an empty
 * one count as the same.
 */
package oracle.hadoop.loader;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

import oracle.hadoop.utils.DBUtils;

public class LoaderColumn
{
  @XmlValue
  private String m_column = null;

  @XmlAttribute(name = "field")
  private String m_field = null;

  @XmlAttribute(name = "format")
  private String m_format = null;

  private String m_onOverflow = null;

  private String m_onError = null;

  private String m_replaceValue = null;

  public LoaderColumn()
  {
  }

  public LoaderColumn(String column)
  {
    m_column = column;
  }

  public LoaderColumn(String column, String field)
  {
    this(column);
    m_field = field;
  }

  public LoaderColumn(String column, String field, String format)
  {
    this(column, field);
    m_format = format;
  }

  public LoaderColumn(String column, String field, String format, String onOverflow,
                      String onError, String replaceValue)
  {
    this(column, field, format);
    m_onOverflow = onOverflow;
    m_onError = onError;
    m_replaceValue = replaceValue;
  }

  void print()
  {
    System.out.println("  LoaderColumn: ");
    System.out.println(" db col name: " + getDBColumnName());
    System.out.println(" input field: " + getInputFieldName());
    System.out.println(" input format: " + getInputFormat());
    System.out.println(" on overflow: " + getOnOverflow());
    System.out.println(" on error: " + getOnError());
    System.out.println(" replace val: " + getReplaceValue());
  }

  String getDBColumnName()
  {
    // Only the column name is trimmed, so surrounding blanks never affect matching by column,
    // while the other getters return their values unchanged.
    return m_column == null ? "" : m_column.trim();
  }

  String getInputFieldName()
  {
    return m_field == null ? "" : m_field;
  }

  String getInputFormat()
  {
    return m_format == null ? "" : m_format;
  }

  String getOnOverflow()
  {
    return m_onOverflow == null ? "" : m_onOverflow;
  }

  String getOnError()
  {
    return m_onError == null ? "" : m_onError;
  }

  String getReplaceValue()
  {
    return m_replaceValue == null ? "" : m_replaceValue;
  }

  /**
   * The exact-class test means an instance of a subclass never equals a LoaderColumn, even with
   * identical settings.
   */
  @Override
  public boolean equals(Object obj)
  {
    // self check
    if (this == obj)
      return true;
    // null check
    if (null == obj)
      return false;
    // type check and cast
    if (obj.getClass() != LoaderColumn.class)
      return false;

    // field comparison
    LoaderColumn other = (LoaderColumn)obj;
    // Column names are trimmed and passed through DBUtils.normalizeSQLName before comparing, while
    // the other settings must match exactly as stored, so field "a" and field "a " make two
    // mappings unequal.
    return (        DBUtils.normalizeSQLName(getDBColumnName()).equals(
                                             DBUtils.normalizeSQLName(other
                                                  .getDBColumnName())) &&
            getInputFieldName().equals(other.getInputFieldName()) &&
            getInputFormat().equals(other.getInputFormat()) &&
            getOnOverflow().equals(other.getOnOverflow()) &&
            getOnError().equals(other.getOnError()) &&
        getReplaceValue().equals(other.getReplaceValue()));
  }

  @Override
  public int hashCode()
  {
    // Hashes the same normalized values that equals compares, so any two equal instances get the
    // same hash.
    return Objects.hash(DBUtils.normalizeSQLName(getDBColumnName()),
                        getInputFieldName(), getInputFormat(),
                        getOnOverflow(), getOnError(), getReplaceValue());
  }
}
