package oracle.hadoop.loader.database;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.loader.metadata.TablePartitionInfo;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.Datum;
import oracle.sql.NUMBER;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of DBPartitionStrategy for computing the partition identifier
 * for INTERVAL-RANGE partitions.
 */
final class DBIntervalRangePartition extends DBStaticRangePartition {

    /**
     * Turns how far a key lies past the transition point into the number of intervals beyond it,
     * counted from basePartNum.
     */
    final DynamicPartitionOffsetCalculator dynamicPartOffsetCalculator;
    final RangePartitionRecord transitionPointR;
    final int basePartNum;

    /**
     * Constructs (and initializes a new instance of) a interval-range partition.
     *
     * @param table The table to which the data will be loaded.
     * @param keyColumns Partition key columns.
     * @param context Contextual (database) information.
     * @param partitions Partitions of the table.
     *
     * @throws OraLoaderException if an error occurs while parsing or sorting
     *                            upper bound partition key values.
     */
    DBIntervalRangePartition(final Table table,
               final Collection<? extends IColumn> keyColumns,
               final DBContext context,
               final Collection<? extends TablePartitionInfo> partitions)
               throws OraLoaderException {

        // The base class handles keys below the transition point with the statically defined
        // partitions.
        super(keyColumns, context, partitions);

        // Extract the transition point (hibound value of the last EXPLICIT partition)
        byte[] bHiboundVal = null;
        TablePartitionInfo pi = null;
        // Partitions are expected in ascending order, with static ones first; pi ends as the last
        // static partition before the first interval partition.
        for (TablePartitionInfo p : partitions) {
            // Stop at the first partition that is not statically defined
            if (p.isPartitionStaticallyDefined()) {
              pi = p;
            }
            else  {
              break;
            }
        }

        // This needs at least one static partition; with none, pi stays null here.
        bHiboundVal = pi.getbHiboundVal();
        // The first interval partition is numbered one past the last static partition, and offsets
        // count from it.
        basePartNum = pi.getPartNum()+1;

        // Obtain the RowKey from the hibound value
        Iterator<byte[]> keyColIt = DBPartition.decodeVariableLengthEncodedList(bHiboundVal);
        transitionPointR = new RangePartitionRecord(DBPartition.createHiboundRowKey(context, keyColumns, keyColIt),
                                              pi.getPartNum());

        // Get the transition point value and construct a variable interval calculator
        Datum tPoint = transitionPointR.keyValue.getDatumValue(0);
        byte[] rawIntervalVal = table.getIntervalBinaryValue();
        int intervalType = table.getIntervalDataType();
        try {
          // Only NUMBER and the two datetime interval types are accepted; any other code is
          // reported as an invalid interval key.
          switch(intervalType)  {
            case 2:     // NUMBER
              dynamicPartOffsetCalculator = new DynamicPartitionOffsetCalculator_NUMBER(rawIntervalVal, tPoint);
              break;
            case 182:   // table has INTERVAL YEAR TO MONTH partitioning
              dynamicPartOffsetCalculator = new DynamicPartitionOffsetCalculator_DATETIME_YM(rawIntervalVal, tPoint);
              break;
            case 183:   // table has INTERVAL DAY TO SECOND partitioning
              dynamicPartOffsetCalculator = new DynamicPartitionOffsetCalculator_DATETIME_DS(rawIntervalVal, tPoint);
              break;
            default:
              throw new OraLoaderException(OraLoaderException.CODE.PART_ERROR,
                        OraLoaderMessage.MSG.PART_INVALID_INTERVAL_KEY, intervalType);
          }
        }
        catch(SQLException e) {
          throw new OraLoaderException(OraLoaderException.CODE.PART_ERROR, e,
                  OraLoaderMessage.MSG.PART_ERROR_COMPUTING_KEY, e.getMessage());
        }

  }


  /**
  * Returns the partition identifier (partition_number) for the specified
   * key.
   *
   * @param key   the partition key.
   *
   * @return partition identifier
   *
   * @throws OraLoaderException if an error occurs while computing the
   *                            partition identifier.
   */
  @Override
  public int getPartitionId(TableRow.RowKey key)  throws OraLoaderException {

      // Check if we are in static partition -- compare with the transition
      // point.
      RangePartitionRecord rkw = wrapInReusableRecord(key);
      int cmp = comparator.compare(rkw, transitionPointR);

      // Keys below the transition point are resolved only by the static partitions.
      if (cmp < 0)  {
        // The value falls within the static partition range, do what the base class does
        return super.getPartitionId(rkw);
      }

      // A key equal to the transition point belongs to the first interval partition, since each
      // upper bound is exclusive.
      if (cmp == 0)  {
        return(basePartNum);
      }

      // The value falls within one of the dynamically created partitions -- what partition number
      // will the loader see?

      // First we check that the value in key value is not null
      if (key.isNull(0))  {
        // Nulls fall past every bound and cannot be placed by an interval, so they are rejected as
        // exceeding the partition limit.
        LOG.warn("Interval partitioning does not allow NULL values for key column");
        throw new OraLoaderException(OraLoaderException.CODE.PART_MAX_PARTITION_EXCEEDED,
                OraLoaderMessage.MSG.PART_MAX_PARTITION_EXCEEDED);
      }

      try {
        int offset = dynamicPartOffsetCalculator.getPartitionOffset(key);
        // Offset 0 is the first interval partition, so the result is basePartNum plus the number
        // of whole intervals.
        return(basePartNum + offset);
      }
      catch(SQLException e) {
       throw new OraLoaderException(OraLoaderException.CODE.PART_ERROR, e,
               OraLoaderMessage.MSG.PART_ERROR_COMPUTING_KEY, e.getMessage());
      }

  }

  /**
   * Maximum partition offset allowed (1048575).
   */
  private static final NUMBER MAX_OFFSET = new NUMBER( 1048575 );

  private static final Log LOG = LogFactory.getLog(DBIntervalRangePartition.class);

  /**
   * The shared calendar is cloned before each use, so its state is never modified.
   */
  private static final Calendar GMT_CAL = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
                          Locale.US);

  /**
   * Converts nanoseconds to milliseconds.
   */
  private static final NUMBER E6 = new NUMBER(1000000);

  private interface DynamicPartitionOffsetCalculator {

    // May throw MAX_PARTITION_EXCEEDED, if offset into the partition exceeds
    // MAX_OFFSET
    public int getPartitionOffset(TableRow.RowKey key) throws SQLException, OraLoaderException;
  }

  private class DynamicPartitionOffsetCalculator_NUMBER
    implements DynamicPartitionOffsetCalculator {

    final NUMBER transitionPoint;
    final NUMBER interval;

    DynamicPartitionOffsetCalculator_NUMBER(NUMBER interval, NUMBER transitionPoint) {
      this.interval = interval;
      this.transitionPoint = transitionPoint;
    }

    DynamicPartitionOffsetCalculator_NUMBER(byte[] rawInterval, Datum tPoint) {
      this(new NUMBER(rawInterval), (NUMBER) tPoint);
    }

    @Override
    // May throw MAX_PARTITION_EXCEEDED, if offset into the partition exceeds
    // MAX_OFFSET
    public int getPartitionOffset(TableRow.RowKey key) throws SQLException, OraLoaderException {
      NUMBER keyValue = toNUMBER(key);
      NUMBER offset = keyValue.sub(transitionPoint);
      // Example: transition 100, interval 10, key 137 gives (37)/10 = 3.7, truncated by intValue
      // to 3.
      offset = offset.div(interval);
      if (offset.compareTo(MAX_OFFSET) > 0)
        throw new OraLoaderException(OraLoaderException.CODE.PART_MAX_PARTITION_EXCEEDED,
                OraLoaderMessage.MSG.PART_MAX_PARTITION_EXCEEDED);
      return offset.intValue();
    }

    // Converts the key value to a NUMBER; overridden for other key types
    protected NUMBER toNUMBER(TableRow.RowKey key) throws SQLException {
      return (NUMBER) key.getDatumValue(0);
    }


  }

  /**
   * Float and double keys are converted to NUMBER so they share the NUMBER offset arithmetic.
   */
  private static NUMBER getNUMBER(BINARY_FLOAT v)  throws SQLException {
    return new NUMBER(v.floatValue());
  }

  private static NUMBER getNUMBER(BINARY_DOUBLE v)  throws SQLException {
    return new NUMBER(v.doubleValue());
  }

  private static NUMBER getNUMBER(GregorianCalendar gCal,  int nanos)
                                                          throws SQLException {
    long r1000 = gCal.getTimeInMillis();
    // Whole milliseconds; sub-millisecond precision is added as a fraction only when nanos is
    // non-zero.
    NUMBER rslt = new NUMBER(r1000);

    if (nanos != 0)
      rslt = rslt.add((new NUMBER(nanos)).div(E6));

    return rslt;
  }

  private class DynamicPartitionOffsetCalculator_BINARY_FLOAT
    extends DynamicPartitionOffsetCalculator_NUMBER {

      DynamicPartitionOffsetCalculator_BINARY_FLOAT(byte[] rawInterval,
                                 Datum tPoint) throws SQLException {
        super(getNUMBER(new BINARY_FLOAT(rawInterval)), getNUMBER((BINARY_FLOAT) tPoint));
      }

      @Override
      protected NUMBER toNUMBER(TableRow.RowKey key) throws SQLException {
        BINARY_FLOAT v = (BINARY_FLOAT) key.getDatumValue(0);
        return getNUMBER(v);
      }

  }

  private class DynamicPartitionOffsetCalculator_BINARY_DOUBLE
    extends DynamicPartitionOffsetCalculator_NUMBER {

      DynamicPartitionOffsetCalculator_BINARY_DOUBLE(byte[] rawInterval,
                                  Datum tPoint) throws SQLException {
        super(getNUMBER(new BINARY_DOUBLE(rawInterval)), getNUMBER((BINARY_DOUBLE) tPoint));
      }

      @Override
      protected NUMBER toNUMBER(TableRow.RowKey key) throws SQLException {
        BINARY_DOUBLE v = (BINARY_DOUBLE) key.getDatumValue(0);
        return getNUMBER(v);
      }

  }

  // Handles INTERVAL DAY TO SECOND values as milliseconds
  private class DynamicPartitionOffsetCalculator_DATETIME_DS
    extends DynamicPartitionOffsetCalculator_NUMBER {

      DynamicPartitionOffsetCalculator_DATETIME_DS(byte[] rawInterval,
                                  Datum tPoint) throws SQLException {
        // The interval value is multiplied by 1000 so it is expressed in milliseconds, the same
        // unit as the converted datetimes.
        super(new NUMBER(rawInterval).mul(new NUMBER(1000L)),
              milliesToNUMBER(tPoint));
      }

      @Override
      protected NUMBER toNUMBER(TableRow.RowKey key) throws SQLException {
        return milliesToNUMBER(key.getDatumValue(0));
      }

  }

  // Converts a datetime value to milliseconds since the epoch (GMT)
  private NUMBER milliesToNUMBER(Datum tPoint) throws SQLException {
    // Get the value in GMT
    int[] nanos = new int[1];
    GregorianCalendar millies = getCalendar(tPoint.shareBytes(), nanos);

    // To handle BC indexing problem
    if (millies.get(Calendar.ERA) == GregorianCalendar.BC )
      millies.add(Calendar.YEAR,-1);

    return getNUMBER(millies, nanos[0]);
  }

  // Decodes a datetime value into a GMT calendar
  private GregorianCalendar getCalendar(byte[] in, int[] nanos) throws SQLException {
    // Cloned so the shared GMT calendar never carries state from one decode to the next.
    GregorianCalendar gc = (GregorianCalendar) GMT_CAL.clone();
    return TimestampColumn.toCalendar(in, gc, nanos);
  }


  private class DynamicPartitionOffsetCalculator_DATETIME_YM
    implements DynamicPartitionOffsetCalculator {

    final GregorianCalendar transitionPointCal;
    final int transitionPointYear;  // We always allow negative years
    final int transitionPointMonth;
    final int transitionPointDay;

    int interval;

    DynamicPartitionOffsetCalculator_DATETIME_YM(byte[] rawInterval,
                        Datum tPoint) throws SQLException {
      // The interval is a count of months for year-to-month partitioning.
      interval = NUMBER.toInt(rawInterval);

      transitionPointCal = getCalendar(tPoint.getBytes(), null);

      // Years are stored signed, BC as negative, so month differences across the era boundary can
      // be computed with plain arithmetic.
      if (transitionPointCal.get(Calendar.ERA) == GregorianCalendar.AD)
        transitionPointYear = transitionPointCal.get(Calendar.YEAR);
      else
        transitionPointYear = -transitionPointCal.get(Calendar.YEAR);

      transitionPointMonth = transitionPointCal.get(Calendar.MONTH);
      transitionPointDay = transitionPointCal.get(Calendar.DAY_OF_MONTH);

    }

    @Override
    public int getPartitionOffset(TableRow.RowKey key) throws SQLException {
      GregorianCalendar cal = getCalendar(key.getSharedColumnStorage(0), null);

      int year = cal.get(Calendar.YEAR);
      if (cal.get(Calendar.ERA) == GregorianCalendar.BC )  {
        year = -year;   // We always allow negative years
      }

      int mon = cal.get(Calendar.MONTH);
      int day = cal.get(Calendar.DAY_OF_MONTH);

      // adjust for whether month is before or after
      int months = (year - transitionPointYear)*12 + (mon - transitionPointMonth);

      // round the month difference by the day-of-month difference:
      // 15 or more days in the direction of the month difference add a
      // month, more than 15 days against it remove one
      int monthSign = (months >= 0) ? 1 : -1;
      int dayDiff = day - transitionPointDay;
      int daySign = (dayDiff >= 0) ? 1 : -1;

      // Example: months 3 and dayDiff -20 gives opposite signs with 20 > 15, so months drops to 2;
      // dayDiff +15 with months 3 raises months to 4.
      if (monthSign * daySign < 0) {
        if (daySign * dayDiff > 15)
          months -= monthSign;
      } else if (daySign * dayDiff >= 15) {
        months += monthSign;
      }

      // plain integer division
      int offset = months / interval;

      // start of the estimated partition
      GregorianCalendar partStart = (GregorianCalendar) transitionPointCal.clone();
      partStart.add(Calendar.MONTH,
              offset * interval);

      // there is no year 0 between 1 BC and 1 AD
      if (transitionPointCal.get(Calendar.ERA) == GregorianCalendar.BC )  {
        // The start moved from BC into AD passes over the absent year 0 and is pulled back one
        // year to stay in line with the signed-year arithmetic.
        if (partStart.get(Calendar.ERA) == GregorianCalendar.AD
                && cal.get(Calendar.ERA) == GregorianCalendar.AD)
          partStart.add(Calendar.YEAR,-1);
      }

      // A key before the estimated start lies in the previous partition, so the offset is reduced
      // by one.
      if (cal.before(partStart))
        offset--;

      return offset;
    }
  }

}
