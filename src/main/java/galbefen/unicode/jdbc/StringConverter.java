/*
 * Converts text-carried columns and parameters to type code 1 followed by the string as
 * OutputBuffer.writeString lays it out. Result rows and OUT parameters are read with getString,
 * and input values are used as given. Nulls go to the ColumnWriter parent. ConverterFactory also
 * routes unlisted types here, and LongVarcharConverter reuses writeStringValue.
 */
package galbefen.unicode.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Types;

class StringConverter 
extends galbefen.unicode.jdbc.ColumnWriter
{

  public void writeTypeCode( OutputBuffer buf ) {
    buf.writeByte( (byte) 1 );
  }

  public void writeFromResultSet(
    int position, 
    ResultSet rs, OutputBuffer buf )
    throws java.sql.SQLException
  {
    String value = rs.getString( position );
    if ( rs.wasNull() ) {
      super.writeFromResultSet(
        position,
        rs, buf );
        return;
    }
   writeStringValue( value, buf );
  }

  public void writeFromStatement( 
    int position, 
    CallableStatement stmt, OutputBuffer buf, ColumnInfo c )
    throws java.sql.SQLException
  {
    String value = null;

    if ( isOut( c.direction ) ) {
      value = stmt.getString( position );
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
      value = c.value;
    }
   writeStringValue( value, buf );
  } 

  public void bindParameter( 
    int position,
    CallableStatement stmt, ColumnInfo c )
    throws java.sql.SQLException
  {
    // Input values bind as strings even for the numeric types mapped here, so the driver does any
    // conversion.
    if ( isIn( c.direction ) )
     stmt.setString( position, c.value );

    // OUT parameters are registered as LONGVARCHAR whatever the column's declared type.
    if ( isOut( c.direction ) )
     stmt.registerOutParameter( position, Types.LONGVARCHAR );
  }

   public void writeStringValue ( String str,
   OutputBuffer buf ) {
    
    buf.writeString(
    str, false
    );
    
  }
 
}
