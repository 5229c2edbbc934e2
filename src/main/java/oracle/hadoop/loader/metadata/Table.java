package oracle.hadoop.loader.metadata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

import oracle.hadoop.loader.Utils;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for TABLE_T nodes in xml doc.
 *
 * Table
 *  Schema - 1 instance
 *  Column - 1+ instances
 *  Constraint
 *  Partition- optional
 */
public class Table extends MetadataHandler
{
 /**
  * Known enclosed elements for TABLE_T node.
  *
  * Note: Includes the following non-Oracle elements
  * NOVALUE(unknown), DATABASE, ROW, ROWSET (added in case table xml doc
  * not wrapped)
  */
  enum CHILD_ELEMENTS {SCHEMA_OBJ, BASE_OBJ, ANC_OBJ, PARENT_OBJ, STORAGE,
                       DEFERRED_STG, TABCLUSTER, FBA, XMLCOLSET,
                       COL_LIST, COL_LIST_ITEM, CON0_LIST, CON1_LIST,
                       CON1_LIST_ITEM, CON2_LIST, EXTTAB, CUBETAB,
                       PART_OBJ, TABLE_T, DATABASE, ROW, ROWSET, NOVALUE;
    static CHILD_ELEMENTS getName(String n)
    { try {
       return CHILD_ELEMENTS.valueOf(n);
     } catch (Throwable e) {
        return NOVALUE;
     }
    }
  };

 /**
  * Known scalar elements under TABLE_T node.
  *
  * Note: Includes the following non-Oracle NOVALUE(unknown).
  */
  enum LEAF_ELEMENTS { COLS, TS_NAME, BLOCKSIZE, PCT_FREE, SPARE6, NOVALUE;
    static LEAF_ELEMENTS getName(String n)
    { try {
       return LEAF_ELEMENTS.valueOf(n);
     } catch (Throwable e) {
        return NOVALUE;
     }
    }
  };

  private static final Log LOG = LogFactory.getLog(Table.class.getName());

  /**
   * Constructor
   * @param parent handler for parent node of the TABLE_T node
   * @param element root node string of parsed xml data
   * @param delegator handler delegator
   */
  public Table(MetadataHandler parent, String element, HandlerDelegator delegator)
  {
    m_parent = parent;
    m_parents.push(element);
    m_delegator = delegator;
  }

  /**
   * Check if required table metadata has been loaded from the metadata xml
   *
   * Currently the following rules are enforced:
   * 1. presence of required non-Column related scalars
   * 2. Table level column list is non-null and non-empty
   * 3. non-null Schema requirements as returned by its isValid()
   * 4. non-null, non-empty Table Constraint requirements as returned by its isValid()
   * 5. non-null Table Partition requirements as returned by its isValid()
   * @return whether checks have passed
   */
  boolean isValid()
  { if (!(seenTableT && seenTSName && seenCols && seenSpare6))
    { // TBD- log an error - or caller of this method should check return
      if (LOG.isDebugEnabled()) System.out.println("Table Scalar metadata not valid");
      return false;
    }

    if ((null == getSchema()) || !getSchema().isValid())
    { if (LOG.isDebugEnabled()) LOG.debug("Table.getSchema() is not valid");
      return false;
    }

    // Table column list must be valid
    if ((null == getColumns()) || (0 == getColumns().size()))
    { if (LOG.isDebugEnabled()) LOG.debug("Table.getColumns() is not valid");
      return false;
    }
    // The counter is 1-based in the log message, so the first bad column is reported as index 1.
    int colIndex = 0;
    for (Column column : getColumns())
    {
      colIndex++;
      if (!column.isValid())
      { if (LOG.isDebugEnabled()) LOG.debug("Table Column at index: "+colIndex+" is not valid");
        return false;
      }
    }

    // Table constraint list must be valid
    if (null == getConstraints() || 0 == (getConstraints().size()))
    { if (LOG.isDebugEnabled()) LOG.debug("Table.getConstraints() is not valid");
      return false;
    }
    // The counter is reused for constraints; it is restarted at zero so constraint positions are
    // reported from 1.
    colIndex = 0;
    for (Constraint constraint : getConstraints())
    {
      colIndex++;
      if (!constraint.isValid())
      { if (LOG.isDebugEnabled()) LOG.debug("Table Constraint at index: "+colIndex+" is not valid");
        return false;
      }
    }
    // Table Partition object must be present and valid
    if (null != getPartitionObj() && getPartitionObj().isValid())
      return true;
    if (LOG.isDebugEnabled()) LOG.debug("Table.getPartitionObj() is not valid");
    return false;
  }

  /**
   * Can take action on start or end of elements
   */
  @Override
  public void
  startElement(String uri, String localName, String qName, Attributes a)
    throws SAXException
  { super.startElement(uri, localName, qName, a);
    // Note: child will be PART_OBJ for non-partitioned table
    if (!m_parents.empty())
    switch (CHILD_ELEMENTS.getName(qName))
    { case NOVALUE:
        break;
      case SCHEMA_OBJ:
        if (LOG.isTraceEnabled())
          LOG.trace("case SCHEMA_OBJ: parent: "+m_parents.peek());
        // A SCHEMA_OBJ nested deeper, such as under a column or a pushed wrapper, is ignored
        // because only a direct TABLE_T parent creates the table schema.
        if (CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.TABLE_T)
        { if (LOG.isTraceEnabled()) LOG.trace("Parse SCHEMA_OBJ");
          // setup handler for child
          schema_obj = new Schema(this, qName, m_delegator);
          setHandler(schema_obj);
        }
        break;
      case COL_LIST_ITEM:
        if (LOG.isTraceEnabled())
          LOG.trace("case COL_LIST_ITEM: parent: "+m_parents.peek());
        // Only items directly under COL_LIST become table columns; the handler takes over until
        // the item ends.
        if (CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.COL_LIST)
        { if (LOG.isTraceEnabled()) LOG.trace("Parse COL_LIST_ITEM");
          // setup handler for column
          Column column = new Column(this, qName, m_delegator);
          col_list.add(column);
          setHandler(column);
        }
        break;
      case BASE_OBJ:
      case ANC_OBJ:
      case PARENT_OBJ:
      case TABCLUSTER:
      case FBA:
      case XMLCOLSET:
      case COL_LIST:
      case CON0_LIST:
      case CON2_LIST:
      case EXTTAB:
      case CUBETAB:
        m_parents.push(qName);
        break;
      case CON1_LIST:
        if (LOG.isTraceEnabled())
        { LOG.trace("case CON1_LIST(pk/uk constraint): parent: " +
                       m_parents.peek());
        }
        if (CHILD_ELEMENTS.getName(m_parents.peek())
            == CHILD_ELEMENTS.TABLE_T)
        { if (LOG.isTraceEnabled()) LOG.trace("create Constraint Vector");
          // Each CON1_LIST directly under TABLE_T replaces the list, so only the last such list's
          // constraints are kept.
          con1_list = new Vector<Constraint>();
          m_parents.push(qName);
        }
        break;
      case CON1_LIST_ITEM:
        if (LOG.isTraceEnabled()) LOG.trace("case CON1_LIST_ITEM(pk/uk): parent: "+m_parents.peek());
        if (CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.CON1_LIST)
        { if (LOG.isTraceEnabled()) LOG.trace("Parse CON1_LIST_ITEM");
          // setup handler for constraint
          Constraint constraint = new Constraint(this, qName, m_delegator);
          con1_list.add(constraint);
          setHandler(constraint);
        }
        break;
      case STORAGE:
        if (LOG.isTraceEnabled())
          LOG.trace("case STORAGE: parent: " + m_parents.peek());
        if (CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.TABLE_T)
        { if (LOG.isTraceEnabled()) LOG.trace("Parse STORAGE");
          // setup handler for child
          storage = new Storage(this, qName, m_delegator);
          setHandler(storage);
        }
        break;
      case DEFERRED_STG:
        if (LOG.isTraceEnabled())
          LOG.trace("case DEFERRED_STG: parent: " + m_parents.peek());
        if (CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.TABLE_T)
        { if (LOG.isTraceEnabled()) LOG.trace("Parse DEFERRED_STG");
          // setup handler for child
          deferredStorage = new DeferredStorage(this, qName, m_delegator);
          setHandler(deferredStorage);
        }
        break;
      // Every table is expected to carry a PART_OBJ, even when it is not partitioned, so isValid
      // requires one.
      case PART_OBJ:
        if (LOG.isTraceEnabled())
          LOG.trace("case PART_OBJ: parent: " + m_parents.peek());
        if (CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.TABLE_T)
        { if (LOG.isTraceEnabled()) LOG.trace("Parse PART_OBJ");
         // setup handler for child
         part_obj = new Partition(this, qName, m_delegator);
         setHandler(part_obj);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void
  endElement(String uri, String localName, String qName)
      throws SAXException
  { super.endElement(uri, localName, qName);
    if (LOG.isTraceEnabled())
      LOG.trace("Table: endElement(): "+m_parents.peek());
    // Set data in parent/current node
    if (!m_parents.empty() &&
        CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.TABLE_T)
    switch (LEAF_ELEMENTS.getName(qName))
    { case NOVALUE:
        break;
      case COLS:
       if (LOG.isTraceEnabled()) LOG.trace("Getting table columns");
        // Only the first COLS value under TABLE_T is kept; a non-numeric value throws
        // NumberFormatException out of the parser.
        if (0 == cols) cols = Integer.parseInt(contents.toString());
        seenCols = true;
        break;
      case TS_NAME:
        if (null == ts_name) ts_name = contents.toString();
        seenTSName = true;
        break;
      case BLOCKSIZE:
        // Only the first nonzero BLOCKSIZE is kept, whereas PCT_FREE below is overwritten by each
        // occurrence.
        if (0 == blocksize) blocksize = Integer.parseInt(contents.toString());
        break;
      case PCT_FREE:
        pct_free = Integer.parseInt(contents.toString());
        break;
      case SPARE6:
        if (null == spare6) spare6 = contents.toString();
        seenSpare6 = true;
        break;
      default:
        break;
    }
    // handle closing parent tags
    if (!m_parents.empty() &&
        CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.getName(qName))
    switch (CHILD_ELEMENTS.getName(qName))
    { case TABLE_T:
        seenTableT = true;
        // Popping TABLE_T empties this handler's own stack, so later events no longer match any
        // case until control returns to the parent.
        m_parents.pop();
        if (LOG.isDebugEnabled())
          LOG.debug("In Table: setting content handler to parent: "+m_parent.getClass());
        // Hands parsing back to the parent handler; after this, events no longer reach this table.
        setHandler(m_parent);
        break;
     // For these objects, close without moving parser handler back
     // to parent as sub-elements' endElement() methods were called
      case BASE_OBJ:
      case ANC_OBJ:
      case PARENT_OBJ:
      case TABCLUSTER:
      case FBA:
      case XMLCOLSET:
      case COL_LIST:
      case CON0_LIST:
      case CON2_LIST:
      case EXTTAB:
      case CUBETAB:
      // These wrappers were pushed when they opened, so they are popped here on close to keep the
      // stack matched with the nesting.
      case DEFERRED_STG:
      case CON1_LIST:
        m_parents.pop();
        break;
      default:
        break;
    }
  }

  /**
   * Return number of columns for table
   * @return column count
   */
  public int getColumnCount()
  { return cols;
  }

  /**
   * Return table name
   * @return table name
   */
  public String getName()
  { return schema_obj.getName();
  }

  /**
   * Return table owner
   * @return table owner name
   */
  public String getOwner()
  { return schema_obj.getOwnerName();
  }

  public String getSchemaQualifiedName()
  { return MiscUtils.enquoteDouble(getOwner()) + "." +
           MiscUtils.enquoteDouble(getName());
  }
  /**
   * Return blocksize extracted from TABLE_T node
   * @return blocksize
   */
  public int getBlockSize()
  { return blocksize;
  }

  /**
   * Return pct_free extracted from TABLE_T node
   * @return pct_free
   */
  public int getPctfree()
  { return pct_free;
  }

  /**
   * Return unparsed spare6 content
   * @return unparsed spare6 string
   */
  String getSpare6()
  { return spare6;
  }

  /**
   * Return schema object
   * @return <code>Schema</code> object for this table
   */
  Schema getSchema()
  { return schema_obj;
  }

  /**
   * Get table TABLESPACE NAME
   * @return table TABLESPACE NAME
   */
  String getTablespaceName()
  { return ts_name;
  }

  /**
   * Get STORAGE_T instance for table
   * @return STORAGE_T instance for table
   */
  public Storage getStorage()
  { return storage;
  }
  /**
   * Get deferred storage instance for table
   * @return deferred storage instance for table
   */
  public DeferredStorage getDeferredStorage()
  { return deferredStorage;
  }

  /**
   * Cache unmodifiable collection of table column list
   * @return table collection of Column instances
   */
  public synchronized Collection<Column>
  getColumns()
  { if (null == tabCols)
    { // Convert list to map, substituting in objs
      // Orders columns by column number; when two share a number, the later one replaces the
      // earlier only if the one already held is not an object column, so an object column stays in
      // place.
      TreeMap<Integer, Column> treeMap = new TreeMap<Integer, Column>();
      for (Column column : col_list)
      { if (!treeMap.containsKey(column.getColumnNum()))
         treeMap.put(column.getColumnNum(), column);
        else
        { Column refCol = treeMap.get(column.getColumnNum());
          if (!Enums.OBJ_COL_TYPE.isObjCol(refCol.getTypeNum())) // refobjs and new refs
          { if (LOG.isDebugEnabled())
              LOG.debug("Metadata : replacing map col "+ refCol.getName()+" with "+
                               " column: "+ column.getName());
            treeMap.put(column.getColumnNum(), column);
          }
        }
      }
      // Both caches are built once under the lock and never rebuilt, so columns added to col_list
      // after the first call are not seen.
      tabCols = Collections.unmodifiableCollection(treeMap.values());
      tabColsArray = tabCols.toArray(new Column[tabCols.size()]);
    }
    return tabCols;
  }

  /**
   * Return Column object at specified index
   * @param index column index (1-based) to retrieve
   * @return Column object
   */
  public Column getColumn(int index)
  { if (null == tabColsArray)
      getColumns();
    // Index is 1-based; index 0 or one past the count throws ArrayIndexOutOfBoundsException rather
    // than returning null.
    return tabColsArray[index-1];
  }

  /**
   * Lookup map for column object using column name
   * @param name column name
   * @return Column object for name
   */
  private HashMap<String, Column> colMap = new HashMap<String, Column>();
  /**
   * The name map is filled on first use only; it stays empty if the table has no columns, so every
   * call then retries the fill and returns null.
   */
  public synchronized Column getColumn(String name)
  { if (0 == colMap.size())
    { for (int index=0; index<getColumns().size(); index++)
       colMap.put(getColumn(index+1).getName(), getColumn(index+1));
    }
    // Names are matched exactly as parsed, so lookups are case sensitive; a name shared by two
    // columns maps to the one with the higher column number.
    return colMap.get(name);
  }

  /**
   * Cache collection of NOT NULL table columns
   * @return Collection of NOT NULL Column objects
   */
  public synchronized Collection<Column>
  getNotNullColumns()
  { if (null == notNull_col_list)
    { notNull_col_list = new ArrayList<Column>();
      for (Column column : getColumns())
        if (column.isNotNull())
         notNull_col_list.add(column);
    }
    return notNull_col_list;
  }

   /**
  * Cache collection of target columns in table
  * @return Collection of Column objects to be loaded
  */
  public synchronized Collection<Column>
  getColumnsToLoad()
  { if (null == loadtarget_col_list)
    { // Get table columns in load file order
      // Load order is by segment column number, not column number; two load targets with the same
      // segment number keep only the later one.
      TreeMap<Integer, Column> treeMap = new TreeMap<Integer, Column>();
      for (Column column : getColumns())
        if (column.isLoadTarget())
          treeMap.put(column.getSegmentColumnNum(), column);
      // The cache is never reset, so toggling load targets after this first call does not change
      // the returned list.
      loadtarget_col_list = new ArrayList<Column>(treeMap.values());
    }
    return loadtarget_col_list;
  }

  /**
   * Toggle all columns as loading targets
   *
   */
  void setAllColsAsLoadTargets()
  {
    for (Column column : getColumns())
      column.setLoadTarget(true);
  }

  /**
   * Toggle all columns as non-loading targets
   *
   */
  public void unsetAllColsAsLoadTargets()
  {
    for (Column column : getColumns())
      column.setLoadTarget(false);
  }

  /**
   * Returns datatype of interval
   * lower 8 bits of spare3 column in PARTOBJ
   *
   * @return datatype when using interval partitioning, otherwise Integer.MIN_VALUE
   */
  public int getIntervalDataType()
  {
    // Keeps the low byte of spare3; for example spare3 0x1234 gives data type 0x34. Non-interval
    // tables return Integer.MIN_VALUE as the marker.
    if (isIntervalPartition())
      return part_obj.getBasePartition().getSpare3() & 0xFF;

    return Integer.MIN_VALUE;
  }

  /**
   * Gets binary representation of interval
   *
   * @return byte[] of interval's binary representation, null if not an interval partition
   */
  public byte[] getIntervalBinaryValue()
  {
    if (isIntervalPartition())
      return part_obj.getBasePartition().getIntervalBinaryValue();
    return null;
  }
  /**
   * Return the Partition object for table
   * @return Partition object for table
   */
  public Partition getPartitionObj()
  { return part_obj;
  }

  /**
   * Return Constraint Vector object for table
   * @return Constraint Vector object for table
   */
  public Vector<Constraint> getConstraints()
  { return con1_list;
  }

  private Constraint primaryConstraint = null;
  public boolean hasPrimaryConstraint()
  {
    return (null != getPrimaryConstraint());
  }

  /**
   * Get the Primary Constraint ( if one exists )
   * @return Constraint the primary constraint
   */
  public Constraint getPrimaryConstraint()
  { if (null == primaryConstraint)
     for (Constraint constraint : getConstraints())
      if (constraint.isPrimary())
      { primaryConstraint = constraint;
        break;
      }
    return primaryConstraint;
  }

  /**
   * Cache collection of table primary constraint columns
   * @return Collection of defined Column values for the primary key (empty Collection if none exists)
   */
  private Collection<Column> primaryConstraintCols = null;
  public Collection<Column>
  getPrimaryConstraintColumns()
  { if (null == getPrimaryConstraint())
      return new ArrayList<Column>(); // when no primary constraint
    else if (null == primaryConstraintCols)
     primaryConstraintCols = getConstraintColumns(primaryConstraint);
    return primaryConstraintCols;
  }

  /**
   * Cache of unique constraint objects. {@link #getUniqueConstraints()}
   */
  private ArrayList<Constraint> uniqueConstraints = null;

  /**
   * Get available unique constraints
   *
   * <p>Can return 0 length Constraints list if there are no unique constraints</p>
   *
   * @return Returns an ArrayList of all unique constraints
   */
  public Collection<Constraint> getUniqueConstraints()
  { if (null == uniqueConstraints)
    { uniqueConstraints = new ArrayList<Constraint>();
      for (Constraint constraint : getConstraints())
        if (constraint.isUnique())
          uniqueConstraints.add(constraint);
    }
    return uniqueConstraints;
  }

  /**
   * Get Columns belonging to specified constraint
   *
   * @param constraint Constraint to get Cols for
   * @return Sorted Collection of corresponding Columns
   */
  public Collection<Column>
  getConstraintColumns(Constraint constraint)
  { TreeMap<Integer, Column> treeMap = new TreeMap<Integer, Column>();
    for (ConstraintColumn conCol : constraint.getColumns())
      treeMap.put(conCol.getPositionNum(), getColumn(conCol.getColumn().getName()));
    return treeMap.values();
  }

  /**
   * Return names of partition columns
   * @return partition columns or null if absent from tabMetadata file
   */
  private Collection<Column> partitionCols = null;
  public synchronized Collection<Column>
  getPartitionColumns()
  { if (null == getPartitionObj())
     return null;
    else if (null == partitionCols)
    { // Convert list to map, substituting in objs
      TreeMap<Integer, Column> treeMap = new TreeMap<Integer, Column>();
      // Ordered by partition key position; names resolve through getColumn(String), so unknown
      // names give null entries.
      for (PartitionColumn column : getPartitionObj().getPartitionColumns())
       treeMap.put(column.getPositionNum(), getColumn(column.getColumn().getName()));
      partitionCols =  treeMap.values();
    }
    return partitionCols;
  }

  /**
   * Return names of subpartition columns
   * @return subpartition columns or null if absent from tabMetadata file
   */
  private Collection<Column> subpartitionCols = null;
  public synchronized Collection<Column>
  getSubpartitionColumns()
  { if (null == getPartitionObj())
     return null;
    else if (null == subpartitionCols)
    { // Convert list to map, substituting in objs
      TreeMap<Integer, Column> treeMap = new TreeMap<Integer, Column>();
      for (PartitionColumn column : getPartitionObj().getSubpartitionColumns())
       treeMap.put(column.getPositionNum(), getColumn(column.getColumn().getName()));
      subpartitionCols = treeMap.values();
    }
    return subpartitionCols;
  }

  /**
   * Return collection of TablePartition instances for table partitioning
   * @return collection of Partition instances for table
   */
  private Collection<TablePartition> tablePartitions = null;
  private TreeMap<Integer, TablePartition> tablePartitionsMap = null;
  public synchronized Collection<TablePartition>
  getPartitions()
  { if (null == getPartitionObj())
      return null;
    else if (null == tablePartitions)
    { // Convert list to map, substituting in objs
      tablePartitionsMap = new TreeMap<Integer, TablePartition>();
      for (TablePartition part : getPartitionObj().getPartitions())
        tablePartitionsMap.put(part.getPartNum(), part);
      tablePartitions = tablePartitionsMap.values();
    }
    return tablePartitions;
  }

  /**
   * Return table partition name at specified index
   * @param index into partition array (1-based)
   * @return table partition name or null if array not set
   */
  public String getPartitionName(int index)
  { if (isCompositePartition())
    {
      // Builds the partition map on demand before looking up the 1-based partition number; a
      // missing number gives null.
      getCompositePartitions();
      TableCompositePartition cpart = tableCompositePartitionsMap.get(index);
      return (null == cpart) ? null : cpart.getName();
    }
    else if (isPartitioned())
    {
     getPartitions();
     TablePartition part = tablePartitionsMap.get(index);
     return (null == part) ? null : part.getName();
    }
    else
     return null;
  }

  /**
   * Return table subpartition name at specified index
   * @param index into partition array (1-based)
   * @param subpart index into subpartition array (1-based)
   * @return table subpartition name or null if array not set
   */
  public String getSubPartitionName(int index, int subpart)
  { if (isCompositePartition())
    {
      getCompositePartitions();
      TableCompositePartition cpart = tableCompositePartitionsMap.get(index);
      if (null == cpart)
        return null;
      return cpart.getSubPartitionName(subpart);
    }
    return null;
  }

  /**
   * Return storage estimate
   * @param index into partition array (1-based)
   * @param size value to be converted
   * @param makeRaw flag indicating whether to make the value raw
   * @return storage estimate for a table partition
   */
  public long getPartitionStorageEstimate(int index, long size, boolean makeRaw)
  { long val  = size;  // default to no sizing
    if (isCompositePartition())
    {
      // Composite tables need the subpartition estimate; here the size is returned unchanged.
      LOG.warn("Table::getPartitionStorageEstimate called for composite partitioned table.");
    }
    else if (isPartitioned())
    { boolean dirpth = getPartitionObj().getBasePartition().isDirpathCompressionEnabled();
      getPartitions();
      TablePartition part = tablePartitionsMap.get(index);
      if (null != part)
      {
         val = part.getStorageEstimate(size, dirpth, makeRaw);
      }
    }
    return val;
  }

  /**
   * Return storage estimate
   * @param pindex into partition array (1-based)
   * @param spindex index of subpartition
   * @param size value to be converted
   * @param makeRaw flag indicating whether to make the value raw
   * @return storage estimate for a table partition
   */
  public long getSubPartitionStorageEstimate(int pindex,
                                             int spindex, long size, boolean makeRaw)
  { long val  = size;  // default to no sizing
    if (isCompositePartition())
    { getCompositePartitions();
      TableCompositePartition cpart = tableCompositePartitionsMap.get(pindex);
      if (null != cpart)
      {
         val = cpart.getStorageEstimate(spindex, size, makeRaw);
      }
    }
    return val;
  }

  /**
   *
   * @param size to be converted
   * @param cmpType compression type
   * @param ccfactor compression factor key for compression type
   * @param dirPathCompressable true if the partition can be direct path compressed
   * @param makeRaw flag indicating whether to make the size raw
   * @return storage estimate of a table
   */
  static long getStorageEstimate( long size, Enums.COMPRESSION_TYPE cmpType, int ccfactor,
                                 boolean dirPathCompressable, boolean makeRaw)
  { long returnVal;
    // With no direct-path compression the factor stays 1.0 and the size passes through. With a
    // factor of 2.0, size 1000 gives 2000 raw, or 500 when not raw.
    double compressCfactor = 1.0f; // default
    if (dirPathCompressable)
      compressCfactor = Utils.getCompressionFactor(cmpType);

    if (makeRaw)
      returnVal = (long)(size * compressCfactor);
    else
      returnVal = (long)(size / compressCfactor);

    if (LOG.isDebugEnabled())
      LOG.debug("getStorageEstimate: size:[" + size + "] cmpType["+cmpType.toString()+"] dirPathCompressable[" + dirPathCompressable +
                       "] makeRaw[" + makeRaw + "] + rtnValue[" + returnVal +"]");

    return returnVal;
  }

  /**
   * Return collection of TableCompositePartition instances for composite
   * partitioning of table
   * @return collection of Partition instances for table
   */
  private Collection<TableCompositePartition> tableCompositePartitions = null;
  private TreeMap<Integer, TableCompositePartition> tableCompositePartitionsMap = null;
  public synchronized Collection<TableCompositePartition>
  getCompositePartitions()
  { if (null == getPartitionObj())
      return null;
    else if (null == tableCompositePartitions)
    { // Convert list to map, substituting in objs
      tableCompositePartitionsMap = new TreeMap<Integer, TableCompositePartition>();
      for (TableCompositePartition part : getPartitionObj().getCompositePartitions())
        tableCompositePartitionsMap.put(part.getPartNum(), part);
      tableCompositePartitions = tableCompositePartitionsMap.values();
    }
    return tableCompositePartitions;
  }


  /**
   * Return collection of TemplateSubPartition instances for composite
   * partitioning of table - template subpartition
   * @return collection of TemplateSubPartition instances for table
   */
  private Collection<TemplateSubPartition> templateSubPartitions = null;
  private TreeMap<Integer, TemplateSubPartition> templateSubPartitionsMap = null;
  public synchronized Collection<TemplateSubPartition>
  getTemplateSubPartitions()
  { if (null == getPartitionObj())
    return null;
    else if (null == templateSubPartitions)
    { // Convert list to map, substituting in objs
      templateSubPartitionsMap = new TreeMap<Integer, TemplateSubPartition>();
      for (TemplateSubPartition subpart : getPartitionObj().getTemplateSubPartitions())
        templateSubPartitionsMap.put(subpart.getSpartPos(), subpart);
      templateSubPartitions = templateSubPartitionsMap.values();
    }
    return templateSubPartitions;
  }

  /**
   * Check if table is partitioned
   * @return true if table is partitioned
   */
  public boolean isPartitioned()
  { return (null == getPartitionObj()) ? false :
      getPartitionType() != Enums.PARTITION_TYPE.UNSUPPORTED;
  }

  /**
   * Gets table's partition type
   * @return table's partition type or null if unpartitioned
   */
  public Enums.PARTITION_TYPE getPartitionType()
  { return (null == getPartitionObj()) ? null :
     getPartitionObj().getPartitionType();
  }

  /**
   * Check if table is partitioned by more than one level
   * @return true if table is partitioned
   */
  public boolean isCompositePartition()
  { return (null == getPartitionObj()) ? false :
            getPartitionObj().isCompositePartition();
  }

  /**
   * Check if table is partitioned by intervals
   * @return true if table is partitioned by interval
   */
  public boolean isIntervalPartition()
  { return (null == getPartitionObj()) ? false :
            getPartitionObj().isIntervalPartition();
  }

  /**
   * Get subpartition depth for primary data partition or 1 if no subpartitions
   * @return subpartition depth for primary data partition or 1 if no subpartitions
   */
  public int getDefSubpartitionCount()
  {
    // Unpartitioned tables report a depth of 1, so callers can multiply by it without a special
    // case.
    return (null == getPartitionObj()) ? 1 :
      getPartitionObj().getDefSubpartitionCount();
  }

  /**
   * Return this table's subpartition type (if any)
   * @return this table's subpartition type (if any)
   */
  public Enums.PARTITION_TYPE getSubpartitionType()
  { return (null == getPartitionObj()) ? null :
            getPartitionObj().getSubpartitionType();
  }

  void print()
  { System.out.println("TABLE_T");
    System.out.println(" cols: " + getColumnCount());
    System.out.println(" ts_name: " + getTablespaceName());
    System.out.println("spare6:"+getSpare6());

    if (null != getSchema())
     getSchema().print();

    if (null != getColumns())
    for (Column c : getColumns())
      c.print();

    if (null != storage) // STORAGE_T
      storage.print();

    if (null != deferredStorage)  // DEFERRED_STORAGE_T
      deferredStorage.print();

    if (null != getPartitionObj())
      getPartitionObj().print();

    if (null == getConstraints())
      System.out.println("No Constraints: ");
    else if (getConstraints().isEmpty())
      System.out.println("Constraints: empty");
    else
      for (Constraint constraint : getConstraints())
        constraint.print();
  }

  /**
   * Set defaults for DATE and TIMESTAMP columns
   * @param dateInputFormat input format for DATE columns
   * @param tsInputFormat input format for other datetime columns
   */
  public void setDefaultDateTimeFormats(String dateInputFormat, String tsInputFormat)
  {
    for (Column column : this.getColumns())
      if (column.isDateTimeType()) {
        // DATE columns take the date format; all other date-time types take the timestamp format.
        if (column.getColumnType() == Enums.COL_TYPE.DATE)
          column.setInputFormat(dateInputFormat);
        else
          column.setInputFormat(tsInputFormat);
      }
  }

  public static final String COL_INDENT = "   ";

  boolean seenTableT = false;
  boolean seenCols = false;
  boolean seenTSName = false;
  boolean seenSpare6 = false;

  private Schema schema_obj;
  private String ts_name;
  private int blocksize;
  private int pct_free;
  private int cols;
  private String spare6;

  private Vector<Column> col_list = new Vector<Column>(); // Column array at xml parse time
  private Collection<Column> tabCols = null;              // Collections are not indexable
  private Column[] tabColsArray = null;

  private ArrayList<Column> notNull_col_list = null;

  private ArrayList<Column> loadtarget_col_list = null;

  private Vector<Constraint> con1_list = new Vector<Constraint>();
  private Partition part_obj;

  // STORAGE_T object
  private Storage storage = null;
  private DeferredStorage deferredStorage = null;

  public static final String CREATE_TABLE = "CREATE TABLE ";
  public static final char OPEN_PAREN = '(';
  public static final char CLOSE_PAREN = ')';
  public static final char DOT = '.';
  public static final char DOUBLE_Q = '"';
  public static final String PROP_LINE_SEPARATOR = "line.separator";
  public static final String LINE_SEP = "\n";

  public static final char COMMA =  ',';
  private static final String CREATE_TAB_FORMAT = "CREATE TABLE  \"%1$s\".\"%2$s\"%3$s(%4$s";
  /**
   * Generate single table's table DDL
   */
  public String createLoadDDL(String schemaName, String tableName)
  {
    return createLoadDDL(schemaName, tableName, false);
  }

  public String createLoadDDL(String schemaName, String tableName, boolean isExternalTab)
  { StringBuilder ddl = new StringBuilder();

    // Empty or null names fall back to the owner and table name from the parsed schema, which must
    // already be set.
    if ((null == schemaName) || (0 == schemaName.length())) schemaName = getOwner();
    if ((null == tableName) || (0 == tableName.length())) tableName = getName();

    // The format takes LINE_SEP twice, once before and once after the open parenthesis, so the
    // header ends with a line break after "(".
    ddl.append(String.format(CREATE_TAB_FORMAT, schemaName, tableName, LINE_SEP, LINE_SEP));

    // Column types and lengths
    int i=0;
    String column_spec= null;
    for (Column col : getColumnsToLoad())
    {
      // Columns with an empty DDL are skipped; i counts only emitted columns, so commas go only
      // between emitted specs.
      if (((column_spec = col.createDDL(isExternalTab)).length() > 0))
      { if (0 == i)
         ddl.append(COL_INDENT).append(column_spec);
        else
          ddl.append(COMMA).append(LINE_SEP).append(COL_INDENT).append(column_spec);
        i++;
      }
    }
    ddl.append(LINE_SEP)
       .append(CLOSE_PAREN);

    return ddl.toString();
  }

}
