/*
 * Converts TIME columns and parameters to type code 10 followed by a size byte of 6 and hours,
 * minutes and seconds as three shorts. Values come from the result row, from an OUT parameter, or
 * from parameter text. That text is first normalized by DateTimeStrings.normalizeTime into
 * hh:mm:ss so that Time.valueOf accepts it. Nulls go to the ColumnWriter parent, and bindParameter
 * binds the normalized time for input and registers TIME for output.
 */
package galbefen.unicode.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Types;

class TimeConverter 
extends galbefen.unicode.jdbc.ColumnWriter
{

  public void writeTypeCode( OutputBuffer buf ) {
    buf.writeByte( (byte) 10 );
  }

  public void writeFromResultSet(
    int position, 
    ResultSet rs, OutputBuffer buf )
    throws java.sql.SQLException
  {
    Time value = rs.getTime( position );
    if ( rs.wasNull() ) {
      super.writeFromResultSet(
        position,
        rs, buf );
        return;
    }
   writeTimeValue( value, buf );
  }

  public void writeFromStatement( 
    int position, 
    CallableStatement stmt, OutputBuffer buf, ColumnInfo c )
    throws java.sql.SQLException
  {
    Time value = null;

    if ( isOut( c.direction ) ) {
      value = stmt.getTime( position );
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
      // Normalizing pads and clamps the fields, so "9:5" becomes "09:05:00" and "25:70" becomes
      // "23:59:00" before parsing.
      value = Time.valueOf( new DateTimeStrings()
        .normalizeTime( c.value ) );
    }
   writeTimeValue( value, buf );
  } 

  public void bindParameter( 
    int position,
    CallableStatement stmt, ColumnInfo c )
    throws java.sql.SQLException
  {
    // normalizeTime turns a null text value into "00:00:00", so an input parameter binds as
    // midnight rather than SQL NULL.
    if ( isIn( c.direction ) )
     stmt.setTime( position, (  Time.valueOf( new DateTimeStrings()
        .normalizeTime( c.value ) ) ) );
    if ( isOut( c.direction ) )
     stmt.registerOutParameter( position, Types.TIME );
  }
   
  /**
   * Reads fields at fixed offsets of Time.toString, for example "04:05:06" gives 4, 5, 6. A field
   * is parsed only when isNumeric returns true; otherwise it stays 0.
   */
  private void writeTimeValue( Time tm, OutputBuffer buf ) {
    String time = tm.toString();
    int n = time.length();
    short hours = 0;
    short mins = 0;
    short secs = 0;
    // Each length check guards its substring, so a shorter string leaves the later fields at 0.
    if ( n >= 2 ) {
      String p = time.substring( 0,2 );
      if ( buf.isNumeric( p, 2 ) )
        hours = (short) Integer.valueOf( p ).intValue();
    }
    if ( n >= 5 ) {
      String p = time.substring( 3,5 );
      if ( buf.isNumeric( p, 2 ) )
        mins = (short) Integer.valueOf( p ).intValue();
    }
    if ( n >= 8 ) {
      String p = time.substring( 6, 8 );
      if ( buf.isNumeric( p, 2 ) )
        secs = (short) Integer.valueOf( p ).intValue();
    }
    // size: three shorts
    buf.writeByte( (byte) 6 );
     buf.writeShort( hours );
     buf.writeShort( mins );
     buf.writeShort( secs );
  }  

}
