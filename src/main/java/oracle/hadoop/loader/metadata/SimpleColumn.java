/*
 * Reads one COL element. While COL, pushed by the constructor, is on top of m_parents, endElement
 * parses COL_NUM, PROPERTY and TYPE_NUM as integers and keeps NAME as text from contents. The
 * closing COL tag pops the stack and returns control to m_parent. isValid then reports whether all
 * four leaves appeared.
 */
package oracle.hadoop.loader.metadata;

import org.xml.sax.SAXException;

//  Parsing logic for COL

public class SimpleColumn extends MetadataHandler {

    enum LEAF_ELEMENTS {
        COL_NUM,
        PROPERTY,
        NAME,
        TYPE_NUM,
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
     * The int fields default to 0, so these flags are what separate a parsed 0 from a missing tag.
     */
    private boolean seenColNum   = false;
    private boolean seenTypeNum  = false;
    private boolean seenName     = false;
    private boolean seenProperty = false;

    private int    col_num;
    private int    property;
    private String name          = null;
    private int    type_num;


    SimpleColumn(MetadataHandler parent,
                 String name,
                 HandlerDelegator delegator) {
        m_parent    = parent;
        m_parents.push(name);
        m_delegator = delegator;
    }

    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException {
        super.endElement(uri, localName, qName);
        if (!m_parents.empty() &&
            CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.COL) {
            // A repeated leaf overwrites the earlier value; unknown tags map to NOVALUE and are
            // skipped.
            switch(LEAF_ELEMENTS.getName(qName)) {
            case COL_NUM:
                seenColNum  = true;
                // Non-integer text makes Integer.parseInt throw NumberFormatException after the
                // flag is already set.
                col_num     = Integer.parseInt(contents.toString());
                break;
            case NAME:
                seenName     = true;
                name         = contents.toString();
                break;
            case TYPE_NUM:
                seenTypeNum  = true;
                type_num     = Integer.parseInt(contents.toString());
                break;
            case PROPERTY:
                seenProperty = true;
                property     = Integer.parseInt(contents.toString());
                break;
            default:
                break;
            } // switch
        } // if

        // Only the closing COL tag matches the top, so other closing tags never pop the stack.
        if (!m_parents.empty() &&
            CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.getName(qName)) {
            switch(CHILD_ELEMENTS.getName(qName)) {
            case COL:
                m_parents.pop();
                setHandler(m_parent);
                break;
            default:
                break;
            } // switch
        } // if
    }

    int getColumnNum() {
        return col_num;
    }

    int getProperty() {
        return property;
    }

    String getName() {
        return name;
    }

    int getTypeNum() {
        return type_num;
    }

    /**
     * Checks presence only, not values; for example, a COL_NUM of 0 still counts.
     */
    boolean isValid() {
        return (seenColNum && seenTypeNum && seenName && seenProperty);
    }

    void print() {
        System.out.println("Simple Column:");
        System.out.println("  col_num: " + getColumnNum());
        System.out.println("  property: " + getProperty());
        System.out.println("  name: " + getName());
        System.out.println("  type_num: " + getTypeNum());
    }

} // SimpleColumn
