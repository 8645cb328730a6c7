package galbefen.jdbc;

import java.io.UnsupportedEncodingException;

// The rows of a batch request, each of as many strings as the request's column byte says
class ConnectionInfo
{
    int count = 0;
    ResultRow[] rows;

    public void read(byte[] pBuf, PacketReader pReader) throws UnsupportedEncodingException
    {
        count = pReader.readInt(pBuf);
        rows = new ResultRow[count];

        for(int i = 0; i < count; i++)
        {
            rows[i] = new ResultRow();
            rows[i].values = new String[pReader.packet.sessionId];

            for(int j = 0; j < rows[i].values.length; j++)
                rows[i].values[j] = pReader.readString(pBuf);
        }
    }
}
