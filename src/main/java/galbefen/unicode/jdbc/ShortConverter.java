/*
 * Converts SMALLINT columns and parameters to type code 4 followed by a size byte of 2 and the
 * short. The value comes from the result row, from an OUT parameter after execution, or from the
 * parameter's text for other directions. Nulls go to the ColumnWriter parent, and bindParameter
 * sets input values and registers SMALLINT for output.
 */
package galbefen.unicode.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Types;

class ShortConverter 
extends galbefen.unicode.jdbc.ColumnWriter
{

  public void writeTypeCode( OutputBuffer buf ) {
    buf.writeByte( (byte) 4 );
  }

  public void writeFromResultSet(
    int position, 
    ResultSet rs, OutputBuffer buf )
    throws java.sql.SQLException
  {
    short value = rs.getShort( position );
    if ( rs.wasNull() ) {
      super.writeFromResultSet(
        position,
        rs, buf );
        return;
    }
   writeShortValue( value, buf );
  }

  public void writeFromStatement( 
    int position, 
    CallableStatement stmt, OutputBuffer buf, ColumnInfo c )
    throws java.sql.SQLException
  {
    short value = 0;

    if ( isOut( c.direction ) ) {
      value = stmt.getShort( position );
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
      // Short.valueOf accepts only -32768..32767, so "40000" throws NumberFormatException.
      value = Short.valueOf(c.value).shortValue();
    }
   writeShortValue( value, buf );
  } 

  public void bindParameter( 
    int position,
    CallableStatement stmt, ColumnInfo c )
    throws java.sql.SQLException
  {
    // A null text value binds as 0, not as SQL NULL.
    if ( isIn( c.direction ) )
     stmt.setShort( position, ( 
     ( c.value == null ) ? 
     (short) 0 : Short.valueOf( c.value ) ) );

    if ( isOut( c.direction ) )
     stmt.registerOutParameter( position, Types.SMALLINT );
  }  

   private void writeShortValue ( short value,
   OutputBuffer buf ) {
    // size of the value in bytes, then the value
    buf.writeByte( (byte) 2 );
    buf.writeShort( value );
  }
}
