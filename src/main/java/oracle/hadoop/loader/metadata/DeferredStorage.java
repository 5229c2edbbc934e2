package oracle.hadoop.loader.metadata;

import org.xml.sax.SAXException;

/**
 * A class identifying the deferred storage attributes of a table
 * This class is a handler for a SAX2 parser
 *
 */
public class DeferredStorage  extends MetadataHandler {

     /**
      * Handler for the deferred storage element. It stays active until that element's end tag.
      */
     DeferredStorage(MetadataHandler parent, String element, HandlerDelegator delegator) {
         m_parent = parent;
         m_parents.push(element);
         m_delegator = delegator;
     }
    
    /**
     * Handles the event of end of the element
     * @param namespaceURI The namespace URI
     * @param localName Local name
     * @param qName name of element
     * @throws SAXException 
     */
    @Override
    public void endElement (String namespaceURI,  String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);
        // Unlike Constraint, each later occurrence of a leaf overwrites the earlier one, and a
        // value of 0 is kept. OBJ_NUM is recognised but not stored. Non-numeric text throws
        // NumberFormatException.
        if (!m_parents.empty() && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.DEFERRED_STG) {
            switch (LEAF_ELEMENTS.getName(qName)) {
            case PCTFREE_STG:
                pctfree_stg = Integer.parseInt(contents.toString());
                break;
            case FLAGS_STG:
                flags_stg = Integer.parseInt(contents.toString());
                break;
            case CMPFLAG_STG:
                cmpflag_stg = Integer.parseInt(contents.toString());
                break;
            case CMPLVL_STG:
                cmplvl_stg = Integer.parseInt(contents.toString());
                break;
            default:
                break;
            }
        }
        if (!m_parents.empty() && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.getName(qName)) {
            switch (CHILD_ELEMENTS.getName(qName)) {
            case DEFERRED_STG:
                m_parents.pop();    // empty the stack
                this.setHandler(m_parent);          // delegate back to the parent
                break;

            default:
                break;
            }
        }
    }

    int getPctfree() 
    {
        return pctfree_stg;
    }
    
    int getFlags()
    {
        return flags_stg;
    }
    
    int getCmpFlag()
    {
        return cmpflag_stg;
    }

    int getCmpLvl()
    {
        return cmplvl_stg;
    }

    /**
     * Examples: flags 0 gives NONE; flags 4 with cmpflag 1 gives BASIC, with cmpflag 6 gives OLTP;
     * flags 4 with cmpflag 0 and cmplvl 2 gives QUERY_HIGH. Any cmplvl other than 1, 2 or 3,
     * including an unparsed 0, gives ARCHIVE_HIGH.
     */
    Enums.COMPRESSION_TYPE getCompressionType()
    {
        // bit 4 of the flags marks compression; the low two bits of the
        // compression flags select basic or OLTP, otherwise the level decides.
        if (0 == (flags_stg & 4))
        {
            return Enums.COMPRESSION_TYPE.NONE;
        }
        switch (cmpflag_stg & 3)
        {
            case 1:
                return Enums.COMPRESSION_TYPE.BASIC;
            case 2:
                return Enums.COMPRESSION_TYPE.OLTP;
            default:
                // no exact match above, map the compression level instead
                switch (cmplvl_stg)
                {
                    case 1:
                        return Enums.COMPRESSION_TYPE.QUERY_LOW;
                    case 2:
                        return Enums.COMPRESSION_TYPE.QUERY_HIGH;
                    case 3:
                        return Enums.COMPRESSION_TYPE.ARCHIVE_LOW;
                    default:
                        return Enums.COMPRESSION_TYPE.ARCHIVE_HIGH;
                } 
        }
    }
 
    void print() {
        System.out.println(" DEFERRED_STG");
        System.out.println("pctfree_stg: " + getPctfree());
        System.out.println("  flags_stg: " + getFlags());
        System.out.println("cmpflag_stg: " + getCmpFlag());
        System.out.println(" cmplvl_stg: " + getCmpLvl());
    }

    enum LEAF_ELEMENTS {
        OBJ_NUM,
        PCTFREE_STG,
        FLAGS_STG,
        CMPFLAG_STG,
        CMPLVL_STG,
        NOVALUE;

        static LEAF_ELEMENTS getName(String e) {
            try {
                return LEAF_ELEMENTS.valueOf(e);
            } catch (Throwable t) {
                return NOVALUE;
            }
        }
    };

    enum CHILD_ELEMENTS {
        DEFERRED_STG,
        NOVALUE;

        static CHILD_ELEMENTS getName(String e) {
            try {
                return CHILD_ELEMENTS.valueOf(e);
            } catch (Throwable t) {
                return NOVALUE;
            }
        }
    };


    /**
     * These stay 0 when the matching leaf never appears.
     */
    private int pctfree_stg;
    private int flags_stg;
    private int cmpflag_stg;
    private int cmplvl_stg;
}
