package oracle.hadoop.loader;

import java.sql.SQLException;
import java.util.Collection;
import java.util.GregorianCalendar;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.loader.metadata.TablePartitionInfo;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.Datum;
import oracle.sql.NUMBER;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Given a row, determine its partition number.
 * In this class, for each row, it looks for partitioning key column(s),
 * which is DATE, TIMESTAMP, NUMBER column, in the DB record and then
 * gets the delta between partitioning key value against interval.
 *
 */
final class DBIntervalRangePartition extends DBStaticRangePartition {

  /**
   * Interface that knows how to converts a datum value to an partition
   * offset.
   */
  private interface DynamicPartitionOffsetCalculator
  {
    /**
     * Returns the zero-based count of whole intervals from the transition point to the key. The
     * caller adds it to basePartNum.
     */
    int getPartitionOffset(DBColumn pValue) throws SQLException,
                                                       OraLoaderException;
  }

    /**
     * DynamicPartitionOffsetCalculator_NUMBER converts a key value to an
     * partition offset by using interval num and transition point num
     */
    private class DynamicPartitionOffsetCalculator_NUMBER
        implements DynamicPartitionOffsetCalculator
    {
      
      /**
       * This is the upper limit (2^20 - 1) for the return value of the
       * getPartitionOffset call. Keys with a larger partition offset
       * are rejected.
       */
      private final NUMBER MAX_OFFSET = new NUMBER(0xFFFFF);

      final NUMBER transitionPoint;
      final NUMBER interval;

      DynamicPartitionOffsetCalculator_NUMBER(NUMBER interval_, 
                                              NUMBER transitionPoint_){
        interval = interval_;      
        transitionPoint = transitionPoint_;
      }
      
      DynamicPartitionOffsetCalculator_NUMBER(byte[] pInterval, Datum pDatum)
      {
        this(new NUMBER(pInterval), (NUMBER)pDatum);
      }

      @Override
      public int getPartitionOffset(DBColumn pValue)
      throws SQLException, OraLoaderException
      {
        // Example: transition point 100, interval 10 and key 135 give (135 - 100) / 10 = 3.5
        // before intValue converts it.
        NUMBER intervalOffset = toNUMBER(pValue).sub(transitionPoint).
                                                           div(interval);
        
        // The bound is checked on the NUMBER before conversion, so an oversized offset is rejected
        // and never converted to int.
        if(intervalOffset.compareTo(MAX_OFFSET) > 0)
          throw new OraLoaderException(
                  OraLoaderException.CODE.PART_MAX_PARTITION_EXCEEDED,
                  OraLoaderMessage.MSG.PART_MAX_PARTITION_EXCEEDED);
        
        return intervalOffset.intValue();
      }
      
      /**
       * @param pValue key column value
       * @return the value as a NUMBER. Subclasses for other data types,
       * for example DynamicPartitionOffsetCalculator_BINARY_FLOAT, override
       * this method and convert their value to a NUMBER.
       * @throws SQLException 
       */
      protected NUMBER toNUMBER(DBColumn pValue) throws SQLException
      {
        // This holds only when the key datum is a NUMBER; any other datum makes the cast throw
        // ClassCastException.
        return (NUMBER)pValue.getDatum();
      }
    }
    
    private static NUMBER getNUMBER(BINARY_FLOAT val) throws SQLException
    {
      return new NUMBER(val.floatValue());
    }

    private static NUMBER getNUMBER(BINARY_DOUBLE val) throws SQLException
    {
      return new NUMBER(val.doubleValue());
    }
    
    private static NUMBER getNUMBER(GregorianCalendar calendar, int usec) 
      throws SQLException
    {
      // Example: millis 1000 with usec 500000 gives 1000 + 500000 / 10^6 = 1000.5.
      long millis = calendar.getTimeInMillis();
      NUMBER num = new NUMBER(millis);
      if (usec != 0)  {
        NUMBER fractional = new NUMBER(usec).div(E6);
        num = num.add(fractional);
      }
      return num;
    }
    
    private static final NUMBER E6 = new NUMBER(1000000); //10^6
  
    private class DynamicPartitionOffsetCalculator_BINARY_FLOAT 
      extends DynamicPartitionOffsetCalculator_NUMBER
    {
      DynamicPartitionOffsetCalculator_BINARY_FLOAT(byte[] pInterval, 
                                                    Datum pDatum) 
      throws SQLException
      {
        super(DBIntervalRangePartition.getNUMBER(new BINARY_FLOAT(pInterval)),
                                           DBIntervalRangePartition.getNUMBER(((BINARY_FLOAT)pDatum)));
      }
      
      @Override
      protected NUMBER toNUMBER(DBColumn pValue) throws SQLException
      {
        return DBIntervalRangePartition.getNUMBER((BINARY_FLOAT)pValue.getDatum());
      }
    }
    
    private class DynamicPartitionOffsetCalculator_BINARY_DOUBLE 
      extends DynamicPartitionOffsetCalculator_NUMBER
    {
      DynamicPartitionOffsetCalculator_BINARY_DOUBLE(byte[] pInterval,
                                                     Datum pDatum) 
      throws SQLException
      {
        super(DBIntervalRangePartition.getNUMBER(new BINARY_DOUBLE(pInterval)),
                                           DBIntervalRangePartition.getNUMBER((BINARY_DOUBLE)pDatum));
      }
      
      @Override
      protected NUMBER toNUMBER(DBColumn pValue) throws SQLException
      {
        return DBIntervalRangePartition.getNUMBER((BINARY_DOUBLE)pValue.
                                                                  getDatum());
      }
    }
    
    private class DynamicPartitionOffsetCalculator_DATETIME_DS 
      extends DynamicPartitionOffsetCalculator_NUMBER
    {
      DynamicPartitionOffsetCalculator_DATETIME_DS(byte[] pInterval, DBColumn pDatum) 
      throws SQLException
      {
        // The interval is multiplied by 1000 to put it on the millisecond scale that
        // milliesToNUMBER gives the transition point and the keys.
        super(new NUMBER(pInterval).mul(new NUMBER(1000L)), 
              DBIntervalRangePartition.milliesToNUMBER(pDatum));
      }
      
      @Override
      protected NUMBER toNUMBER(DBColumn pValue) throws SQLException
      {
        return DBIntervalRangePartition.milliesToNUMBER(pValue);
      }
    }

    /**
     * @param column datetime column value
     * @return number representing the value in millis, with the fractional
     * second part added as a fraction
     * @throws SQLException 
     */
    private static NUMBER milliesToNUMBER(DBColumn column) throws SQLException
    {
      int[] usec = new int[1];
      GregorianCalendar calendar = getCalendar(column, usec);
      // BC values move back one year. Keys and the transition point both pass through here, so
      // each gets the same shift.
      if (calendar.get(GregorianCalendar.ERA) == GregorianCalendar.BC)
        calendar.add(GregorianCalendar.YEAR, -1);
      return getNUMBER(calendar,usec[0]);
    }
    
    /**
     * Converts the column value to a calendar.
     * @param column datetime column value
     * @param usec if not null, receives the fractional second value
     * @return the GregorianCalendar for the column value
     * @throws SQLException if the value cannot be converted
     */
    private static GregorianCalendar getCalendar(DBColumn column, int[] usec) 
      throws SQLException
    {
      return TimestampColumn.toCalendar(column.getBytes(),null, usec);
    }
    
    /**
     * DynamicPartitionOffsetCalculator_DATETIME_YM converts a key value to a
     * partition offset by using the interval in months and the transition
     * point.
     */
    private class DynamicPartitionOffsetCalculator_DATETIME_YM 
      implements DynamicPartitionOffsetCalculator
    {

      final GregorianCalendar transitionPointCal;
      
      // note that for BC years the year value is negative.
      final int transitionPointYear;
      final int transitionPointMonth;
      final int transitionPointDay;
      
      int interval; // interval is in months
      
      /**
       * @param pInterval - interval in months as NUMBER bytes
       * @param pDatum - transitionPoint
       * @throws SQLException 
       */
      DynamicPartitionOffsetCalculator_DATETIME_YM(byte[] pInterval, DBColumn pDatum) 
      throws SQLException
      {
        // Must not be 0, or monthOffset / interval throws ArithmeticException.
        interval = NUMBER.toInt(pInterval); // interval is in months
        
        transitionPointCal = getCalendar(pDatum, null);
        
        // BC years are stored negated so that later years compare larger.
        if(transitionPointCal.get(GregorianCalendar.ERA) == GregorianCalendar.AD)
          transitionPointYear = transitionPointCal.get(GregorianCalendar.YEAR);
        else
          transitionPointYear = -transitionPointCal.get(GregorianCalendar.YEAR);
          
        transitionPointMonth = transitionPointCal.get(GregorianCalendar.MONTH);
        transitionPointDay  = transitionPointCal.get(GregorianCalendar.DAY_OF_MONTH);
      }

      @Override
      public int getPartitionOffset(DBColumn pValue)
      throws SQLException
      {
        GregorianCalendar cal = getCalendar(pValue, null);
        
        int year = cal.get(GregorianCalendar.YEAR);
        
        if(cal.get(GregorianCalendar.ERA) == GregorianCalendar.BC)
          year = -year;
        
        int month = cal.get(GregorianCalendar.MONTH);
        int day = cal.get(GregorianCalendar.DAY_OF_MONTH);
        
        // Example: transition point in month 0 of year Y and key in month 2 of year Y+1 give 12 +
        // 2 = 14 months.
        int monthOffset = (year - transitionPointYear) * 12 + (month - transitionPointMonth);
        int monthSign = (monthOffset >= 0) ? 1 : -1;
        
        // Rounding example: transition day 10, key day 28, offset 2. The signs agree and 18 >= 15,
        // so the offset becomes 3. With key day 1 the signs differ and 9 is not above 15, so the
        // offset stays 2.
        int daySign = ((day - transitionPointDay) >= 0) ? 1 : -1;
        
        /*
         * Round the month offset by the day difference: a day difference
         * of about half a month or more moves the month offset by one.
         */
        if(monthSign * daySign < 0){ // signs differ
           if(daySign * (day - transitionPointDay) > 15)
             monthOffset -= monthSign;
        }
        else if(daySign * (day - transitionPointDay) >= 15) // same sign
          monthOffset += monthSign;

        // calculate interval shift based on Months
        int nbrOfIntervalShift = monthOffset / interval;
        
        // now, verify interval shift on calendar
        GregorianCalendar shiftedCal = (GregorianCalendar)transitionPointCal.clone();
        // Integer division truncates toward zero. The estimate is then checked by adding whole
        // intervals to the transition point on the calendar, which accounts for the real month
        // lengths that the day rounding only approximates.
        shiftedCal.add(GregorianCalendar.MONTH, nbrOfIntervalShift*interval);
        // If the shift crosses from a BC transition point into AD and the key is AD, the boundary
        // moves back one year before the comparison.
        if((transitionPointCal.get(GregorianCalendar.ERA) == GregorianCalendar.BC) && 
           (shiftedCal.get(GregorianCalendar.ERA) == GregorianCalendar.AD) && 
           (cal.get(GregorianCalendar.ERA) == GregorianCalendar.AD) ){
          shiftedCal.add(GregorianCalendar.YEAR, -1);
        }
        
        // A key earlier than the shifted boundary belongs to the previous interval. Example:
        // interval 3 and offset 3 give shift 1. A key before transition point + 3 months then
        // returns 0.
        if((cal.before(shiftedCal)))
          return nbrOfIntervalShift - 1;

        return nbrOfIntervalShift;
      }
    }

  /**
   * Record holding the high bound of the last statically defined
   * partition, the transition point.
   */
  final DBStaticRangePartition.RangePartitionRecord transitionPointR;

  final DynamicPartitionOffsetCalculator dynamicPartOffsetCalculator;

  /**
   *  all records with intervalOffset = 0, go to partition id
   *  basePartNum
   */
  final int basePartNum;
  /**
   * Constructor
   * @param table Table metadata including interval partition information
   * @param kc key columns
   * @param context NLS context
   * @param rangePartInfo table partition metadata
   * @throws OraLoaderException
   */
  DBIntervalRangePartition(Table table,
                           Collection<Column> kc,
                           NLSContext context,
                           Collection<? extends TablePartitionInfo> rangePartInfo)
      throws OraLoaderException
  {
    super(kc, context, rangePartInfo);

    /*
     * populate transitionPointR from rangePartInfo
     */
    TablePartitionInfo transitionPoint = null;
    // rangePartInfo must start with the statically defined partitions. The transition point is the
    // last of them, found by stopping at the first interval-created entry.
    for (TablePartitionInfo rpInfo : rangePartInfo)
    {
      if (!rpInfo.isPartitionStaticallyDefined())
      {
        break;
      }
      transitionPoint = rpInfo;
    }

    byte[] hiboundval = transitionPoint.getbHiboundVal();

    // Interval partitions are numbered after the transition partition. Example: transition
    // partition 4 gives base 5, and offset 3 then maps to partition 8.
    basePartNum = transitionPoint.getPartNum() + 1;

    // parseHiboundVal builds a new writable, and parse() later reassigns m_writable instead of
    // refilling it. So the writable captured in transitionPointR keeps the transition point after
    // records are parsed.
    dbKey.parseHiboundVal(hiboundval);
    transitionPointR = new DBStaticRangePartition.RangePartitionRecord(dbKey.getWritable(), transitionPoint.getPartNum());
    // Only the first key column drives the interval arithmetic.
    DBColumn transitionPointColumn = transitionPointR.keyValue.getColumn(0);
    Datum transitionPointDatum = transitionPointR.keyValue.getColumn(0).
                                 getDatum();
    byte[] interval = table.getIntervalBinaryValue();
    int dataType = table.getIntervalDataType();

    try
    {
      switch(dataType)
      {
      case 2: // NUMBER

        dynamicPartOffsetCalculator =
                 new DynamicPartitionOffsetCalculator_NUMBER(interval, transitionPointDatum);
        break;
      case 182: // INTERVAL YEAR TO MONTH

        dynamicPartOffsetCalculator =
                new DynamicPartitionOffsetCalculator_DATETIME_YM(interval, transitionPointColumn);
        break;
      case 183: // INTERVAL DAY TO SECOND

        dynamicPartOffsetCalculator =
                new DynamicPartitionOffsetCalculator_DATETIME_DS(interval, transitionPointColumn);
        break;

      default:
        throw new OraLoaderException(OraLoaderException.CODE.PART_ERROR,
                               OraLoaderMessage.MSG.PART_INVALID_INTERVAL_KEY,
                               dataType);
      }
    }
    catch (SQLException sqle)
    {
      throw new OraLoaderException(OraLoaderException.CODE.PART_ERROR, sqle,
                                  OraLoaderMessage.MSG.
                                  PART_ERROR_COMPUTING_KEY, sqle.getMessage());
    }
  } // DBIntervalRangePartition

  /**
   * if the given value is less than the transition point
   * invoke the range partition behavior. Otherwise compute the
   * interval number and add the offset to basePartNum to get the
   * correct partition id.
   * @param rec database record
   * @throws OraLoaderException
   */
  @Override
  public int getPartitionId(OraLoaderRecord rec)
      throws OraLoaderException
  {
    dbKey.parse(rec);

    final RangePartitionRecord recToFill = wrapInReusableRecord(dbKey.getWritable()); // using new keyVal

    int compareResult = comparator.compare(recToFill, transitionPointR);

    // Keys below the transition point use the static range lookup. High bounds are exclusive, so a
    // key equal to the transition point goes to the first interval partition.
    if (compareResult < 0)
    {
      return super.getPartitionId(recToFill);
    }
    if (compareResult == 0)
    {
      return basePartNum;
    }

    try
    {
      DBColumn pValue  = recToFill.keyValue.getColumn(0);

      // A NULL key that is not below the transition point is rejected here, before any arithmetic
      // on it.
      if(pValue.isNull()) 
      {
        LOG.warn("Interval partitioning does not allow NULL values for key column");
        throw new OraLoaderException(OraLoaderException.CODE.PART_MAX_PARTITION_EXCEEDED,
                OraLoaderMessage.MSG.PART_MAX_PARTITION_EXCEEDED);
      }

      int intervalOffset = dynamicPartOffsetCalculator.
                             getPartitionOffset(pValue);

      return basePartNum + intervalOffset;

    }
    catch (SQLException sqle)
    {
      throw new OraLoaderException(OraLoaderException.CODE.PART_ERROR, sqle,
                                  OraLoaderMessage.MSG.
                                  PART_ERROR_COMPUTING_KEY, sqle.getMessage());
    }

  } // end getPartitionId

  private static final Log LOG = LogFactory.
                                 getLog(DBIntervalRangePartition.class);

} // end DBIntervalRangePartition
