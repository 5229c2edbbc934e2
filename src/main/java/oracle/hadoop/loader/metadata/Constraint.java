/*
 * Builds one table constraint from SAX events while it is the active handler in a chain of
 * delegating handlers. It is constructed with the element that opens it; fields are recorded only
 * when that element is CON1_LIST_ITEM. Leaf values found directly under that item are stored. Each
 * COL_LIST_ITEM inside a COL_LIST goes to a new ConstraintColumn, which takes the events until
 * that item ends. The m_parents stack tracks nesting, so leaf elements inside IND or COL_LIST are
 * not taken as constraint fields. When CON1_LIST_ITEM ends, control returns to the parent, and the
 * getters and isValid then read the collected values.
 */
package oracle.hadoop.loader.metadata;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A class storing a single constraint of a table
 * This class is a handler for a SAX2 parser
 *
 */
public class Constraint  extends MetadataHandler {
     /**
      * The opening element name becomes the bottom of this handler's stack. Leaf values are
      * stored, and the matching end element hands control back to the parent, only when that name
      * is CON1_LIST_ITEM.
      */
     Constraint(MetadataHandler parent, String element, HandlerDelegator delegator) {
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
    public void startElement(String namespaceURI,  String localName, String qName, Attributes attr) throws SAXException {
        super.startElement(namespaceURI, localName, qName, attr);
        if (!m_parents.empty()) {
            switch (CHILD_ELEMENTS.getName(qName)) {
            case IND:
            case COL_LIST:
                // Pushing IND or COL_LIST moves the top off CON1_LIST_ITEM, so endElement skips
                // leaf elements nested inside them, such as a NAME under IND, until the matching
                // end tag pops the entry.
                if (CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.CON1_LIST_ITEM) {
                    m_parents.push(qName);      // used to determine if handler is in different state
                }
                break;
            case COL_LIST_ITEM:
                if (CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.COL_LIST) {
                    // found constraint column list item
                    ConstraintColumn child = new ConstraintColumn(this, qName, m_delegator);
                    col_list.add(child);
                    this.setHandler(child);     // assign child as new handler so any events will be delegated to the child object
                }

                break;

            default:
                break;
            }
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
    public void endElement(String namespaceURI,  String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);
        if (!m_parents.empty()) {
            if (CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.CON1_LIST_ITEM) {
                // Only leaves that are direct children of CON1_LIST_ITEM are stored. Each field
                // keeps its first value, so a repeated element is ignored. The exception is a
                // first numeric value of 0, which leaves the guard open, so a later element
                // overwrites it. Non-numeric text makes Integer.parseInt throw
                // NumberFormatException out of the handler.
                switch (LEAF_ELEMENTS.getName(qName)) {
                case NAME:
                    if (null == name) {
                        name = contents.toString();
                        seenName = true;
                    }
                    break;
                case CON_NUM:
                    if (0 == con_num) {
                        con_num = Integer.parseInt(contents.toString());
                        seenCon_num = true;
                    }
                    break;
                case NUMCOLS:
                    if (0 == numcols) {
                        numcols = Integer.parseInt(contents.toString());
                        seenNumcols = true;
                    }
                    break;
                case CONTYPE:
                    if (0 == contype) {
                        contype = Integer.parseInt(contents.toString());
                        seenContype = true;
                    }
                    break;
                case ENABLED:
                    if (0 == enabled) {
                        enabled = Integer.parseInt(contents.toString());
                        seenEnabled = true;
                    }
                    break;
                case MTIME:
                    if (null == mtime) {
                        mtime = contents.toString();
                        seenMtime = true;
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
            // Only the end tag that matches the top entry pops it. Leaf names map to NOVALUE here
            // and fall through.
            if (CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.getName(qName)) {
                switch (CHILD_ELEMENTS.getName(qName)) {
                case IND:
                case COL_LIST:
                    // leave the nested state; this handler stays active
                    m_parents.pop();
                    break;

                case CON1_LIST_ITEM:
                    // This object is a place holder object in the parsing chain.
                    // the end element of the object signals the end of the event delegation.
                    // Control back to the parent
                    m_parents.pop();    // empty the stack
                    // The stack is now empty, so any later event that reaches this object passes
                    // both checks above without effect.
                    this.setHandler(m_parent);          // delegate back to the parent
                    break;

                default:
                    break;
                }
            }
        }
    }

   
    public boolean isPrimary() {
        return (contype == Enums.CONSTRAINT1_TYPE.PRIMARY.getTypecode());

    }

    public boolean isUnique() {
        return (contype == Enums.CONSTRAINT1_TYPE.UNIQUE.getTypecode());

    }

    boolean isNotNull() {
        return (contype == Enums.CONSTRAINT1_TYPE.NOTNULL.getTypecode());

    }

    String getName() {
        return name;
    }

    int getId() {
        return con_num;
    }

    int getColumnCount() {
        return numcols;
    }

    int getConType() {
        return contype;
    }

    public Enums.CONSTRAINT1_TYPE getType() {

        return Enums.CONSTRAINT1_TYPE.getName(contype);
    }

    boolean isEnabled() {
        // Any nonzero code counts as enabled; a constraint with no ENABLED element keeps 0 and
        // reports false.
        return enabled != 0;
    }

    String getModificationTime() {
        return mtime;
    }

    int getOid_or_setid() {
        return oid_or_setid;
    }

    public Vector<ConstraintColumn> getColumns()
    {
       return col_list;
    }
    
    boolean isValid() {
        // A constraint is valid only when all seven leaf fields were recorded, it has at least one
        // column, and every column is itself valid. A field whose element carried 0 still counts
        // as recorded because its flag is set.
        if ((false == seenName) || (false == seenCon_num) ||
                (false == seenNumcols) ||
                (false == seenContype) ||
                (false == seenEnabled)  ||
                (false == seenMtime) ||
                (false == seenOid)) {
            return false;
        }
        else if (getColumns() == null || getColumns().isEmpty()) {
            return false;
        }
        else {
            for (ConstraintColumn p : getColumns()) {
                if (false == p.isValid()) return false;
            }
        }
        return true;
    }

    void print() {
        System.out.println("Constraint: ");
        System.out.println("   name:" + getName());
        System.out.println("   con_num:" + getId());
        System.out.println("   numcols:" + getColumnCount());
        System.out.println("   contype:" + getType());
        System.out.println("   enabled:" + isEnabled());
        System.out.println("   mtime:" + getModificationTime());
        System.out.println("   oid_or_setid:" + getOid_or_setid());
        if (getColumns() == null) {
            System.out.println("ConstraintColumns: " + getColumns());
        }
        else if (getColumns().isEmpty()) {
            System.out.println("ConstraintColumns: empty");
        }
        else  {
            for (ConstraintColumn p : getColumns()) {
                p.print();
            }
        }
    }

    enum LEAF_ELEMENTS {
        NAME,
        CON_NUM,
        NUMCOLS,
        CONTYPE,
        ENABLED,
        MTIME,
        OID_OR_SETID,
        NOVALUE;

        static LEAF_ELEMENTS getName(String e) {
            try {
                // valueOf needs an exact, case-sensitive match. An unknown name throws
                // IllegalArgumentException and null throws NullPointerException; both become
                // NOVALUE, so the switches fall to default.
                return LEAF_ELEMENTS.valueOf(e);
            } catch (Throwable t1) {
                return NOVALUE;
            }
        }
    };

    enum CHILD_ELEMENTS {
        COL_LIST,
        COL_LIST_ITEM,
        IND,
        CON1_LIST_ITEM,
        NOVALUE;

        static CHILD_ELEMENTS getName(String e) {
            try {
                // Same fallback as LEAF_ELEMENTS: any name that is not exactly a constant, or
                // null, becomes NOVALUE.
                return CHILD_ELEMENTS.valueOf(e);
            } catch (Throwable t1) {
                return NOVALUE;
            }
        }
    };

    
    /**
     * Each flag records that its field was parsed, because a numeric field still at 0 cannot tell
     * an absent element from a parsed 0. isValid requires all seven flags.
     */
    private boolean seenName = false;
    private boolean seenCon_num = false;
    private boolean seenNumcols = false;
    private boolean seenContype = false;
    private boolean seenEnabled = false;
    private boolean seenMtime = false;
    private boolean seenOid = false;

    private String  name;
    private int con_num;
    private int numcols;
    private int contype;
    private int enabled = 0;
    private String  mtime;
    private int oid_or_setid;

    /**
     * Filled in document order as COL_LIST_ITEM elements start. getColumns returns this same
     * Vector, so callers see and can change the live list.
     */
    private Vector<ConstraintColumn> col_list = new Vector<>();
    
}
