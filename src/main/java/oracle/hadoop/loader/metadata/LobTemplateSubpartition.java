/*
 * Collects the attributes of one LOB template subpartition from SAX events that the shared
 * delegator routes to it. It overrides only endElement. Each leaf's text, gathered since the base
 * startElement reset the buffer, is stored into a field. The closing TLOBS_ITEM tag pops the stack
 * and gives control back to the parent handler; the getters and print read the values afterwards.
 */
package oracle.hadoop.loader.metadata;

import org.xml.sax.SAXException;

public class LobTemplateSubpartition extends MetadataHandler
{

  public LobTemplateSubpartition(MetadataHandler parent, String qName,
      HandlerDelegator delegator)
  {
    super();
    m_parent = parent;
    m_parents.push(qName); 
    m_delegator = delegator;
  }

  public int getBaseObjnum() {return base_objnum;}

  public String getColName() {return colname;}

  int getIntColNum() {return intcol_num;}

  public int getSubpartPos() {return spart_pos;}

  public int getFlags() {return flags;}

  public String getLobSpartName() {return lob_spart_name;}

  public String getTablespaceName() {return ts_name;}

  int getTablespaceNum() {return ts_num;}

  /**
   * Unlike the getName helpers, valueOf here has no fallback. A pushed tag that is not a constant
   * of TemplateSubPartition.CHILD_ELEMENTS throws IllegalArgumentException, and an empty stack
   * gives false.
   */
  private boolean isParentTemplateLobsItem()
  {
    boolean issubpart = false;
    if (!m_parents.empty())
    {
      if (TemplateSubPartition.CHILD_ELEMENTS.valueOf(m_parents.peek()) ==
            TemplateSubPartition.CHILD_ELEMENTS.TLOBS_ITEM)
        issubpart = true;
    }
    return issubpart;
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException
  {
    super.endElement(namespaceURI, localName, qName);

    // Once the closing TLOBS_ITEM has popped the stack, this is false and further events are
    // ignored.
    if(isParentTemplateLobsItem())
    {
      switch (LEAF_ELEMENTS.getName(qName))
      {
        case BASE_OBJNUM:
          // parseInt is not guarded; empty or non-numeric text throws NumberFormatException out of
          // the parse.
          base_objnum =  Integer.parseInt(contents.toString());
          break;

        case COLNAME:
          colname =  contents.toString();
          break;

        case INTCOL_NUM:
          intcol_num =  Integer.parseInt(contents.toString());
          break;

        case SPART_POS:
          spart_pos =  Integer.parseInt(contents.toString());
          break;

        case FLAGS:
          flags =  Integer.parseInt(contents.toString());
          break;

        case LOB_SPART_NAME:
          lob_spart_name =  contents.toString();
          break;

        case TS_NAME:
          ts_name =  contents.toString();
          break;

        case TS_NUM:
          ts_num =  Integer.parseInt(contents.toString());
          break;

        // TLOBS_ITEM is listed among the leaves so that the handler's own closing tag reaches this
        // switch. Popping before setHandler empties the stack, which turns the check above off.
        case TLOBS_ITEM:
          m_parents.pop();
          setHandler(m_parent);
          break;

        default: 
          break;
      }
    }
  }

  void print()
  {
    System.out.println("LobTemplateSubpartition: TLOBS_ITEM");
    System.out.println("    base_objnum: " + getBaseObjnum());
    System.out.println("    col_name: " + getColName());
    System.out.println("    intcol_num: " + getIntColNum());
    System.out.println("    spart_pos: " + getSubpartPos());
    System.out.println("    flags: " + getFlags());
    System.out.println("    lob_spart_name: " + getLobSpartName());
    System.out.println("    ts_name: " + getTablespaceName());
    System.out.println("    ts_num: " + getTablespaceNum());
  }

  private int base_objnum = 0;
  private String colname = null;
  private int intcol_num = 0;
  private int spart_pos = 0;
  private int flags = 0;
  private String lob_spart_name = null;
  private String ts_name = null;
  private int ts_num = 0;

  enum LEAF_ELEMENTS
  {
    BASE_OBJNUM, COLNAME, INTCOL_NUM, SPART_POS, FLAGS,  LOB_SPART_NAME,
    TS_NAME, TS_NUM, TLOBS_ITEM, TAG_NOTPARSED;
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

}
