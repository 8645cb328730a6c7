package galbefen.unicode.jdbc;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;

/**
 * Reads the whole blob into one array whose size is the blob length cast to int.
 */
class BlobConverter 
extends galbefen.unicode.jdbc.BytesConverter
{
  public void writeFromResultSet(
    int position, 
    ResultSet rs, OutputBuffer buf )
    throws java.sql.SQLException
  {
    Blob i8 = rs.getBlob( position );
    int n = ( i8 == null ) ? 0 : (int)i8.length();

    // A NULL or zero-length blob goes to the byte-array path, which reads the column again with
    // getBytes.
    if ( rs.wasNull() || n < 1 ) {
      super.writeFromResultSet(
        position,
        rs, buf );
        return;
    }

    byte[] b8 = new byte[n];
    InputStream is = i8.getBinaryStream();
    try {
      is.readNBytes( b8, 0, n );
    } catch ( java.io.IOException e ) {
      throw new java.sql.SQLException( e );
    } finally {
      try { is.close(); } catch ( java.io.IOException e ) {}
    }

   writeBytesValue( b8, buf );
  }
}
