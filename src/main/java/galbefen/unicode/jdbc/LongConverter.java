/*
 * Converts INTEGER columns and parameters to type code 5 followed by a size byte of 4 and a
 * four-byte int. Values are read as long from the result row, from an OUT parameter, or from the
 * parameter text. Nulls go to the ColumnWriter parent, and bindParameter binds a long for input
 * and registers INTEGER for output.
 */
package galbefen.unicode.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Types;

class LongConverter 
extends galbefen.unicode.jdbc.ColumnWriter
{

  public void writeTypeCode( OutputBuffer buf ) {
    buf.writeByte( (byte) 5 );
  }

  public void writeFromResultSet(
    int position, 
    ResultSet rs, OutputBuffer buf )
    throws java.sql.SQLException
  {
    long value = rs.getLong( position );
    if ( rs.wasNull() ) {
      super.writeFromResultSet(
        position,
        rs, buf );
        return;
    }
   writeLongValue( value, buf );
  }

  public void writeFromStatement( 
    int position, 
    CallableStatement stmt, OutputBuffer buf, ColumnInfo c )
    throws java.sql.SQLException
  {
    long value = 0;

    if ( isOut( c.direction ) ) {
      value = stmt.getLong( position );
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
      // Long.valueOf accepts the full long range, and the value is narrowed only when it is
      // written.
      value = Long.valueOf(c.value).longValue();
    }
   writeLongValue( value, buf );
  } 

  public void bindParameter( 
    int position,
    CallableStatement stmt, ColumnInfo c )
    throws java.sql.SQLException
  {
    if ( isIn( c.direction ) )
     stmt.setLong( position, ( 
     ( c.value == null ) ? 
     (long) 0 : Long.valueOf( c.value ) ) );

    if ( isOut( c.direction ) )
     stmt.registerOutParameter( position, Types.INTEGER );
  }  

   private void writeLongValue ( long value,
   OutputBuffer buf ) {
    // size of the value in bytes, then the value
    buf.writeByte( (byte) 4 );
    // The cast keeps the low 32 bits to match the size byte of 4, so 4294967297 is written as 1.
    buf.writeInt( (int)value );
  }
}
