/*
 * Implements a framed binary exchange over a servlet request and response, reporting file
 * modification times and streaming file contents from under a base folder. handleRequest binds the
 * output stream and calls readRequest, which buffers the body, checks a three-byte signature and
 * stores three header bytes, leaving readPos at 6. Command methods then pull arguments with
 * readInt and readString and build replies in outBuf after a 5-byte frame header. writePacket,
 * writeBytes and writeEnd send frames and reset writePos. Read and write cursors live in fields
 * shared by all methods rather than being passed between calls.
 */
package galbefen.eftpmanager;

import java.io.BufferedInputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

class EzpopProtocol
{
    /**
     * Set by setOutputStream; every frame writer writes to it, so it must be set before any write
     * method is called.
     */
    ServletOutputStream out;

    /**
     * 0 leaves decoded strings as read; 1 and 2 pick the reinterpretation done in convertString.
     */
    private int readMode = 0;
    /**
     * 0 encodes with the platform default; 1 and 2 pick the conversions in writeString.
     */
    private int writeMode = 0;
    private String charset = "KSC5601";
    /**
     * Prefixed verbatim to every relative path in resolvePath, so the joined path lands inside it
     * only if it ends with its own separator.
     */
    private String basePath;
    private String pathSeparator = "/";
    private int bufferSize = 1024;
    /**
     * Offset where the payload starts; bytes 0 to 4 are left for the flag and the little-endian
     * payload length.
     */
    private int writePos = 5;
    /**
     * Three bytes past bufferSize; ensureWriteCapacity compares against bufferSize alone.
     */
    private byte[] outBuf = new byte[bufferSize + 3];

    /**
     * readPos indexes the next unread byte of inBuf; readLimit is how many bytes actually arrived,
     * and the bounds checks use it rather than inBuf.length.
     */
    int readPos = 0;
    int readLimit = 0;
    byte[] inBuf = null;
    /**
     * typeCode, subtype and version hold header bytes 3, 4 and 5 as unsigned values 0 to 255.
     */
    public int typeCode = 0;
    public int subtype = 0;
    public int version = 0;

    public void setPaths(String basePath, String pathSeparator)
    {
        this.basePath = basePath;
        this.pathSeparator = pathSeparator;
    }

    public void setCharset(int readMode, int writeMode, String charset)
    {
        this.readMode = readMode;
        this.writeMode = writeMode;
        this.charset = charset;
    }

    /**
     * Sets the bounds checked by ensureReadable and readString; reads succeed only while readPos
     * plus the wanted count stays within readLimit.
     */
    public void setReadState( int readLimit, int readPos )
    {
        this.readLimit = readLimit;
        this.readPos = readPos;

    }    
    
    /**
     * A body shorter than minSize by its header is rejected before reading. The copy is
     * zero-padded to at least minSize + 1 bytes so header indexes 0 to 5 exist even if the stream
     * ended early, while readLimit keeps the true count, so argument reads cannot reach the
     * padding. A header claiming 20 bytes with only 8 delivered gives a 9-byte inBuf, readLimit 8
     * and readPos 6, leaving two readable bytes.
     */
    public void readRequest( HttpServletRequest request, int minSize ) throws IOException
    {
        try
        {
            ServletInputStream is      = request.getInputStream();
            int                contentLength  = request.getContentLength();

            if ( contentLength < minSize )
            {
                throw new IOException( "Request getContentLength()=" + contentLength );
            }

            // only what arrives is held, not what the header claims
            byte[] received = is.readNBytes( contentLength );
            int                bytesRead  = received.length;
            inBuf = Arrays.copyOf( received, Math.max( bytesRead, minSize ) + 1 );

            if (inBuf[0] != 0x05 || inBuf[1] != 0x1a || inBuf[2] != 0x03)
                throw new IOException( "Invalid EZpop Parameter Format" );
            typeCode = 0xFF&inBuf[3];
            subtype = 0xFF&inBuf[4];
            version = 0xFF&inBuf[5];
            setReadState(bytesRead, 6);
        }
        catch (Exception e)
        {
            // Rethrows unchanged, including a checked exception raised through sneakyThrow.
            throw e;
        }
    }

    /**
     * Returns true once the header is valid; on any failure it sends an error frame with the
     * message or stack trace, then flushes and closes the stream and returns false, so nothing
     * more can be written.
     */
    public boolean handleRequest( HttpServletRequest request, 
                                  ServletOutputStream out ) throws IOException
    {
        boolean result = false;
        try
        {
            setOutputStream( out );
            readRequest(request, 6);
            result = true;
        }
        catch (IOException e)
        {
            writeError( "IOException From ReadRequest():\n" + e.getMessage() );
        }
        catch (Exception e)
        {
            String           from   = "Exception From ReadRequest():\n";
            CharArrayWriter  caw    = new CharArrayWriter();
            PrintWriter      errout = new PrintWriter( caw );
                
            errout.println( from );
                e.printStackTrace( errout );

            writeError( caw.toString() );
        }
        finally
        {
            // The return inside finally runs only on failure, and it discards any exception
            // writeError may have thrown.
            if (!result) 
            {
                out.flush();
                out.close();
                return false;
            }
        }
        return result;
    }

    /**
     * Assembles four bytes low first: 0x01 0x02 0x00 0x00 yields 513. The range error is raised
     * before inBuf is touched if fewer than four bytes remain.
     */
    public int readInt()
    {
        ensureReadable( 4 );

        int             result = 0xFF&inBuf[readPos++];
        for( int idx = 8; idx < 32; idx += 8 )
        {
            result |= (0xFF&inBuf[readPos++]) << idx;
        }
        return result;
    }
    
    /**
     * A leading 0 byte gives null; 0xFF is followed by a four-byte length; any other byte is
     * itself the length, 1 to 254. For example 0x03 'a' 'b' 'c' yields "abc" and advances readPos
     * by 4. Bytes are decoded with the platform default charset, then passed through
     * convertString.
     */
    public String readString()
    {
        String result=null;

        ensureReadable( 1 );

        int len = 0;
        if (inBuf[readPos] == 0)
            readPos++;
        else if (inBuf[readPos] == (byte)0xFF)
        {
            readPos++;
            if (readLimit < readPos + 4)
                throwReadError();
            len = readInt();
        }
        else
            len = 0xFF&inBuf[readPos++];
               
        // Positive lengths must fit within readLimit; a four-byte length with the high bit set
        // reads as negative and raises the range error.
        if (len > 0)
        {
            if (readLimit < readPos + len)
                throwReadError();
            result = new String(inBuf, readPos, len);
            readPos += len;
        }
        else if (len < 0)
            throwReadError();                            
        return  convertString( result );
    }

    /**
     * Mode 1 turns each char back into its ISO-8859-1 byte and decodes those bytes with charset;
     * mode 2 encodes with charset and decodes as ISO-8859-1. Other modes, or an encoding the
     * runtime lacks, return the value unchanged.
     */
    public String convertString( String value )
    {
        String result=value;
        if (value == null)
            return null;
        if (readMode != 0)
        {
            try
            {
                if ( readMode==1 )           // KSC_DB / 8859_1
                {
                    result = new String( value.getBytes("8859_1"), charset );
                }
                else if ( readMode==2 )      // 8859_1 / KSC_DB
                {
                    result = new String( value.getBytes(charset), "8859_1" );
                }
            }
            catch ( UnsupportedEncodingException ex ) {}
        }
        return result;
    }

    public void ensureReadable( int count )
    {
        if (readLimit < readPos + count)
            throwReadError();
    }

    /**
     * Throws a checked Exception without a throws clause via sneakyThrow, so the read methods stay
     * undeclared while handleRequest still catches it in its generic Exception branch.
     */
    private void throwReadError()
    {
        try 
        {
            throw new Exception("InputStream read out of range");
        }
        catch (Exception e)
        {
            throw sneakyThrow( e );
        }
    }

    /**
     * Resets writePos so a new reply starts right after the frame header.
     */
    public void setOutputStream( ServletOutputStream out )
    {
        this.out = out;
        writePos = 5;
    }
    
    /**
     * Fills in the header: flag 1 for an error, else 0, then the payload length. With writePos 13,
     * cn is 8 and 13 bytes go out. Only error frames are flushed here.
     */
    public void writePacket( boolean error ) throws IOException
    {
        int cn = writePos - 5;
        if (error) outBuf[0] = 1;
        else outBuf[0] = 0;
        writePos = 1;
        writeInt(cn);
        out.write(outBuf, 0, cn+5);
        writePos = 5;
        if (error)
            out.flush();
    }

    /**
     * A zero-length normal frame, followed by a flush.
     */
    public void writeEnd() throws IOException
    {
        outBuf[0] = 0;
        writePos = 1;
        writeInt(0);
        out.write(outBuf, 0, 5);
        out.flush();
    }

    public void close() throws IOException
    {
        out.close();
    }
    
    /**
     * The text is written raw, with no length prefix, since the frame length already bounds it,
     * and a trailing space is appended. Any payload already buffered is dropped.
     */
    public void writeError(String value) throws IOException
    {
        writePos = 5;
        if ( value==null ) value = "null";
        writeString( value + ' ', true );
        writePacket( true );
    }

    /**
     * Allocates 512 bytes beyond the requested size, plus three spare, and keeps the first
     * writePos bytes.
     */
    public void growBuffer( int newSize )
    {
        int newRealSize = newSize + 512;
        byte[] newBuf = new byte[newRealSize+3];
        System.arraycopy( outBuf, 0, newBuf, 0, writePos );
        bufferSize = newRealSize;
        outBuf = newBuf;
    }

    /**
     * Grows once the needed total reaches bufferSize, so writePos stays strictly below bufferSize
     * after each write.
     */
    public void ensureWriteCapacity( int addingCount )
    {
        int needs = writePos + addingCount;
        if (bufferSize > needs)
            return;
        growBuffer(needs);
    }

    /**
     * Low byte first, matching readInt.
     */
    public void writeInt( int value )
    {
        ensureWriteCapacity( 4 );
        outBuf[writePos++] = (byte)value;
        for ( int idx=8; idx < 32; idx+=8 )
            outBuf[writePos++] = (byte)(value >>> idx);
    }

    /**
     * The same little-endian order over eight bytes.
     */
    public void writeLong( long value )
    {
        ensureWriteCapacity( 8 );
        outBuf[writePos++] = (byte)value;
        for ( int idx=8; idx < 64; idx+=8 )
            outBuf[writePos++] = (byte)(value >>> idx);
    }

    /**
     * Null, and unless raw an empty string, become the single byte 0, which readString reads back
     * as null. Unless raw, lengths up to 254 take one byte and longer ones 0xFF plus four bytes:
     * 300 bytes become 0xFF 0x2C 0x01 0x00 0x00 and then the data. Mode 1 encodes with charset;
     * mode 2 decodes the ISO-8859-1 bytes as charset and re-encodes them with the platform
     * default.
     */
    public void writeString( String value, boolean raw )
    {
        if (value == null)
        {
            ensureWriteCapacity( 1 );
            outBuf[writePos++] = 0;
            return;
        }
        
        byte[] buf = null;
        if ( writeMode != 0 )
        {
            try
            {
                if ( writeMode==1 ) // KSC_DB / 8859_1
                {
                    buf = value.getBytes( charset );
                }
                else if ( writeMode==2 ) // 8859_1 / KSC_DB
                {
                    buf = new String( value.getBytes( "8859_1" ), charset ).getBytes();
                }
                else 
                    buf = value.getBytes();
            }
            catch (UnsupportedEncodingException e) {}
        }
        else 
            buf = value.getBytes();

        int bufLen = buf.length;
        if (!raw)
        {
            ensureWriteCapacity( 1 );
            if (bufLen >= 255)
            {
                outBuf[writePos++] = (byte)0xFF;
                writeInt(bufLen);
            }
            else
                outBuf[writePos++] = (byte)bufLen;
        }
        ensureWriteCapacity( bufLen );
        System.arraycopy( buf, 0, outBuf, writePos, bufLen );
        writePos += bufLen;
    }
    
    /**
     * Sends buf as one complete normal frame, overwriting whatever was buffered in outBuf, and
     * flushes. Capacity is checked only after the length is written.
     */
    public void writeBytes(byte[] buf, int off, int len) throws IOException
    {
        outBuf[0] = 0;
        writePos = 1;
        writeInt(len);
        ensureWriteCapacity( len );
        System.arraycopy( buf, off, outBuf, writePos, len );
        out.write(outBuf, 0, len+5);
        out.flush();
        writePos = 5;
    }
    
    /**
     * The name must be non-empty, since its first character is inspected. A leading slash is
     * dropped and the remaining slashes become the first character of pathSeparator before
     * resolvePath joins the name to basePath. A missing file yields 0; otherwise lastModified is
     * multiplied by 10000, so 1500 becomes 15000000.
     */
    public void sendFileTime() throws IOException
    {
        String fn = readString();
        if (fn.charAt(0) == '/')
            fn = fn.substring(1);
        fn = fn.replace( '/', pathSeparator.charAt(0));
        fn = resolvePath(fn);
        File file = new File(fn);
        long lm = 0L;
        if (file.exists())
            lm = file.lastModified();
        lm *= 10000;
        writeLong(lm);
        writePacket(false);
    }

    /**
     * Echoes the count, then writes one long per name in request order, all in one frame; a count
     * of 0 sends only the four-byte count.
     */
    public void sendFileTimes() throws IOException
    {
        int cnt = readInt();
        writeInt(cnt);
        for (int idx=0; idx < cnt; idx ++)
        {
            String fn = readString();
            if (fn.charAt(0) == '/')
                fn = fn.substring(1);
            fn = fn.replace( '/', pathSeparator.charAt(0));
            fn = resolvePath(fn);            
            File file = new File(fn);
            long lm = 0L;
            if (file.exists())
                lm = file.lastModified();
            lm *= 10000;
            writeLong(lm);
        }
        writePacket(false);
    }

    /**
     * Unlike sendFileTime, the name is resolved as read, without slash handling. A missing file
     * gets an error frame; otherwise one frame carries the length cast to int, then one frame goes
     * out per chunk of at most 1024 bytes. No terminating frame is written here.
     */
    public void sendFile() throws IOException
    {
        String fn = resolvePath(readString());
        File file = new File(fn);
        if (!file.exists())
        {
            writeError("File not found\n" + fn);
            return;
        }
        long fileLen = file.length();

        BufferedInputStream fin = null;

        final int bufSize = 1024;

        byte[] buf = new byte[bufSize+1];
        int count = 0;

        try
        {
            writeInt((int)fileLen);
            writePacket(false);
            fin = new BufferedInputStream(new FileInputStream(file), bufSize);
            while ((count = fin.read(buf, 0, bufSize)) != -1)
                writeBytes(buf, 0, count);
        } 
        catch (FileNotFoundException fnfe) 
        {
            throw fnfe;    
        }
        catch (IOException ioe) 
        {
            throw ioe;
        }
        finally 
        {
            if (fin != null) 
                fin.close();
        }
    }
        
    /**
     * Returns basePath + relPath unchanged once its canonical form is the canonical base folder or
     * lies inside it; an empty or null basePath is checked against the current directory. A
     * relative path such as ../x escapes the base and raises an IOException, thrown undeclared
     * through sneakyThrow.
     */
    private synchronized String resolvePath( String relPath )
    {
        String result = basePath + relPath;
        try
        {
            String baseDir = new File( basePath == null || basePath.length() == 0 ? "." : basePath ).getCanonicalPath();
            String target = new File( result ).getCanonicalPath();
            // Appending the separator stops a sibling folder named base-old from matching a base
            // named base.
            String basePrefix = baseDir.endsWith( File.separator ) ? baseDir : baseDir + File.separator;
            if ( !target.equals( baseDir ) && !target.startsWith( basePrefix ) )
                throw new IOException( "Path outside base folder: " + relPath );
        }
        catch ( IOException e )
        {
            throw sneakyThrow( e );
        }
        return result;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        // Erasure makes the cast unchecked, so a checked exception escapes undeclared; the return
        // type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
    
}
