package galbefen.unicode.jdbc;

import java.sql.Clob;
import java.sql.ResultSet;

/**
 * Reads a CLOB through its Clob in chunks of up to 1024 chars; NULL or empty text goes the
 * string path.
 */
class ClobConverter 
extends galbefen.unicode.jdbc.StringConverter
{
  public void writeFromResultSet(
    int position, 
    ResultSet rs, OutputBuffer buf )
    throws java.sql.SQLException
  {
    Clob clob = rs.getClob( position );

    if ( rs.wasNull() || clob == null ) {
      super.writeFromResultSet(
        position,
        rs, buf );
        return;
    }

    StringBuffer sb = new StringBuffer();
    long n = clob.length();
    long p = 1;
    while ( p <= n ) {
      int n1 = (int) Math.min( 1024, n - p + 1 );
      sb.append( clob.getSubString( p, n1 ) );
      p += n1;
    }

   if ( sb.length() > 0 )
   writeStringValue( sb.toString(), buf );
   else
   super.writeFromResultSet(
    position,
    rs, buf );
  }

}
