/*
 * Reads the statements of a batch request: an int count, then for each statement a key string
 * followed by a template string. describe renders them as key:text lines.
 */
package galbefen.jdbc;

import java.io.UnsupportedEncodingException;

// The statements of a batch request
class QueryInfo
{
    int count = 0;
    KeyedStatement[] statements;

    public void read(byte[] pBuf, PacketReader pReader) throws UnsupportedEncodingException
    {
        count = pReader.readInt(pBuf);
        statements = new KeyedStatement[count];

        for(int i = 0; i < count; i++)
        {
            statements[i] = new KeyedStatement();
            statements[i].key = pReader.readString(pBuf);
            statements[i].text = pReader.readString(pBuf);
        }
    }

    public String describe()
    {
        String vStr = "";

        // Each statement adds a newline and then key:text, so the result starts with a newline and
        // is empty when the count is zero.
        for(int i = 0; i < count; i++)
            vStr += "\n" + statements[i].key + ":" + statements[i].text;

        return vStr;
    }
}
