/*
 * Reads a LOB update request: a kind byte, the SELECT text only when the kind is non-zero, an int
 * parameter count, then each parameter as a type byte followed by bytes for type 1 or a string
 * otherwise. length records the byte count or the character count.
 */
package galbefen.jdbc;

import java.io.UnsupportedEncodingException;

// The parameters of a stream or LOB update: kind, the SELECT of the LOB columns, the values
class ResultInfo
{
    int kind = 0;
    String sql;
    int paramCount = 0;
    LobParam[] params;

    public void read(byte[] pBuf, PacketReader pReader) throws UnsupportedEncodingException
    {
        kind = pReader.readByte(pBuf);

        if(kind != 0)
            sql = pReader.readString(pBuf);

        paramCount = pReader.readInt(pBuf);
        params = new LobParam[paramCount];

        for(int i = 0; i < paramCount; i++)
        {
            LobParam vParam = new LobParam();
            vParam.type = pReader.readByte(pBuf);

            if(vParam.type == 1)
            {
                vParam.bytes = pReader.readBytes(pBuf);
                vParam.length = vParam.bytes.length;
            }
            else
            {
                vParam.text = pReader.readString(pBuf);

                // A null string is stored as empty text, so length is 0 rather than throwing.
                if(vParam.text == null)
                    vParam.text = "";

                vParam.length = vParam.text.length();
            }

            params[i] = vParam;
        }
    }
}
