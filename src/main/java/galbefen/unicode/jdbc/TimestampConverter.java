/*
 * Converts TIMESTAMP columns and parameters to type code 11 followed by a size byte of 16. The
 * value is six shorts for year, month, day, hours, minutes and seconds, then a four-byte int.
 * Values come from the result row, from an OUT parameter, or from parameter text. That text is
 * normalized by DateTimeStrings.normalizeTimestamp into "yyyy-mm-dd hh:mm:ss" for
 * Timestamp.valueOf. Nulls go to the ColumnWriter parent, and bindParameter binds the normalized
 * value for input and registers TIMESTAMP for output.
 */
package galbefen.unicode.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;

class TimestampConverter 
extends galbefen.unicode.jdbc.ColumnWriter
{
  public void writeTypeCode( OutputBuffer buf ) {
    buf.writeByte( (byte) 11 );
  }

  public void writeFromResultSet(
    int position, 
    ResultSet rs, OutputBuffer buf )
    throws java.sql.SQLException
  {
    Timestamp value = rs.getTimestamp( position );
    if ( rs.wasNull() ) {
      super.writeFromResultSet(
        position,
        rs, buf );
        return;
    }
   writeTimestampValue( value, buf );
  }

  public void writeFromStatement( 
    int position, 
    CallableStatement stmt, OutputBuffer buf, ColumnInfo c )
    throws java.sql.SQLException
  {
    Timestamp value = null;

    if ( isOut( c.direction ) ) {
      value = stmt.getTimestamp( position );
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
      // Text with no space gets a midnight time, so "2001-02-03" becomes "2001-02-03 00:00:00"
      // before parsing.
      value = Timestamp
        .valueOf( new DateTimeStrings()
        .normalizeTimestamp( c.value ) );
    }
   writeTimestampValue( value, buf );
  } 

  public void bindParameter( 
    int position,
    CallableStatement stmt, ColumnInfo c )
    throws java.sql.SQLException
  {
    // A null text value normalizes to "1900-01-01 00:00:00", so an input parameter is never bound
    // as SQL NULL.
    if ( isIn( c.direction ) )
     stmt.setTimestamp( position, (  Timestamp
       .valueOf( new DateTimeStrings()
       .normalizeTimestamp( c.value ) ) ) );

    if ( isOut( c.direction ) )
     stmt.registerOutParameter( position, Types.TIMESTAMP );
  }

  /**
   * Reads fields at fixed offsets of Timestamp.toString, for example "2001-02-03 04:05:06.0" gives
   * 2001, 2, 3, 4, 5, 6. A field is parsed only when isNumeric returns true; otherwise it keeps
   * its default.
   */
  private void writeTimestampValue( Timestamp ts, OutputBuffer buf ) {
    // Timestamp.toString always includes a fractional part such as ".0", so a valid value reaches
    // the seconds field at offsets 17..19.
    String s = ts.toString();
    int n = s.length();
    short year = 1900;
    short month = 1;
    short day = 1;
    short hours = 0;
    short mins = 0;
    short secs = 0;

    if ( n >= 4 ) {
      String p = s.substring( 0,4 );
      if ( buf.isNumeric( p, 4 ) )
        year = (short) Integer.valueOf( p ).intValue();
    }
    if ( n >= 7 ) {
      String p = s.substring( 5,7 );
      if ( buf.isNumeric( p, 2 ) )
        month = (short) Integer.valueOf( p ).intValue();
    }
    if ( n >= 10 ) {
      String p = s.substring( 8, 10 );
      if ( buf.isNumeric( p, 2 ) )
        day = (short) Integer.valueOf( p ).intValue();
    }
    if ( n >= 13 ) {
      String p = s.substring( 11, 13 );
      if ( buf.isNumeric( p, 2 ) )
        hours = (short) Integer.valueOf( p ).intValue();
    }
    if ( n >= 16 ) {
      String p = s.substring( 14, 16 );
      if ( buf.isNumeric( p, 2 ) )
        mins = (short) Integer.valueOf( p ).intValue();
    }
    // Characters after offset 19, the fraction of a second, are not read.
    if ( n >= 19 ) {
      String p = s.substring( 17, 19 );
      if ( buf.isNumeric( p, 2 ) )
        secs = (short) Integer.valueOf( p ).intValue();
    }
    // size: six shorts plus a trailing int
    buf.writeByte( (byte) 16 );
     buf.writeShort( year );
     buf.writeShort( month );
     buf.writeShort( day );
     buf.writeShort( hours );
     buf.writeShort( mins );
     buf.writeShort( secs );
     // The trailing int is always 0, so fractional seconds are not carried. Its 4 bytes plus 12
     // for the shorts give the size byte of 16.
     buf.writeInt( 0 );   
  }  
}
