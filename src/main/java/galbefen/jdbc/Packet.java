/*
 * Handles one servlet request and its replies: it decodes incoming bytes into query settings and
 * builds reply frames in a growable byte buffer. readInput adds a key byte to the request, turns
 * it into a bracketed text header, and parseHeader fills sql, queryType and paging fields.
 * readData and readLongData instead decode binary bodies through a PacketReader. Replies are
 * appended by the put methods from position 5, leaving bytes 0..4 for a status byte and a
 * little-endian length that writePacket fills in before sending. String conversion in both
 * directions depends on charset, charsetMode and encoding, set by configure.
 */
package galbefen.jdbc;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.servlet.ServletOutputStream;

class Packet
{
    String sql = "";
    String sfdns = null;
    int queryType = 0;
    int rowLimit = 0;
    int bufferSize = 1024;
    /**
     * Next write index. It is 5 between frames so bytes 0..4 stay free for the frame header.
     */
    int position = 5;
    /**
     * Stays -1 until a header carries a QST tag. While it is below 0, readInput rejects SQL
     * shorter than 3 characters.
     */
    int queryState = -1;
    int statementIndex = 0;
    String rangeSql;
    int spSize = 0;
    int spPageOffset = 0;
    int rangeType = 0;
    int maxRows = 0;
    boolean hasSpInfo = false;
    boolean encrypted = false;
    /**
     * Subtracted from each byte of length-prefixed strings when encrypted is set.
     * writeEncryptionKey picks it.
     */
    byte cipherKey = 0;
    byte[] buffer = new byte[bufferSize + 3];
    int sessionId = 0;
    public String encoding = "KSC5601";
    public int charset = 0;
    int charsetMode = 0;
    boolean trimStrings = false;
    QueryInfo queryInfo;
    ConnectionInfo connectionInfo;
    ResultInfo resultInfo;

    public Packet()
    {
    }

    public void configure(int pCharSet, int pCharSetM, String pNCharSet, boolean pTrimStrings)
    {
        charset = pCharSet;
        charsetMode = pCharSetM;
        encoding = pNCharSet;
        trimStrings = pTrimStrings;
    }

    /**
     * Batch requests (queryType 64) are described by their QueryInfo, all others by the SQL text.
     */
    public String describe()
    {
        String vName = "<SQL>";

        if(queryType == 64)
            vName += queryInfo.describe();
        else
            vName += sql;

        return vName;
    }

    /**
     * The payload length is position - 5. For example, after one putInt from position 5 the header
     * records 4 and 9 bytes are sent. Byte 0 is 1 for errors and 0 otherwise. Position returns to
     * 5 afterwards so the buffer can be reused, and error frames are flushed at once.
     */
    public void writePacket(ServletOutputStream pStream, boolean pError)
    {
        int vDataSize = position - 5;

        if(pError)
            buffer[0] = 1;
        else
            buffer[0] = 0;

        // putInt writes at position, so position must point at byte 1 for the length and then be
        // restored to 5 after sending.
        position = 1;
        putInt(vDataSize);
        send(pStream, vDataSize + 5);
        position = 5;

        if(pError)
            flush(pStream);
    }

    /**
     * Sends a zero-length, status-0 frame and flushes it.
     */
    public void writeEnd(ServletOutputStream pStream)
    {
        buffer[0] = 0;
        position = 1;
        putInt(0);
        send(pStream, 5);
        flush(pStream);
    }

    /**
     * Builds a complete 9-byte frame over the start of the buffer: status 0, length 4, then the
     * value.
     */
    public void writeInt(ServletOutputStream pStream, int pVal)
    {
        buffer[0] = 0;
        position = 1;
        putInt(4);
        putInt(pVal);
        send(pStream, 9);
    }

    /**
     * Same as writeInt with two values: length 8, 13 bytes in total.
     */
    public void writeIntPair(ServletOutputStream pStream, int pVal1, int pVal2)
    {
        buffer[0] = 0;
        position = 1;
        putInt(8);
        putInt(pVal1);
        putInt(pVal2);
        send(pStream, 13);
    }

    /**
     * Does nothing unless the request was marked encrypted. nextInt(224) + 32 picks a key in
     * 32..255, sent as a 5-byte frame with status 3, the key in byte 1 and zeros after.
     */
    public void writeEncryptionKey(ServletOutputStream pStream)
    {
        if(!encrypted)
            return;

        cipherKey = (byte)(new SecureRandom().nextInt(224) + 32);
        buffer[0] = 3;
        buffer[1] = cipherKey;
        buffer[2] = buffer[3] = buffer[4] = 0;
        send(pStream, 5);
        position = 5;
    }

    /**
     * Appends 1 and maxRows after any data already put, then sends everything as a normal frame.
     */
    public void writeFetch(ServletOutputStream pStream)
    {
        putInt(1);
        putInt(maxRows);
        writePacket(pStream, false);
    }

    /**
     * Resetting position drops pending data. The message gets a trailing space and is written raw,
     * with no length prefix and no key, then sent as a flushed error frame.
     */
    public void writeError(String pMsg, ServletOutputStream pStream)
    {
        position = 5;
        String vMsg = pMsg + ' ';
        putString(vMsg, true);
        writePacket(pStream, true);
    }

    // Writes the first bytes of the buffer; an IOException passes on undeclared
    private void send(ServletOutputStream pStream, int pLen)
    {
        try
        {
            pStream.write(buffer, 0, pLen);
        }
        catch(IOException e)
        {
            throw rethrow(e);
        }
    }

    private void flush(ServletOutputStream pStream)
    {
        try
        {
            pStream.flush();
        }
        catch(IOException e)
        {
            throw rethrow(e);
        }
    }

    /**
     * The cast to T is erased at run time, so the checked exception is thrown as is while callers
     * need not declare it. The RuntimeException return type only lets callers write "throw
     * rethrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable pThrown) throws T
    {
        throw (T)pThrown;
    }

    /**
     * The new capacity is the requested size plus 512, keeping 3 spare bytes. Only bytes before
     * position are copied. For example, position 1022 and pReq 4 with bufferSize 1024 calls
     * grow(1026), giving bufferSize 1538.
     */
    public void grow(int pSize)
    {
        int vAddl = 512;
        int vSize = pSize + vAddl;
        byte[] vByte = new byte[vSize + 3];
        System.arraycopy(buffer, 0, vByte, 0, position);
        bufferSize = vSize;
        buffer = vByte;
    }

    /**
     * Grows only when bufferSize is not strictly greater than position + pReq.
     */
    public void ensureCapacity(int pReq)
    {
        int vSize = position + pReq;

        if(bufferSize > vSize)
            return;

        grow(vSize);
    }

    public void putByte(byte pByte)
    {
        ensureCapacity(1);
        buffer[position++] = pByte;
    }

    /**
     * Little-endian: low byte first.
     */
    public void putShort(short pShort)
    {
        ensureCapacity(2);
        buffer[position++] = (byte)pShort;
        buffer[position++] = (byte)(pShort >>> 8);
    }

    /**
     * Little-endian, so 0x01020304 is stored as 04 03 02 01.
     */
    public void putInt(int pInt)
    {
        ensureCapacity(4);
        buffer[position++] = (byte)pInt;

        for(int i = 8; i < 32; i += 8)
            buffer[position++] = (byte)(pInt >>> i);
    }

    /**
     * Stores the IEEE 754 bit pattern in the same byte order as putInt.
     */
    public void putFloat(float pFloat)
    {
        ensureCapacity(4);
        int n = Float.floatToIntBits(pFloat);
        buffer[position++] = (byte)n;

        for(int i = 8; i < 32; i += 8)
            buffer[position++] = (byte)(n >>> i);
    }

    public void putDouble(double pDoub)
    {
        ensureCapacity(8);
        long n = Double.doubleToLongBits(pDoub);
        buffer[position++] = (byte)n;

        for(int i = 8; i < 64; i += 8)
            buffer[position++] = (byte)(n >>> i);
    }

    /**
     * Null or empty text writes a single 0 byte. Otherwise the text is trimmed if trimStrings is
     * set, then turned into bytes by charsetMode. Mode 12 goes through ideographsToKsc. Mode 1
     * uses encoding. Mode 2 re-decodes ISO-8859-1 bytes with encoding when hasNonAscii finds high
     * or '?' bytes. Any other mode uses the platform default.
     */
    public void putString(String pStr, boolean pRaw)
    {
        if(pStr == null || pStr.length() < 1)
        {
            putByte((byte)0);
            return;
        }

        byte[] vBuf = null;

        if(trimStrings)
            pStr = pStr.trim();

        if(charsetMode == 12)
            vBuf = ideographsToKsc(pStr).getBytes();
        else if(charsetMode != 0)
        {
            try
            {
                if(charsetMode == 1)
                    vBuf = pStr.getBytes(encoding);
                else if(charsetMode == 2)
                {
                    if(hasNonAscii(pStr))
                        vBuf = (new String(pStr.getBytes("iso-8859-1"), encoding)).getBytes();
                    else
                        vBuf = pStr.getBytes();
                }
                else
                    vBuf = pStr.getBytes();
            }
            catch(UnsupportedEncodingException e)
            {
                throw new InternalError("UnsupportedEncodingException OutEncoding");
            }
        }
        else
            vBuf = pStr.getBytes();

        int vSize = vBuf.length;

        // Below 255 bytes the length takes one byte; otherwise it is the marker -1 (0xFF) and a
        // 4-byte int. For example, 300 bytes is written as FF 2C 01 00 00, the layout
        // PacketReader.readString expects.
        if(!pRaw)
        {
            if(vSize >= 255)
            {
                putByte((byte)-1);
                putInt(vSize);
            }
            else
                putByte((byte)vSize);
        }

        ensureCapacity(vSize);

        // Only length-prefixed strings are encrypted. Each byte is reduced by cipherKey, wrapping
        // modulo 256.
        if(!pRaw && encrypted)
        {
            for(int i = 0; i < vSize; i++)
                vBuf[i] -= cipherKey;
        }

        System.arraycopy(vBuf, 0, buffer, position, vSize);
        position += vSize;
    }

    /**
     * Copies the bytes as they are, with no length prefix and no key.
     */
    public void putBytes(byte[] pByte)
    {
        int vSize = pByte.length;
        ensureCapacity(vSize);
        System.arraycopy(pByte, 0, buffer, position, vSize);
        position += vSize;
    }

    /**
     * Each setting is a tag such as "[RLIMIT=100]" found anywhere in the converted header. An
     * absent tag leaves its field as it was, except sql, which is reset to "". Numeric values go
     * through Integer.valueOf and throw NumberFormatException when not numeric.
     */
    public void parseHeader(String pHdr)
    {
        String hdr;

        hdr = convertCharset(pHdr);

        int size = hdr.length();
        int pos = hdr.indexOf("[QT=");

        // QT takes exactly the three characters after "[QT=" and needs at least one more character
        // after them.
        if(pos != -1 && size > pos + 7)
            queryType = Integer.valueOf(hdr.substring(pos + 4, pos + 7));

        pos = hdr.indexOf("[SFDNS=");

        if(pos != -1)
        {
            int vEnd = hdr.indexOf(']', pos);

            if(vEnd != -1 && pos + 7 < vEnd)
                sfdns = hdr.substring(pos + 7, vEnd);
        }

        pos = hdr.indexOf("[RLIMIT=");

        if(pos != -1)
        {
            int vEnd = hdr.indexOf(']', pos);

            if(vEnd != -1 && pos + 8 < vEnd)
                rowLimit = Integer.valueOf(hdr.substring(pos + 8, vEnd));
        }

        String vTag = "[SPSIZE=";
        pos = hdr.indexOf(vTag);

        if(pos != -1)
        {
            int vEnd = hdr.indexOf(']', pos);

            if(vEnd != -1 && pos + 8 < vEnd)
                spSize = Integer.valueOf(hdr.substring(pos + 8, vEnd));
        }

        vTag = "[SPPO=";
        pos = hdr.indexOf(vTag);

        if(pos != -1)
        {
            int vEnd = hdr.indexOf(']', pos);

            if(vEnd != -1 && pos + 6 < vEnd)
                spPageOffset = Integer.valueOf(hdr.substring(pos + 6, vEnd));
        }

        pos = hdr.indexOf("[QST=");

        if(pos != -1)
        {
            int vEnd = hdr.indexOf(']', pos);

            // Only the one character after "[QST=" is read, so the state is a single digit.
            if(vEnd != -1 && pos + 5 < vEnd)
                queryState = Integer.valueOf(hdr.substring(pos + 5, pos + 6));
        }

        sql = "";

        pos = hdr.indexOf("[SQL=");

        if(pos != -1)
        {
            // The SQL runs to the last ']' in the whole header, so it may itself contain ']'
            // characters.
            int vEnd = hdr.lastIndexOf(']');

            if(vEnd != -1 && pos + 5 < vEnd)
                sql = hdr.substring(pos + 5, vEnd);
        }

        pos = hdr.indexOf("[PRANGE=");

        // Applied only when SQL text longer than 3 characters is present, since parseRange
        // rewrites sql.
        if(pos != -1 && sql.length() > 3)
        {
            int vEnd = hdr.indexOf(']', pos);

            if(vEnd != -1 && pos + 8 < vEnd)
                parseRange(hdr.substring(pos + 8, vEnd));
        }

        if(spSize > 0 && spPageOffset > 0)
            hasSpInfo = true;
    }

    /**
     * The range has the form "type;marker;replacement", and only type 2 acts. For example, sql "a
     * #x# b" with "2;#;Y" gives rangeSql "a  Y  b" and sql "a x b". A missing second ';', or a
     * marker found only once, sets rangeType back to 0.
     */
    public void parseRange(String pRange)
    {
        int pos = pRange.indexOf(';');

        if(pos == -1)
            return;

        rangeType = Integer.valueOf(pRange.substring(0, pos));

        if(rangeType != 2)
            return;

        int vSep = pRange.indexOf(';', pos + 1);
        String vStart;
        String vEnd;

        if(vSep != -1)
        {
            vStart = pRange.substring(pos + 1, vSep);
            vEnd = pRange.substring(vSep + 1);
        }
        else
        {
            rangeType = 0;
            return;
        }

        int vStartLen = vStart.length();
        pos = sql.indexOf(vStart);
        int vEndPos;

        if(pos != -1 && vStartLen > 0)
        {
            vEndPos = sql.indexOf(vStart, pos + vStartLen);
            if(vEndPos == -1)
            {
                rangeType = 0;
                return;
            }
            rangeSql = sql.substring(0, pos);
            rangeSql += " ";
            rangeSql += vEnd;
            rangeSql += " ";
            rangeSql += sql.substring(vEndPos + vStartLen);
            sql = sql.substring(0, pos) + sql.substring(pos + vStartLen, vEndPos) + sql.substring(vEndPos + vStartLen);
        }
    }

    /**
     * True only when the string has exactly pLen characters and each one is a digit according to
     * Character.digit with radix 10.
     */
    public boolean isNumeric(String pStr, int pLen)
    {
        if(pStr == null)
            return false;

        int i = 0;
        int vLen = pStr.length();

        if(pLen != vLen)
            return false;

        while(i < vLen)
        {
            if(Character.digit(pStr.charAt(i++), 10) < 0)
                return false;
        }

        return true;
    }

    /**
     * charset 12 maps through hangulToKsc, and 0 and 3 pass the text through. 1 re-decodes
     * ISO-8859-1 bytes with encoding, and 2 does the reverse. An unsupported encoding name leaves
     * the text unchanged.
     */
    public String convertCharset(String pSrc)
    {
        if(pSrc == null)
            return null;

        String dest = null;

        if(charset == 12)
            dest = hangulToKsc(pSrc);
        else if(charset == 0 || charset == 3)
            dest = pSrc;
        else
        {
            try
            {
                if(charset == 1)
                    dest = new String(pSrc.getBytes("iso-8859-1"), encoding);
                else if(charset == 2)
                    dest = new String(pSrc.getBytes(encoding), "iso-8859-1");
                else
                    dest = pSrc;
            }
            catch(UnsupportedEncodingException e)
            {
                dest = pSrc;
            }
        }

        return dest;
    }

    /**
     * Characters 13312..15661 are unpacked into a KSC5601 byte pair, 176 + offset / 94 and 161 +
     * offset % 94, and decoded. This reverses hangulToKsc; for example, 13312 + 95 gives bytes
     * 177, 162. Characters 15662..19967 and all others are kept.
     */
    public static String ideographsToKsc(String src)
    {
        if(src == null)
            return "";

        int vlen = src.length();
        char[] dest = new char[vlen];
        byte[] byt = new byte[2];

        for(int i = 0; i < vlen; i++)
        {
            char ch = src.charAt(i);

            if(13312 <= ch && ch <= 19967)
            {
                if(15662 <= ch)
                    dest[i] = ch;
                else
                {
                    try
                    {
                        byt[0] = (byte)((ch - 13312) / 94 + 176);
                        byt[1] = (byte)((ch - 13312) % 94 + 161);
                        String str = new String(byt, "KSC5601");
                        dest[i] = str.charAt(0);
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        throw new InternalError("Fatal Error: KSC5601 encoding is not supported.");
                    }
                }
            }
            else
                dest[i] = ch;
        }

        return new String(dest);
    }

    /**
     * Each character in 44032..55203 that KSC5601 encodes in two bytes b0, b1 becomes the single
     * char 13312 + (b0 - 176) * 94 + (b1 - 161). Other characters are kept.
     */
    public static String hangulToKsc(String src)
    {
        if(src == null)
            return "";

        int vlen = src.length();
        char[] dest = new char[vlen];

        for(int i = 0; i < vlen; i++)
        {
            char ch = src.charAt(i);

            if(44032 <= ch && ch <= 55203)
                try
                {
                    byte[] byt = String.valueOf(ch).getBytes("KSC5601");

                    if(byt.length != 2)
                        dest[i] = ch;
                    else
                        dest[i] = (char)(13312 + ((byt[0] & 255) - 176) * 94 + (byt[1] & 255) - 161);
                }
                catch(UnsupportedEncodingException e)
                {
                    throw new InternalError("Fatal Error: KSC5601 encoding is not supported.");
                }
            else
                dest[i] = ch;
        }

        return new String(dest);
    }

    /**
     * Encodes with the platform default charset and returns true at the first '?' byte or any byte
     * of value 160 or more.
     */
    public static boolean hasNonAscii(String pStr)
    {
        int i = 0;
        byte vbyte[] = pStr.getBytes();
        int vLen = vbyte.length;

        while(i < vLen)
        {
            if(vbyte[i] == '?' || (255 & vbyte[i]) >= 160)
                return true;

            i++;
        }

        return false;
    }

    // Reads a batch request: session id, optional SFDNS, then query and connection info.
    public void readData(byte[] bytBuffer, int bytesRead) throws UnsupportedEncodingException
    {
        int pos;
        PacketReader reader = new PacketReader();

        // Byte 2 is a flag. Values 2 and 4 put the string key in byte 3 with data from byte 4, and
        // values 3 and 4 add an SFDNS string after the session id.
        if(bytBuffer[2] == 2 || bytBuffer[2] == 4)
        {
            reader.cipherKey = bytBuffer[3];
            pos = 4;
        }
        else
            pos = 3;

        reader.setup(bytesRead, pos, this);
        sessionId = reader.readByte(bytBuffer);

        if(bytBuffer[2] == 3 || bytBuffer[2] == 4)
            sfdns = reader.readString(bytBuffer);

        queryInfo = new QueryInfo();
        queryInfo.read(bytBuffer, reader);
        connectionInfo = new ConnectionInfo();
        connectionInfo.read(bytBuffer, reader);
        queryType = 64;
    }

    // Reads a stream request: session id, optional SFDNS, the SQL text and the result info.
    public void readLongData(byte[] bytBuffer, int bytesRead) throws UnsupportedEncodingException
    {
        PacketReader reader = new PacketReader();
        // Stream requests always carry the string key in byte 2 and a flag in byte 3. Flag 1 means
        // an SFDNS string follows the session id.
        reader.cipherKey = bytBuffer[2];
        byte vFlag = bytBuffer[3];
        reader.setup(bytesRead, 4, this);
        sessionId = reader.readByte(bytBuffer);

        if(vFlag == 1)
            sfdns = reader.readString(bytBuffer);

        sql = reader.readString(bytBuffer);
        resultInfo = new ResultInfo();
        resultInfo.read(bytBuffer, reader);
        queryType = 5;
    }

    /**
     * Returns 0 when accepted, 7 when byte 0 is neither 1 nor 2, 8 when the header is under 13
     * characters, and 9 when no query state is set and the SQL is under 3 characters. Byte 0 of 1
     * turns on encryption for replies.
     */
    public int readInput(byte[] bytBuffer, int bytesRead, ServletOutputStream sstrm) throws UnsupportedEncodingException
    {
        String header;

        if(bytBuffer[0] != 1 && bytBuffer[0] != 2)
            return 7;

        if(bytBuffer[0] == 1)
            encrypted = true;

        byte vkey =  bytBuffer[1];

        // Byte 1 is added to every later byte, wrapping modulo 256. This changes the caller's
        // array in place.
        for(int i = 2; i < bytesRead; i++)
            bytBuffer[i] += vkey;

        // Charset mode 3 decodes the header with encoding; the others use the platform default.
        if(charset == 3)
            header = new String(bytBuffer, 2, bytesRead - 2, encoding);
        else
            header = new String(bytBuffer, 2, bytesRead - 2);

        if(header == null || header.length() < 13)
            return 8;

        parseHeader(header);

        if(queryState < 0 && sql.length() < 3)
            return 9;

        return 0;
    }
}
