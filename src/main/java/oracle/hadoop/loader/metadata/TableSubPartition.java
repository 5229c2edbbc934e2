/*
 * Collects one table subpartition from streamed SAX events, reading its numeric fields and bound
 * values and handing nested SCHEMA_OBJ, STORAGE, DEFERRED_STG and LOBS_ITEM elements to child
 * handlers. The constructor pushes its opening tag onto the inherited m_parents stack.
 * startElement and endElement both consult the top of that stack, so leaf tags are read only when
 * they sit directly under the item and not while a pushed LOBS level is on top. When the
 * SUBPARTS_ITEM end tag matches the stack top, the stack is popped and setHandler hands control
 * back to the parent handler. Afterwards isValid reports whether the required parts were read, and
 * the getters, including the TablePartitionInfo methods, expose the result.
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
 *     <SUBPARTS_ITEM>
 *      <SCHEMA_OBJ>
 *         <OBJ_NUM>77578</OBJ_NUM>
 *         <DATAOBJ_NUM>77578</DATAOBJ_NUM>
 *         <OWNER>SCOTT</OWNER>
 *         <NAME>part_tab_hash</NAME>
 *         <SUBNAME>P5</SUBNAME>
 *         <TYPE>2</TYPE>
 *         <CTIME>2014-06-11:14:49:44</CTIME>
 *         <MTIME>2014-06-11:14:49:44</MTIME>
 *         <STIME>2014-06-11:14:49:44</STIME>
 *         <STATUS>1</STATUS>
 *         <DFLCOLLID>0</DFLCOLLID>
 *         <DFLMXBLEN>-1</DFLMXBLEN>
 *         <FLAGS>0</FLAGS>
 *         <PROPERTY>65536</PROPERTY>
 *         <SIGNATURE>0000000000000000</SIGNATURE>
 *         <SPARE1>6</SPARE1>
 *      </SCHEMA_OBJ>
 *      <BLOCKSIZE>8192</BLOCKSIZE>
 *      <SUBPART_NUM>4</SUBPART_NUM>
 *      <HIBOUNDLEN>1</HIBOUNDLEN>
 *      <HIBOUNDVAL>5</HIBOUNDVAL>
 *      <BHIBOUNDVAL>C105</BHIBOUNDVAL>
 *      <FLAGS>0</FLAGS>
 *      <GENSUBNAME>P5</GENSUBNAME>
 *      <PCT_FREE>10</PCT_FREE>
 *      <INI_TRANS>10</INI_TRANS>
 *      <MAX_TRANS>255</MAX_TRANS>
 *      <INITIAL_EXT>65536</INITIAL_EXT>
 *      <NEXT_EXT>1048576</NEXT_EXT>
 *      <MIN_EXT>1</MIN_EXT>
 *      <MAX_EXT>2147483645</MAX_EXT>
 *      <MAX_SIZE>2147483645</MAX_SIZE>
 *      <PCT_INCREASE>0</PCT_INCREASE>
 *      <FREELISTS>1</FREELISTS>
 *      <FREELIST_GROUPS>1</FREELIST_GROUPS>
 *      <BUFFER_POOL>0</BUFFER_POOL>
 *      <FLASH_CACHE>0</FLASH_CACHE>
 *      <CELL_FLASH_CACHE>0</CELL_FLASH_CACHE>
 *      <LOBS>
 *         <LOBS_ITEM>
 *            <LOBFRAG>
 *               <BO>4294967294</BO>
 *               <FRAGNO>0</FRAGNO>
 *               <PART>77578</PART>
 *               <TABOBJ>140204421848514</TABOBJ>
 *               <LOB>77578</LOB>
 *            </LOBFRAG>
 *            <SECOPFLAGS>0</SECOPFLAGS>
 *            <CACHE>0</CACHE>
 *            <BASKET>0</BASKET>
 *            <RETENTION>-1</RETENTION>
 *            <POOL>2</POOL>
 *            <FLAGS>2629</FLAGS>
 *         </LOBS_ITEM>
 *      </LOBS>
 *     </SUBPARTS_ITEM>
 */
public class TableSubPartition extends MetadataHandler
implements TablePartitionInfo {

  /**
   * Leaf tags this handler reads; TAG_NOTPARSED is the catch-all, so a switch over any tag name
   * lands in default.
   */
  enum LEAF_ELEMENTS {
    BLOCKSIZE,
    SUBPART_NUM,
    HIBOUNDLEN,
    HIBOUNDVAL,
    BHIBOUNDVAL,
    FLAGS,
    PCT_FREE,
    TAG_NOTPARSED;

     /**
      * valueOf throws for names outside the enum and for null, and that is swallowed, so every
      * such name maps to TAG_NOTPARSED; for example "OBJ_NUM" yields TAG_NOTPARSED.
      */
     static LEAF_ELEMENTS getName(final String name) {

       try {
         return LEAF_ELEMENTS.valueOf(name);
       } catch (Throwable t) {
       }
       return LEAF_ELEMENTS.TAG_NOTPARSED;
     }
  }

  /**
   * Container tags whose start or end changes this handler's state, either by pushing onto
   * m_parents or by creating a child handler.
   */
  enum CHILD_ELEMENTS {
    SCHEMA_OBJ,
    STORAGE,
    DEFERRED_STG,
    LOBS,
    LOBS_ITEM,
    SUBPARTS_ITEM,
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
   * Presence markers for the tags isValid requires, since the int fields alone can't tell a
   * missing tag from a value of 0.
   */
  private boolean seenSubpartnum = false;
  private boolean seenHiboundLen = false;
  private boolean seenHiboundVal = false;

  /**
   * getObjNum and getName dereference this, so they need SCHEMA_OBJ to have been read.
   */
  private Schema schema_obj = null;
  private int blocksize = 0;
  private Storage storage = null;
  private DeferredStorage deferredStorage = null;
  private int subpart_num = 0;
  private int hiboundlen = 0;
  private String hiboundval = null;
  private byte[] bhiboundval = null;
  private int flags = 0;
  private int pct_free = 0;
  /**
   * Stays null until the first LOBS_ITEM under LOBS, so getLobs returns null rather than an empty
   * collection when no LOB appears.
   */
  private Collection<Lob> lobs = null;

  static Log LOG = LogFactory.getLog(TableSubPartition.class.getName());

  /**
   * Pushes the opening tag so the stack top is SUBPARTS_ITEM while this item's own children are
   * read; m_parent gets control back when that tag closes.
   */
  TableSubPartition(final MetadataHandler m_parent, final String qName,
      final HandlerDelegator m_delegator) {
    this.m_parent = m_parent;
    this.m_parents.push(qName);
    this.m_delegator = m_delegator;
  }

 /**
  * Returns the top of m_parents as a constant, or null for an empty stack; a name outside
  * CHILD_ELEMENTS gives TAG_NOTPARSED.
  */
 private CHILD_ELEMENTS getTopofStack() {
   return m_parents.isEmpty() ? null :
         CHILD_ELEMENTS.getName(m_parents.peek());
 }

 private boolean isParentSubpartsItem() {
   return getTopofStack() == CHILD_ELEMENTS.SUBPARTS_ITEM;
 }

 private boolean isParentLobs() {
   return getTopofStack() == CHILD_ELEMENTS.LOBS;
 }

  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {

    super.startElement(uri, localName, qName, attributes);

    // Each child handler is created at most once and only directly under SUBPARTS_ITEM, so a
    // second SCHEMA_OBJ, or one met while LOBS is on top, is ignored and the first one read is
    // kept.
    switch (CHILD_ELEMENTS.getName(qName)) {
    case SCHEMA_OBJ:
      if (null == this.schema_obj && isParentSubpartsItem()) {
        this.schema_obj = new Schema(this, qName, m_delegator);
        setHandler(this.schema_obj);
      }
      break;
    case STORAGE:
      if (null == this.storage  && isParentSubpartsItem()) {
        this.storage = new Storage(this, qName, m_delegator);
        setHandler(this.storage);
      }
      break;
    case DEFERRED_STG:
      if (null == this.deferredStorage  && isParentSubpartsItem()) {
        this.deferredStorage = new DeferredStorage(this, qName, m_delegator);
        setHandler(this.deferredStorage);
      }
      break;
    // LOBS gets no handler of its own; pushing it makes isParentLobs true so its LOBS_ITEM
    // children are recognised, and makes isParentSubpartsItem false until LOBS closes.
    case LOBS:
      if (isParentSubpartsItem()) {
        this.m_parents.push(qName);
      }
      break;
    // Every LOBS_ITEM directly under LOBS adds a new Lob in document order, and that Lob becomes
    // the active handler for the item's contents.
    case LOBS_ITEM:
      if (isParentLobs()) {
        if (null == lobs) {
          lobs = new ArrayList<Lob>();
        }
        final Lob lob = new Lob(this, qName, m_delegator);
        lobs.add(lob);
        setHandler(lob);
      }
      break;
    default:
      //skip the rest
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {

    super.endElement(uri, localName, qName);

    // Leaf values count only while SUBPARTS_ITEM is on top, so a FLAGS tag closing while LOBS is
    // on top leaves this.flags alone. Integer.parseInt throws NumberFormatException for text that
    // is not a decimal int, and that exception escapes this method.
    if (isParentSubpartsItem()) {
      switch (LEAF_ELEMENTS.getName(qName)) {
      case BLOCKSIZE:
        this.blocksize = Integer.parseInt(this.contents.toString());
        break;
      case SUBPART_NUM:
        this.seenSubpartnum = true;
        this.subpart_num = Integer.parseInt(this.contents.toString());
        break;
      case HIBOUNDLEN:
        this.seenHiboundLen = true;
        this.hiboundlen = Integer.parseInt(this.contents.toString());
        break;
      case HIBOUNDVAL:
        this.seenHiboundVal = true;
        this.hiboundval = this.contents.toString();
        break;
      case BHIBOUNDVAL:
        // Hex text becomes raw bytes at two digits per byte, so four digits give a two-byte array;
        // this tag is not among those isValid checks.
        this.bhiboundval = StringUtils.hexStringToByte(this.contents.toString());
        break;
      case FLAGS:
        this.flags = Integer.parseInt(this.contents.toString());
        break;
      case PCT_FREE:
        this.pct_free = Integer.parseInt(this.contents.toString());
        break;
      default:
        // skip the rest
      }
    }

    // The stack is popped only when the closing tag matches its top, so end tags of children that
    // were never pushed leave it unchanged.
    if( getTopofStack() == CHILD_ELEMENTS.getName(qName)) {
      switch (CHILD_ELEMENTS.getName(qName))
      {
      case LOBS: // skip from pushing the LOBS_ITEM
      case DEFERRED_STG: 
          this.m_parents.pop();
          break;
      case SUBPARTS_ITEM:
          this.m_parents.pop();
          setHandler(this.m_parent);// return to the parent handler
          break;
       default:
        // skip the rest 
      }
    }
  }

  /**
   * Lets package code replace the parsed bound bytes after parsing; like setSubpartNum, it marks
   * nothing as seen.
   */
  void setbHiboundVal(byte[] bhiboundval) {
    this.bhiboundval = bhiboundval;
  }

  void setSubpartNum(int subpart_num) {
    this.subpart_num = subpart_num;
  }

  /**
   * Throws NullPointerException if no SCHEMA_OBJ was read, because getSchema then returns null;
   * getName depends on the schema in the same way.
   */
  int getObjNum() {
    return getSchema().getObjNum();
  }

  Schema getSchema() {
    return this.schema_obj;
  }

  public int getBlockSize() {
    return this.blocksize;
  }

  public Storage getStorage() {
    return this.storage;
  }

  public DeferredStorage getDeferredStorage() {
    return this.deferredStorage;
  }
  
  public int getSubpartNum() {
    return this.subpart_num;
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.metadata.TablePartitionInfo#getPartNum()
   */
  @Override
  public int getPartNum() {
    // The subpartition number serves as the partition number for TablePartitionInfo callers.
    return getSubpartNum();
  }

  public String getName() {
    return getSchema().getSubName();
  }

  int getHiboundLen() {
    return this.hiboundlen;
  }

  String getHiboundVal() {
    return this.hiboundval;
  }

/**
 * Do not use this.
 * Use getbHiboundVal() and decode it to define partitioning ranges.
 */
@Deprecated
  public String[] getHiboundVals() {
    // Splits the textual bound on commas, so "10,20" gives {"10","20"}; a missing HIBOUNDVAL makes
    // this throw NullPointerException.
    return this.hiboundval.split(",");
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.metadata.TablePartitionInfo#getbHiboundVal()
   */
@Override
  public byte[] getbHiboundVal() {
    return this.bhiboundval;
  }

  int getFlags() {
    return this.flags;
  }

  int getPctfree() {

    return this.pct_free;
  }

  public Collection<Lob> getLobs() {

    return this.lobs;
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.metadata.TablePartitionInfo#isDEFAULT()
   */
  @Override
  public boolean isDEFAULT() {
    // True when the Partition.KKPACFRAGF_DEFAULT bit is set in FLAGS, which stays 0 if FLAGS never
    // appeared directly under the item.
    return (getFlags() & Partition.KKPACFRAGF_DEFAULT) != 0;
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.metadata.TablePartitionInfo#isPartitionStaticallyDefined()
   */
  @Override
  public boolean isPartitionStaticallyDefined() {
    return true; //for range partitions the ranges are statically defined
  }
  
  /**
   * Requires a valid schema plus SUBPART_NUM, HIBOUNDLEN and HIBOUNDVAL; blocksize, flags,
   * storage, the bound bytes and LOBs may be absent.
   */
  boolean isValid() {
    return getSchema() != null && getSchema().isValid()  &&
      this.seenSubpartnum && this.seenHiboundLen && this.seenHiboundVal;
  }

  /**
   * Writes a readable dump to standard output, printing child sections only when present and
   * guarding the bound bytes against null; LOBs and pct_free are not printed.
   */
  void print() {
    System.out.println("TableSubpartition: SUBPARTS_ITEM   ");
    if (getSchema() != null) {
      getSchema().print();
    }
    if (getStorage() != null)             
    { 
      getStorage().print();                
    }     
    if (this.deferredStorage != null) 
    { 
      this.deferredStorage.print(); 
    }

    System.out.println("   blocksize: " + getBlockSize());
    System.out.println("   subpart_num: " + getSubpartNum());
    System.out.println("   hiboundlen: " + getHiboundLen());
    System.out.println("   hiboundval: " + getHiboundVal());
    if(null != this.bhiboundval) {
        System.out.println(" hex bhiboundval: " + StringUtils.byteToHexString(getbHiboundVal()));
    } else {
         System.out.println("  bhiboundval is null");
    }
    System.out.println("   flags: " + getFlags());
  }

}
