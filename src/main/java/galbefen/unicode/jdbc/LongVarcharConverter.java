package galbefen.unicode.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;

/**
 * Reads long text through the character stream in chunks of up to 1024 chars.
 */
class LongVarcharConverter 
extends galbefen.unicode.jdbc.StringConverter
{
  public void writeFromResultSet(
    int position, 
    ResultSet rs, OutputBuffer buf )
    throws java.sql.SQLException
  {
    Reader i8 = rs.getCharacterStream( position );

    if ( rs.wasNull() || i8 == null ) {
      super.writeFromResultSet(
        position,
        rs, buf );
        return;
    }

    StringBuffer sb = new StringBuffer();
    char[] c8 = new char[1025];
    boolean bx = true;
    int n = 0;
    int n1;
    try {
      while ( ( n1 = i8.read ( c8,0,1024 ) ) > 0 ) {
        sb.append( c8,0,n1 );
        n += n1;
      }
    } catch ( IOException e ) {
      bx = false;
    };
    // After a read error or empty text, the string path reads the column again with getString.
    if ( !bx )
      n = 0;

   if ( n > 0 )
   writeStringValue( sb.toString(), buf );
   else
   super.writeFromResultSet(
    position,
    rs, buf );
  }

}
