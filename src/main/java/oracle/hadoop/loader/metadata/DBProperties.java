package oracle.hadoop.loader.metadata;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A class storing database properties.
 * This class is a handler for a SAX2 parser
 */
final class DBProperties extends MetadataHandler {
     /**
      * Handler for the property block. It stays active until the DB_PROPERTIES end tag.
      */
     DBProperties(MetadataHandler parent, String element, HandlerDelegator delegator) {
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
        switch (CHILD_ELEMENTS.getName(qName)) {
        case DB_PROPERTY:
            if (!m_parents.empty() && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.DB_PROPERTIES) {
                // Only a DB_PROPERTY directly inside DB_PROPERTIES opens a property state. Name
                // and value leaves are read only in that state.
                m_parents.push(qName);				// used to determine if handler is in different state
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
    public void endElement(String namespaceURI,  String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);
        if (!m_parents.empty() && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.DB_PROPERTY) {
            switch (LEAF_ELEMENTS.getName(qName)) {
            case PROPERTY_NAME:
                // If a property repeats a leaf, the last value wins.
                propName = contents.toString();
            break;
            case PROPERTY_VALUE:
                propValue = contents.toString();
            break;

            default:
                break;
            }
        }
        if (!m_parents.empty() && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.getName(qName)) {
            switch (CHILD_ELEMENTS.getName(qName)) {
            case DB_PROPERTY:
                // collect property we just found.
                props.put(propName, propValue);
                // prepare for next property, if any.
                propName = null;
                propValue = null;

                // leave the property state; this handler stays active
                m_parents.pop();
                break;

            case DB_PROPERTIES:
                // This object is a place holder object in the parsing chain.
                // the end element of the object signals the end of the event delegation.
                // Control back to the parent
                m_parents.pop();    // empty the stack
                this.setHandler(m_parent);          // delegate back to the parent
                break;

            default:
                break;
            }
        }
    }

    Map<String, String> getProperties()
    { 
        return props;
    }
    
    void print() {
        System.out.println("Database Properties:");
        if (getProperties() != null) {
            for (String prop : getProperties().keySet()){
                String value = getProperties().get(prop);
                System.out.println("prop: " + prop + " value: " + value);
            }
        }
    }

    private enum LEAF_ELEMENTS {
        PROPERTY_NAME,
        PROPERTY_VALUE,
        NOVALUE;

        static LEAF_ELEMENTS getName(String e) {
            try {
                return LEAF_ELEMENTS.valueOf(e);
            } catch (Throwable t) {
                return NOVALUE;
            }
        }
    };

    private enum CHILD_ELEMENTS {
        DB_PROPERTY,
        DB_PROPERTIES,
        NOVALUE;

        static CHILD_ELEMENTS getName(String e) {
            try {
                return CHILD_ELEMENTS.valueOf(e);
             } catch (Throwable t) {
                return NOVALUE;
            }
        }
    }
    private Map<String, String> props = new HashMap<>();
    private String propName = null;
    private String propValue = null;

}
