/*
 * STAND-IN: part of the stand-in for an Oracle database behind Oracle's JDBC types (see
 * OracleStandIn). A BLOB whose output stream stores what is written into its column of the
 * current row of an updatable HSQLDB result set when it is closed.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

class StandInBlob extends oracle.sql.BLOB
{
    private final ResultSet rs;
    private final int column;

    StandInBlob(ResultSet pRs, int pColumn)
    {
        rs = pRs;
        column = pColumn;
    }

    public OutputStream getBinaryOutputStream()
    {
        return new ByteArrayOutputStream()
        {
            public void close() throws IOException
            {
                try
                {
                    rs.updateBytes(column, toByteArray());
                    rs.updateRow();
                }
                catch(SQLException e)
                {
                    throw new IOException(e);
                }
            }
        };
    }
}
