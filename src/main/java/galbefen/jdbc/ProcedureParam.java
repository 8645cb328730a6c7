package galbefen.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

// One procedure parameter; direction 1 in, 2 in-out, 4 out, 5 return value
class ProcedureParam
{
    int direction;
    int sqlType;
    int flags;
    byte scale;
    int size;
    String name;
    String value;
    ColumnWriter writer;

    // Binds an in or in-out value, registers an out, in-out or return one
    public void bind(int pIndex, CallableStatement pStmt) throws SQLException
    {
        if(direction == 1 || direction == 2)
            writer.bindText(pIndex, pStmt, value);

        if(direction == 2 || direction == 4 || direction == 5)
            pStmt.registerOutParameter(pIndex, writer.outType);
    }

    // Writes the value read back, or echoes an in-only one
    public void readOut(int pIndex, CallableStatement pStmt, Packet pPacket) throws SQLException
    {
        if(direction == 1)
            writer.writeText(value, pPacket);
        else
            writer.writeParam(pIndex, pStmt, pPacket);
    }
}
