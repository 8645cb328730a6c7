/*
 * Converts DATE columns and parameters to type code 9 followed by a size byte of 6 and year, month
 * and day as three shorts. Values come from the result row, from an OUT parameter, or from the
 * parameter text. That text is first turned by DateTimeStrings.normalizeDate into a yyyy-mm-dd
 * string that Date.valueOf accepts. Nulls go to the ColumnWriter parent, and bindParameter binds
 * the normalized date for input and registers DATE for output.
 */
package galbefen.unicode.jdbc;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Types;

class DateConverter 
extends galbefen.unicode.jdbc.ColumnWriter
{

  public void writeTypeCode( OutputBuffer buf ) {
    buf.writeByte( (byte) 9 );
  }

  public void writeFromResultSet(
    int position, 
    ResultSet rs, OutputBuffer buf )
    throws java.sql.SQLException
  {
    Date value = rs.getDate( position );
    if ( rs.wasNull() ) {
      super.writeFromResultSet(
        position,
        rs, buf );
        return;
    }
   writeDateValue( value, buf );
  }

  public void writeFromStatement( 
    int position, 
    CallableStatement stmt, OutputBuffer buf, ColumnInfo c )
    throws java.sql.SQLException
  {
    Date value = null;

    if ( isOut( c.direction ) ) {
      value = stmt.getDate( position );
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
      // Normalizing clamps each field before parsing, so "1850-13-40" becomes "1900-12-31" and
      // Date.valueOf does not reject it.
      value = Date
        .valueOf( new DateTimeStrings()
        .normalizeDate( c.value ) );
    }   
   writeDateValue( value, buf );
  } 

  public void bindParameter( 
    int position,
    CallableStatement stmt, ColumnInfo c )
    throws java.sql.SQLException
  {
    // normalizeDate turns a null text value into "1900-01-01", so an input parameter is never
    // bound as SQL NULL.
    if ( isIn( c.direction ) )
     stmt.setDate( position, (
         Date.valueOf( new DateTimeStrings()
         .normalizeDate( c.value ) ) ) );

    if ( isOut( c.direction ) )
     stmt.registerOutParameter( position, Types.DATE );
  }

   /**
    * Reads fields at fixed offsets of Date.toString, for example "2001-02-03" gives 2001, 2, 3. A
    * field is parsed only when isNumeric returns true; otherwise it keeps its 1900-01-01
    * default.
    */
   private void writeDateValue ( Date d,
   OutputBuffer buf ) {
    String date = d.toString();
    int n = date.length();
    short yy;
    short mm;
    short dd;
    yy = 1900;
    mm = 1;
    dd = 1;
    // Each length check guards its substring, so a shorter string leaves the later fields at their
    // defaults.
    if ( n >= 4 ) {
      String s = date.substring(0,4);
      if ( buf.isNumeric( s, 4 ) )
        yy = (short) Integer.valueOf( s ).intValue();
    }
    if ( n >= 7 ) {
      String s = date.substring(5,7);
      if ( buf.isNumeric( s, 2 ) )
        mm = (short) Integer.valueOf( s ).intValue();
    }
    if ( n >= 10 ) {
      String s = date.substring(8,10);
      if ( buf.isNumeric( s, 2 ) )
        dd = (short) Integer.valueOf( s ).intValue();
    }

    // size: three shorts
    buf.writeByte( (byte) 6 );
    buf.writeShort( yy );
    buf.writeShort( mm );
    buf.writeShort( dd );
  }
 
}
