package oracle.hadoop.loader;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.ZONEIDMAP;

/**
 * Column for TIMESTAMP WITH LOCAL TIME ZONE data type.
 *
 */

final class TimestampLTZColumn extends DBColumn
{
  private static final int ORATYPE = Enums.COL_TYPE.TIMESTAMPLTZ.getDatabaseTypeNum();

  // Scale part of the column type data 0-9
  private int scale;

  // Time zone of the session calendar used for parsing
  private TimeZone sessionZone  = null;

  // Data format defined by "xmlschema". It does not need conversion.
  private boolean xmlSchemaOnly = false;

  // Region name or offset of the session time zone
  private String zoneID         = null;

  // Creates a new instance holding NULL
  TimestampLTZColumn()
  {
    nind  = true;
    value = new TIMESTAMPLTZ();
  }

  protected void setMetadata(Column col)
  {
    scale = col.getScale();

    sessionZone = NLSContext.getSessionCalendar().getTimeZone();

    xmlSchemaOnly = col.getInputFormat().equalsIgnoreCase("xmlschema");
  }

  int getType()
  {
    return ORATYPE;
  }

  void parse(InputField inputField, NLSContext nls)
    throws OraLoaderException
  {
    try
    {
      switch (inputField.getType())
      {
        case NULL:
          nind = true;
          break;

        case STRING:
          String stringValue = inputField.getTrimmedString();
          if (stringValue.length() == 0)
          {
            nind = true;
            break;
          }

          // Convert JDBC timestamp text to the xmlschema format
          if (!xmlSchemaOnly)
            stringValue = jdbcTimestampToXMLdateTime(stringValue);

          int[] nanos = new int[1];
          GregorianCalendar calSrc =
            parseTimestamp(stringValue, sessionZone, scale, nanos);
          // LTZ values are stored as database-zone wall time. The parsed instant is moved into the
          // database calendar before its fields are encoded.
          GregorianCalendar calDest = nls.getDatabaseCalendar();
          calDest.setTimeInMillis(calSrc.getTimeInMillis());
          value.setShareBytes(
              TimestampColumn.toBytes(calDest, nanos[0], null));

          nind = false;
          break;

        default:
          throw new OraLoaderException(
            OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
            OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
            getClass().getSimpleName(), 
            inputField.getValue().getClass());
      }
    }
    catch (Exception e)
    {
      if (e instanceof OraLoaderException)
        throw (OraLoaderException)e;
      throw new OraLoaderException(
          OraLoaderException.CODE.PARSE_ERROR,
          e, OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA, e.getMessage());
    }
  }

  public String getStringValue(NLSContext nls)
  {
    if (nind)
      return "";

    byte[] ts = value.shareBytes();
    int[] nanos = new int[1];

    // Convert to string including fractions of a second
    Calendar cal =
      TimestampColumn.toCalendar(ts, nls.getDatabaseCalendar(), nanos);
    Calendar session = NLSContext.getSessionCalendar();
    session.setTimeInMillis(cal.getTimeInMillis());
    StringBuffer sb =
      TimestampColumn.format(session, nanos[0], scale, null);

    // The zone text is worked out once and cached. The offset form uses the offset at the first
    // value formatted, so later values in another DST period reuse that first offset.
    if (zoneID == null)
    {
      // Get the zone ID based on the user session time zone
      int id = ZONEIDMAP.getID(sessionZone.getID());
      // A region name is preferred over an offset when the session zone ID is in ZONEIDMAP.
      if (ZONEIDMAP.isValidID(id))
      {
        // ID was found
        zoneID = ZONEIDMAP.getRegion(id);
      }
      else
      {
        // Format offset string in hours and minutes
        StringBuffer tz = new StringBuffer();
        int offset = sessionZone.getOffset(cal.getTimeInMillis());
        if (offset < 0)
        {
          tz.append('-');
          offset = -offset;
        }
        else
        {
          tz.append('+');
        }
        // Offset in ms is split into hours and minutes. For example, 19800000 gives 5 and 30, so
        // the text is "+05:30".
        int hours = offset / TimestampTZColumn.HOUR_MILLISECOND;
        int mins = (offset % TimestampTZColumn.HOUR_MILLISECOND) /
                TimestampTZColumn.MINUTE_MILLISECOND;
        tz.append(MiscUtils.lpad(Integer.toString(hours), 2, '0')).append(
                ':').append(
                MiscUtils.lpad(Integer.toString(mins), 2, '0'));
        zoneID = tz.toString();
      }
    }

    sb.append(' ').append(zoneID);
    return sb.toString();
  }
}
