package oracle.hadoop.loader.metadata;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * A class to store and parse database metadata information using SAX2 parser.
 */
public final class DBMetadata extends MetadataHandler {

    /**
     * Creates new database metadata object for the specified table.
     * Fetches table metadata information in SAX2 xml format from the
     * database and parses the xml
     * @param conn An active connection to the database.
     * @param schema The database schema of the table.
     * @param table The database table.
     * @throws oracle.hadoop.loader.OraLoaderException   */
    public DBMetadata(Connection conn,
                      String schema,
                      String table)
            throws OraLoaderException {

        try {
            // Null or empty schema or table names are rejected before the parser is created or the
            // database is queried.
            if ((null == schema) || (null == table) || (0 == schema.length()) || (0 == table.length())) {
                throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG, OraLoaderMessage.MSG.OLH_CONFIG_INVALID_TABLE_NAME);
            }

            createSAXParser();
            // The metadata fetch runs before any parsing. The debug flag is passed through so the
            // fetch can follow the logging level.
            Reader xmlReader = OraLoaderMetadata.fetchMetadata(conn, schema, table, LOG.isDebugEnabled());
            parse(xmlReader);    
        } catch (IOException ie) {
            // An IOException is reported against the named file, not against the table.
            throw new OraLoaderException(OraLoaderException.CODE.IO_ERROR, ie, OraLoaderMessage.MSG.IO_ERROR_FILE_OPEN, "dbmeta.sql");
        }
        catch (SQLException se)
        {
            // Schema and table are double-quoted only for the error message.
            String qualTable = MiscUtils.enquoteDouble(schema) + "." + MiscUtils.enquoteDouble(table);
            throw new OraLoaderException(OraLoaderException.CODE.IO_ERROR, se, OraLoaderMessage.MSG.IO_ERROR_FETCH_METADATA, qualTable);
        }
    }

    /**
     * Creates new database metadata object.
     * Parses the metadata information in the form of a SAX2 XML stream
     * provided by the reader.
     * 
     * @param xmlReader A stream containing xml format of database metadata.
     * @throws oracle.hadoop.loader.OraLoaderException   */
    public DBMetadata(Reader xmlReader)
            throws OraLoaderException
    {
        if (null == xmlReader)
        {
            throw new OraLoaderException(OraLoaderException.CODE.IO_ERROR, OraLoaderMessage.MSG.IO_ERROR_PARSE_METADATA, "Reader is null");
        }
        createSAXParser();
        parse(xmlReader); 
    }

    /**
     * Accesses table metadata object.
     * @return table object describing metadata of this table.
     */
    public Table getTable() {
        return tableMeta;
    }

    /**
     * Accesses stream table metadata as XML.
     * @param cols Columns to include in the metadata.
     * @return stream table XML metadata.
     */
    public String getDPStreamMetadata(Collection<Column> cols) {

        return dpStreamTab.getDPStreamMetaXML(cols);
    }
    /**
     * Accesses NLS settings for this database.
     * @return NLS settings valid for this database.
     */
    public NLSContext getNLSContext() {
        return nlsContext;
    }
    
    /**
     * Gets database properties as a set of name/value pairs.
     * @return copy of database properties. 
     */
    public Properties getDBProps()
    {
        // A clone is returned, so changes made by the caller do not reach the stored properties.
        return (Properties) dbprops.clone();
    }
    
    private void parse(Reader xmlReader) throws OraLoaderException
    {
        try
        {         
            // This object must be the active handler before parsing starts, so the first events
            // reach the root state machine.
            setHandler(this);
            parse(new InputSource(xmlReader));
            
        } catch (SAXException s) {
            throw new OraLoaderException(OraLoaderException.CODE.IO_ERROR, s, OraLoaderMessage.MSG.IO_ERROR_PARSE_METADATA, s.getMessage());
        } catch (IOException ie) {
            throw new OraLoaderException(OraLoaderException.CODE.IO_ERROR, ie, OraLoaderMessage.MSG.IO_ERROR_PARSE_METADATA, ie.getMessage());
        }
        finally
        {
            // The reader is closed on every path. A failure to close is only logged, so it cannot
            // hide an earlier parse error.
            try {
                if (xmlReader != null)
                    xmlReader.close();
            } catch (IOException ie) {
                LOG.warn("Error closing xmlReader : ", ie);
            }
        }
    }


    /**
     * Handles the SAX event of start of the element
     * @param namespaceURI The namespace URI
     * @param localName Local name
     * @param qName name of element
     * @param attr collection of attributes
     * @throws SAXException 
     */
    @Override
    public void startElement(String namespaceURI,  String localName, String qName, Attributes attr) throws SAXException {
        super.startElement(namespaceURI, localName, qName, attr);
        // Accepted nesting: DATABASE > ROWSET > ROW > TABLE_T. DB_PROPERTIES and STRMTABLE_T must
        // sit directly under DATABASE. DATABASE is taken only when the stack is empty, so a nested
        // DATABASE is ignored.
        switch (CHILD_ELEMENTS.getName(qName)) {
        case DATABASE:
            if (m_parents.empty()) {
                m_parents.push(qName);
            }
            break;
        case ROWSET:
            if (!m_parents.empty() && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.DATABASE) {
                m_parents.push(qName);
            }
            break;
        case ROW:
            if (!m_parents.empty() && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.ROWSET) {
                m_parents.push(qName);
            }
            break;
        case TABLE_T:
            if (!m_parents.empty() && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.ROW) {
                // A later TABLE_T replaces the earlier table object.
                tableMeta = new Table(this, qName, m_delegator);                  // create Table object as a child
                this.setHandler(tableMeta);     // assign child as new handler so any events will be delegated to the child object
            }
            break;
        case DB_PROPERTIES:
            if (!m_parents.empty() && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.DATABASE) {
                dbproperties = new DBProperties(this, qName, m_delegator);                  // create DBProperties object as a child
                this.setHandler(dbproperties);     // assign child as new handler so any events will be delegated to the child object
            }
            break;
        case STRMTABLE_T:
            if (!m_parents.empty() && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.DATABASE) {
                // found stream table
                dpStreamTab = new StreamTable(this, qName, m_delegator);                  // create StreamTable object as a child
                this.setHandler(dpStreamTab);     // assign child as new handler so any events will be delegated to the child object
            }
            break;
       default:
            break;
        }
    }
 
    /**
     * Handles the SAX event of end of the element
     * @param namespaceURI The namespace URI
     * @param localName Local name
     * @param qName name of element
     * @throws SAXException 
     */
    @Override
    public void endElement(String namespaceURI,  String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);
        if (!m_parents.empty() && CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.getName(qName)) {
            switch (CHILD_ELEMENTS.getName(qName)) {
            case DATABASE:
                m_parents.pop();
                // This step needs a DB_PROPERTIES element to have been parsed already; otherwise
                // dbproperties is null here. The getters return null until the matching elements
                // have been parsed.
                nlsContext = new NLSContext(dbproperties.getProperties());
                // copy NLS props to generic DB props
                dbprops = new Properties();
                for (Map.Entry<String, String> m : dbproperties.getProperties().entrySet())
                {
                    if (m.getValue() != null)
                        dbprops.setProperty(m.getKey(), m.getValue());
                }
                // free map props, avoids duplicating contents as String
                dbproperties = null;
                break;
            case ROWSET:
                m_parents.pop();
                break;
            case ROW:
                m_parents.pop();
                break;
            default:
                break;
            }
        }
    }

    private void print()
    {
        tableMeta.print();

    }
    
    private enum CHILD_ELEMENTS {
        TABLE_T,
        TABLE_PART_KEYS,
        STRMTABLE_T,
        ROW,
        ROWSET,
        DB_PROPERTIES,
        DATABASE,
        NOVALUE;

        static CHILD_ELEMENTS getName(String e) {
            try {
                return CHILD_ELEMENTS.valueOf(e);
            } catch (Throwable t) {
                return NOVALUE;
            }
        }
    };
    
    private Table tableMeta = null;
    private StreamTable dpStreamTab = null;
    private DBProperties dbproperties = null;
    private Properties dbprops = null;
    private NLSContext nlsContext = null;
    private final static Log LOG = LogFactory.getLog(DBMetadata.class.getName());

}
