/*
 * Handles a STRMTABLE_T element: header leaf values directly inside it are gathered into an XML
 * prefix, and each COL_LIST_ITEM under COL_LIST is delegated to a new StreamColumn that collects
 * that column's fragment. After parsing, getDPStreamMetaXML joins the prefix with the fragments of
 * the requested columns into one ROWSET document. Columns are matched by name and sorted by column
 * number. The constructor pushes the element name, and the STRMTABLE_T closing tag pops it and
 * returns control to the parent handler.
 */
package oracle.hadoop.loader.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The StreamTable class provides operations to decode stream table xml.
 * 
 */
public class StreamTable extends MetadataHandler
{
  enum LEAF_ELEMENTS
  {
    VERS_MAJOR, VERS_MINOR, VERS_DPAPI, ENDIANNESS, CHARSET, NCHARSET, DBTIMEZONE, FDO, OBJ_NUM, OWNER_NAME, NAME, PROPERTY, NOVALUE;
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
    COL_LIST, COL_LIST_ITEM, STRMTABLE_T, NOVALUE;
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

  private StringBuilder headStreamBuilder = new StringBuilder(576);
  /**
   * strmColList keeps columns in parse order until the first getDPStreamMetaXML call moves them
   * into strmcolMap, keyed by column name; orderedStrmColMap is rebuilt on every call.
   */
  private ArrayList<StreamColumn> strmColList = new ArrayList<StreamColumn>();
  private Map<String, StreamColumn> strmcolMap = new HashMap<String, StreamColumn>();
  private Map<Integer, String> orderedStrmColMap = new TreeMap<Integer, String>();
  private static Log LOG = LogFactory.getLog(StreamTable.class.getName());

  private static final String START_TAG = "<?xml version=\"1.0\"?><ROWSET><ROW>\n  <"
                                          + CHILD_ELEMENTS.STRMTABLE_T.name()
                                          + '>';
  private static final String END_TAG = "</" + CHILD_ELEMENTS.STRMTABLE_T.name()
                                        + "></ROW></ROWSET>";

  StreamTable(MetadataHandler m_parent, String elementName,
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
    if (LOG.isTraceEnabled())
      LOG.trace("startElement: qName=" + qName + " localName= " + localName);
    if (!m_parents.empty())
      switch (CHILD_ELEMENTS.getName(qName))
      {

        case COL_LIST:
          // COL_LIST counts only as a direct child of STRMTABLE_T and is ignored elsewhere.
          if (CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.STRMTABLE_T)
            m_parents.push(qName);
          break;

        case COL_LIST_ITEM:
          if (CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.COL_LIST)
          {
            // Events go to the new column until its COL_LIST_ITEM closes and it sets this table
            // back as handler.
            StreamColumn column = new StreamColumn(this, qName, m_delegator);
            strmColList.add(column);
            setHandler(column);
          }

          break;
      }
  }

  @Override
  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    super.endElement(uri, localName, qName);
    if (!m_parents.empty()
        && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.STRMTABLE_T)
    {

      switch (LEAF_ELEMENTS.getName(qName))
      {

        case VERS_MAJOR:
        case VERS_MINOR:
        case VERS_DPAPI:
        case ENDIANNESS:
        case CHARSET:
        case NCHARSET:
        case DBTIMEZONE:
        case FDO:
        case OBJ_NUM:
        case OWNER_NAME:
        case NAME:
        case PROPERTY:
          // START_TAG goes in before the first header leaf, e.g. VERS_MAJOR with text 1 turns an
          // empty builder into START_TAG followed by <VERS_MAJOR>1</VERS_MAJOR>.
          if (headStreamBuilder.length() == 0)
            headStreamBuilder.append(START_TAG);

          headStreamBuilder.append('<').append(qName).append('>');
          headStreamBuilder.append(contents.toString());
          headStreamBuilder.append("</").append(qName).append('>');

          break;
      }
    }
    if (!m_parents.empty()
        && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS
            .getName(qName))

      switch (CHILD_ELEMENTS.getName(qName))
      {

        case COL_LIST:
          m_parents.pop();
          break;

        case STRMTABLE_T:
          m_parents.pop();
          setHandler(m_parent);
          break;

      }
  }

  String getDPStreamMetaXML(Collection<Column> collection)
  {
    StringBuilder builder = new StringBuilder(2048);
    builder.append(headStreamBuilder);
    // The map is filled only on a call that finds it empty. Because names are the keys, a later
    // column with the same name replaces an earlier one. Clearing the list means later calls
    // cannot refill the map from it.
    if (strmcolMap.size() == 0)
    {
      for (StreamColumn column : strmColList)
        strmcolMap.put(column.getName(), column);
      strmColList.clear();
    }
    orderedStrmColMap.clear();
    // Columns with no stream column of the same name are skipped, and the TreeMap orders by
    // COL_NUM, not by collection order: if the collection gives B (COL_NUM 2) then A (COL_NUM 1),
    // A's fragment comes first.
    for (Column column : collection)
    {
      if (strmcolMap.containsKey(column.getName()))
      {
        StreamColumn streamColumn = strmcolMap.get(column.getName());
        // orderedStrmColMap is cleared on each call, and columns with the same COL_NUM replace
        // each other.
        orderedStrmColMap.put(streamColumn.getColNum(),
                              streamColumn.getXMLString());
      }
    }
    builder.append('<').append(CHILD_ELEMENTS.COL_LIST.name()).append('>');
    for (String xml : orderedStrmColMap.values())
      builder.append(xml);
    builder.append("</").append(CHILD_ELEMENTS.COL_LIST.name()).append('>');
    builder.append(END_TAG);

    return builder.toString();
  }

}
