package oracle.hadoop.loader;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import oracle.hadoop.loader.messages.OraLoaderMessage;

public class LoaderColumnAdapter  
    extends XmlAdapter<LoaderColumn, Map<String, LoaderColumn> > {
    /**
     * One map is shared across every unmarshal call on this adapter instance, so each COLUMN
     * element unmarshalled through it accumulates into the same insertion-ordered map and
     * duplicate names are caught across elements.
     */
    private Map<String, LoaderColumn> map = new LinkedHashMap<String , LoaderColumn>();
    @Override
    public LoaderColumn marshal(Map<String, LoaderColumn> map) {
        return null;
    }

    @Override
    public Map<String, LoaderColumn> unmarshal(LoaderColumn column) throws Exception {
        // A repeated database column name aborts unmarshalling with a parse error instead of
        // overwriting the earlier entry.
        addColumn(map, column);
        return map;
    }  

    /** 
     * Adds a column to a map of loader map columns
     * @param map Target  
     * @param column Column that needs to be added
     * @throws OraLoaderException Throws an exception if the column
     * names are not unique.
     */
    static void addColumn(Map<String, LoaderColumn> map, LoaderColumn column) 
        throws OraLoaderException {
        String colName = column.getDBColumnName();
        // Keys are compared exactly as returned by getDBColumnName.
        if (map.containsKey(colName)) {
            throw new OraLoaderException(
                OraLoaderException.CODE.PARSE_ERROR, 
                OraLoaderMessage.MSG.OLH_CONFIG_DUPLICATE_LOAD_COL,
                colName);
        }
        map.put(colName, column);
    }
}
