/*
 * Builds the metadata of one composite partition from SAX events and then answers questions about
 * it. The constructor pushes the opening element name onto the inherited m_parents stack.
 * startElement creates child handlers for the schema object, each subpartition item and each LOB
 * item, and passes control to them through setHandler. It only does this when the element's
 * expected wrapper is on top of the stack. endElement stores leaf values only while
 * COMPART_LIST_ITEM is on top, pops the wrappers it pushed, and returns control to the parent
 * handler when the partition element closes. After parsing, getSubpartitions, getSubPartitionName
 * and getStorageEstimate share a lazily built map of subpartitions keyed by subpartition number.
 */
package oracle.hadoop.loader.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.util.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TableCompositePartition extends MetadataHandler
  implements TablePartitionInfo
{
    /**
     * Allowed leaf elements in tableCompositePartition 
     */
    enum LEAF_ELEMENTS {
        PART_NUM,
        HIBOUNDLEN,
        HIBOUNDVAL,
        BHIBOUNDVAL,
        SUBPARTCNT,
        SMATCH_TPL,
        LMATCH_TPL,
        FLAGS,
        DEFPCTFREE,
        SPARE2,
        TAG_NOTPARSED;

        /**
         * Any name that is not a constant makes valueOf throw, and so does a null name, which
         * throws NullPointerException; both are caught and give TAG_NOTPARSED, so the switches
         * skip unknown tags.
         */
        static LEAF_ELEMENTS getName(String name) {
            try {
               return valueOf(name);
            } catch (Throwable t) {
               return TAG_NOTPARSED;
            }
        } 
    }

    /**
     * Allowed composite elements in tableCompositePartition 
     */
    enum CHILD_ELEMENTS {
        SCHEMA_OBJ,
        SUBPARTS,
        SUBPARTS_ITEM,
        LOBS,
        LOBS_ITEM,
        COMPART_LIST_ITEM,
        TAG_NOTPARSED;

        /**
         * Same fallback as the leaf lookup: unknown or null names map to TAG_NOTPARSED, which no
         * switch case handles.
         */
        static CHILD_ELEMENTS getName(String name) {
            try {
               return valueOf(name);
            } catch (Throwable t) {
               return TAG_NOTPARSED;
            }
        } 
    }
    
    /**
     * Returns null on an empty stack, and null equals no constant, so every isParent check is then
     * false.
     */
    private CHILD_ELEMENTS getTopofStack () { 
      return m_parents.isEmpty() ? null : 
             CHILD_ELEMENTS.getName(m_parents.peek());
    }
    
    private boolean isParentCompartListItem () {
        return (getTopofStack() == CHILD_ELEMENTS.COMPART_LIST_ITEM);
    }

    private boolean isParentSubparts () {
        return (getTopofStack() == CHILD_ELEMENTS.SUBPARTS);
    }
    
    private boolean isParentLobs () {
        return (getTopofStack() == CHILD_ELEMENTS.LOBS);
    }
    
    /**
     * The pushed element name is what makes isParentCompartListItem true until that element
     * closes; endElement pops it and hands control back to the stored parent.
     */
    TableCompositePartition(MetadataHandler parent, String element, 
                            HandlerDelegator delegator) {
        this.m_parent = parent;
        this.m_parents.push(element);
        this.m_delegator = delegator;
    }

    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes)
        throws SAXException {

        super.startElement(uri, localName, qName, attributes);
        if (LOG.isTraceEnabled()) {
          LOG.trace("In tableCompositepartition: " + qName);
        }

      switch(CHILD_ELEMENTS.getName(qName))
      {
        // Only the first SCHEMA_OBJ directly under the partition element is taken; one met while
        // SUBPARTS or LOBS is on top, or a second one, is ignored here.
        case  SCHEMA_OBJ:
          if (isParentCompartListItem() && null == schema_obj) {
              schema_obj = new Schema(this, qName, m_delegator);
              setHandler(schema_obj);
          } 
          break;
        // Each SUBPARTS_ITEM under SUBPARTS gets its own handler, appended in document order; the
        // list stays null until the first item, and isValid rejects a null list.
        case  SUBPARTS_ITEM:
          if (isParentSubparts()) {
              if (null == subparts) {
                  subparts = new ArrayList<TableSubPartition>();
              }
              TableSubPartition subpart = new 
                                TableSubPartition(this, qName, m_delegator);
              subparts.add(subpart);
              setHandler(subpart);
          }
          break;
        // The wrapper is pushed only when it sits directly under the partition element, so the
        // item cases above recognise their parent and the pop in endElement matches this push.
        case  SUBPARTS:
        case  LOBS:
          if (isParentCompartListItem()) {
            m_parents.push(qName);
          }
          break;
        case  LOBS_ITEM:
            if (isParentLobs()) {
                if (null == lobPartitions) {
                    lobPartitions = new ArrayList<LobPartition>();
                }
                LobPartition lobPart = new LobPartition(this, qName, 
                                                       m_delegator);
                lobPartitions.add(lobPart);
                setHandler(lobPart);
            }
            break;
      }
    }

    @Override
    public void endElement(String uri, String localName,
                           String qName)
        throws SAXException {

        super.endElement(uri, localName, qName);
        
        // Leaf text is stored only while the partition element itself is on top, so a tag with the
        // same name inside SUBPARTS or LOBS does not overwrite partition values.
        if (isParentCompartListItem()) 
        {
            switch(LEAF_ELEMENTS.getName(qName))
            {
              case PART_NUM:
                // The seen flag is set before parsing, so unparsable text still counts as present
                // and leaves part_num at 0; the other integer cases let NumberFormatException
                // escape endElement.
                seenPartnum = true;
                try {
                    part_num = Integer.parseInt(contents.toString());
                } catch (NumberFormatException e) {
                    if (LOG.isDebugEnabled()) {
                      LOG.debug("Caught NumberFormatException: setting part_num to zero: " +
                                 e.getMessage());
                    }
                    part_num = 0;   
                }
                break;
              case HIBOUNDLEN:
                seenHiboundlen = true;
                hiboundlen = Integer.parseInt(contents.toString());
                break;
              case HIBOUNDVAL:
                seenHiboundval = true;
                hiboundval = contents.toString();
                break;
              case BHIBOUNDVAL:
                // The element text is hex, decoded two characters per byte, e.g. "0A1F" gives
                // {0x0A, 0x1F}; no seen flag is kept, so isValid does not require it.
                bhiboundval = StringUtils.hexStringToByte(contents.toString());
                break;
              case SUBPARTCNT:
                seenSubpartcnt = true;
                subpartcnt = Integer.parseInt(contents.toString());
                break;
              case SMATCH_TPL:
                seenSmatch_tpl = true;
                smatch_tpl = Integer.parseInt(contents.toString());
                break;
              case LMATCH_TPL:
                lmatch_tpl = Integer.parseInt(contents.toString());
                break;
              case FLAGS:
                flags = Integer.parseInt(contents.toString());
                break;
              case DEFPCTFREE:
                defpctfree = Integer.parseInt(contents.toString());
                break;
              case SPARE2:
                spare2 = Long.parseLong(contents.toString());
                break;  
            }
        }
        //Comparing top of the stack with the element name. 
        // This is in case of nested element names.
        if (getTopofStack() == CHILD_ELEMENTS.getName(qName)) {
            // COMPART_LIST_ITEM closing pops the constructor's push and returns control to
            // m_parent; a closing SUBPARTS or LOBS that was never pushed does not match the top
            // and changes nothing.
            switch(CHILD_ELEMENTS.getName(qName))
            {
              case COMPART_LIST_ITEM: 
                m_parents.pop();
                setHandler(m_parent);
                break;
              case SUBPARTS:
              case LOBS:
                m_parents.pop();
                break;
            }
        }
    }

    /**
     * These setters replace values that endElement may already have parsed.
     */
    void setbHiboundVal(byte[] bVal) {
        this.bhiboundval = bVal;
    }

    void setPartNum(int p) {
        this.part_num = p;
    }

    /**
     * Both this and getName dereference schema_obj, so a SCHEMA_OBJ must have been parsed first;
     * isValid checks that.
     */
    public int getObjNum() {
        return getSchema().getObjNum();
    }

    Schema getSchema() {
        return schema_obj;
    }

    /**
     * Return the partition number
     */
    public int getPartNum() { return part_num; }

    public String getName() {
        return getSchema().getSubName();
    }

    int getHiboundLen() {
        return hiboundlen; 
    }

    String getHiboundVal() {                  
        return hiboundval; 
    }

    public byte[] getbHiboundVal() {
        return bhiboundval;
    }

    int getSubpartCount() { return subpartcnt; }
    int getSmatchTPL() { return smatch_tpl; }
    Collection<TableSubPartition> getSubpartitionsObj() {
        return subparts;
    }

    public Collection<LobPartition> getLobPartitions() {
        return lobPartitions;
    }

    int getLmatchTPL() { return lmatch_tpl; }
    int getFlags() { return flags; }
    int getDefpctfree() { return defpctfree; }
    long getSpare2() { return spare2; }

    /**
     * Return a boolean indicating whether direct-path compression is enabled
     * for the partition.
     *
     * <p>Implementation notes: The flag for direct-path compression is stored in
     * the lowest byte of spare2.
     */
    boolean isDirpathCompressionEnabled()
    {
      // Only the lowest byte counts, e.g. spare2 = 0x105 gives 5 and true, while 0x102 gives 2 and
      // false.
      byte b = (byte)(spare2 & 0xFF);
      return (b == 1|| b == 5);
    }

    /**
     * Orders by object number rather than subpartition number, building a new map on every call;
     * when two subpartitions share an object number, the later one in document order wins.
     */
    synchronized Collection<TableSubPartition> getSubpartitions_bhival() {
      if (getSubpartitionsObj() == null) {
          return null; 
      }

      TreeMap<Integer, TableSubPartition> orderBHiBounds =
        new TreeMap<Integer, TableSubPartition>();

      for (TableSubPartition subpart : getSubpartitionsObj()) {
          orderBHiBounds.put(subpart.getObjNum(), subpart);
      }
      return orderBHiBounds.values();
    }

    /**
     * The map is built once and cached; items parsed with numbers 3, 1, 2 come back as 1, 2, 3,
     * and a repeated number keeps only the later item. Synchronisation keeps two threads from
     * building the cache at once.
     */
    public synchronized Collection<TableSubPartition> getSubpartitions() {
        if (getSubpartitionsObj() == null) {
            return null; 
        }

        if (orderedSubparts == null) {
            orderedSubpartsMap =
              new TreeMap<Integer, TableSubPartition>();

            for (TableSubPartition subpart : getSubpartitionsObj()) {
                orderedSubpartsMap.put(subpart.getSubpartNum(), subpart);
            }
            orderedSubparts = orderedSubpartsMap.values();
        }
        return orderedSubparts;
    }

    /**
     * Return the subpartition name for subpartNum. Returns null
     * if there is no subpartition with that number.
     * @param subpartNum
     * @return name
     */
    public synchronized String getSubPartitionName(int subpartNum) {
        // Called for its side effect of building orderedSubpartsMap before the lookup.
        getSubpartitions();
        TableSubPartition subpart = orderedSubpartsMap.get(subpartNum);

        return (null == subpart ?  null : subpart.getName());
    }

    /**
     * Return the size adjusted for the compression in tablesubpartition or  
     * in the table if the compression is not specified in tablesubpartition
     * and also adjusted pctfree and makeRaw.
     * @param subpartNum, the subparition number to use for matching the 
     *                   subpartition and its compression. 
     * @param uncompressedSize, storage size estimate for
     *                          the uncompressed data
     * @param makeRaw,  boolean indicating whether to make the size raw
     * @return an estimate of the file size required to storage the uncompressed
     *         input data
      */
    synchronized long getStorageEstimate(
           int subpartNum, long uncompressedSize, boolean makeRaw)                    
    {
      // Starts from no compression and the partition's default pctfree. A subpartition matching
      // subpartNum overrides pctfree and takes its compression from its storage, or else from its
      // deferred storage. The direct-path flag always comes from this partition's spare2.
      Enums.COMPRESSION_TYPE comp_type = Enums.COMPRESSION_TYPE.NONE;
      int pctFree = getDefpctfree();  
      final boolean isDirpathCompressionEnabled = isDirpathCompressionEnabled();

      getSubpartitions();
      TableSubPartition subpart = orderedSubpartsMap.get(subpartNum); 

      if (subpart != null) {
          pctFree = subpart.getPctfree();
          Storage storage = subpart.getStorage();
          if (storage != null) {
              comp_type = storage.getCompressionType();
          } else {
              DeferredStorage defStorage = subpart.getDeferredStorage();
              if (defStorage != null) {
                  comp_type = defStorage.getCompressionType();
              }
          }
      }
      return Table.getStorageEstimate(uncompressedSize, comp_type, pctFree,
                                      isDirpathCompressionEnabled, makeRaw);
    }
    
    /**
     * Return a boolean indicating whether this partition was statically
     * defined.
     */
    @Override
    public boolean isPartitionStaticallyDefined()
    {
      // Statically defined means the KKPACFRAGF_INTFRAG bit is clear in the parsed flags.
      return ((getFlags() & Partition.KKPACFRAGF_INTFRAG) == 0);
    }
    
     /**
     * Return a boolean indicating whether this partition is the default
     * partition.
     */
    @Override
    public boolean isDEFAULT()
    {
      // Default partition means the KKPACFRAGF_DEFAULT bit is set in the parsed flags.
      return ((getFlags() & Partition.KKPACFRAGF_DEFAULT) != 0);
    }

    /**
     * Requires a valid schema, all five seen flags, at least one subpartition and every
     * subpartition valid; BHIBOUNDVAL, LMATCH_TPL, FLAGS, DEFPCTFREE and SPARE2 are optional.
     */
    boolean isValid() {
        if ((getSchema() == null) ||
            (! getSchema().isValid()) ||
            !seenPartnum ||
            !seenHiboundlen ||
            !seenHiboundval ||
            !seenSubpartcnt ||
            !seenSmatch_tpl) {
        return false;
    }

    if (getSubpartitionsObj() == null || (getSubpartitionsObj().size() == 0)) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Table.getSubpartitionsObj() is not valid");
        }
      return false;
    }
    int count = 0;
    // count is incremented before the check, so the logged index is 1-based, e.g. a failing third
    // item logs 3; the loop returns at the first invalid item.
    for (TableSubPartition subpart : getSubpartitionsObj()) {
       count++;
       if (!subpart.isValid()) {
               if (LOG.isDebugEnabled()) {
                   LOG.debug("Table subpartition at index: " + count + " is not valid");
               }
         return false;
       }
    }
    return true;   // ALL is well
    }

    /**
     * Writes to standard output and calls getSchema().print() unguarded, so a schema must have
     * been parsed.
     */
    void print() {
        System.out.println("TableCompositePartition: COMPART_LIST_ITEM");
        getSchema().print();
        System.out.println("  PartNum: " + getPartNum());
        System.out.println("  hiboundlen: " + getHiboundLen());
        System.out.println("  hiboundVal: " + getHiboundVal());

        if (null != bhiboundval) {
          System.out.println(" hex bhiboundval: " +
             StringUtils.byteToHexString(getbHiboundVal()));
        } else {
          System.out.println(" bhiboundval is null");
        }

        System.out.println("  subpartCnt: " + getSubpartCount());
        System.out.println("  SmatchTPL: " + getSmatchTPL());
        System.out.println("  LmatchTPL: " + getLmatchTPL());
        System.out.println("  flags: " + getFlags());
        System.out.println("  Subpartitions:");

        if (null != getSubpartitionsObj()) {
            for (TableSubPartition subpart : getSubpartitionsObj()) {
                subpart.print();
            }
        }

        if (null != getLobPartitions()) {
            System.out.println("  Lob partitions");
            for (LobPartition lob : getLobPartitions()) {
                lob.print();
            }
        }
    }

    /**
     * These flags record that a required leaf element arrived, whatever its text parsed to, and
     * feed isValid.
     */
    private boolean seenPartnum       = false;
    private boolean seenHiboundlen    = false;
    private boolean seenHiboundval    = false;
    private boolean seenSubpartcnt    = false;
    private boolean seenSmatch_tpl    = false;
   
    private Schema  schema_obj        = null;

    private int    part_num           = 0;     /** Partition number */
    private int    hiboundlen         = 0;     /** Length, in characters of the  
                                                    high bound. */
    private String hiboundval         = null;  /** Human readable high bound. */
    /**
     * Decoded binary high bound, null until BHIBOUNDVAL closes or setbHiboundVal is called.
     */
    private byte[] bhiboundval        = null;

    private int    subpartcnt         = 0;     /** Number of subpartitions in
                                                    this Partition */
    private int    smatch_tpl;
    /**
     * Subpartitions in document order; getSubpartitions and getSubpartitions_bhival give the
     * sorted views.
     */
    private List<TableSubPartition>  subparts = null;
    private int    lmatch_tpl;
    private List<LobPartition> lobPartitions = null;
    private int    flags              = 0;     /** Property flags. */
    private int    defpctfree         = 0;     /** Default PCTFREE value */
    private long   spare2             = 0;

    // Subpartitions ordered ascending by their subpartition numbers.
    private Collection<TableSubPartition> orderedSubparts = null;

    // The ordered subpartitions map is such that the map keys are the
    // subpartition numbers and the mapped values are the subpartition
    // objects themselves.
    private TreeMap<Integer,TableSubPartition> orderedSubpartsMap = null;

    /**
     * One logger shared by every instance; trace and debug output is built only when that level is
     * enabled.
     */
    static Log LOG = LogFactory.getLog(TableCompositePartition.class.getName());
}
