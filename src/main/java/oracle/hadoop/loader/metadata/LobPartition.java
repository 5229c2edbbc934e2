/*
 * Collects the default storage attributes of one LOB partition from SAX events, for a PLOBMD or
 * LOBS_ITEM element. A parent handler creates it with that element's tag and the shared
 * HandlerDelegator, then switches the delegator to it. From then on it parses the text of each
 * leaf's closing tag into a field and hands a SCHEMA_OBJ child to a nested Schema handler. The
 * closing tag of its own element pops the stack and returns control to the parent; the getters and
 * print read the collected values afterwards.
 */
package oracle.hadoop.loader.metadata;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LobPartition extends MetadataHandler
{

  /**
   * super() builds its own delegator, stack and buffer. The delegator is replaced by the shared
   * one, so setHandler switches the handler the parser is actually feeding. The pushed tag is what
   * processChildren and the closing-tag check compare against.
   */
  LobPartition(MetadataHandler parent, String qName, HandlerDelegator delegator)
  {
    super();
    m_parent = parent;
    m_parents.push(qName); 
    m_delegator = delegator;
  }

  /**
   * Returns false both when no PART_NUM element was seen and when it held 0, since 0 is also the
   * field's initial value.
   */
  public boolean hasPartNum() {return (getPartNum() != 0);}
  public int getPartNum() { return part_num;}

  public Schema getSchema() { return schema_obj;}

  public String getDefaultTablespaceName() {return defts_name;}

  public int getDefaultBlocksize() {return defblocksize;}

  public int getDefaultChunk() {return defchunk;}

  public int getDefaultPctVersion() {return defpctversion;}

  public int getDefaultFlags() {return defflags;}

  public int getDefaultPartitionProperty() {return defpro;}

  public int getDefaultIntialExtentSize() {return definiexts;}

  public int getDefaultNextExtentSize() {return defextsize;}

  public int getDefaultMinExtents() {return defminexts;}

  public int getDefaultMaxExtents() {return defmaxexts;}

  public int getDefaultPctIncrease() {return defextpct;}

  public int getDefaultFreelists() {return deflists;}

  public int getDefaultFreelistGroups() {return defgroups;}

  public int getDefaultBufferPool() {return defbufpool;}

  public int getSpare1() {return spare1;}

  public int getSpare2() {return spare2;}

  public int getSpare3() {return spare3;}

  public int getDefaultMaxSize() {return defmaxsize;}

  public int getDefaultRetention() {return defretention;}

  public int getDefaultMinRetentionTime() {return defmintime;}

  void print()
  {
    System.out.println("     LOBPartition: PLOBMD or LOBS_ITEM");
    System.out.println("       part_num: " + getPartNum());
    // Null unless a SCHEMA_OBJ child was started while this handler was active.
    if (null != getSchema()) getSchema().print();
    System.out.println("       defts_name: " + getDefaultTablespaceName());
    System.out.println("       defblocksize: " + getDefaultBlocksize());
    System.out.println("       defchunk: " + getDefaultChunk());
    System.out.println("       defpctversion: " + getDefaultPctVersion());
    System.out.println("       defflags: " + getDefaultFlags());
    System.out.println("       defpro: " + getDefaultPartitionProperty());
    System.out.println("       definiexts: " + getDefaultIntialExtentSize());
    System.out.println("       defextsize: " + getDefaultNextExtentSize());
    System.out.println("       defminexts: " + getDefaultMinExtents());
    System.out.println("       defmaxexts: " + getDefaultMaxExtents());
    System.out.println("       defextpct: " + getDefaultPctIncrease());
    System.out.println("       deflists: " + getDefaultFreelists());
    System.out.println("       defgroups: " + getDefaultFreelistGroups());
    System.out.println("       defbufpool: " + getDefaultBufferPool());
    System.out.println("       spare1: " + getSpare1());
    System.out.println("       spare2: " + getSpare2());
    System.out.println("       spare3: " + getSpare3());
    System.out.println("       defmaxsize: " + getDefaultMaxSize());
    System.out.println("       defretention: " + getDefaultRetention());
    System.out.println("       defmintime: " + getDefaultMinRetentionTime());
  }

  /**
   * The super call clears contents first, so text gathered for a leaf starts at its own opening
   * tag. Children are only acted on while the handler's own tag is still on the stack.
   */
  @Override
  public void startElement(String namespaceURI,
                           String localName,
                           String qName, 
                           Attributes atts)
      throws  SAXException
  {
    super.startElement(namespaceURI, localName, qName, atts);

    if(processChildren())
    {
      switch (CHILD_ELEMENTS.getName(qName))
      {
        case SCHEMA_OBJ:
          // Events now go to the Schema handler until it hands control back; its result stays
          // reachable through schema_obj.
          schema_obj = new Schema(this, qName, m_delegator);
          setHandler(schema_obj);
          break;

        default:
          break;
      }
    }
  }

  /**
   * Returns null once the stack is empty, which happens after the closing tag of the handler's own
   * element has popped it.
   */
  private CHILD_ELEMENTS getTopofStack()
  {
    String top = null;
    if (!m_parents.empty())
    {
      top = m_parents.peek();
      return CHILD_ELEMENTS.getName(top);
    }
    return null;
  }

  private boolean processChildren()
  {
    return processChildren(getTopofStack());
  }

  /**
   * A null top or a TAG_NOTPARSED top gives false, so every event after this handler has finished
   * is ignored.
   */
  private boolean processChildren(CHILD_ELEMENTS el)
  {
    return ( (el == CHILD_ELEMENTS.PLOBMD) || (el == CHILD_ELEMENTS.LOBS_ITEM) );
  }

  /**
   * Leaf values are read from contents at the closing tag, by which point every character chunk of
   * that element has been appended.
   */
  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException
  {
    super.endElement(namespaceURI, localName, qName);

    if(processChildren())
    {
      switch (LEAF_ELEMENTS.getName(qName))
      {
        case PART_NUM:
          // parseInt is not guarded: empty, padded or non-numeric text throws
          // NumberFormatException out of the parse. For example, PART_NUM text "3" sets part_num
          // to 3, while " 3" throws.
          part_num =  Integer.parseInt(contents.toString());
          break;

        case DEFTS_NAME:
          defts_name =  contents.toString();
          break;

        case DEFBLOCKSIZE:
          defblocksize =  Integer.parseInt(contents.toString());
          break;

        case DEFCHUNK:
          defchunk =  Integer.parseInt(contents.toString());
          break;

        case DEFPCTVERSION:
          defpctversion =  Integer.parseInt(contents.toString());
          break;

        case DEFFLAGS:
          defflags =  Integer.parseInt(contents.toString());
          break;

        case DEFPRO:
          defpro =  Integer.parseInt(contents.toString());
          break;

        case DEFINIEXTS:
          definiexts =  Integer.parseInt(contents.toString());
          break;

        case DEFEXTSIZE:
          defextsize =  Integer.parseInt(contents.toString());
          break;

        case DEFMINEXTS:
          defminexts =  Integer.parseInt(contents.toString());
          break;

        case DEFMAXEXTS:
          defmaxexts =  Integer.parseInt(contents.toString());
          break;

        case DEFEXTPCT:
          defextpct =  Integer.parseInt(contents.toString());
          break;

        case DEFLISTS:
          deflists =  Integer.parseInt(contents.toString());
          break;

        case DEFGROUPS:
          defgroups =  Integer.parseInt(contents.toString());
          break;

        case DEFBUFPOOL:
          defbufpool =  Integer.parseInt(contents.toString());
          break;

        case SPARE1:
          spare1 =  Integer.parseInt(contents.toString());
          break;

        case SPARE2:
          spare2 =  Integer.parseInt(contents.toString());
          break;

        case SPARE3:
          spare3 =  Integer.parseInt(contents.toString());
          break;

        case DEFMAXSIZE:
          defmaxsize =  Integer.parseInt(contents.toString());
          break;

        case DEFRETENTION:
          defretention =  Integer.parseInt(contents.toString());
          break;

        case DEFMINTIME:
          defmintime =  Integer.parseInt(contents.toString());
          break;

        default: 
          break;
      }

      // The comparison is between enum values, so a leaf such as DEFCHUNK maps to TAG_NOTPARSED
      // and never matches. Only the closing tag equal to the pushed PLOBMD or LOBS_ITEM does.
      if (getTopofStack() == CHILD_ELEMENTS.getName(qName))
      {
        switch (CHILD_ELEMENTS.getName(qName))
        {
          case PLOBMD:
          case LOBS_ITEM:
            // Popping first empties the stack, so this handler ignores anything it is still sent;
            // setHandler then routes the following events to the parent.
            m_parents.pop();
            setHandler(m_parent);
            break;

          default:
            break;
        }
      }

    }
  }


  /**
   * Each field keeps its initial 0 or null when the matching element is absent.
   */
  private int part_num = 0;

  private Schema schema_obj = null;

  private String defts_name = null;
  private int defblocksize = 0;
  private int defchunk = 0;
  private int defpctversion = 0;
  private int defflags = 0;
  private int defpro = 0;
  private int definiexts = 0;
  private int defextsize = 0;
  private int defminexts = 0;
  private int defmaxexts = 0;
  private int defextpct = 0;
  private int deflists = 0;
  private int defgroups = 0;
  private int defbufpool = 0;
  private int spare1 = 0;
  private int spare2 = 0;
  private int spare3 = 0;
  private int defmaxsize = 0;
  private int defretention = 0;
  private int defmintime = 0;

  /**
   * Container tags: the two tags this handler can own, SCHEMA_OBJ, and a fallback.
   */
  enum CHILD_ELEMENTS
  {
    PLOBMD, LOBS_ITEM, SCHEMA_OBJ, TAG_NOTPARSED;
    /**
     * Matching is exact and case-sensitive against the constant names. An unknown or null name
     * makes valueOf throw, and that is turned into TAG_NOTPARSED; for example, "plobmd" gives
     * TAG_NOTPARSED.
     */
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

  /**
   * Text leaves copied into fields at their closing tag. TAG_NOTPARSED covers every other tag,
   * including container tags.
   */
  enum LEAF_ELEMENTS
  {
    PART_NUM, DEFTS_NAME, DEFBLOCKSIZE, DEFCHUNK, DEFPCTVERSION, DEFFLAGS, 
    DEFPRO, DEFINIEXTS, DEFEXTSIZE, DEFMINEXTS, DEFMAXEXTS, DEFEXTPCT,
    DEFLISTS, DEFGROUPS, DEFBUFPOOL, SPARE1, SPARE2, SPARE3, DEFMAXSIZE,
    DEFRETENTION, DEFMINTIME, TAG_NOTPARSED;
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
