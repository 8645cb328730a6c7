/*
 * Converts REAL columns and parameters to type code 7 followed by a size byte of 4 and the float.
 * The value comes from the result row, from an OUT parameter after execution, or from the
 * parameter's text for other directions. Nulls go to the ColumnWriter parent, and bindParameter
 * sets input values and registers REAL for output.
 */
package galbefen.unicode.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Types;

class FloatConverter 
extends galbefen.unicode.jdbc.ColumnWriter
{

  public void writeTypeCode( OutputBuffer buf ) {
    buf.writeByte( (byte) 7 );
  }

  public void writeFromResultSet(
    int position, 
    ResultSet rs, OutputBuffer buf )
    throws java.sql.SQLException
  {
    float value = rs.getFloat( position );
    if ( rs.wasNull() ) {
      super.writeFromResultSet(
        position,
        rs, buf );
        return;
    }
   writeFloatValue( value, buf );
  }

  public void writeFromStatement( 
    int position, 
    CallableStatement stmt, OutputBuffer buf, ColumnInfo c )
    throws java.sql.SQLException
  {
    float value = 0;

    if ( isOut( c.direction ) ) {
      value = stmt.getFloat( position );
      if ( stmt.wasNull() ) {
        super.writeFromStatement(
         position,  
         stmt, buf, c );
        return;
      }
    }
    else {
      if ( c.value == null ) {
        super.writeFromStatement(
         position,  
         stmt, buf, c );
        return;
      }
      // Float.valueOf rounds to float precision, so "0.1" is written as the nearest float rather
      // than the double 0.1.
      value = Float.valueOf(c.value).floatValue();
    }
   writeFloatValue( value, buf );
  } 

  public void bindParameter( 
    int position,
    CallableStatement stmt, ColumnInfo c )
    throws java.sql.SQLException
  {
    // A null text value binds as 0.0f, not as SQL NULL.
    if ( isIn( c.direction ) )
     stmt.setFloat( position, ( 
     ( c.value == null ) ? 
     (float) 0 : Float.valueOf( c.value ) ) );

    if ( isOut( c.direction ) )
     stmt.registerOutParameter( position, Types.REAL );
  }  

   private void writeFloatValue ( float value,
   OutputBuffer buf ) {
    // size of the value in bytes, then the value
    buf.writeByte( (byte) 4 );
    buf.writeFloat( value );
  }
}
