/*
 * Collects the integer fields and tablespace name of one LOB metadata element, and hands its
 * SCHEMA_OBJ and STORAGE children to nested Schema and Storage handlers. Nesting is tracked on the
 * inherited m_parents stack: the constructor pushes the element name, child tags are acted on only
 * while that name is on top, and the element's own end tag pops it and makes the parent current
 * again.
 */
package oracle.hadoop.loader.metadata;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for the LOB metadata of a column (LOBMD) or of a partition (LOBS_ITEM). It takes
 * over events while its element is open and hands control back to its parent when it closes.
 * Numeric fields stay 0 and strings null until their leaf element is seen.
 */
public class Lob extends MetadataHandler
{
  /**
   * Names without their own handler, including LOBMD and LOBS_ITEM, fall to the switch default.
   * Any name outside the enum makes valueOf throw, and the catch maps it to TAG_NOTPARSED.
   */
  enum CHILD_ELEMENTS
  {
    LOBMD, LOBS_ITEM, SCHEMA_OBJ, STORAGE, TAG_NOTPARSED;
    static CHILD_ELEMENTS getName(String name)
    {
      try
      {
        return valueOf(name);
      }
      catch (Throwable t)
      {
        return TAG_NOTPARSED;
      }
    }
  }

  enum LEAF_ELEMENTS
  {
    OBJ_NUM, COL_NUM, INTCOL_NUM, PART_NUM, TS_NAME, BLOCKSIZE, CHUNK, PCTVERSION, FLAGS,
    PROPERTY, RETENTION, TAG_NOTPARSED;
    static LEAF_ELEMENTS getName(String name)
    {
      try
      {
        return valueOf(name);
      }
      catch (Throwable t)
      {
        return TAG_NOTPARSED;
      }
    }
  }

  Lob(MetadataHandler parent, String element, HandlerDelegator delegator)
  {
    super();
    m_parent = parent;
    // This push is what lets processChildren tell direct children from deeper ones. The matching
    // pop is in endElement.
    m_parents.push(element);
    m_delegator = delegator;
    m_element = element;
  }

  void print()
  {
    System.out.println("     LOB: " + m_element);
    if (null != schema_obj) schema_obj.print();
    if (null != storage) storage.print();
    System.out.println("       obj_num: " + obj_num + " col_num: " + col_num + " intcol_num: " +
                       intcol_num + " part_num: " + part_num);
    System.out.println("       ts_name: " + ts_name + " blocksize: " + blocksize + " chunk: " +
                       chunk + " pctversion: " + pctversion);
    System.out.println("       flags: " + flags + " property: " + property + " retention: " +
                       retention);
  }

  /** True while this handler's own element is the innermost open one. */
  private boolean processChildren()
  {
    return !m_parents.empty() && m_parents.peek().equals(m_element);
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
      throws SAXException
  {
    super.startElement(namespaceURI, localName, qName, atts);
    if (processChildren())
    {
      switch (CHILD_ELEMENTS.getName(qName))
      {
        case SCHEMA_OBJ:
          // Events go to the Schema handler until it hands control back. A second SCHEMA_OBJ
          // replaces the first object.
          schema_obj = new Schema(this, qName, m_delegator);
          setHandler(schema_obj);
          break;
        case STORAGE:
          storage = new Storage(this, qName, m_delegator);
          setHandler(storage);
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException
  {
    super.endElement(namespaceURI, localName, qName);
    // Only end tags met while this element is innermost are read as leaves.
    if (!processChildren())
      return;
    // A numeric leaf with empty or non-integer text makes parseInt throw NumberFormatException,
    // which propagates out of endElement. For example, a COL_NUM with text " 3 " is trimmed and
    // stored as 3.
    String text = contents.toString().trim();
    switch (LEAF_ELEMENTS.getName(qName))
    {
      case OBJ_NUM: obj_num = Integer.parseInt(text); break;
      case COL_NUM: col_num = Integer.parseInt(text); break;
      case INTCOL_NUM: intcol_num = Integer.parseInt(text); break;
      case PART_NUM: part_num = Integer.parseInt(text); break;
      case TS_NAME: ts_name = text; break;
      case BLOCKSIZE: blocksize = Integer.parseInt(text); break;
      case CHUNK: chunk = Integer.parseInt(text); break;
      case PCTVERSION: pctversion = Integer.parseInt(text); break;
      case FLAGS: flags = Integer.parseInt(text); break;
      case PROPERTY: property = Integer.parseInt(text); break;
      case RETENTION: retention = Integer.parseInt(text); break;
      default: break;
    }
    // The pop comes before the switch so the parent sees its own name back on top of the stack.
    // After that, the parent handles the next event.
    if (m_element.equals(qName))
    {
      m_parents.pop();
      setHandler(m_parent);
    }
  }

  private final String m_element;
  /**
   * These stay null when the child element is absent, which print checks for.
   */
  private Schema schema_obj = null;
  private Storage storage = null;
  private int obj_num = 0;
  private int col_num = 0;
  private int intcol_num = 0;
  private int part_num = 0;
  private String ts_name = null;
  private int blocksize = 0;
  private int chunk = 0;
  private int pctversion = 0;
  private int flags = 0;
  private int property = 0;
  private int retention = 0;
}
