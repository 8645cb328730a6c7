/*
 * Converts TINYINT columns and procedure parameters to type code 2 followed by a size byte of 1
 * and the value byte. The value comes from the result row, from an OUT parameter after execution,
 * or from the parameter's text for other directions. Nulls in each case go to the ColumnWriter
 * parent. bindParameter sets input values and registers OUT parameters before the statement runs.
 */
package galbefen.unicode.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Types;

class ByteConverter 
extends galbefen.unicode.jdbc.ColumnWriter
{

  public void writeTypeCode( OutputBuffer buf ) {
    buf.writeByte( (byte) 2 );
  }

  public void writeFromResultSet(
    int position, 
    ResultSet rs, OutputBuffer buf )
    throws java.sql.SQLException
  {
    byte value = rs.getByte( position );
    if ( rs.wasNull() ) {
      super.writeFromResultSet(
        position,
        rs, buf );
        return;
    }
   writeByteValue( value, buf );
  }

  public void writeFromStatement( 
    int position, 
    CallableStatement stmt, OutputBuffer buf, ColumnInfo c )
    throws java.sql.SQLException
  {
    byte value = 0;

    // OUT parameters are read back from the executed statement. Otherwise the supplied text is
    // parsed, so "12" writes 12, and text outside -128..127 throws NumberFormatException.
    if ( isOut( c.direction ) ) {
      value = stmt.getByte( position );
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
      value = Byte.valueOf(c.value).byteValue();
    }
   writeByteValue( value, buf );
  } 

  public void bindParameter( 
    int position,
    CallableStatement stmt, ColumnInfo c )
    throws java.sql.SQLException
  {
    // A null text value binds as 0 rather than as SQL NULL.
    if ( isIn( c.direction ) )
     stmt.setByte( position, ( 
     ( c.value == null ) ? 
     (byte) 0 : Byte.valueOf( c.value ) ) );

    if ( isOut( c.direction ) )
     stmt.registerOutParameter( position, Types.TINYINT );
  }  

   private void writeByteValue ( byte value,
   OutputBuffer buf ) {
    // size of the value in bytes, then the value
    buf.writeByte( (byte) 1 );
    buf.writeByte( value );
  }
}
