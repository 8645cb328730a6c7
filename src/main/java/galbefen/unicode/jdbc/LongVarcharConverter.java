/*
 * Reads a LONGVARCHAR column through its character stream in chunks of 1024 characters and writes
 * the collected text in StringConverter's format. A null, empty or failed stream falls back to
 * StringConverter.writeFromResultSet, which reads the column again with getString.
 */
package galbefen.unicode.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;

class LongVarcharConverter 
extends galbefen.unicode.jdbc.StringConverter
{
  public void writeFromResultSet(
    int position, 
    ResultSet rs, OutputBuffer buf )
    throws java.sql.SQLException
  {
    Reader reader = rs.getCharacterStream( position );

    if ( rs.wasNull() || reader == null ) {
      super.writeFromResultSet(
        position,
        rs, buf );
        return;
    }

    StringBuffer sb = new StringBuffer();
    char[] chunk = new char[1025];
    boolean readOk = true;
    int n = 0;
    int n1;
    try {
      while ( ( n1 = reader.read ( chunk,0,1024 ) ) > 0 ) {
        sb.append( chunk,0,n1 );
        n += n1;
      }
    } catch ( IOException e ) {
      readOk = false;
    };
    // An IOException discards whatever was read, so partial text is never written.
    if ( !readOk )
      n = 0;

   if ( n > 0 )
   writeStringValue( sb.toString(), buf );
   else
   super.writeFromResultSet(
    position,
    rs, buf );
  }

}
