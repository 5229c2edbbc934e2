/*
 * Captures one COL_LIST_ITEM element during SAX parsing: chosen leaf elements directly inside it
 * are copied as tag plus text into an XML fragment wrapped in COL_LIST_ITEM tags, and the NAME and
 * COL_NUM values are also kept separately. A parent handler creates it, the constructor pushes the
 * element name, and when COL_LIST_ITEM closes the name is popped and events go back to the parent.
 * Nested TYPEMD and SUBTYPE_LIST elements are pushed so their contents stay out of the fragment.
 */
package oracle.hadoop.loader.metadata;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StreamColumn extends MetadataHandler
{
  private static final String CLI_START = "<COL_LIST_ITEM>";
  private static final String CLI_END = "</COL_LIST_ITEM>";

  enum LEAF_ELEMENTS
  {
    OBJ_NUM, COL_NUM, INTCOL_NUM, SEGCOL_NUM, COL_SORTKEY, BASE_INTCOL_NUM, BASE_COL_TYPE, PROPERTY, PROPERTY2, NAME, ATTRNAME, TYPE_NUM, LENGTH, PRECISION_NUM, SCALE, NOT_NULL, CHARSETID, CHARSETFORM, CHARLENGTH, LOB_PROPERTY, BASE_COL_NAME, NOVALUE;
    static LEAF_ELEMENTS getName(String elementName)
    {
      try
      {
        return valueOf(elementName);
      }
      catch (Throwable e)
      {
        return NOVALUE;
      }
    }
  }

  enum CHILD_ELEMENTS
  {
    TYPEMD, COL_LIST_ITEM, SUBTYPE_LIST, NOVALUE;
    static CHILD_ELEMENTS getName(String elementName)
    {
      try
      {
        return valueOf(elementName);
      }
      catch (Throwable e)
      {
        return NOVALUE;
      }
    }
  }

  /**
   * These stay null and -1 when the item has no NAME or COL_NUM leaf.
   */
  private String col_name = null;
  private int col_num = -1;
  private StringBuilder col_item_builder = new StringBuilder(512);

  StreamColumn(MetadataHandler m_parent, String elementName,
               HandlerDelegator m_delegator)
  {
    this.m_parent = m_parent;
    m_parents.push(elementName);
    this.m_delegator = m_delegator;
  }

  @Override
  public void startElement(String uri, String localName, String qName,
                           Attributes attributes) throws SAXException
  {
    super.startElement(uri, localName, qName, attributes);
    // Pushing TYPEMD or SUBTYPE_LIST makes the top something other than COL_LIST_ITEM, so leaves
    // inside them, even ones named NAME or COL_NUM, are not recorded until their closing tag pops
    // them.
    if (!m_parents.empty()
        && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.COL_LIST_ITEM)

      switch (CHILD_ELEMENTS.getName(qName))
      {
        case TYPEMD:
          m_parents.push(qName);
          break;
        case SUBTYPE_LIST:
          m_parents.push(qName);
          break;
      }

  }

  @Override
  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    super.endElement(uri, localName, qName);
    if (!m_parents.empty()
        && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.COL_LIST_ITEM)
    {
      // The opening tag is added at the first end tag seen at item level; for an item with no
      // leaves this is its own closing tag, just before CLI_END is appended below, so CLI_START
      // always comes before CLI_END.
      if (col_item_builder.length() == 0)
        col_item_builder.append(CLI_START);

      switch (LEAF_ELEMENTS.getName(qName))
      {
        case OBJ_NUM:
        case COL_NUM:
        case INTCOL_NUM:
        case SEGCOL_NUM:
        case COL_SORTKEY:
        case BASE_INTCOL_NUM:
        case BASE_COL_TYPE:
        case BASE_COL_NAME:
        case PROPERTY:
        case PROPERTY2:
        case NAME:
        case ATTRNAME:
        case TYPE_NUM:
        case LENGTH:
        case PRECISION_NUM:
        case SCALE:
        case NOT_NULL:
        case CHARSETID:
        case CHARSETFORM:
        case CHARLENGTH:
        case LOB_PROPERTY:
          col_item_builder.append('<').append(qName).append('>');
          col_item_builder.append(contents.toString());
          col_item_builder.append("</").append(qName).append('>');
          // Text is copied unchanged, e.g. NAME with text ID adds <NAME>ID</NAME>; COL_NUM goes
          // through Integer.parseInt, which throws NumberFormatException on non-numeric text.
          if (LEAF_ELEMENTS.getName(qName) == LEAF_ELEMENTS.NAME)
            col_name = contents.toString();
          else if (LEAF_ELEMENTS.getName(qName) == LEAF_ELEMENTS.COL_NUM)
            col_num = Integer.parseInt(contents.toString());
          break;
      }
    }
    if (!m_parents.empty()
        && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS
            .getName(qName))

      switch (CHILD_ELEMENTS.getName(qName))
      {
        case TYPEMD:
          m_parents.pop();
          break;
        case SUBTYPE_LIST:
          m_parents.pop();
          break;
        case COL_LIST_ITEM:
          col_item_builder.append(CLI_END);
          m_parents.pop();
          setHandler(m_parent);
          break;
      }
  }

  String getName()
  {
    return this.col_name;
  }

  int getColNum()
  {
    return col_num;
  }

  String getXMLString()
  {
    return col_item_builder.toString();
  }

}
