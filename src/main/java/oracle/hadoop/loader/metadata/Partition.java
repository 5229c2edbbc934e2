/*
 * Builds the in-memory model of one partitioning description from SAX events. startElement matches
 * each tag against the top of m_parents. Container tags (partition and subpartition column lists,
 * partition lists, template subpartitions) are pushed only directly under PART_OBJ. Each item tag
 * creates a child handler, stores it in the matching Vector and passes it to setHandler.
 * endElement pops a container when its closing tag matches the top, prunes dynamically defined
 * partitions when PART_LIST closes, and gives control back to m_parent when PART_OBJ closes. The
 * getters, isValid and print then read the collected children.
 */
package oracle.hadoop.loader.metadata;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

// Parses the 1st level partition XML tags.
//
public  class Partition extends MetadataHandler {

    /**
     * Tag names this handler reacts to; each constant must spell the XML name exactly, since
     * lookup goes through valueOf. PARTOBJ and PART_OBJ are different tags: PART_OBJ is the
     * enclosing element, and PARTOBJ is the child parsed by BasePartition.
     */
    enum CHILD_ELEMENTS {

        PARTOBJ,
        PARTCOLS,
        PARTCOLS_ITEM,
        SUBPARTCOLS,
        SUBPARTCOLS_ITEM,
        PART_LIST,
        PART_LIST_ITEM,
        COMPART_LIST,
        COMPART_LIST_ITEM,
        TSUBPARTS,
        TSUBPARTS_ITEM,
        PART_OBJ,
        NOVALUE;

        /**
         * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
         * null, and both become NOVALUE, so unrecognised tags fall to the default branches instead
         * of failing the parse.
         */
        static CHILD_ELEMENTS getName(String name) {
            try {
                return CHILD_ELEMENTS.valueOf(name);
            } catch ( Throwable t) {
                return NOVALUE;
            } // try-catch
        } // getName()

    } // CHILD_ELEMENTS


    /**
     * Shared by all instances; every trace message is guarded by isTraceEnabled, so the string
     * concatenation is skipped when tracing is off.
     */
    static Log LOG = LogFactory.getLog(Partition.class.getName());

    /**
     * Stays null until a PARTOBJ tag is seen directly under PART_OBJ; the delegating getters below
     * and isValid all dereference it.
     */
    private BasePartition                     partobj          = null;
    /**
     * Each list starts empty and is only appended to by startElement, so the getters never return
     * null; part_list alone is later replaced, by removeDynamicPartitions.
     */
    private Vector<PartitionColumn>           partcols         = new Vector<PartitionColumn>();
    private Vector<PartitionColumn>           subpartcols      = new Vector<PartitionColumn>();
    private Vector<TablePartition>            part_list        = new Vector<TablePartition>();
    private Vector<TableCompositePartition>   compart_list     = new Vector<TableCompositePartition>();
    private Vector<TemplateSubPartition>      tsubparts        = new Vector<TemplateSubPartition>();

    /**
     * The name given here becomes the bottom of m_parents. startElement only accepts children
     * while PART_OBJ, or a container pushed under it, is on top, so this name must be PART_OBJ for
     * anything to be collected.
     */
    Partition(MetadataHandler parent,
              String name,
              HandlerDelegator delegator) {
        m_parent    = parent;
        m_parents.push(name);
        m_delegator = delegator;
    } // constructor

    BasePartition getBasePartition() {
        return partobj;
    }

    /**
     * Returns the same Vector the parser fills, not a copy, so changes made by a caller are
     * visible here too.
     */
    Collection<PartitionColumn> getPartitionColumns() {
        return partcols;
    }

    Collection<PartitionColumn> getSubpartitionColumns() {
        return subpartcols;
    }

    /**
     * Read after PART_LIST has closed, this returns the pruned Vector; a reference taken earlier
     * still points at the old, unpruned one.
     */
    Collection<TablePartition> getPartitions() {
        return part_list;
    }

    Collection<TableCompositePartition> getCompositePartitions() {
        return compart_list;
    }

    Collection<TemplateSubPartition> getTemplateSubPartitions() {
        return tsubparts;
    }

    /**
     * This and the following delegates require a parsed PARTOBJ; while partobj is null they throw
     * NullPointerException.
     */
    Enums.PARTITION_TYPE getPartitionType() {
        return getBasePartition().getPartitionType();
    }

    Enums.PARTITION_TYPE getSubpartitionType() {
        return getBasePartition().getSubpartitionType();
    }

    int getPartType() {
        return getBasePartition().getPartType();
    }

    boolean isCompositePartition() {
        return getBasePartition().isCompositePartition();
    }

    boolean isIntervalPartition() {
        return getBasePartition().isIntervalPartition();
    }

    int getSubpartType() {
        return getBasePartition().getSubpartType();
    }

    int getDefSubpartitionCount() {
        return getBasePartition().getDefSubpartitionCount();
    }

    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes)
        throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // Every branch checks the top of m_parents, so a tag is acted on only in its expected
        // place. For example, a PARTCOLS_ITEM becomes a PartitionColumn only while PARTCOLS is on
        // top and is ignored anywhere else.
        switch(CHILD_ELEMENTS.getName(qName)) {
        case PARTOBJ:
            if(LOG.isTraceEnabled()) {
                LOG.trace("case PARTOBJ: parent:" + m_parents.peek());
            }

            // A PARTOBJ anywhere else is ignored; a second PARTOBJ under the same PART_OBJ would
            // replace the first.
            if (!m_parents.empty() &&
                CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.PART_OBJ) {
                if(LOG.isTraceEnabled()) {
                    LOG.trace("Parsing PARTOBJ: Creating BasePartition");
                }
                partobj = new BasePartition(this, qName, m_delegator);
                setHandler(partobj);
            }

            break;


        case PARTCOLS:
        case PART_LIST:
        case SUBPARTCOLS:
        case TSUBPARTS:
        case COMPART_LIST:
            if(LOG.isTraceEnabled()) {
                LOG.trace("Pushing parents onto stack: " +
                          m_parents.peek());
            }
            // Containers are pushed only directly under PART_OBJ, so at most one is on the stack
            // at a time and its item tags can be recognised by peeking.
            if (!m_parents.empty() &&
                CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.PART_OBJ)
                m_parents.push(qName);
            break;

        case PARTCOLS_ITEM:
            if(LOG.isTraceEnabled()) {
                LOG.trace("case PARTCOLS_ITEM: " + m_parents.peek());
            }


            if (!m_parents.empty() &&
                CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.PARTCOLS) {
                if(LOG.isTraceEnabled()) {
                    LOG.trace("Parsing PARTCOLS_ITEM : creating PartitionColumn ");
                }
                PartitionColumn partcol =
                    new PartitionColumn(this, qName, m_delegator);
                // The column is stored before control passes to it, so it is kept even if its own
                // parse turns out incomplete; isValid catches that case.
                partcols.add(partcol);
                setHandler(partcol);
            }

            break;

        case SUBPARTCOLS_ITEM:
            if(LOG.isTraceEnabled()) {
                LOG.trace("case SUBPARTCOLS_ITEM: parent:" + m_parents.peek());
            }

            if (!m_parents.empty() &&
                CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.SUBPARTCOLS) {
                if(LOG.isTraceEnabled()) {
                    LOG.trace("Parsing SUBPARTCOLS_ITEM : creating PartitionColumn ");
                }
                PartitionColumn subpartcol =
                    new PartitionColumn(this, qName, m_delegator);
                subpartcols.add(subpartcol);
                setHandler(subpartcol);
            }

            break;

        case PART_LIST_ITEM:
            if(LOG.isTraceEnabled()) {
                LOG.trace("case PART_LIST_ITEM: parent:" + m_parents.peek());
            }

            if (!m_parents.empty() &&
                CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.PART_LIST) {
                if(LOG.isTraceEnabled()) {
                    LOG.trace("Parsing PART_LIST_ITEM : creating TablePartition ");
                }
                TablePartition tp = new TablePartition(this, qName, m_delegator);
                part_list.add(tp);
                setHandler(tp);
            }

            break;

        case COMPART_LIST_ITEM:
            if(LOG.isTraceEnabled()) {
                LOG.trace("case COMPART_LIST_ITEM: parent:" + m_parents.peek());
            }

            if (!m_parents.empty() &&
                CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.COMPART_LIST) {
                if(LOG.isTraceEnabled()) {
                    LOG.trace("Parsing COMPART_LIST_ITEM : creating TableCompositePartition ");
                }
                // Composite partitions go to compart_list, kept apart from part_list, so the
                // dynamic-partition pruning at the end of PART_LIST never touches them.
                TableCompositePartition tp =
                    new TableCompositePartition(this, qName, m_delegator);
                compart_list.add(tp);
                setHandler(tp);
            }
            break;


        case TSUBPARTS_ITEM:
            if(LOG.isTraceEnabled()) {
                LOG.trace("case TSUBPARTS_ITEM: parent:" + m_parents.peek());
            }

            if (!m_parents.empty() &&
                CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.TSUBPARTS) {
                if(LOG.isTraceEnabled()) {
                    LOG.trace("Parsing TSUBPARTS_ITEM : creating TemplateSubPartition ");
                }
                // Template subpartitions are collected and printed but not checked by isValid.
                TemplateSubPartition ts =
                    new TemplateSubPartition(this, qName, m_delegator);
                tsubparts.add(ts);
                setHandler(ts);
            }

            break;
        default:
            break;
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException {
        super.endElement(uri, localName, qName);

        // Only a closing tag whose name matches the current top pops anything, which keeps the
        // pushes in startElement and the pops here paired.
        if (!m_parents.empty() &&
            CHILD_ELEMENTS.getName(m_parents.peek()) == CHILD_ELEMENTS.getName(qName)) {
            switch(CHILD_ELEMENTS.getName(qName)) {
            case PARTCOLS:
            case SUBPARTCOLS:
            case TSUBPARTS:
            case COMPART_LIST:
                // Pop the parent tag.
                m_parents.pop();
                break;

            case PART_LIST:
                // Remove all dynamically defined partitions.
                removeDynamicPartitions();
                // Pop the parent tag.
                m_parents.pop();
                break;

            case PART_OBJ:
                // PART_OBJ is the entry pushed by the constructor; popping it leaves no container
                // to match, and control returns to m_parent.
                m_parents.pop();
                setHandler(m_parent);
                break;

            default:
                break;
            }
        }

    }

    /**
     * Removes all the dynamically defined partitions from the partition list.
     */
    private void removeDynamicPartitions() {
        // Builds a new Vector rather than removing in place, which keeps the static partitions in
        // their original order. For example, entries static, dynamic, static leave a list of two,
        // in that order.
        Vector<TablePartition> staticPartitions =
            new Vector<TablePartition>();
        // Collect only the statically defined partitions in a separate vector.
        for (TablePartition p: part_list) {
            if(p.isPartitionStaticallyDefined()) {
                staticPartitions.add(p);
            }
        }
        // Re-assign the part_list to the vector containing only
        // statically defined partitions.
        part_list = staticPartitions;
    }

    /**
     * Requires a valid base partition and at least one partition column, with every column valid.
     * Subpartition columns, if any, must also be valid. At least one entry is needed in part_list
     * or compart_list, and every entry must be valid. For example, two valid columns, no plain
     * partitions and three valid composite partitions pass. A missing PARTOBJ throws
     * NullPointerException rather than returning false.
     */
    boolean isValid() {
        if(!getBasePartition().isValid()) return false;

        if(getPartitionColumns() == null || getPartitionColumns().size() == 0)
            return false;

        for(PartitionColumn pc : getPartitionColumns()) {
            if(!pc.isValid()) return false;
        }

        if(getSubpartitionColumns() != null && getSubpartitionColumns().size() > 0) {
            for(PartitionColumn pc : getSubpartitionColumns()) {
                if(!pc.isValid()) return false;
            }
        }

        if(getPartitions() == null && getCompositePartitions() == null) {
            return false;
        }

        // Checked after pruning, so a PART_LIST holding only dynamic partitions counts as empty
        // here, and validity then rests on compart_list.
        if(getPartitions().size() == 0 && getCompositePartitions().size() == 0)
            return false;

        if(getPartitions() != null && getPartitions().size() > 0) {
            for(TablePartition tp : getPartitions()) {
                if(!tp.isValid()) return false;
            }
        }

        if(getCompositePartitions() != null && getCompositePartitions().size() > 0) {
            for(TableCompositePartition tcp : getCompositePartitions()) {
                if(!tcp.isValid()) return false;
            } // for
        } // if

        return true;
    }

    /**
     * Writes to standard output; a section header appears only for a non-empty column list, while
     * partitions and template subpartitions print without a header.
     */
    void print() {
        Iterator<PartitionColumn> it;

        System.out.println("Partition: PART_OBJ   ");
        if(getBasePartition() != null) getBasePartition().print();

        if(getPartitionColumns() != null) {
            it = getPartitionColumns().iterator();
            if(it.hasNext()) {
                System.out.println("PARTCOLS_ITEM:");
            }
            while(it.hasNext()) {
                PartitionColumn pc = it.next();
                pc.print();
            }
        }

        if(getSubpartitionColumns() != null) {
            it = getSubpartitionColumns().iterator();
            if(it.hasNext()) {
                System.out.println("SUBPARTCOLS_ITEM:");
            }
            while(it.hasNext()) {
                PartitionColumn spc = it.next();
                spc.print();
            }
        }

        if(getPartitions() != null) {
            for(TablePartition tp : getPartitions()) {
                tp.print();
            }
        }

        if(getCompositePartitions() != null) {
            for(TableCompositePartition tcp : getCompositePartitions()) {
                tcp.print();
            }
        }

        if(getTemplateSubPartitions() != null) {
            for(TemplateSubPartition ts : getTemplateSubPartitions()) {
                ts.print();
            }
        }
    }

    //**************************************************************************
    // Partition: static constant
    //**************************************************************************
    public static final int KKPACFRAGF_INTFRAG       = 32768; /* 1000 0000 0000 0000 */
    /**
     * Each value is a single bit: this one is 1<<14 and the one above is 1<<15. Because they
     * differ, both can be OR-ed into one int and tested apart with a bitwise AND.
     */
    public static final int KKPACFRAGF_DEFAULT       = 16384; /* 0100 0000 0000 0000 */

} // class Partition
