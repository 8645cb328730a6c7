/*
 * Converts FLOAT and DOUBLE columns and parameters to type code 6 followed by a size byte of 8 and
 * the double. The value comes from the result row, from an OUT parameter after execution, or from
 * the parameter's text for other directions. Nulls go to the ColumnWriter parent, and
 * bindParameter sets input values and registers DOUBLE for output.
 */
package galbefen.unicode.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Types;

class DoubleConverter 
extends galbefen.unicode.jdbc.ColumnWriter
{

  public void writeTypeCode( OutputBuffer buf ) {
    buf.writeByte( (byte) 6 );
  }

  public void writeFromResultSet(
    int position,
    ResultSet rs, OutputBuffer buf )
    throws java.sql.SQLException
  {
    double value = rs.getDouble( position );
    if ( rs.wasNull() ) {
      super.writeFromResultSet(
        position,
        rs, buf );
        return;
    }
   writeDoubleValue( value, buf );
  }

  public void writeFromStatement(
    int position,
    CallableStatement stmt, OutputBuffer buf, ColumnInfo c )
    throws java.sql.SQLException
  {
    double value = 0;

    if ( isOut( c.direction ) ) {
      value = stmt.getDouble( position );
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
      // Double.valueOf accepts forms such as "1.5e3", giving 1500.0, while unparsable text throws
      // NumberFormatException.
      value = Double.valueOf(c.value).doubleValue();
    }
   writeDoubleValue( value, buf );
  }

  public void bindParameter(
    int position,
    CallableStatement stmt, ColumnInfo c )
    throws java.sql.SQLException
  {
    // A null text value binds as 0.0, not as SQL NULL.
    if ( isIn( c.direction ) )
     stmt.setDouble( position, (
     ( c.value == null ) ?
     (double) 0 : Double.valueOf( c.value ) ) );

    if ( isOut( c.direction ) )
     stmt.registerOutParameter( position, Types.DOUBLE );
  }

   private void writeDoubleValue( double d, OutputBuffer buf ) {
    // size of the value in bytes, then the value
    buf.writeByte( (byte) 8 );
    buf.writeDouble( d );
  }
}
