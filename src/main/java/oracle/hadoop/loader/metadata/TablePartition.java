package oracle.hadoop.loader.metadata;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.util.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for one regular partition (a PART_LIST_ITEM element), covering its schema, storage,
 * deferred storage and LOB items.
 */
public class TablePartition extends MetadataHandler
    implements TablePartitionInfo
{
    /**
     * Allowed leaf elements in tablepartition 
     */
    enum LEAF_ELEMENTS {
      BLOCKSIZE,
      PART_NUM,
      HIBOUNDLEN,
      HIBOUNDVAL,
      PCT_FREE,
      FLAGS,
      BHIBOUNDVAL,
      NOVALUE; 

        /**
         * Any element name outside the enum maps to NOVALUE instead of throwing.
         */
        static LEAF_ELEMENTS getName(String name) {
            try {
                return valueOf(name);
            } catch (Throwable t) {
                return NOVALUE;
            }
        }
    }

    /**
     * Allowed composite elements in tablepartition 
     */
    enum CHILD_ELEMENTS {
      SCHEMA_OBJ,
      STORAGE,
      DEFERRED_STG,
      LOBS,
      LOBS_ITEM,
      NT,
      PART_LIST_ITEM,
      NOVALUE;

      static CHILD_ELEMENTS getName(String name) {
        try {
          return valueOf(name);
        } catch (Throwable t) {
          return NOVALUE;
        }
      }
    }

    CHILD_ELEMENTS getTopofStack () { 
        return m_parents.isEmpty() ? null : 
               CHILD_ELEMENTS.getName(m_parents.peek());
    }

    boolean isParentPartListItem () {
        return (getTopofStack() == 
                CHILD_ELEMENTS.PART_LIST_ITEM);
    }
    
    boolean isParentLobs() {
        return getTopofStack() == CHILD_ELEMENTS.LOBS;
    }
    
    TablePartition(MetadataHandler parent, String element, 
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

          switch(CHILD_ELEMENTS.getName(qName))
          {
              case SCHEMA_OBJ:
                // Each of schema, storage and deferred storage is taken only once, and only
                // directly under the list item.
                if (null == schema_obj && isParentPartListItem()) {
                    schema_obj = new Schema(this, qName, m_delegator);
                    setHandler(schema_obj);
                }
                break;
              case STORAGE:
                if (null == storage  && isParentPartListItem()) {
                    storage = new Storage(this, qName, m_delegator);
                    setHandler(storage);
                }
                break;
              case DEFERRED_STG:
                if (null == deferredStorage && isParentPartListItem()) {
                    deferredStorage = new DeferredStorage(this, qName, m_delegator);
                    setHandler(deferredStorage);
                }
                break;
              case LOBS_ITEM:
                // LOBS_ITEM counts only while LOBS is on top of the stack.
                if (isParentLobs()) {
                    if (null == lobs) {
                        lobs = new ArrayList<Lob>();
                    }
                    Lob lob = new Lob(this, qName, m_delegator);
                    lobs.add(lob);
                    setHandler(lob);
                }
                break;
              case NT:
              case LOBS:
                // NT and LOBS are pushed so that leaf elements inside them are not read as
                // partition fields, and so LOB items can be found.
                if (isParentPartListItem()) {
                    m_parents.push(qName);
                }
                break;
          }
    }

    @Override
    public void endElement(String uri, String localName,
                           String qName)
        throws SAXException {

          super.endElement(uri, localName, qName);
          
          // Leaf values are read only while the list item is on top of the stack.
          if (isParentPartListItem()) {
              switch(LEAF_ELEMENTS.getName(qName))
              {
                case BLOCKSIZE:
                    blocksize = Integer.parseInt(contents.toString());
                    break;
                case PART_NUM:
                    seenPartnum = true;
                    // A PART_NUM that is not a number becomes zero and still counts as seen; the
                    // other integer fields throw on bad input.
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
                case PCT_FREE:
                    pct_free = Integer.parseInt(contents.toString());
                    break;
                case FLAGS:
                    seenFlags = true;
                    flags = Integer.parseInt(contents.toString());
                    break;
                case BHIBOUNDVAL:
                    bhiboundval = StringUtils.hexStringToByte(contents.toString());
                    break;
              }
           }
          
           // Comparing top of the stack with the element name. 
           // This is in case of nested element names.
           if (getTopofStack() == CHILD_ELEMENTS.getName(qName)) {
               switch(CHILD_ELEMENTS.getName(qName))
                   {
                     case PART_LIST_ITEM:
                        m_parents.pop();
                        // Ending the list item returns control to the parent handler.
                        setHandler(m_parent);
                        break;
                     case NT:
                     case LOBS:
                     // DEFERRED_STG is listed here but never pushed by this class, so it is popped
                     // only when it is already on top of the stack.
                     case DEFERRED_STG:
                        m_parents.pop();
                        break;
                }
             }
    }

    /**
     * Sets binary hibound values
     * @param bVal, byte array of high bound values
     */
    void setbHiboundVal(byte [] bVal) {
       this.bhiboundval = bVal;
    }

    /**
     * Sets the partition number.
     *
     * @param p, partition number
     */
    void setPartNum(int p) {
       this.part_num = p;
    }
    
    /**
     * Returns the object number of this partition
     */
    public int getObjNum() {
        // Throws NullPointerException if no schema was parsed.
        return getSchema().getObjNum();
    }

    /**
     * Returns the object responsible for the schema object metadata
     * for this partition
     */
    Schema getSchema() {
        return schema_obj;
    }

    /**
     * Get the block size of the partition
     */
    public int getBlockSize() { return blocksize; }


    /**
     * Get the storage attributes of the partition
     */
    public Storage getStorage() {
      return storage;
    }

    /**
     * Get the deferred storage attributes of a partition
     */
    public DeferredStorage getDeferredStorage() {
      return deferredStorage;
    }

    /**
     * Get the partition number
     */
    public int getPartNum() { return part_num; }

    /**
     * Get partition name. Note: For subpartition it's subpartition name
     */
    public String getName() {
        return getSchema().getSubName();
    }

    /**
     * Get the length of the partition high bound value formatted
     * as a character string.
     */
    int getHiboundLen() {
        return hiboundlen;
    }

    /**
    * A textual representation of the partition high bound value.
    *
    *<p> If two or more values are present, then they are separated by
    * commas.
    */
    public String getHiboundVal() {
        return hiboundval;
    }

    /**
     * Get partition property flags.
     */
    int getFlags() { return flags; }

    /**
     * Starts as an empty list, never null, unlike the LOB list in TableCompositePartition.
     */
    public Collection<Lob> getLobs() {
        return lobs;
    }
    
    /**
     * Return a boolean indicating whether this partition was statically
     * defined.
     */
    @Override
    public boolean isPartitionStaticallyDefined()
    {
      // A partition counts as statically defined when bit 0x8000 of flags is clear.
      return ((getFlags() & Partition.KKPACFRAGF_INTFRAG) == 0);
    }

    /**
     * Return the partition high bound value parsed to a string array.
     */
    public String [] getHiboundVals()
    {
      // Throws NullPointerException when no HIBOUNDVAL was seen. For example, "10,20" gives
      // {"10","20"}, and a value with no commas gives a single element.
      return getHiboundVal().split(",");
    }

    /**
     * Return hibound value in its binary form.
     */
    @Override
    public byte[] getbHiboundVal()
    {
      return bhiboundval;
    }

    /**
     * Get percent of free space to reserve in a block.
     */
     int getPctfree() { return pct_free; }

    /**
     * Return a boolean indicating whether this partition is the default
     * partition.
     */
    @Override
    public boolean isDEFAULT()
    {
      // A partition counts as the default partition when bit 0x4000 of flags is set.
      return ((getFlags() & Partition.KKPACFRAGF_DEFAULT) != 0);
    }

    /**
     * Return the size adjusted for any compression in the partition.
     *
     * @param unCompressedSize, storage size estimate for
     *                          the uncompressed data
     * @param isDirpathCompressionEnabled, boolean indicating whether
     *                          to account for direct-path compression
     * @param makeRaw,  boolean indicating whether to make the size raw
     * @return an estimate of the file size required to storage the uncompressed
     *         input data
      */
    long getStorageEstimate(long unCompressedSize,
                            boolean isDirpathCompressionEnabled,
                            boolean makeRaw)
    {
      Enums.COMPRESSION_TYPE comp_type = Enums.COMPRESSION_TYPE.NONE;
      Storage storage = getStorage();
      
      // Storage takes priority; deferred storage is used only when there is no storage, and NONE
      // when there is neither.
      if (storage != null) {
          comp_type = storage.getCompressionType();
      } else {
          DeferredStorage defStorage = getDeferredStorage();
          if (defStorage != null) {
              comp_type = defStorage.getCompressionType();
          }
      }

      return Table.getStorageEstimate(unCompressedSize, comp_type, getPctfree(), 
                                      isDirpathCompressionEnabled, makeRaw);
    }

    /**
     * BLOCKSIZE, PCT_FREE and BHIBOUNDVAL are optional; the fields below are required.
     */
    boolean isValid() {
       return ((getSchema() != null)&&(getSchema().isValid()))&&
               seenPartnum  &&
               seenHiboundlen &&
               seenHiboundval &&
               seenFlags;
    }

    void print() {
        System.out.println("TablePartition: PART_LIST_ITEM   ");

        if (null != getSchema()) {
            getSchema().print();
        }

        if (null != getStorage()) {
          getStorage().print();
        }

        if (null != deferredStorage) {
          deferredStorage.print();
        }

        System.out.println(" blocksize: " + getBlockSize()); 
        System.out.println(" part_num: " + getPartNum());
        System.out.println(" hiboundlen: " + getHiboundLen());
        System.out.println(" hiboundval: " + getHiboundVal());
        if (null != bhiboundval) {
          System.out.println(" hex bhiboundval: " +
             StringUtils.byteToHexString(getbHiboundVal()));
        } else {
          System.out.println("  bhiboundval is null");
        }
        System.out.println(" flags:" + getFlags());

        if (null != getLobs()) {
            for (Lob lob : getLobs()) {
                lob.print();
            }
        }
    }

    private boolean seenPartnum      = false;
    private boolean seenHiboundlen   = false;
    private boolean seenHiboundval    = false;
    private boolean seenFlags         = false;

    private Schema schema_obj = null;

    private int blocksize;
    private Storage storage;
    private DeferredStorage deferredStorage;
    private int part_num;
    private int hiboundlen;
    private String hiboundval = null;
    private byte []bhiboundval = null;
    private int   flags     = 0;           /** Property flags. */
    private int   pct_free  = 0;           /** Percent free space to reserve 
                                               in a block. */
    private Collection<Lob> lobs = new ArrayList<Lob>();
 
    static Log LOG = LogFactory.getLog(TablePartition.class.getName());
}
