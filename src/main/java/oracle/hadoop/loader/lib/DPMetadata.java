/*
 * Holds the table description that Data Pump writes as XML under a STRMTABLE_T root: version
 * numbers, endianness, database and national character sets, database time zone, owner and table
 * name, and an ordered list of column descriptions. Instances are built by JAXB unmarshalling,
 * either of an XML string or of metadata read from a DataInputStream, parsed through a SAX reader
 * from XMLUtils. The nested Column type carries each column's number, type code, sizes and
 * character set data and implements IColumn, which lets DPColumnOrder place LOB columns after the
 * rest. Column name and type lists are built on first request and cached.
 */
package oracle.hadoop.loader.lib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.sax.SAXSource;

import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.IColumn;
import oracle.hadoop.loader.database.NumberColumn;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.utils.MiscUtils;
import oracle.hadoop.utils.XMLUtils;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@XmlRootElement(name="STRMTABLE_T")
public class DPMetadata {
  @XmlElement(name="VERS_MAJOR")
  private String vers_major;
  @XmlElement(name="VERS_MINOR")
  private String vers_minor;
  @XmlElement(name="VERS_DPAPI")
  private int    vers_dpapi;
  @XmlElement(name="ENDIANNESS")
  private int    endianness;
  @XmlElement(name="CHARSET")
  private String charset;
  @XmlElement(name="NCHARSET")
  private String ncharset;
  @XmlElement(name="DBTIMEZONE")
  private String dbtimezone;
  @XmlElement(name="OWNER_NAME")
  private String owner_name;
  @XmlElement(name="NAME")
  private String name;
  @XmlElement(name="COL_LIST")
  private ColumnList colList;
  // cache of list of column names
  List<String> columnNames = null;
  // cache of list of column types
  List<Integer> columnTypes = null;

  /**
   * Reads the metadata text from the stream with DataPumpMetadataReader.getTableMetadata and
   * parses it with createDPMetadata.
   */
  public static DPMetadata getDPMetadata(DataInputStream in) throws IOException {
    return createDPMetadata(DataPumpMetadataReader.getTableMetadata(in));
  }

  /**
   * A null or empty string throws IllegalArgumentException; otherwise the text and the STRMTABLE_T
   * start and end tags go to MiscUtils.getXMLFragment and its result is unmarshalled.
   */
  public static DPMetadata createDPMetadata(String schemaXml)
                                                   throws IOException {
    if (MiscUtils.isNullOrEmpty(schemaXml))
      throw new IllegalArgumentException("schemaXml is null or empty");

    Reader sr = new StringReader(MiscUtils.getXMLFragment(schemaXml,
                                      "<STRMTABLE_T>", "</STRMTABLE_T>"));
    // try-with-resources closes the StringReader whether parsing returns or throws.
    try (Reader reader = sr;) {
      return createFromXml(reader);
    }
  }

  public static DPMetadata createFromXml(Reader reader)
                                            throws IOException {
    try {
      // Parsing goes through a SAX XMLReader from XMLUtils.newSAXParserFactory wrapped in a
      // SAXSource, so the unmarshaller reads with that parser's settings rather than creating its
      // own.
      XMLReader xmlReader = XMLUtils.newSAXParserFactory().newSAXParser().
                              getXMLReader();
      SAXSource saxSource = new SAXSource(xmlReader,
                                          new InputSource(reader));
      // A new JAXBContext is created on every call.
      JAXBContext jaxbContext = JAXBContext.newInstance(DPMetadata.class);
      Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
      return (DPMetadata) unmarshaller.unmarshal(saxSource);
    } catch (JAXBException | ParserConfigurationException | SAXException e) {
      // JAXB and parser failures are wrapped in IOException so callers handle one checked
      // exception type.
      throw new IOException(e);
    }
  }

  /**
   * Compare two DPMetadata instances for equivalence, ignoring unimportant
   * differences.
   * @param other metadata to compare this one with
   * @return true if they are equivalent
   */
  public boolean equivalent(DPMetadata other) {
    // Only the column lists are compared, in order and with Column.equals on all nine column
    // fields; owner, table name, character sets, time zone, versions and endianness play no part.
    // A null other gives false.
    if (other == null)
      return false;
    List<Column> colList1 = this.getColumns();
    List<Column> colList2 = other.getColumns();
    if (colList1.size() != colList2.size())
      return false;
    // The sizes are equal here, so advancing col2 alongside col1 never runs past its end.
    for (Iterator<Column> col1 = colList1.iterator(), col2 = colList2.iterator();
         col1.hasNext(); ) {
      if (!col1.next().equals(col2.next()))
        return false;
    }
    // Ignore db name
    return true;
  }

  public List<Column> getColumns() {
    // Returns an unmodifiable view of the unmarshalled list, so callers cannot add or remove
    // columns.
    return colList.getColumns();
  }

  public String getCharset() {
    return charset;
  }

  public String getNcharset() {
    return ncharset;
  }

  public String getDbtimezone() {
    return dbtimezone; 
  }

  public String getOwner_name() {
    return owner_name;
  }

  public String getName() {
    return name;
  }

  public List<String> getColumnNames() {
    // Built once on the first call from the column names in metadata order, then reused; the
    // caller gets a read-only view of the cache.
    if (columnNames == null) {
      List<Column> colList = getColumns();
      columnNames = new ArrayList<>(colList.size());
      for (Column c : colList)
        columnNames.add(c.name);
    }
    return Collections.unmodifiableList(columnNames);
  }

  public List<Integer> getColumnTypes() {
    if (columnTypes == null) {
      List<Column> colList = getColumns();
      columnTypes = new ArrayList<>(colList.size());
      for (Column c : colList)
        columnTypes.add(c.type_num);
    }
    // Unlike getColumnNames, the cached list itself is returned, so a caller's changes to it are
    // seen by later calls.
    return columnTypes;
  }
  /**
   * Debug output to standard out: owner, table name, then each column's fields.
   */
  void print() {
    System.out.println("owner_name: " + owner_name);
    System.out.println("name: " + name);
    colList.print();
  }

  /**
   * Unmarshalled wrapper for the COL_LIST element; each COL_LIST_ITEM child becomes one Column in
   * document order.
   */
  @XmlRootElement(name = "COL_LIST")
  public static class ColumnList {
    @XmlElement(name = "COL_LIST_ITEM")
    private List<Column> cols;
    public ColumnList() {}
    public List<Column> getColumns() {
      return Collections.unmodifiableList(cols);
    }
    public void setColumns(List<Column> cols) {
      this.cols = cols;
    }
    void print() {
      for (Column c : this.cols)
        c.print();
    }
  }

  /**
   * Field access binds each XML element straight to its annotated field. The fields are boxed so
   * an absent element stays null: getPrecision and getScale substitute defaults, the has methods
   * report presence, and the other int getters unbox directly and throw NullPointerException when
   * their element was missing.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlRootElement(name = "COL_LIST_ITEM")
  public static class Column implements IColumn {
    @XmlElement(name = "COL_NUM")
    Integer col_num;
    @XmlElement(name = "NAME")
    String name;
    @XmlElement(name = "TYPE_NUM")
    Integer type_num;
    @XmlElement(name = "LENGTH")
    Integer length;
    @XmlElement(name = "PRECISION_NUM")
    Integer precision_num;
    @XmlElement(name = "SCALE")
    Integer scale;
    @XmlElement(name = "CHARSETID")
    Integer charsetid;
    @XmlElement(name = "CHARSETFORM")
    Integer charsetform;
    @XmlElement(name = "CHARLENGTH")
    Integer charlength;

    public int getColNum() {
      return col_num;
    }
    public String getName() {
      return name;
    }
    public int getType() {
      return type_num;
    }
    public int getLength() {
      return length;
    }
    public int getPrecision() {
      return precision_num == null ? 0 : precision_num;
    }
    public int getScale() {
      // -127 when no scale is given
      return scale == null ? NumberColumn.NO_SCALE : scale;
    }
    /**
     * Non-CLOB columns, and CLOBs in a fixed-width character set, return the stored CHARSETID.
     */
    public int getCharsetId() {
      // A CLOB in a variable width charset is treated as AL16UTF16
      if (type_num == 112 && // CLOB
          !DBContext.isFixedWidthCharSet(charsetid))
        return  2000; // AL16UTF16
      return charsetid;
    }
    public int getCharsetForm() {
      return charsetform;
    }
    public int getCharLength() {
      return charlength;
    }

    public boolean hasPrecisionNum() {
      return precision_num != null;
    }
    public boolean hasScale() {
      return scale != null;
    }
    public boolean hasCharsetForm() {
      return charsetform != null;
    }

    /**
     * Returns only the column name, so printed lists of columns show names.
     */
    public String toString() {
      return name;
    }

    /**
     * Hashes the same nine fields that equals compares, keeping the two consistent; Objects.hash
     * accepts null entries.
     */
    @Override
    public int hashCode() {
      return Objects.hash(col_num, name, type_num, length, precision_num,
                              scale, charlength, charsetform, charsetid);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;

      if (!(obj instanceof Column))
        return false;
      Column other = (Column)obj;

      // Every field is compared null-safely through equal, so two columns that both lack SCALE
      // still match.
      return equal(this.col_num, other.col_num) &&
        equal(this.name, other.name) &&
        equal(this.type_num, other.type_num) &&
        equal(this.length, other.length) &&
        equal(this.precision_num, other.precision_num) &&
        equal(this.scale, other.scale) &&
        equal(this.charlength, other.charlength) &&
        equal(this.charsetform, other.charsetform) &&
        equal(this.charsetid, other.charsetid);
    }

    /**
     * a == b covers the both-null and same-instance cases; otherwise a must be non-null and equal
     * to b.
     */
    static boolean equal(Object a, Object b) {
      return a == b || (a != null && a.equals(b));
    }

    void print() {
      System.out.println("  name: " + name);
      System.out.println("  type_num: " + type_num);
      System.out.println("  col_num: " + col_num);
      System.out.println("  length: " + length);
      System.out.println("  precision_num: " + precision_num);
      System.out.println("  scale: " + scale);
      System.out.println("  charlength: " + charlength);
      System.out.println("  charsetform: " + charsetform);
      System.out.println("  charsetid: " + charsetid);
      System.out.println();
    }
    
    // IColumn implementation

    @Override
    public int getDataType() {
      return type_num;
    }

    @Override
    public boolean isNumberType() {
      return Enums.COL_TYPE.getType(type_num).isNumberType();
    }

    @Override
    public boolean isCharacterType() {
      return Enums.COL_TYPE.getType(type_num).isCharType();
    }

    /**
     * Decided by type code alone: BLOB or RAW.
     */
    @Override
    public boolean isBinaryType() {
      return (type_num == 113 /* BLOB */) || (type_num == 23 /* RAW */);
    }

    @Override
    public boolean isDateTimeType() {
      return Enums.COL_TYPE.getType(type_num).isDateTimeType();
    }

    @Override
    public boolean isIntervalType() {
      return Enums.COL_TYPE.getType(type_num).isIntervalType();
    }

    @Override
    public boolean isLobType() {
      // Only BLOB and CLOB count as LOBs; DPColumnOrder uses this to move these columns after all
      // others in data order.
      return (type_num == 113 /* BLOB */) ||
             (type_num == 112 /* CLOB */);
    }
  }
}
