/*
 * Copies a CLOB column into the packet as one string, reading it in 1024-character slices. SQL
 * NULL and zero-length CLOBs are passed to the base reader instead.
 */
package galbefen.jdbc;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

class ClobValueReader extends ValueReader
{
    public void readClob(int pColNo, ResultSet pResSet, Packet pPacket) throws SQLException
    {
        Clob vClob = pResSet.getClob(pColNo);

        if(pResSet.wasNull() || vClob == null)
        {
            super.readClob(pColNo, pResSet, pPacket);
        }
        else
        {
            int vLen = (int)vClob.length();

            if(vLen > 0)
            {
                String vStr = "";
                // The length is split into full slices and a remainder. For example, length 2500
                // gives reads of 1024 characters at positions 1 and 1025, then 452 at 2049, since
                // CLOB positions start at 1.
                int vTimes = vLen / 1024;
                int vRest = vLen % 1024;
                long vPos = 1;

                for(int i = 0; i < vTimes; i++)
                {
                    vStr = vStr + vClob.getSubString(vPos, 1024);
                    vPos += 1024;
                }

                if(vRest > 0)
                    vStr = vStr + vClob.getSubString(vPos, vRest);

                writeString(vStr, pPacket);
            }
            else
                super.readClob(pColNo, pResSet, pPacket);
        }
    }
}
