package galbefen;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Builds request bodies and reads replies in the packet layouts of the README. */
public final class Wire
{
    private Wire()
    {
    }

    public static MockHttpServletRequest post(byte[] pBody)
    {
        MockHttpServletRequest vReq = new MockHttpServletRequest("POST", "/");
        vReq.setContent(pBody);
        return vReq;
    }

    /** A request whose header claims pLength bytes, whatever the body holds. */
    public static MockHttpServletRequest claiming(byte[] pBody, int pLength)
    {
        MockHttpServletRequest vReq = new MockHttpServletRequest("POST", "/")
        {
            public int getContentLength()
            {
                return pLength;
            }
        };
        vReq.setContent(pBody);
        return vReq;
    }

    /** A response that keeps the bytes written and tells whether its stream was closed. */
    public static class Response extends MockHttpServletResponse
    {
        public boolean closed;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private final ServletOutputStream stream = new ServletOutputStream()
        {
            public void write(int b)
            {
                body.write(b);
            }

            public void close()
            {
                closed = true;
            }

            public boolean isReady()
            {
                return true;
            }

            public void setWriteListener(WriteListener pListener)
            {
            }
        };

        public ServletOutputStream getOutputStream()
        {
            return stream;
        }

        public In reply()
        {
            return new In(body.toByteArray());
        }
    }

    /** Writes little-endian values and length-prefixed strings. */
    public static class Out
    {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final boolean unicode;
        /** Taken off each byte of each string written, as a client ciphers them. */
        public int key;

        public Out(boolean pUnicode)
        {
            unicode = pUnicode;
        }

        public Out b(int... pBytes)
        {
            for(int v : pBytes)
                bytes.write(v);
            return this;
        }

        public Out i32(int pVal)
        {
            return b(pVal, pVal >>> 8, pVal >>> 16, pVal >>> 24);
        }

        public Out raw(byte[] pBytes)
        {
            bytes.write(pBytes, 0, pBytes.length);
            return this;
        }

        /** A string: UTF-16 low byte first in unicode mode, else the platform bytes. */
        public Out str(String pStr)
        {
            if(pStr == null)
                return b(0);
            byte[] v = unicode ? pStr.getBytes(StandardCharsets.UTF_16LE) : pStr.getBytes();
            if(v.length >= 255)
                b(0xFF).i32(v.length);
            else
                b(v.length);
            for(int i = 0; i < v.length; i++)
                v[i] -= key;
            return raw(v);
        }

        public byte[] bytes()
        {
            return bytes.toByteArray();
        }
    }

    /** Reads a reply in order. */
    public static class In
    {
        public final byte[] data;
        public int pos;

        public In(byte[] pData)
        {
            data = pData;
        }

        public int u8()
        {
            return data[pos++] & 0xFF;
        }

        public int i16()
        {
            return (short)(u8() | u8() << 8);
        }

        public int i32()
        {
            return u8() | u8() << 8 | u8() << 16 | u8() << 24;
        }

        public long i64()
        {
            return (i32() & 0xFFFFFFFFL) | (long)i32() << 32;
        }

        public byte[] take(int pLen)
        {
            byte[] v = java.util.Arrays.copyOfRange(data, pos, pos + pLen);
            pos += pLen;
            return v;
        }

        /** A packet header: returns the flag, the payload length in {@link #len}. */
        public int packet()
        {
            int vFlag = u8();
            len = i32();
            return vFlag;
        }

        public int len;

        /** An error packet: flag 1, the text without a length prefix, one trailing space. */
        public String error(boolean pUnicode)
        {
            if(packet() != 1)
                throw new AssertionError("not an error packet");
            byte[] v = take(len);
            return (pUnicode ? new String(v, StandardCharsets.UTF_16LE) : new String(v)).trim();
        }

        /** A length-prefixed string; the key is added back to each byte (unicode: the first half). */
        public String str(boolean pUnicode, int pKey)
        {
            int n = u8();
            if(n == 0xFF)
                n = i32();
            byte[] v = take(n);
            for(int i = 0; i < (pUnicode ? n / 2 : n); i++)
                v[i] += pKey;
            return pUnicode ? new String(v, StandardCharsets.UTF_16LE) : new String(v);
        }

        /**
         * A value of a type code (the README's "Values" table): null for SQL NULL, a String, Byte,
         * Boolean, Short, Integer, Double, Float, "y-m-d", "h:m:s" or "y-m-d h:m:s" text, or byte[].
         */
        public Object value(int pCode, boolean pUnicode, int pKey)
        {
            if(data[pos] == 0)
            {
                pos++;
                return null;
            }
            if(pCode == 1)
                return str(pUnicode, pKey);
            int vSize = u8();
            switch(pCode)
            {
                case 2: return (byte)u8();
                case 3: return u8() == 1;
                case 4: return (short)i16();
                case 5: return i32();
                case 6: return Double.longBitsToDouble(i64());
                case 7: return Float.intBitsToFloat(i32());
                case 9: return i16() + "-" + i16() + "-" + i16();
                case 10: return i16() + ":" + i16() + ":" + i16();
                case 11:
                    String v = i16() + "-" + i16() + "-" + i16() + " " + i16() + ":" + i16() + ":" + i16();
                    if(i32() != 0 || vSize != 16)
                        throw new AssertionError("fraction");
                    return v;
                default: return take(i32());
            }
        }

        public boolean atEnd()
        {
            return pos == data.length;
        }

        public void end()
        {
            if(packet() != 0 || len != 0 || !atEnd())
                throw new AssertionError("no end packet at " + pos);
        }
    }
}
