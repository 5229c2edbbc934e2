/*
 * Loads a Hive value into an InputField using the setter that matches a HiveToAvroInputFormat type
 * tag. It falls back to the generic setValue when the tag is null, has no case of its own, or does
 * not fit the object's class.
 */
package oracle.hadoop.loader;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.database.InputFieldException;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat;

import org.apache.hadoop.io.Text;

public class InputFieldHiveAdaptor {
  // Reuse parse methods of InputField
  public static InputField setInputField(Object o, HiveToAvroInputFormat.TYPE type, InputField input) throws InputFieldException{
    // A caller may pass an existing field to reuse it; the same instance is returned.
    if ( null == input ){
      input = new InputField();
    }
    
    // Only ClassCastException is caught; an InputFieldException from any setter propagates to the
    // caller.
    try{
      // Switch on type if available
      if ( null == type ){
        input.setValue(o);
        return input;
      }
      
      // Each case casts o to its tag's Java class; a mismatched object throws ClassCastException
      // and is retried through setValue.
      switch( type ){
        case ERROR:
          input.setError((String)o);
          break;
        case STRING:
          input.setString((String)o);
          break;
        case TEXT:
          input.setText((Text)o);
          break;
        case BYTEBUFFER:
          input.setBytes((ByteBuffer)o);
          break;
        case BYTES:
          input.setBytes((byte[])o);
          break;
        case BYTE:
          input.setByte((Byte)o);
          break;
        case INTEGER:
          input.setInteger((Integer)o);
          break;
        case LONG:
          input.setLong((Long)o);
          break;
        case DOUBLE:
          input.setDouble((Double)o);
          break;
        case DATE:
          input.setDate((Date)o);
          break;
        case TIMESTAMP:
          input.setTimestamp((Timestamp)o);
          break;
          case BOOLEAN:
          input.setBoolean((Boolean)o);
          break;
        case BIGDECIMAL:
          input.setBigDecimal((BigDecimal)o);
          break;
        default:
          input.setValue(o);
          break;
      }
    } catch ( ClassCastException ex ){
      // Try to match by instanceof
      input.setValue(o);
    }
    
    return input;
  }
}
