/*
 * STAND-IN: part of the stand-in for an Oracle database behind Oracle's JDBC types (see
 * OracleStandIn). A CLOB whose writer stores what is written into its column of the current row
 * of an updatable HSQLDB result set when it is closed.
 */
package standin;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;

class StandInClob extends oracle.sql.CLOB
{
    private final ResultSet rs;
    private final int column;

    StandInClob(ResultSet pRs, int pColumn)
    {
        rs = pRs;
        column = pColumn;
    }

    public Writer getCharacterOutputStream()
    {
        return new StringWriter()
        {
            public void close() throws IOException
            {
                try
                {
                    rs.updateString(column, toString());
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
