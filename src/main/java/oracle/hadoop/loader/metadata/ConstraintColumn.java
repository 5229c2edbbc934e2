package oracle.hadoop.loader.metadata;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A class storing a single table constraint column. There may be multiple columns
 * for every constraint of the table.
 * This class is a handler for a SAX2 parser
 *
 */
public class ConstraintColumn  extends MetadataHandler {

    /**
     * The pushed item name keeps this handler active until the matching COL_LIST_ITEM end tag.
     */
    public ConstraintColumn(MetadataHandler parent, String element, HandlerDelegator delegator) {
        m_parent = parent;
        m_parents.push(element);
        m_delegator = delegator;
    }
    
    /**
     * Handles the event of start of the element
     * @param namespaceURI The namespace URI
     * @param localName Local name
     * @param qName name of element
     * @param attr collection of attributes
     * @throws SAXException 
     */
    @Override
    public void startElement (String namespaceURI,  String localName, String qName, Attributes attr) throws SAXException {
        super.startElement(namespaceURI, localName, qName, attr);
        switch (CHILD_ELEMENTS.getName(qName)) {
        case COL:
            // Only a COL directly inside the item creates a column. A second COL replaces the
            // first one.
            if (!m_parents.empty() && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.COL_LIST_ITEM) {
                col = new SimpleColumn(this, qName, m_delegator);                  // create simple column object as a child
                this.setHandler(col);     // assign child as new handler so any events will be delegated to the child object
            }
            break;

        default:
            break;
        }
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
        if (!m_parents.empty() && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.COL_LIST_ITEM) {
            // Leaves follow the same first-value-wins rule as Constraint: an int that is still 0
            // may be overwritten by a later occurrence.
            switch (LEAF_ELEMENTS.getName(qName)) {
            case CON_NUM:
                if (0 == con_num) {
                    con_num = Integer.parseInt(contents.toString());
                    seenCon_num = true;
                }
            break;
            case POS_NUM:
                if (0 == pos_num) {
                    pos_num = Integer.parseInt(contents.toString());
                    seenPos_num = true;
                }
            break;
            case OID_OR_SETID:
                if (0 == oid_or_setid) {
                    oid_or_setid = Integer.parseInt(contents.toString());
                    seenOid = true;
                }
            break;

            default:
                break;
            }
        }
        // The item's own end tag pops the stack and returns control to the parent constraint.
        if (!m_parents.empty() && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.COL_LIST_ITEM &&
                (CHILD_ELEMENTS.getName(qName) == CHILD_ELEMENTS.COL_LIST_ITEM)) {
            seenColListItem_endElement = true;
            m_parents.pop(); // empty the stack
            this.setHandler(m_parent);          // delegate back to the parent
        }
    }

    void print() {
        System.out.println("ConstraintColumn: ");
        System.out.println("   con_num: " + getConstraintNum());
        System.out.println("   pos_num: " + getPositionNum());
        System.out.println("  oid_or_setid: " + getOidOrSetid());
        if (getColumn() != null) {
            getColumn().print();
        }
    }

    int getConstraintNum() {
        return con_num;
    }

    int getPositionNum() {
        return pos_num;
    }

    int getOidOrSetid() {
        return oid_or_setid;
    }

    SimpleColumn getColumn() {
        return col;
    }

    boolean isValid() {
        return (seenCon_num && seenPos_num && seenOid && (null != getColumn()) && getColumn().isValid() && seenColListItem_endElement);
    }

    enum LEAF_ELEMENTS {
        CON_NUM,
        POS_NUM,
        OID_OR_SETID,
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
        COL,
        COL_LIST_ITEM,
        NOVALUE;

        static CHILD_ELEMENTS getName(String e) {
            try {
                return CHILD_ELEMENTS.valueOf(e);
            } catch (Throwable t) {
                return NOVALUE;
            }
        }
    };

    private boolean seenCon_num = false;
    private boolean seenPos_num = false;
    private boolean seenOid = false;
    private boolean seenColListItem_endElement = false;

    private int con_num;
    private int pos_num;
    private int oid_or_setid;
    private SimpleColumn col;
}
