/*
 * Builds the description of how MapReduce input maps onto an Oracle table's columns, either from
 * configuration properties naming a target table and its columns or, when no target table is set,
 * by unmarshalling an XML loader map file validated against a bundled schema. newLoaderMap picks
 * the source and then copies the default date, timestamp, overflow and error settings from the
 * configuration onto the result. writeToConf goes the other way and writes the table and
 * per-column properties into a Configuration. The command-line convert path chains the XML reader
 * to writeToConf through a Configuration that remembers insertion order, so the output file lists
 * properties in the order they were written.
 */
package oracle.hadoop.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.helpers.DefaultValidationEventHandler;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.OraLoaderMetadata;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.loader.utils.Product;
import oracle.hadoop.utils.DBUtils;
import oracle.hadoop.utils.HadoopUtils;
import oracle.hadoop.utils.MiscUtils;
import oracle.hadoop.utils.OrderedPropertyWriter;
import oracle.hadoop.utils.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Contains the table and column metadata that specifies how to
 * map the MapReduce input to the Oracle table. 
 */
@XmlRootElement(name="LOADER_MAP")
public class LoaderMap {
    /**
     * When built from configuration, the schema and table hold normalized names passed through
     * MiscUtils.enquoteDouble; when read from XML, they hold the element text unchanged.
     */
    @XmlElement(name = "TABLE")
    String m_table=null;
    @XmlElement(name = "SCHEMA")
    String m_schema=null;
    /**
     * Keyed by database column name. Columns are added through LoaderColumnAdapter.addColumn,
     * which throws a parse error on a repeated name, so keys stay unique. writeToConf iterates
     * this map, so its iteration order decides the order of the written column list.
     */
    @XmlElement(name = "COLUMN")
    @XmlJavaTypeAdapter(LoaderColumnAdapter.class)
    Map<String, LoaderColumn> m_colMap =new HashMap<String, LoaderColumn>();

    /**
     * These defaults carry no XML annotation and are set only at the end of newLoaderMap. A map
     * produced by newXMLLoaderMap alone, as in convert, leaves all four null.
     */
    private String m_defaultDateFormat;
    private String m_defaultTimeStampFormat;

    /**
     * Fallback overflow and error actions for the whole job, read from the configuration in the
     * same step as the formats.
     */
    private String m_defaultActionOnOverflow;
    private String m_defaultActionOnError;

    static Log LOG = LogFactory.getLog(LoaderMap.class.getName());

    /** Default constructor required by JAXB */
    public LoaderMap() {
    }

    /** Constructs a LoaderMap object 
     *
     * @param schema the schema object is owned by
     * @param table table name, like the table that is being loaded
     */
    private LoaderMap(String schema, String table) {
        super();
        this.m_table = table;
        this.m_schema = schema;
    }

    /** Returns a LoaderMap object
     *
     * @param conf Hadoop configuration

     * @return a LoaderMap object
     * @throws OraLoaderException 
     */
    public static LoaderMap newLoaderMap(Configuration conf) 
        throws OraLoaderException {
        LoaderMap loadermap;
        String table = OraLoaderConf.getTargetTable(conf);

        // An empty target table sends control to the XML loader map file. newXMLLoaderMap fails if
        // the map file property is empty as well, so one of the two must be set.
        if(table.length() == 0 ) {
            loadermap = newXMLLoaderMap(conf);
        }else {
            ParseException parseException=null;
            String[] schemaAndTable =null;
            try {
                // The first element of the result is used as the schema and the second as the
                // table. A ParseException becomes an invalid-table-name configuration error.
                schemaAndTable=DBUtils.splitTableName(table);
            } catch (ParseException exception) {
                throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG, exception, 
                                             OraLoaderMessage.MSG.OLH_CONFIG_INVALID_TABLE_NAME);
            }
            String schemaName = DBUtils.normalizeSQLName(schemaAndTable[0]);
            String tableName = DBUtils.normalizeSQLName(schemaAndTable[1]);
            loadermap = new LoaderMap(MiscUtils.enquoteDouble(schemaName),
                                      MiscUtils.enquoteDouble(tableName));
            // A null column list leaves m_colMap empty, so the map names only the table.
            Collection<String>  mappedCols = OraLoaderConf.getLoaderMapColumnNames(conf);

            if (mappedCols != null) {
                HadoopUtils.ConfPropertyException confPropException = null;
                OraLoaderConf.LoaderMapColNameConf mapColConf=null;
                try {
                    // The per-column properties are parsed once, before the loop; the loop only
                    // queries mapColConf.
                    mapColConf= new OraLoaderConf.LoaderMapColNameConf(conf);
                } catch ( HadoopUtils.ConfPropertyException e) {
                    // Exactly one culprit is reported as that invalid property. A null array or
                    // several culprits is reported as conflicting properties, and Arrays.toString
                    // prints "null" for a null array.
                    if ((e.culpritProperties != null) && 
                        (e.culpritProperties.length == 1)) {
                        // a single bad property

                        throw new OraLoaderException(OraLoaderException.CODE.CONFIG, e, 
                                                     OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY, e.culpritProperties[0]);

                    } else {
                        // multiple conflicting properties
                        throw new OraLoaderException(OraLoaderException.CODE.CONFIG, e, 
                                                     OraLoaderMessage.MSG.OLH_CONFIG_CONFLICTING_PROPERTIES, Arrays.toString(e.culpritProperties));
                    }
                } 

                // The normalized name is used only to look up the column's settings; the
                // LoaderColumn constructor receives the raw colName.
                for(String colName : mappedCols) {
                    String normalizedName=DBUtils.normalizeSQLName(colName);
                    String fieldName = OraLoaderConf.getFieldNameForLoaderMapCol(mapColConf, normalizedName);
                    String dateTimeFormat = OraLoaderConf.getFieldFormatForLoaderMapCol(mapColConf, normalizedName);
                    String actionOnOverflow = OraLoaderConf.getFieldOnOverflowForLoaderMapCol(mapColConf, normalizedName);
                    String actionOnError = OraLoaderConf.getFieldOnErrorForLoaderMapCol(mapColConf, normalizedName);
                    String replaceWithVal = OraLoaderConf.getFieldReplaceValForLoaderMapCol(mapColConf, normalizedName);

                    LoaderColumn loaderColumn = new LoaderColumn(
                        colName, fieldName, 
                        dateTimeFormat, 
                        actionOnOverflow,
                        actionOnError,
                        replaceWithVal);
                    // If two listed names give the same database column name, addColumn throws and
                    // the whole build is abandoned, with no partial map returned.
                    LoaderColumnAdapter.addColumn(loadermap.m_colMap, loaderColumn);
                }
            }
        }

        // These defaults are applied after either branch, so an XML-sourced map receives them as
        // well.
        loadermap.m_defaultDateFormat =  OraLoaderConf.getDefaultDateFormat(conf);
        loadermap.m_defaultTimeStampFormat = OraLoaderConf.getDefaultTimestampFormat(conf);
        loadermap.m_defaultActionOnOverflow = OraLoaderConf.getDefaultOnOverflow(conf);
        loadermap.m_defaultActionOnError = OraLoaderConf.getDefaultOnError(conf);

        return loadermap;
    }

    /**
     * Write the loader map to the given Hadoop Configuration.
     * @param conf the configuration to write to
     */
    void writeToConf(Configuration conf) {

        // The table is written as schema.table when a schema is present, or as the bare table name
        // when the XML omitted SCHEMA.
        OraLoaderConf.setTargetTable(conf, (m_schema==null)? m_table : (m_schema + '.' + m_table));

        Set<Map.Entry<String, LoaderColumn> >  entrySet = m_colMap.entrySet();
        // With no columns, only the target table is written and no column properties follow.
        if(m_colMap.isEmpty()) {
            return;
        }

        StringBuilder colNames=null;

        // Builds a comma-separated list in map iteration order; columns A, B and C give "A,B,C".
        // Because the map is non-empty here, colNames is never null after the loop.
        for(Map.Entry<String, LoaderColumn> loaderColumn : entrySet) {
            String colName = loaderColumn.getValue().getDBColumnName();
            if(colNames == null) {
                colNames = new StringBuilder(colName);
            }  else {
                colNames.append(',').append(colName);
            }
        }
        OraLoaderConf.setLoaderMapColumnNames(conf, colNames.toString());

        // This second pass runs after the list is set, so an order-keeping Configuration records
        // the column list first and then five properties for each column.
        for(Map.Entry<String, LoaderColumn> loaderColumn : entrySet) {
            LoaderColumn col = loaderColumn.getValue();
            String colName = col.getDBColumnName();
            OraLoaderConf.setFieldNameForLoaderMapCol(conf, colName, col.getInputFieldName());
            OraLoaderConf.setFieldFormatForLoaderMapCol(conf, colName, col.getInputFormat());
            OraLoaderConf.setFieldOnOverflowForLoaderMapCol(conf, colName, col.getOnOverflow());
            OraLoaderConf.setFieldOnErrorForLoaderMapCol(conf, colName, col.getOnError());
            OraLoaderConf.setFieldReplaceValForLoaderMapCol(conf, colName, col.getReplaceValue());
        }
    }

    /** Return a LoaderMap object described in the XML file named by the 
     * loader map file property of the configuration.
     * 
     * @param conf The Hadoop configuration
     * @return a LoaderMap object
     * @throws OraLoaderException
     */
    private static LoaderMap newXMLLoaderMap(Configuration conf) throws OraLoaderException {
        LoaderMap mapObject=null;
        String mapFile = OraLoaderConf.getLoaderMapFile(conf);

        // The log names both ways of configuring the mapping, while the thrown error cites only
        // the target table property.
        if (mapFile.length() == 0 ) {
            if(LOG.isErrorEnabled()) {
                LOG.error("Missing values for " + 
                          OraLoaderConf.PROPERTY.TARGET_TABLE + " and (optionally) " +
                          OraLoaderConf.PROPERTY.LOADERMAP_COLNAMES + " and " +
                          "oracle.hadoop.loader.loaderMap." + "*");
            }
            throw new OraLoaderException(OraLoaderException.CODE.OLH_CONFIG,
                                         OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY,
                                         OraLoaderConf.PROPERTY.TARGET_TABLE.toString());
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Got loader map file from job: " + mapFile);
        }
        Reader reader=null;
        InputStream is=null;
        try {
            // Both URI syntax and I/O failures become a file-read error naming mapFile. The reader
            // opened here is closed in the finally block of the next try.
            reader = new BufferedReader(new InputStreamReader(Utils.openInputStream(mapFile, conf)));
        } catch (URISyntaxException e) {
            throw new OraLoaderException(OraLoaderException.CODE.IO_ERROR, e, OraLoaderMessage.MSG.IO_ERROR_FILE_READ, mapFile);        
        } catch (IOException e) {
            throw new OraLoaderException(OraLoaderException.CODE.IO_ERROR, e, OraLoaderMessage.MSG.IO_ERROR_FILE_READ, mapFile);
        }

        try {
            // The SAX reader comes from XMLUtils' factory rather than JAXB's default, so that
            // factory's parser settings apply to the map file.
            SAXParserFactory parserFactory = XMLUtils.newSAXParserFactory();
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            InputSource inputSource = new InputSource(reader);
            SAXSource source = new SAXSource(xmlReader, inputSource);

            // The context covers LoaderColumn as well as LoaderMap, so COLUMN elements can be
            // unmarshalled before being handed to the adapter.
            JAXBContext jc = JAXBContext.newInstance(LoaderMap.class,LoaderColumn.class);
            Unmarshaller um = jc.createUnmarshaller();

            is = OraLoaderMetadata.getResource(LOADER_MAP_XSD);
            // The XSD is a resource looked up through OraLoaderMetadata; if it is missing, the
            // load fails with a file-open error naming it.
            if(null == is) {
                throw new OraLoaderException(OraLoaderException.CODE.IO_ERROR, OraLoaderMessage.MSG.IO_ERROR_FILE_OPEN, LOADER_MAP_XSD);
            }

            SchemaFactory schemaFactory = XMLUtils.newSchemaFactory();
            Schema schema = schemaFactory.newSchema(new StreamSource(is));
            // With the schema set, validation runs during unmarshal. DefaultValidationEventHandler
            // stops at the first error or fatal error, and that surfaces as a JAXBException.
            um.setSchema(schema);
            um.setEventHandler(new DefaultValidationEventHandler());
            mapObject = (LoaderMap) um.unmarshal(source);
        } catch (SAXException e) {
            // A SAXException is reported against the XSD name, while JAXB and parser-configuration
            // failures are reported against "loader map".
            throw new OraLoaderException(OraLoaderException.CODE.IO_ERROR, e, OraLoaderMessage.MSG.IO_ERROR_XML_PARSE, LOADER_MAP_XSD);
        } catch (JAXBException e) {
            throw new OraLoaderException(OraLoaderException.CODE.IO_ERROR, e, OraLoaderMessage.MSG.IO_ERROR_XML_PARSE, "loader map");
        } catch (ParserConfigurationException e) {
            throw new OraLoaderException(OraLoaderException.CODE.IO_ERROR, e, OraLoaderMessage.MSG.IO_ERROR_XML_PARSE, "loader map");
        } finally {
            // Each stream is closed in its own try, so a failure closing the XSD stream still lets
            // the reader close. Close failures are only logged and never replace the result or a
            // pending exception.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                LOG.warn("Error closing loader xsd stream", e);
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                LOG.warn("Error closing loader xml stream", e);
            }
        }
        // The returned map has its four default fields unset; newLoaderMap fills them.
        return mapObject;
    }

    /** Get the table name. Might only contain the name of the table 
     * without the schema.
     */
    String getTableName() {
        // Null becomes "" and surrounding whitespace is trimmed, so equals and hashCode treat a
        // null name and an empty name alike.
        return (m_table==null) ? "" : m_table.trim();
    }

    /** Get the schema name */ 
    String getSchemaName() {
        return (m_schema==null) ? "" : m_schema.trim() ;
    }

    /** Returns the number of columns in the loader map */ 
    int getColumnCount() {
        return m_colMap.size();
    }

    /** Return a collection of {@link LoaderColumn}
     */ 
    Collection<LoaderColumn> getColumns() {
        // Returns the values view backed by m_colMap, not a copy.
        return m_colMap.values();
    }

    @Override
    public boolean equals(Object other) { 
        if (! (other instanceof LoaderMap)){
            return false;
        }

        LoaderMap loaderMap = ((LoaderMap)  other);

        // Names that are equal after normalizeSQLName match. Column maps use Map.equals, so
        // iteration order and map class do not matter. The four default settings are not compared.
        return DBUtils.normalizeSQLName(loaderMap.getTableName()).
            equals(DBUtils.normalizeSQLName(this.getTableName())) && 
            DBUtils.normalizeSQLName(loaderMap.getSchemaName()).
            equals(DBUtils.normalizeSQLName(this.getSchemaName())) &&
            loaderMap.m_colMap.equals(this.m_colMap);
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal maps give equal hashes.
        return Objects.hash(
            DBUtils.normalizeSQLName(this.getTableName()),
            DBUtils.normalizeSQLName(this.getSchemaName()),
            this.m_colMap);
    }

    static final String LOADER_MAP_XSD="loaderMap.xsd";

    public static final String CONVERT_CMD="-convert";
    public static final String USAGE =
        "Usage: hadoop oracle.hadoop.loader.LoaderMap"
        + " " + CONVERT_CMD  +" <mapFile> <confFile>";

    /**
     * Convert an XML loader map to a configuration XML file.
     * @param args Command line arguments.  This program calls
     * GenericOptionsParser to process the normal Hadoop options.
     * For -convert it also accepts the path to the loader map file and
     * the path to the new configuration file.
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        System.out.print(Product.getBanner(""));

        // GenericOptionsParser removes Hadoop's generic options. Exactly three arguments must
        // remain, "-convert", the map file and the output file; otherwise the usage text is
        // printed and the process exits with status 1.
        String[] cmdLineArgs = new GenericOptionsParser(args).getRemainingArgs();
        if (cmdLineArgs.length != 3 || !cmdLineArgs[0].equals(CONVERT_CMD)) {
            System.out.println(USAGE);
            System.exit(1);
        }
        convert(cmdLineArgs[1], cmdLineArgs[2]);
    }

    /**
     * Convert an XML loader map to a configuration XML file.
     * @param mapFile XML loader map
     * @param confFile Output configuraton XML file
     * @throws OraLoaderException
     * @throws IOException 
     */
    public static void convert(String mapFile, String confFile) throws OraLoaderException, IOException {
        // Refuses to overwrite an existing output file, checked on the local file system through
        // java.io.File.
        if (new File(confFile).exists()) {
            throw new OraLoaderException(OraLoaderException.CODE.IO_ERROR, OraLoaderMessage.MSG.IO_ERROR_FILE_EXISTS, confFile);
        }
        // Only the map file property is set before reading, since newXMLLoaderMap needs nothing
        // else from conf.
        Configuration conf = new InsertOrderConf();
        OraLoaderConf.setLoaderMapFile(conf, mapFile);
        LoaderMap loaderMap = newXMLLoaderMap(conf);

        // Write the loader map to the conf in the correct order
        conf.clear();
        // The clear before this call drops the map file property from both the Configuration and
        // the recorded order, so the written file holds only what writeToConf sets.
        loaderMap.writeToConf(conf);
        // try-with-resources closes the output stream even if writing fails.
        try (FileOutputStream fos = new FileOutputStream(confFile)) {
            OrderedPropertyWriter.writeConfigurationXML(conf, fos);
        }
    }

    // A Configuration subclass that remembers the order of property assignment
    private static class InsertOrderConf extends Configuration {

        /**
         * Mirrors every set call. A LinkedHashMap keeps the first-insertion position, so setting a
         * name again updates its value without moving it.
         */
        private LinkedHashMap<String, String> insertionOrderProperties = new LinkedHashMap<String, String>();

        public InsertOrderConf() {
            super(false); // do not load defaults
        }

        @Override
        public void set(String name, String value) {
            super.set(name, value);
            insertionOrderProperties.put(name, value);
        }

        @Override
        public Iterator<Map.Entry<String, String>> iterator() {
            // Iteration yields only properties assigned through set, in the order they were first
            // set, which is what the ordered writer relies on.
            return insertionOrderProperties.entrySet().iterator();
        }

        @Override
        public void clear() {
            // Both stores must be cleared together; otherwise iterator would still return entries
            // that Configuration no longer holds.
            super.clear();
            // Also forget the recorded insertion order
            insertionOrderProperties.clear();
        }
    }

    /**
     * Returns null unless the map came through newLoaderMap, for example when built by convert.
     */
    String getDefaultDateFormat() {
        return m_defaultDateFormat;
    }

    String getDefaultTimeStampFormat() {
        return m_defaultTimeStampFormat;
    }

    String getDefaultOnOverflow() {
        return m_defaultActionOnOverflow;
    }

    String getDefaultOnError() {
        return m_defaultActionOnError;
    }
}
