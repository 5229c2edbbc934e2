/*
 * Collects one template subpartition from SAX events, reading its base object number, position,
 * name, flags and bound values, and creating a LobTemplateSubpartition handler for each template
 * LOB entry. The constructor pushes its opening tag onto m_parents, and both event methods check
 * the stack top. As a result, leaf tags count only directly under TSUBPARTS_ITEM, and LOB entries
 * only directly under a pushed TLOBS. When the item's end tag matches the stack top, the stack is
 * popped and control returns to the parent handler; isValid then reports whether every expected
 * leaf appeared.
 */
package oracle.hadoop.loader.metadata;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.util.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*
 *     The XML contains:
 *     <TSUBPARTS_ITEM>
 *       <BASE_OBJNUM>77578</BASE_OBJNUM>
 *       <SPART_POS>0</SPART_POS>
 *       <SPART_NAME>P5</SPART_NAME>
 *       <FLAGS>0</FLAGS>
 *       <HIBOUNDLEN>1</HIBOUNDLEN>
 *       <HIBOUNDVAL>5</HIBOUNDVAL>
 *       <BHIBOUNDVAL>C105</BHIBOUNDVAL>
 *       <TLOBS>
 *       <TLOBS_ITEM>
 *           <BASE_OBJNUM>77578</BASE_OBJNUM>
 *           <SPART_POS>0</SPART_POS>
 *           <LOB_COL>1</LOB_COL>
 *           <TENANTSPACE>0</TENANTSPACE>
 *           <FLAGS>0</FLAGS>
 *       </TLOBS_ITEM>
 *       </TLOBS>
 *     </TSUBPARTS_ITEM>
 */
public class TemplateSubPartition extends MetadataHandler
implements TablePartitionInfo {
  /**
   * Leaf tags read here; NULL is the fallback constant for any other name, not a null reference.
   */
  enum LEAF_ELEMENTS {
    BASE_OBJNUM,
    SPART_POS,
    SPART_NAME,
    FLAGS,
    HIBOUNDLEN,
    HIBOUNDVAL,
    BHIBOUNDVAL,
    NULL;

     /**
      * valueOf throws for unknown names and for null, and that is caught here, so every such name
      * maps to NULL; for example "LOB_COL" gives NULL.
      */
     static LEAF_ELEMENTS getName(final String name) {

       try {
         return LEAF_ELEMENTS.valueOf(name);
       } catch (Throwable t) {
       }
       return LEAF_ELEMENTS.NULL;
     }
  }

  /**
   * Container tags that change the stack or create child handlers; TAG_NOTPARSED catches the rest.
   */
  enum CHILD_ELEMENTS {
    TLOBS,
    TLOBS_ITEM,
    TSUBPARTS_ITEM,
    TAG_NOTPARSED;

     static CHILD_ELEMENTS getName(final String name) {

       try {
         return CHILD_ELEMENTS.valueOf(name);
       } catch (Throwable t) {
       }
       return CHILD_ELEMENTS.TAG_NOTPARSED;
     }
  }
  /**
   * One marker per leaf tag, and isValid needs all seven, because zero or null fields can't show
   * whether a tag was present.
   */
  boolean seenBaseObjnum = false;
  boolean seenSpartPos = false;
  boolean seenSpartName = false;
  boolean seenFlags = false;
  boolean seenHiboundlen = false;
  boolean seenHiboundval = false;
  boolean seenBhiboundval = false;

  private int base_objnum = 0;
  private int spart_pos = 0;
  private String spart_name = null;
  private int flags = 0;
  private int hiboundlen = 0;
  private String hiboundval = null;
  private byte[] bhiboundval = null;
  /**
   * Null until the first TLOBS_ITEM under TLOBS, so callers of getTemplateLobs must handle null.
   */
  private Collection<LobTemplateSubpartition> templateLobs = null;

  static Log LOG = LogFactory.getLog(TemplateSubPartition.class.getName());

  /**
   * Pushes the opening tag so TSUBPARTS_ITEM is on top while the item's direct children are read.
   */
  TemplateSubPartition(final MetadataHandler m_parent, final String qName,
      final HandlerDelegator m_delegator) {
    this.m_parent = m_parent;
    this.m_parents.push(qName);
    this.m_delegator = m_delegator ;
  }

  /**
   * Replaces the bound bytes without setting seenBhiboundval, so the call has no effect on
   * isValid.
   */
  void setbHiboundVal(byte[] bhiboundval) {
    this.bhiboundval = bhiboundval;
  }

  public int getBaseObjnum() {
    return this.base_objnum;
  }

  public int getSpartPos() {
    return this.spart_pos;
  }

  public String getSpartName() {
    return this.spart_name;
  }

  public int getFlags() {
    return this.flags;
  }

  int getHiboundLen() {
    return this.hiboundlen;
  }

  String getHiboundVal() {
    return this.hiboundval;
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.metadata.TablePartitionInfo#getbHiboundVal()
   */
@Override
  public byte[] getbHiboundVal() {
    return this.bhiboundval;
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.metadata.TablePartitionInfo#getPartNum()
   */
  @Override
  public int getPartNum() {
    //SPART_POS and PARTNUM differ by 1
    return getSpartPos() + 1;
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.metadata.TablePartitionInfo#isDEFAULT()
   */
  @Override
  public boolean isDEFAULT() {
    // True when the textual bound equals "DEFAULT" or flag bit 0x4000 is set. The compareTo runs
    // first, so it throws NullPointerException if HIBOUNDVAL was never read, even when the flag
    // alone would decide.
    return ("DEFAULT".compareTo(this.hiboundval) == 0)
        || (getFlags() & 0x4000) != 0;
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.metadata.TablePartitionInfo#isPartitionStaticallyDefined()
   */
  @Override
  public boolean isPartitionStaticallyDefined() {
    return true; //for list/range partitions the ranges are statically defined
  }

  public Collection<LobTemplateSubpartition> getTemplateLobs() {
    return this.templateLobs;
  }

  /**
   * Returns the stack top as a constant, or null when the stack is empty.
   */
  private CHILD_ELEMENTS getTopofStack() {
    return m_parents.isEmpty() ? null :
          CHILD_ELEMENTS.getName(m_parents.peek());
  }

  private boolean isParentTSubpartsItem() {
    return getTopofStack() == CHILD_ELEMENTS.TSUBPARTS_ITEM;
  }

  private boolean isParentTLobs() {
    return getTopofStack() == CHILD_ELEMENTS.TLOBS;
  }

  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {

    super.startElement(uri, localName, qName, attributes);
    if (LOG.isTraceEnabled()) {
      LOG.trace("In TemplateSubPartition: " + qName);
    }
    // TLOBS only adds a stack level so its entries can be recognised; while it is on top, leaf
    // tags are not read into this object.
    switch (CHILD_ELEMENTS.getName(qName)) {
    case TLOBS:
      if (isParentTSubpartsItem()) {
        this.m_parents.push(qName);
      }
      break;
    case TLOBS_ITEM:
      // Each TLOBS_ITEM directly under TLOBS becomes a new list entry in document order, and that
      // entry becomes the active handler for its contents.
      if (isParentTLobs()) {
        if (null == this.templateLobs) {
          this.templateLobs = new ArrayList<LobTemplateSubpartition>();
        }
        LobTemplateSubpartition subpartition =
          new LobTemplateSubpartition(this, qName, m_delegator);
        this.templateLobs.add(subpartition);
        setHandler(subpartition);
      }
      break;
    default:
      // skip the rest
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {

    super.endElement(uri, localName, qName);

    // Leaf values are taken only directly under TSUBPARTS_ITEM, so BASE_OBJNUM or FLAGS closing
    // while TLOBS is on top don't overwrite the item's own values. parseInt throws
    // NumberFormatException for non-decimal text.
    if (isParentTSubpartsItem()) {
      switch (LEAF_ELEMENTS.getName(qName)) {
      case BASE_OBJNUM:
        this.seenBaseObjnum = true;
        this.base_objnum = Integer.parseInt(this.contents.toString());
        break;
      case SPART_POS:
        this.seenSpartPos = true;
        this.spart_pos = Integer.parseInt(this.contents.toString());
        break;
      case SPART_NAME:
        this.seenSpartName = true;
        this.spart_name = this.contents.toString();
        break;
      case FLAGS:
        this.seenFlags = true;
        this.flags = Integer.parseInt(this.contents.toString());
        break;
      case HIBOUNDLEN:
        this.seenHiboundlen = true;
        this.hiboundlen = Integer.parseInt(this.contents.toString());
        break;
      case HIBOUNDVAL:
        this.seenHiboundval = true;
        this.hiboundval = this.contents.toString();
        break;
      case BHIBOUNDVAL:
        this.seenBhiboundval = true;
        // Hex text is turned into bytes at two digits per byte, so "C105" yields a two-byte array.
        this.bhiboundval = StringUtils.hexStringToByte(this.contents.toString());
        break;
      default:
        // skip the rest
      }
    }

    // Acts only when the closing tag matches the stack top: TLOBS just drops its level, while the
    // item's own end tag pops and hands control back to m_parent.
    if( getTopofStack() == CHILD_ELEMENTS.getName(qName)) {
      switch (CHILD_ELEMENTS.getName(qName))
      {
      case TLOBS:
          this.m_parents.pop();
          break;
      case TSUBPARTS_ITEM:
      case TLOBS_ITEM:
          this.m_parents.pop();
          setHandler(this.m_parent);
          break;
       default:
        // skip the rest 
      }
    }
  }

  /**
   * Requires all seven leaf tags, including BHIBOUNDVAL; template LOBs are optional.
   */
  boolean isValid() {

    return (this.seenBaseObjnum && this.seenSpartPos
        && this.seenSpartName && this.seenFlags && this.seenHiboundlen
        && this.seenHiboundval && this.seenBhiboundval);
  }

  /**
   * Dumps the fields to standard output, guarding the bound bytes and the template LOB list
   * against null, and printing each LOB entry in list order.
   */
  void print() {
    System.out.println("TemplateSubpartition: TSUBPARTS_ITEM");       
    System.out.println("  base_objnum: " + getBaseObjnum());
    System.out.println("  spart_pos: " + getSpartPos());
    System.out.println("  spart_name: " + getSpartName());
    System.out.println("  flags: " + getFlags());
    System.out.println("  hiboundlen: " + getHiboundLen());
    System.out.println("  hiboundVal: " + getHiboundVal());
    if(null != this.bhiboundval) {
      System.out.println(" hex bhiboundval: " + StringUtils.byteToHexString(getbHiboundVal()));
    }else {
      System.out.println(" bhiboundval is null");
    }
    if (null != getTemplateLobs()) {
      System.out.println("Printing Template LOBS");
      for (LobTemplateSubpartition subpartition: getTemplateLobs()) {
          subpartition.print();
      }
    }
  }

}
