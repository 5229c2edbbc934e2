/*
 * Records the fields of one SCHEMA_OBJ element. While SCHEMA_OBJ, pushed by the constructor, is on
 * top of m_parents, endElement reads the text of each known leaf tag from contents. It converts
 * numbers with Integer.parseInt and times with Timestamp.valueOf. The closing SCHEMA_OBJ tag pops
 * the stack and returns control to m_parent through setHandler. The getters then expose the
 * values, the type tests compare the type number with Enums.SCHEMA_TYPE, and isValid reports
 * whether all ten leaves appeared.
 */
package oracle.hadoop.loader.metadata;

import java.sql.Timestamp;

import org.xml.sax.SAXException;

// Parses the logic for  SCHEMA_OBJ
// Contents are stored in a data member (used for calling applications).
public class Schema extends MetadataHandler {


    /**
     * Unknown leaf names map to TAG_NOTPARSED and are skipped by the default branch.
     */
    enum LEAF_ELEMENTS {
        OBJ_NUM,
        OWNER_NUM,
        OWNER_NAME,
        NAME,
        SUBNAME,
        TYPE_NUM,
        TYPE_NAME,
        CTIME,
        MTIME,
        STIME,
        TAG_NOTPARSED;

        static LEAF_ELEMENTS getName(String name) {
            try {
                return LEAF_ELEMENTS.valueOf(name);
            } catch ( Throwable t) {
                return TAG_NOTPARSED;
            } // try-catch
        } // getName()
    } // LEAF_ELEMENTS

    enum CHILD_ELEMENTS {
        SCHEMA_OBJ,
        TAG_NOTPARSED;

        static CHILD_ELEMENTS getName(String name) {
            try {
                return CHILD_ELEMENTS.valueOf(name);
            } catch ( Throwable t) {
                return TAG_NOTPARSED;
            } // try-catch
        } // getName()
    } // CHILD_ELEMENTS

    /**
     * One flag per leaf; isValid needs all ten, so a field left at its default can be told apart
     * from a parsed value.
     */
    private boolean   seenObjNum  = false;
    private boolean   seenOwnerNum= false;
    private boolean   seenOwnerName= false;
    private boolean   seenName    = false;
    private boolean   seenSubname = false;
    private boolean   seenTypeNum = false;
    private boolean   seenTypeName= false;
    private boolean   seenCtime   = false;
    private boolean   seenMtime   = false;
    private boolean   seenStime   = false;

    /**
     * Numeric fields default to 0 and the others to null until their tag closes.
     */
    private int       obj_num     = 0;
    private int       owner_num   = 0;
    private String    owner_name  = null;
    private String    name        = null;
    private String    subname     = null;
    private int       type_num    = 0;
    private String    type_name   = null;
    private Timestamp ctime       = null;
    private Timestamp mtime       = null;
    private Timestamp stime       = null;


    Schema(MetadataHandler parent,
           String name,
           HandlerDelegator delegator) {
        m_parent    = parent;
        m_parents.push(name);
        m_delegator = delegator;
    }

    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException  {
        super.endElement(uri, localName, qName);

        // Leaves are accepted only with SCHEMA_OBJ on top; this class pushes nothing else, so the
        // check holds from construction until SCHEMA_OBJ closes.
        if (!m_parents.empty() &&
            CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.SCHEMA_OBJ) {
            switch(LEAF_ELEMENTS.getName(qName)) {
            case OBJ_NUM:
                seenObjNum   = true;
                // Non-integer text makes Integer.parseInt throw NumberFormatException out of
                // endElement, after seenObjNum has already been set.
                obj_num      =  Integer.parseInt(contents.toString());
                break;
            case OWNER_NUM:
                seenOwnerNum = true;
                owner_num    = Integer.parseInt(contents.toString());
                break;
            case OWNER_NAME:
                seenOwnerName= true;
                owner_name   = contents.toString();
                break;
            case NAME:
                seenName     = true;
                name         = contents.toString();
                break;
            case SUBNAME:
                seenSubname  = true;
                subname      = contents.toString();
                break;
            case TYPE_NUM:
                seenTypeNum  = true;
                type_num     = Integer.parseInt(contents.toString());
                break;
            case TYPE_NAME:
                seenTypeName = true;
                type_name    = contents.toString();
                break;
            // The flag is set even when createTimestamp returns null for a malformed value, so
            // isValid still counts the tag as seen.
            case CTIME:
                seenCtime    = true;
                ctime        = createTimestamp(contents.toString());
                break;
            case MTIME:
                seenMtime    = true;
                mtime        = createTimestamp(contents.toString());
                break;
            case STIME:
                seenStime    = true;
                stime        = createTimestamp(contents.toString());
                break;
            default:
                break;
            } // switch
        }

        if (!m_parents.empty() &&
         CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.getName(qName)) {
            switch(CHILD_ELEMENTS.getName(qName)) {
            case SCHEMA_OBJ:
                m_parents.pop();
                setHandler(m_parent);
                break;
            default:
                break;
            } // switch
        }

    }


    /**
     * Timestamp.valueOf expects yyyy-[m]m-[d]d hh:mm:ss with an optional fraction. Any other text,
     * such as a date without a time part, is reported on standard output and yields null instead
     * of an exception.
     */
    Timestamp createTimestamp(String s) {
        try {
            return Timestamp.valueOf(s);
        }
        catch(java.lang.IllegalArgumentException e) {
            System.out.println("Error Schema.createTimeStamp() " + e.getMessage());
        }
        return null;
    }

    /**
     * These tests compare the raw type_num, so before TYPE_NUM is parsed they all compare against
     * 0.
     */
    boolean isTable() {
        return getTypeNum() == Enums.SCHEMA_TYPE.TABLE.getType();
    }

    boolean isTablePartition() {
        return getTypeNum() == Enums.SCHEMA_TYPE.TABLE_PARTITION.getType();
    }

    boolean isTableSubPartition() {
        return getTypeNum() == Enums.SCHEMA_TYPE.TABLE_SUBPARTITION.getType();
    }

    boolean isLOB() {
        return getTypeNum() == Enums.SCHEMA_TYPE.LOB.getType();
    }

    boolean isLOBPartition() {
        return getTypeNum() == Enums.SCHEMA_TYPE.LOB_PARTITION.getType();
    }

    boolean isLOBSubPartition() {
        return getTypeNum() == Enums.SCHEMA_TYPE.LOB_SUBPARTITION.getType();
    }


    int getObjNum() {
        return obj_num;
    }

    int getOwnerNum() {
        return owner_num;
    }

    String getOwnerName() {
        return owner_name;
    }

    String getName() {
        return name;
    }

    int getTypeNum() {
        return type_num;
    }

    /**
     * Unlike the boolean tests, this maps the number to a constant through
     * Enums.SCHEMA_TYPE.getName.
     */
    public Enums.SCHEMA_TYPE getType() {
        return Enums.SCHEMA_TYPE.getName(type_num);
    }

    String getTypeName() {
        return type_name;
    }

    Timestamp getCreationTime() {
        return ctime;
    }

    Timestamp getDDLModificationTime() {
        return mtime;
    }

    Timestamp getSpecTime() {
        return stime;
    }

    String getSubName() {
        return subname;
    }

    /**
     * All ten leaves must have appeared; their values are not checked, so a null time still
     * passes.
     */
    boolean isValid() {
        return (   seenObjNum &&
                   seenOwnerNum &&
                   seenOwnerName &&
                   seenName &&
                   seenSubname &&
                   seenTypeNum &&
                   seenTypeName &&
                   seenCtime &&
                   seenMtime &&
                   seenStime);
    }

    /**
     * Prints the fields in a fixed order that does not follow the XML, with subname last.
     */
    void print() {
        System.out.println("SCHEMA_OBJ");
        System.out.println(" obj_num: "    + getObjNum());
        System.out.println(" owner_name: " + getOwnerName());
        System.out.println(" owner_num: "  + getOwnerNum());
        System.out.println(" name: "       + getName());
        System.out.println(" type_num: "   + getTypeNum());
        System.out.println(" type_name: "  + getTypeName());
        System.out.println(" ctime: "      + getCreationTime());
        System.out.println(" mtime: "      + getDDLModificationTime());
        System.out.println(" stime: "      + getSpecTime());
        System.out.println(" subname: "    + getSubName());
    }

} // Schema
