/*
 * Serves a binary POST protocol. It reads the whole request body, checks a three-byte header,
 * keeps a type byte and a little-endian 32-bit flags word, and replies with selected request and
 * server details as length-prefixed UTF-16LE strings. Reading goes through data, readPos and
 * dataLength. Writing fills buffer from offset 5, and WriteClient or EndClient puts a status byte
 * and the little-endian payload length in bytes 0–4 before sending. doPost must call ReadRequest
 * first, because it binds the output stream and resets writePos. getStatus only returns a static
 * HTML page.
 */
package galbefen.unicode.serverinfo;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class serverinfo {
    private         int             bufferSize = 1024;
    /**
     * Offsets 0–4 are kept for the packet header, so payload writes start at 5.
     */
    private         int             writePos   = 5;
    /**
     * The array is three bytes longer than bufferSize; CheckBuf only ensures writePos+len stays
     * below bufferSize.
     */
    private         byte[]          buffer     = new byte[bufferSize+3];
    ServletOutputStream     out;
    int readPos = 0;
    int dataLength = 0;
    /**
     * Holds the received body padded with zeros; dataLength counts only the bytes that really
     * arrived.
     */
    byte[] data=null;

    //-----------------------------------------------------------------------
    // Parameters
    //-----------------------------------------------------------------------
    int    flags  = 0;
    byte    type   = 0;

    public void Initial(int dataLength, int readPos) {
        this.dataLength = dataLength;
        this.readPos    = readPos;
    }
    public void ReadRequest(HttpServletRequest req, int minlen) throws IOException {
        ServletInputStream  in;
        int             len;
        int             pos;
        int             toberead;
        int             i;

        in  = req.getInputStream();
        len = req.getContentLength();
        if (len < minlen) {
            throw new IOException("Request getContentLength()="+len);
        }
        // The chunk holds at least one byte and at most bufferSize, so a 3000-byte body is read in
        // pieces of up to 1024 bytes.
        byte[] chunk = new byte[Math.max(1, Math.min(len, this.bufferSize))];
        ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
        toberead = len;
        while (toberead > 0) {
            i = in.read(chunk, 0, Math.min(toberead, chunk.length));
            // If the stream ends early, only the bytes that arrived are kept, and pos counts those
            // bytes rather than the declared length.
            if (i < 0) break;
            received.write(chunk, 0, i);
            toberead -= i;
        }
        pos = received.size();
        // The zero padding to max(received, minlen, 4)+1 bytes keeps the header checks in bounds:
        // with 2 bytes received and minlen 6, the array has 7 bytes.
        this.data = Arrays.copyOf(received.toByteArray(), Math.max(pos, Math.max(minlen, 4)) + 1);
        if (this.data[0] != 5 || this.data[1] != 26 ||  this.data[2] != 1) {
            throw new IOException("Invalid serverinfo Parameter Format");
        }
        this.type = this.data[3];

        // readPos 4 skips the header and the type byte. dataLength is the real byte count, so
        // range checks ignore the padding.
        Initial(pos, 4);

        // Needs at least 8 received bytes; with fewer, CheckBufSize raises the out-of-range
        // exception, which the generic catch in the two-argument ReadRequest reports.
        this.flags = GetReadInt();
    }
    public boolean ReadRequest(HttpServletRequest req, ServletOutputStream out) throws IOException {
        boolean ret = false;
        try {
            Initial(out);
            ReadRequest(req, 6);
            ret = true;
        } catch (IOException e) {
            WriteError("IOException From ReadRequest():\n"+e.getMessage());
        } catch (Exception e) {
            CharArrayWriter w = new CharArrayWriter();
            PrintWriter pr = new PrintWriter(w);
            pr.println("Exception From ReadRequest():\n");
            e.printStackTrace(pr);
            WriteError(w.toString());
        } finally {
            // After a failure, the error packet has already been written; the stream is closed and
            // false tells doPost to stop. Returning inside finally also discards any exception
            // thrown by WriteError itself.
            if (ret == false) {
                out.flush();
                out.close();
                return false;
            }
        }
        return true;
    }

    public int GetReadInt() {
        int             ret;
        int             mv, nm;

                        CheckBufSize(4);
                        // Little-endian: the bytes 0x10, 0, 0, 0 give 16.
                        ret = this.data[this.readPos++] & 0xff;
                        mv  = 8;
                        while (mv < 32) {
                                nm = (this.data[this.readPos++] & 0xff) << mv;
                                ret |= nm;
                                mv   = mv + 8;
                        }
                        return ret;
    }
    public void CheckBufSize(int size) {
                        // Throws when fewer than size unread bytes remain, e.g. dataLength 6,
                        // readPos 4 and size 4 fails.
                        if (this.dataLength < this.readPos + size) {
                                throwOutOfRange();
                        }
    }
    private void throwOutOfRange(){
          try {
               throw new Exception("InputStream read out of range");
          }catch(Exception e) {
               // sneakyThrow never returns, so the exception raised is the checked Exception
               // itself, not a RuntimeException.
               throw sneakyThrow(e);
          }

    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public void Initial(ServletOutputStream out) {
        this.out = out;
        this.writePos = 5;
    }
    /**
     * Byte 0 is 1 on an error packet, else 0. writePos is moved to 1 so Write(int) fills the
     * length bytes, then reset to 5.
     */
    public void WriteClient(boolean error) throws IOException {
        int plen;

        // If 10 payload bytes were written, writePos is 15, so plen is 10 and 15 bytes are sent.
        plen = this.writePos - 5;
        if (error) {
            this.buffer[0] = 1;
        } else {
            this.buffer[0] = 0;
        }
        this.writePos = 1;
        Write(plen);
        this.out.write(this.buffer, 0, plen+5);
        this.writePos = 5;
        // Only error packets are flushed at once; normal packets are flushed later by EndClient.
        if (error) {
            this.out.flush();
        }
    }
    public void EndClient() throws IOException {
        // A non-error packet with length zero, made of only the five header bytes, marks the end
        // of the reply.
        this.buffer[0] = 0;
        this.writePos = 1;
        Write(0);
        this.out.write(this.buffer, 0, 5);
        this.out.flush();
    }
    public void WriteError(String msg) throws IOException {
        // Drops any payload already buffered for the current packet, so the error text replaces
        // partial output.
        this.writePos = 5;
        if (msg == null) msg = "null";
        // raw=true writes no length prefix and no type shift. A trailing space is appended.
        Write(msg+' ', true);
        WriteClient(true);
    }

    //-----------------------------------------------------------------------
    // Internal buffer managing
    //-----------------------------------------------------------------------
    public void ReAllocBuf(int nlen) {
        byte[]  buf;
        int             mlen;

        // The 512 bytes of headroom avoid a reallocation on every small write; only the bytes
        // before writePos are copied over.
        mlen = nlen+512;
        buf = new byte[mlen+3];
        System.arraycopy(this.buffer, 0, buf, 0, this.writePos);
        this.bufferSize = mlen;
        this.buffer = buf;
    }
    public void CheckBuf(int len) {
        int             nlen;

        nlen = this.writePos + len;
        // A write of 4 bytes at writePos 1020 with bufferSize 1024 gives nlen 1024, which is not
        // below bufferSize, so the buffer grows to 1536.
        if (this.bufferSize > nlen)     return;
        ReAllocBuf(nlen);
    }

    public void Write(byte i) {
        CheckBuf(1);
        this.buffer[this.writePos++] = i;
    }

    public void Write(int v) {
        int             mv;

                        CheckBuf(4);
                        this.buffer[this.writePos++] = (byte)v;
                        mv  = 8;
                        while (mv < 32) {
                                this.buffer[this.writePos++] = (byte)(v >>> mv);
                                mv  = mv + 8;
                        }
    }

    public void Write(String in, boolean raw) {
        int             v;
        int             len;
        int             blen;
        int             i;

        // Null or empty writes a single 0 byte, even when raw is true.
        if (in == null || in.length() < 1) {
            Write((byte)0);
            return;
        }
        len = in.length();
        blen = len*2;
        if (raw == false) {
            // A 100-char string gets the single prefix byte 200; a 200-char string has blen 400
            // and gets 255 followed by a 4-byte length.
            if (blen >= 255) {
                Write((byte)255);
                Write(blen);
            } else {
                Write((byte)blen);
            }
        }
        // This check comes after the prefix, because writing the prefix moved writePos.
        CheckBuf(blen);
        for (i=0; i<len; i++) {
            v = in.charAt(i);
            this.buffer[this.writePos++]     = (byte)(v);
            this.buffer[this.writePos++]     = (byte)(v>>>8);
        }
        if (raw == false && this.type != 0) {
            // len is reused as the offset where the encoded characters start.
            len     = this.writePos - blen;
            // only the first half of the encoded bytes is shifted
            for (i=0; i<blen/2; i++) {
                // The subtraction wraps within a byte, so 0x02 minus type 3 gives 0xFF.
                this.buffer[len+i] = (byte)(this.buffer[len+i] - this.type);
            }
        }
    }

    public void Write(Vector vec) {
        String          in;
        int             sz;
        Enumeration     enumeration;

        sz = vec.size();
        // The element count comes first, so the reader knows how many strings follow.
        Write(sz);
        if (sz > 0) {
            enumeration = vec.elements();
            while (enumeration.hasMoreElements()) {
                in = (String)enumeration.nextElement();
                Write(in, false);
            }
            // Empties the caller's vector once its strings are written.
            vec.removeAllElements();
        }
    }

    public void GetServerInfo(HttpServletRequest req) throws ServletException, IOException {
        Vector vec = new Vector();

        // Each set flag bit adds one string, in bit order, so the reply order follows the bits and
        // not the request.
        if ((this.flags & 0x0001) != 0) {
            vec.addElement(req.getRemoteAddr());
        }
        if ((this.flags & 0x0002) != 0) {
            vec.addElement(req.getRemoteHost());
        }
        if ((this.flags & 0x0004) != 0) {
            // getRemoteUser gives null when no user is authenticated, and Write(String, boolean)
            // encodes that as a single 0 byte.
            vec.addElement(req.getRemoteUser());
        }
        if ((this.flags & 0x0008) != 0) {
            vec.addElement(req.getServerName());
        }
        if ((this.flags & 0x0010) != 0) {
            vec.addElement(Integer.toString(req.getServerPort()));
        }
        // The payload holds the echoed type byte, the element count and then the strings, all sent
        // as one non-error packet.
        Write(this.type);
        Write(vec);
        WriteClient(false);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // A failed read has already closed the stream, so EndClient is skipped here.
        if (ReadRequest(req, res.getOutputStream())==false) return;
        try {
            GetServerInfo(req);
        } catch (ServletException e) {
            WriteError("ServletException:\n"+e.getMessage());
        } catch (IOException e) {
            WriteError("IOException:\n"+e.getMessage());
        } catch (Exception e) {
            CharArrayWriter w = new CharArrayWriter();
            PrintWriter pr = new PrintWriter(w);
            pr.println("Exception:\n");
            e.printStackTrace(pr);
            WriteError(w.toString());
        } finally {
            // Runs after both the normal path and the error paths, so every successful read ends
            // with the empty terminating packet.
            EndClient();
        }
    }

    public void getStatus(HttpServletRequest req, HttpServletResponse res) throws IOException {
        PrintWriter out = res.getWriter();
        out.println("<html>");
        out.println("<head>");
        out.println("<title>serverinfo Status</title>");
        out.println("</head>");
        out.println("<body bgcolor=\"white\" text=\"black\" link=\"blue\" vlink=\"purple\" " +
                            "alink=\"red\" align=\"center\" td=\"width=150; height=40\">");
        out.println("<table border cellpadding=\"2\" cellspacing=\"0\" width=\"600\" bgcolor=\"#D9EDFF\" bordercolor=\"#8181B9\">");
        out.println("<tr>");
        out.println("<td width=\"600\" height=\"40\" colspan=\"3\" bgcolor=\"blue\"><p><font face=\"굴림\"");
        out.println("size=\"5\" color=\"yellow\"><b>&nbsp;serverinfo Status Version 1.0.0.0</b></font></td>");
        out.println("</tr>");
        out.println("</table>");
        out.println("</body>");
        out.println("</html>");
    }
}
