/*
 * Writes a BLOB column of the current result row in the parent's variable-size byte format by
 * reading the whole blob into one array. A null or zero-length blob is handed to the parent's
 * result-set path instead.
 */
package galbefen.unicode.jdbc;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;

class BlobConverter 
extends galbefen.unicode.jdbc.BytesConverter
{
  public void writeFromResultSet(
    int position, 
    ResultSet rs, OutputBuffer buf )
    throws java.sql.SQLException
  {
    Blob blob = rs.getBlob( position );
    // The length is cast to int, so the blob must fit in a single byte array.
    int n = ( blob == null ) ? 0 : (int)blob.length();

    if ( rs.wasNull() || n < 1 ) {
      super.writeFromResultSet(
        position,
        rs, buf );
        return;
    }

    byte[] bytes = new byte[n];
    InputStream is = blob.getBinaryStream();
    try {
      is.readNBytes( bytes, 0, n );
    } catch ( java.io.IOException e ) {
      throw new java.sql.SQLException( e );
    } finally {
      try { is.close(); } catch ( java.io.IOException e ) {}
    }

   writeBytesValue( bytes, buf );
  }
}
