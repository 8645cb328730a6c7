/*
 * Reads values back from a request byte array at a moving offset, checking each read against limit
 * and throwing when it would pass it. Strings use the length-prefix layout of Packet.putString.
 * Each of their bytes gets the key added, then they are decoded per the owning packet's charset
 * and passed through convertCharset.
 */
package galbefen.jdbc;

import java.io.UnsupportedEncodingException;

class PacketReader
{
    protected int offset = 0;
    protected int limit = 0;
    byte cipherKey = 0;
    Packet packet;

    public void setup(int pLim, int pOff, Packet pPacket)
    {
        limit = pLim;
        offset = pOff;
        packet = pPacket;
    }

    /**
     * Reassembles four little-endian bytes, low byte first, masking each to 0..255 before
     * shifting.
     */
    public int readInt(byte[] pByte)
    {
        if(limit < offset + 4)
            throwOutOfRange();

        int val = pByte[offset++] & 255;

        for(int i = 8; i < 32; i += 8)
            val |= ((pByte[offset++] & 255) << i);

        return(val);
    }

    public byte readByte(byte[] pByte)
    {
        if(limit < offset + 1)
            throwOutOfRange();

        return(pByte[offset++]);
    }

    /**
     * A prefix byte 0 leaves the value null, so the result is null rather than "". -1 introduces a
     * 4-byte length, and any other byte is an unsigned length of 1..254. A negative 4-byte length
     * raises the range exception.
     */
    public String readString(byte[] pByte) throws UnsupportedEncodingException
    {
        String val = null;

        if(limit < offset + 1)
            throwOutOfRange();

        int vSize = 0;

        if(pByte[offset] == 0)
            offset++;
        else if(pByte[offset] == -1)
        {
            offset++;

            if(limit < offset + 4)
                throwOutOfRange();

            vSize = readInt(pByte);
        }
        else
            vSize = pByte[offset++] & 255;

        if(vSize > 0)
        {
            if(limit < offset + vSize)
                throwOutOfRange();

            // The key is added in place, so the caller's array holds the decoded bytes afterwards.
            if(cipherKey != 0)
            {
                for(int j = 0; j < vSize; j++)
                    pByte[offset + j] += cipherKey;
            }

            if(packet.charset == 3)
                val = new String(pByte, offset, vSize, packet.encoding);
            else
                val = new String(pByte, offset, vSize);

            offset += vSize;
        }
        else if(vSize < 0)
            throwOutOfRange();

        return(packet.convertCharset(val));
    }

    /**
     * Reads a 4-byte length, then copies that many bytes out and moves past them.
     */
    public byte[] readBytes(byte[] pByte)
    {
        int vSize = readInt(pByte);
        byte[] vByte = new byte[vSize];
        System.arraycopy(pByte, offset, vByte, 0, vSize);
        offset += vSize;
        return vByte;
    }

    /**
     * Builds a checked Exception and rethrows it unchecked, so the read methods need not declare
     * it.
     */
    private void throwOutOfRange()
    {
        try
        {
            throw(new Exception("InputStream read out of range"));
        }
        catch(Exception e)
        {
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable pThrown) throws T
    {
        throw (T)pThrown;
    }
}
