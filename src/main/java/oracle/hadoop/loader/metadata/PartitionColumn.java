/*
 * Collects one partition or subpartition column; the item tag name passed to the constructor stays
 * at the bottom of m_parents. A COL child is handed to a SimpleColumn through setHandler, and
 * POS_NUM is parsed directly. The matching closing item tag records that it was seen, pops the
 * stack and returns control to m_parent. isValid then combines these three results.
 */
package oracle.hadoop.loader.metadata;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//  Parsing logic for:
//     1.  PARTCOLS_ITEM
//     2.  SUBPARTCOLS_ITEM

public class PartitionColumn extends MetadataHandler {

    /**
     * Leaf tags read in endElement; any other name maps to NOVALUE and is ignored.
     */
    enum LEAF_ELEMENTS {

        POS_NUM,
        NOVALUE;

        static LEAF_ELEMENTS getName(String name) {
            try {
                return LEAF_ELEMENTS.valueOf(name);
            } catch ( Throwable t) {
                return NOVALUE;
            } // try-catch
        } // getName()

    } // LEAF_ELEMENTS


    enum CHILD_ELEMENTS {

        COL,
        PARTCOLS_ITEM,
        SUBPARTCOLS_ITEM,
        NOVALUE;

        static CHILD_ELEMENTS getName(String name) {
            try {
                return CHILD_ELEMENTS.valueOf(name);
            } catch ( Throwable t) {
                return NOVALUE;
            } // try-catch
        } // getName()

    } // CHILD_ELEMENTS

    /**
     * These flags separate a tag that was present from the defaults, since pos_num starts at 0 and
     * 0 could also be a parsed value.
     */
    private boolean seenPosnum                  = false;
    private boolean seenPartcols_EndElement     = false;
    private boolean seenSubpartcols_EndElement  = false;

    private SimpleColumn col      = null;
    private int          pos_num  = 0;


    PartitionColumn(MetadataHandler parent,
                    String name,
                    HandlerDelegator delegator) {
        m_parent    = parent;
        m_parents.push(name);
        m_delegator = delegator;
    }


    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes)
        throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if(!m_parents.empty() ) {
            switch(CHILD_ELEMENTS.getName(m_parents.peek())) {

            case PARTCOLS_ITEM:
            case SUBPARTCOLS_ITEM:

                // A second COL inside the same item replaces the first column.
                if(CHILD_ELEMENTS.getName(qName) == CHILD_ELEMENTS.COL) {
                    col = new SimpleColumn(this, qName, m_delegator);
                    setHandler(col);
                }

                break;
            default:
                break;
            } // switch
        } // if

    }

    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException {
        super.endElement(uri, localName, qName);

        if(!m_parents.empty()) {
            switch(CHILD_ELEMENTS.getName(m_parents.peek())) {
            case PARTCOLS_ITEM:
            case SUBPARTCOLS_ITEM:

                switch(LEAF_ELEMENTS.getName(qName)) {
                case POS_NUM:
                    seenPosnum      = true;
                    // Integer.parseInt throws NumberFormatException on text that is not a plain
                    // integer, such as " 3" with a leading space, and nothing here catches it;
                    // seenPosnum is already true by then.
                    pos_num         = Integer.parseInt(contents.toString());
                    break;
                default:
                    break;
                }
                break;

            default:
                break;
            } // switch
        }

        if(!m_parents.empty() &&
           CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.getName(qName)) {
            // The flag that gets set tells which kind of item closed, but isValid accepts either
            // one.
            switch(CHILD_ELEMENTS.getName(qName)) {
            // Set seen..EndElement to true only when seeing the
            // parent closing tag.
            case PARTCOLS_ITEM:
                seenPartcols_EndElement  = true;
                m_parents.pop();
                setHandler(m_parent);
                break;
            case SUBPARTCOLS_ITEM:
                seenSubpartcols_EndElement = true;
                m_parents.pop();
                setHandler(m_parent);
                break;

            default:
                break;
            } // switch
        }

    }

    SimpleColumn getColumn() {
        return col;
    }

    int getPositionNum() {
        return pos_num;
    }

    /**
     * True only after a valid COL, a POS_NUM and the closing item tag; a column whose item never
     * closed stays invalid.
     */
    boolean isValid() {
        return (getColumn() != null && getColumn().isValid() &&
                seenPosnum &&
                (seenPartcols_EndElement || seenSubpartcols_EndElement));
    }

    void print() {
        System.out.println("   pos_num: " + pos_num);
        if(getColumn() != null) getColumn().print();
    }

} // PartitionColumn
