/*
 * Collects one partition object's partitioning attributes from SAX events, then hands later events
 * back to its parent handler. The constructor pushes the element it parses onto m_parents, and the
 * two callbacks use that stack's top to decide what to do. While PARTOBJ is on top, each closing
 * leaf tag's buffered text in contents is parsed into a field. An INSERT_TS_LIST pushed above it
 * hides its nested tags until it closes. Closing PARTOBJ pops the stack and passes m_parent to
 * setHandler. The accessors read the stored values and unpack bit fields of spare2, and isValid
 * checks that the required tags appeared.
 */
package oracle.hadoop.loader.metadata;

import org.apache.hadoop.util.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BasePartition extends MetadataHandler
{

    /**
     * The pushed element name is what endElement later matches against to know when this handler's
     * own element closes.
     */
    BasePartition(MetadataHandler parent, String element, HandlerDelegator delegator)
    {

        m_parent = parent;
        m_parents.push(element);
        m_delegator = delegator;
    }

    /**
     * process child SAX callback events
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {

        super.startElement(uri, localName, qName, attributes);
        // INSERT_TS_LIST is pushed only when it sits directly under PARTOBJ, so any FLAGS or
        // similar tag inside that list cannot overwrite the partition's own fields.
        if ((!m_parents.empty()) && (CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.PARTOBJ))
        {
            switch (CHILD_ELEMENTS.getName(qName))
            {
                case INSERT_TS_LIST:
                    m_parents.push(qName);
                    break;
                default:
            }
        }
    }

    /**
     * Process child SAX callback events
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {

        super.endElement(uri, localName, qName);
        if ((!m_parents.empty()) && (CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.PARTOBJ))
        {
            switch (LEAF_ELEMENTS.getName(qName))
            {
                case PARTTYPE:
                    // Integer.parseInt throws NumberFormatException on empty or non-numeric text,
                    // and that exception leaves endElement uncaught.
                    parttype = Integer.parseInt(contents.toString());
                    break;
                case PARTCNT:
                    partcnt = Integer.parseInt(contents.toString());
                    break;
                case PARTKEYCOLS:
                    partkeycols = Integer.parseInt(contents.toString());
                    break;
                case FLAGS:
                    flags = Integer.parseInt(contents.toString());
                    // The seen flags record presence for isValid, because a parsed 0 is a legal
                    // value and cannot mark absence.
                    seenFlags = true;
                    break;
                case SPARE2:
                    spare2 = Long.parseLong(contents.toString());
                    seenSpare2 = true;
                    /*
                     * Note: bits 0..7 include subpartition type, bits 16..31 include number of default
                     * subpartitions, bits 32..39 include top level partitioning direct-path compression
                     */
                    if (spare2 != 0)
                    {
                        // When spare2 is 0 this step is skipped and spare2_byte0 keeps its initial
                        // 0. The byte cast sign-extends, so a low byte of 0x80 to 0xFF is stored
                        // as a negative int.
                        spare2_byte0 = (byte) (spare2 & 0xFF);
                    }
                    break;
                case SPARE3:
                    spare3 = Integer.parseInt(contents.toString());
                    seenSpare3 = true;
                    break;
                case INTERVAL_STR:
                    interval_str = contents.toString();
                    seenInterval_str = true;
                    break;
                case INTERVAL_BIVAL:
                    interval_bival = StringUtils.hexStringToByte(contents.toString());
                    seenInterval_bival = true;
                    break;
                default:
            }
        }
        // This second check runs whether or not a leaf was handled, and it fires only when the
        // closing tag matches the element on top of the stack.
        if ((!m_parents.empty()) && (CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.getName(qName)))
        {
            switch (CHILD_ELEMENTS.getName(qName))
            {
                case INSERT_TS_LIST:
                    m_parents.pop();
                    break;
                case PARTOBJ:
                    m_parents.pop();
                    // After this, events go to the parent. The PARTOBJ case then falls through to
                    // the empty default.
                    setHandler(m_parent);
                default:
            }
        }
    }

    /**
     * 
     * @return boolean
     */
    boolean isIntervalPartition()
    {
        // Only an exact value of 64 counts. Flags of 65 returns false even though bit 64 is set.
        return (64 == getFlags());
    }

    /**
     * 
     * @return boolean
     */
    boolean isCompositePartition()
    {
        // Composite means a non-zero subpartition type in the low byte of spare2.
        return (0 != spare2_byte0);
    }

    /**
     * 
     * @return boolean
     */
    boolean isDirpathCompressionEnabled()
    {
        // Example: for spare2 = 0x0000000100020002, the byte at bits 32..39 is 1, so this returns
        // true. The default subpartition count is 2, and the subpartition type is 2.
        byte compEnabled = (byte) ((spare2 >> 32) & 0xFF);
        return (1 == compEnabled) || (5 == compEnabled);
    }

    /**
     * 
     * @return Enums.PARTITION_TYPE 
     */
    Enums.PARTITION_TYPE getPartitionType()
    {
        return Enums.PARTITION_TYPE.getName(getPartType());
    }

    /**
     * 
     * @return Enums.PARTITION_TYPE
     */
    Enums.PARTITION_TYPE getSubpartitionType()
    {
        // Reads the same low byte that isCompositePartition tests, so a non-composite partition
        // looks up type 0.
        return Enums.PARTITION_TYPE.getName(spare2_byte0);
    }

    /**
     * 
     * @return int
     */
    int getPartType()
    {
        return parttype;
    }

    /**
     * 
     * @return int
     */
    int getPartitionCount()
    {
        return partcnt;
    }

    /**
     * 
     * @return int
     */
    int getPartitionKeyColumnsNum()
    {
        return partkeycols;
    }

    /**
     * 
     * @return int
     */
    int getFlags()
    {
        return flags;
    }

    /**
     * 
     * @return long
     */
    long getSpare2()
    {
        return spare2;
    }

    /**
     * 
     * @return int
     */
    int getSubpartType()
    {
        return spare2_byte0;
    }

    /**
     * 
     * @return int
     */
    int getDefSubpartitionCount()
    {
        // Example: spare2 = 0x00050000 shifts right to 0x5, and the mask keeps 16 bits, giving 5.
        return (int) ((spare2 >> 16) & 0xFFFF);
    }

    /**
     * 
     * @return int
     */
    int getSpare3()
    {
        return spare3;
    }

    /**
     * 
     * @return String
     */
    String getIntervalString()
    {
        return interval_str;
    }

    /**
     * 
     * @return byte[]
     */
    byte[] getIntervalBinaryValue()
    {
        return interval_bival;
    }

    /**
     * 
     * @return boolean
     */
    boolean isValid()
    {
        // A zero type, count or key-column number counts as missing, since these fields carry no
        // seen flag.
        if ((0 == getPartType()) ||
            (0 == getPartitionCount()) ||
            (0 == getPartitionKeyColumnsNum()))
        {
            return false;
        }

        // FLAGS and SPARE2 must both have appeared. SPARE3 is also required, but only for interval
        // partitions. The interval string and binary value are never checked.
        if (!seenFlags || !seenSpare2)
        {
            return false;
        }

        if (isIntervalPartition())
        {
            if (!seenSpare3)
            {
                return false;
            }
        }
        return true;
    }

    void print()
    {
        System.out.println("BasePartition: " + CHILD_ELEMENTS.PARTOBJ.name());
        System.out.println("   parttype: " + getPartitionType());
        System.out.println("   partcnt: " + getPartitionCount());
        System.out.println("   partkeycols: " + getPartitionKeyColumnsNum());
        System.out.println("   flags: " + getFlags());
        System.out.println("   spare2: " + getSpare2());
        System.out.println("   spare3: " + getSpare3());
        System.out.println("   interval_str: " + getIntervalString());
        if (null != getIntervalBinaryValue())
        {
            // The decoded bytes are turned into text with the platform default charset.
            System.out.println("   interval_bival: " + new String(getIntervalBinaryValue()));
        }
    }

    /**
     * Constant names must match tag names exactly, with case. NOVALUE is what getName returns for
     * any other tag.
     */
    enum LEAF_ELEMENTS
    {

        PARTTYPE,
        PARTCNT,
        PARTKEYCOLS,
        FLAGS,
        SPARE2,
        SPARE3,
        INTERVAL_STR,
        INTERVAL_BIVAL,
        NOVALUE;

        /**
         *  valueOf() returns a "LEAF_ELEMENTS" with the same name as the input that is case sensitive.
         * 
         * @param name
         * @return  BasePartition.LEAF_ELEMENTS enum
         */
        static LEAF_ELEMENTS getName(String name)
        {
            try
            {
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for null. Both are caught, so every tag maps to some
                // constant.
                return valueOf(name);
            } catch (Throwable t)
            {
                return NOVALUE;
            }
        }
    }

    enum CHILD_ELEMENTS
    {

        INSERT_TS_LIST,
        PARTOBJ,
        NOVALUE;

        /**
         *  valueOf() returns a "CHILD_ELEMENTS" with the same name as the input that is case sensitive.
         * 
         * @param name
         * @return  BasePartition.CHILD_ELEMENTS enum
         */
        static CHILD_ELEMENTS getName(String name)
        {
            try
            {
                // Same rule as in LEAF_ELEMENTS: an unknown or null name yields NOVALUE.
                return valueOf(name);
            } catch (Throwable t)
            {
                return NOVALUE;
            }
        }
    }

    private boolean seenFlags = false;
    private boolean seenSpare2 = false;
    private boolean seenSpare3 = false;
    private boolean seenInterval_str = false;
    private boolean seenInterval_bival = false;
    /**
     * Holds the low byte of spare2, which is both the subpartition type and the composite test.
     */
    private int spare2_byte0 = 0;
    private int parttype;
    private int partcnt;
    private int partkeycols;
    private int flags;
    private long spare2;
    private int spare3;
    /**
     * The interval fields stay null unless their tags were seen while PARTOBJ was on top of the
     * stack.
     */
    private String interval_str = null;
    private byte[] interval_bival;
}
