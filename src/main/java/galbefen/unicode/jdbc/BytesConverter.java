/*
 * Converts binary columns and parameters to type code 12 followed by a variable-size value.
 * Result-row and OUT values come from getBytes. Input text is written as its String bytes, and
 * nulls go to the ColumnWriter parent. BlobConverter reuses writeBytesValue, so both share this
 * layout.
 */
package galbefen.unicode.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Types;

class BytesConverter
extends galbefen.unicode.jdbc.ColumnWriter
{

  public void writeTypeCode( OutputBuffer buf ) {
    buf.writeByte( (byte) 12 );
  }

  public void writeFromResultSet(
    int position, 
    ResultSet rs, OutputBuffer buf )
    throws java.sql.SQLException
  {
    byte[] bytes = rs.getBytes( position );
    if ( rs.wasNull() ) {
      super.writeFromResultSet(
        position,
        rs, buf );
        return;
    }
   writeBytesValue( bytes, buf );
  }

  public void writeFromStatement( 
    int position, 
    CallableStatement stmt, OutputBuffer buf, ColumnInfo c )
    throws java.sql.SQLException
  {
    byte[] bytes = null;

    // This branch returns on both paths, so an OUT parameter never reaches the text-value code
    // below.
    if ( isOut( c.direction ) ) {
      bytes = stmt.getBytes( position );
      if ( stmt.wasNull() ) {
        super.writeFromStatement(
         position,  
         stmt, buf, c );
        return;
      }
      else
      writeBytesValue( bytes, buf ); return;
    }

    if ( c.value == null ) {
      super.writeFromStatement(
       position,  
       stmt, buf, c );
      return;
    }
    // String.getBytes uses the platform default charset, so the byte count can differ from the
    // character count for non-ASCII text.
    writeBytesValue( c.value.getBytes(), buf );

  } 

  public void bindParameter( 
    int position,
    CallableStatement stmt, ColumnInfo c )
    throws java.sql.SQLException
  {
    // Input values are bound as a string, not as bytes, while OUT is registered as LONGVARBINARY.
    if ( isIn( c.direction ) )
     stmt.setString( position, c.value );

    if ( isOut( c.direction ) )
     stmt.registerOutParameter( position, Types.LONGVARBINARY );
  }

   public void writeBytesValue ( byte[] bytes,
    OutputBuffer buf )
  {
    // For a 3-byte array this writes -1, then 3 as an int, then the three bytes.
    int n = bytes.length;
    // variable-size marker, then the length and the bytes
    buf.writeByte( (byte) -1 );
    buf.writeInt( n );
    buf.writeBytes( bytes );
  }
 
}
