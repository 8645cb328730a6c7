/*
 * Decodes a table of strings from a request body and encodes typed rows into a framed response.
 * read_request buffers the body, parseHeader checks a four-byte signature and flags, and
 * parseRequest fills rows, column names and counts for the getters. Output is an optional 5-byte
 * key header from SetSecure, a field-name frame from AddField and SendField, then per-row AddData
 * calls closed by SendData, which sends the column type list once first. EndData writes a
 * zero-length frame and End closes the stream. outBuf, writePos and byteKey are shared by reading
 * and writing.
 */
package galbefen.extquery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class extquery
{
    /**
     * Used only when encodingSet is true; otherwise the platform default applies.
     */
    private String charset;
    private boolean encodingSet = false;

    private int                bufferSize = 1024;
    /**
     * The payload starts at 5; bytes 0 to 4 hold the flag and the little-endian length that
     * writePacket fills in.
     */
    private int                writePos = 5;
    private byte[]             outBuf = new byte[bufferSize+1];

    /**
     * Counts rows sent, used only in error messages.
     */
    private int                rowIndex = 0;
    private int                fieldCount = 0;
    private boolean            headerSent = false;
    /**
     * paramBuf holds the column type codes taken from the first row, starting at index 5 after a
     * frame header; paramLen is the next free slot, and paramCheckPos walks the same list for each
     * later row.
     */
    private int                paramLen = 5;
    private int                paramCheckPos = 5;
    private int                paramBufSize = 512;
    private byte[]             paramBuf = new byte[paramBufSize+1];
    
    /**
     * Read as a signed byte, so values above 127 come back negative from get_paramn.
     */
    private byte               paramCount = 0;
    private int                rowCount = 0;
    private int                columnCount = 0;
    private int                bytesRead = 0;
    private int                readPos = 0;
    private boolean            readOk = false;
    /**
     * A nonzero key is added to request string bytes, and subtracted from response string bytes
     * when secure; 0 disables both.
     */
    private byte               byteKey = 0;
    private boolean            secure = false;
    /**
     * Allocated per request with rowCount entries of columnCount values each.
     */
    private ResultRow[]        rows;
    private boolean            hasColumnNames = false;

    public String[]            m_stColNames = null;

    // -----------------------------------------------------------------
    public void UseEncoding( String charsetName )
    {
        encodingSet = true;
        charset = charsetName;
    }

    /**
     * Writes the key header at once, so it must come before any other output.
     */
    public void SetSecure( HttpServletResponse res ) throws IOException
    {
		secure = true;
        writeHeader( res );
    }
    
    public void AddField(  String field_name )
    {
        // The first field moves writePos to 9, leaving bytes 5 to 8 for the count that SendField
        // fills in. Fields "id" and "name" then add 0x02 'i' 'd' 0x04 'n' 'a' 'm' 'e'. A null name
        // is a lone 0 byte.
        if ( fieldCount == 0 ) writePos = 9;
        
        if ( field_name == null )
        {
            writeByte( (byte)0 );
        }
        else
        {
            writeString( field_name, false );
        }
        fieldCount++;
    }

    public void SendField( HttpServletResponse res ) throws IOException
    {
        // Writes fieldCount over the reserved slot at offset 5, then restores writePos. With no
        // fields, writePos is restored to 5 and an empty frame goes out.
        int savedPos = writePos;
        writePos = 5;
        writeInt( fieldCount );
        writePos = savedPos;
        writePacket( res.getOutputStream(), false );
    }

    private void writeHeader( HttpServletResponse res ) throws IOException
    {
        // The key is (millis mod 224) + 32 taken as a byte, which always lands in 32 to 255
        // unsigned and so is never 0: a remainder of 10 gives 42. The header is 0x03, the key and
        // three zeros.
        byteKey = (byte)(System.currentTimeMillis() % 224);
        byteKey += 32;
        outBuf[0] = 0x03;
        outBuf[1] = byteKey;
        outBuf[2] = outBuf[3] = outBuf[4] = 0;
        res.getOutputStream().write(outBuf, 0, 5);
        writePos = 5;
    }

    public void SendErrorMsg( String err_msg, HttpServletResponse res ) throws IOException
    {
        // Raw text with a trailing space in an error frame. byteKey is cleared afterwards, so
        // later strings are no longer shifted.
        writePos = 5;
        writeString( err_msg + ' ', true );
        writePacket( res.getOutputStream(), true );
        byteKey = 0;
    }
    
    public void SendData( HttpServletResponse res ) throws IOException
    {
        ServletOutputStream out = res.getOutputStream();
        
        // The type list goes out only before the first row; resetting paramCheckPos makes the next
        // row's AddData calls be checked from its first column.
        if ( !headerSent ) writeParamHeader( out );
        writePacket( out, false );
        paramCheckPos = 5;
        rowIndex++;
    }

    public void EndData( HttpServletResponse res ) throws IOException
    {
        writeEnd( res.getOutputStream() );
    }

    public void End( HttpServletResponse res ) throws IOException
    {
        ServletOutputStream out = res.getOutputStream();
        out.flush();
        out.close();
        // Clears secure and the key but not headerSent, fieldCount or paramBuf.
        secure = false;
        byteKey = 0;
    }
    
    // from/to DB-type
    public void AddData( String stDat )
    {
        // Type code 0x01. A null value is a lone 0 byte, and so is an empty string through
        // writeString, so both decode alike.
        writeParamType( (byte)0x01 );
        if ( stDat == null )
        {
            writeByte( (byte)0 );
        }
        else
        {
            writeString( stDat, false );
        }
    }

	public void AddData( byte nDat )
	{
		// Each fixed-size value is a type code, a length byte and the value low byte first; here
		// code 0x02 with length 1.
		writeParamType( (byte)0x02 );
		writeByte( (byte)0x01 );
		writeByte( nDat );
	}

    public void AddData( boolean nDat )
    {
        // Code 0x03 with a single byte, 1 or 0.
        writeParamType( (byte)0x03 );
        writeByte( (byte)0x01 );
        if ( nDat )   
        { 
            writeByte( (byte)1 ); 
        }
        else { writeByte( (byte)0 ); }
    }

	public void AddData( short nDat )
	{
		writeParamType( (byte)0x04 );
		writeByte( (byte)0x02 );
		writeShort( nDat );
	}

    public void AddData( long nDat )
    {
        writeParamType( (byte)0x05 );
        writeByte( (byte)0x04 );
        // With the int cast, 5000000000L goes out as 705032704.
        writeInt( (int)nDat );   // can't support long type , use integer
    }

	public void AddData( double nDat )
	{
		// Code 0x06: the eight IEEE 754 bits of the double.
		writeParamType( (byte)0x06 );
		writeByte( (byte)0x08 );
		writeDouble( nDat );
	}

    public void AddData( float nDat )
    {
        // Code 0x07: the four bits-bytes of the float.
        writeParamType( (byte)0x07 );
        writeByte( (byte)0x04 );
        writeFloat( nDat );
    }

    public void AddData( java.sql.Date date )
    {
        writeParamType( (byte)0x09 );
        if ( date == null )   { writeByte( (byte)0 ); return; }
        // Relies on Date.toString giving the year at 0, the month at 5 and the day at 8; length 6
        // covers three two-byte values.
        String aDate = date.toString();
        String year = aDate.substring( 0, 4 );    // yyyy-MM-dd
        String month = aDate.substring( 5, 7 );
        String day = aDate.substring( 8, 10 );
        writeByte( (byte)0x06 );
        writeShort( (short)Integer.valueOf( year ).intValue() );
        writeShort( (short)Integer.valueOf( month ).intValue() );
        writeShort( (short)Integer.valueOf( day ).intValue() );
    }

    public void AddData( Time time )
    {
        writeParamType( (byte)0x0A );
        if ( time == null )    { writeByte( (byte)0 ); return; }
        // Hours, minutes and seconds taken at offsets 0, 3 and 6, sent as three shorts.
        String aTime = time.toString();
        String hour = aTime.substring( 0, 2 );    // hh:mm:ss
        String min = aTime.substring( 3, 5 );
        String sec = aTime.substring( 6, 8 );
        writeByte( (byte)0x06 );    // don't support mil-seconds
        writeShort( (short)Integer.valueOf( hour ).intValue() );
        writeShort( (short)Integer.valueOf( min ).intValue() );
        writeShort( (short)Integer.valueOf( sec ).intValue() );
    }

    public void AddData( Timestamp time )
    {
        writeParamType( (byte)0x0B );
        if ( time == null )    { writeByte( (byte)0 ); return; }
        String aDate = time.toString();      // yyyy-MM-dd hh:mm:ss.fffffffff
        String year = aDate.substring( 0, 4 );
        String month = aDate.substring( 5, 7 );
        String day = aDate.substring( 8, 10 );
        String hour = aDate.substring( 11, 13 );
        String min = aDate.substring( 14, 16 );
        String sec = aDate.substring( 17, 19 );
        // 0x10 is 16: six shorts take 12 bytes and the zero int takes 4 more.
        writeByte( (byte)0x10 );
        writeShort( (short)Integer.valueOf( year ).intValue() );
        writeShort( (short)Integer.valueOf( month ).intValue() );
        writeShort( (short)Integer.valueOf( day ).intValue() );
        writeShort( (short)Integer.valueOf( hour ).intValue() );
        writeShort( (short)Integer.valueOf( min ).intValue() );
        writeShort( (short)Integer.valueOf( sec ).intValue() );
        writeInt( 0 );              // don't support mil-seconds

    }

    public void AddData( byte[] data )
    {
        writeParamType( (byte)0x0C );
        // Always uses the 0xFF long-length form, even for short arrays; null and empty arrays both
        // become a lone 0.
        if ( data == null || data.length < 1 ) { writeByte( (byte)0 ); return; }
        int len = data.length;
        writeByte( (byte)0xFF );
        writeInt( len );
        writeByteArray( data );
    }

    public void AddData( File data ) throws IOException
    {
        writeParamType( (byte)0x0C );   // BLOB
        // data must not be null. Under the same code 0x0C as byte arrays, a missing or empty file,
        // an open failure or a short read all send a lone 0 instead of partial data. The length is
        // cast to int.
        if ( (! data.exists()) || data.length() < 1 ) { writeByte( (byte)0 ); return; }
        int len = (int)data.length();

        byte[] fileData = new byte[len+1];
        boolean readOk = false;
        FileInputStream fis = null;
        try
        {
            fis =  new FileInputStream( data );
            if ( fis.readNBytes( fileData, 0, len ) == len )
                readOk = true;
        }
        catch (FileNotFoundException fe) {}
        catch (IOException ie) {}
        finally
        {
            if (fis != null )  fis.close();
        }

        if ( !readOk ) { writeByte( (byte)0 ); return; }

        writeByte( (byte)0xFF );
        writeInt( len );
        writeBytes( fileData, len );
    }

    public void read_request( HttpServletRequest req ) throws IOException
    {
        // State is reset first so a rejected body reads as not OK with zero counts. Bodies of 14
        // bytes or fewer by header are ignored. The copy is padded to at least 16 bytes so
        // parseHeader's fixed indexes exist, while bytesRead, the real count, bounds all later
        // reads.
        readOk = false;
        columnCount = 0;
        rowCount = 0;
        bytesRead = 0;
        ServletInputStream is = req.getInputStream();
        int contentLength  = req.getContentLength();
        if ( contentLength <= 14 ) return;
        // only what arrives is held, not what the header claims
        byte[] received = is.readNBytes( contentLength );
        bytesRead = received.length;
        byte[] reqBuf = Arrays.copyOf( received, Math.max( bytesRead, 15 ) + 1 );
        readOk = parseRequest( reqBuf );
    }

    public int get_paramn()
    {
        return paramCount;
    }

    public int get_row_cnt()
    {
        return rowCount;
    }

    public int get_column_cnt()
    {
        return columnCount;
    }

    public String get_value( int row, int column )
    {
        // Returns null when row or column is at or past the parsed counts; neither index may be
        // negative.
        if (row < rowCount && column < columnCount)
            return rows[row].values[column];
        else
            return null;
    }

    public boolean is_readok()
    {
        return readOk;
    }

	public String[] getColumns()
	{
		return m_stColNames;
	}

	public int findColumn( String szName )
	{
		// Index of the first exact, case-sensitive match, or -1 if there is none or either side is
		// null.
		int ret = -1;
		if ( (szName == null) || (m_stColNames == null) )	return ret;
		int len = m_stColNames.length;
		for ( int i=0; i<len; i++)
		{
			if ( szName.equals( m_stColNames[i] ) )
			{
				ret = i;
				break;
			}
		}
		return ret;
	}
    //--------------------------------------private
    
    private boolean parseRequest( byte[] reqBuf )
    {
        // After the header, one byte gives paramCount, then optional column names, then row and
        // column counts as two ints.
        if (!parseHeader(reqBuf))
            return false;
        paramCount = reqBuf[readPos++];

        if (hasColumnNames)
            parseColumnNames(reqBuf);                      
        parseCounts(reqBuf);

        // Counts of zero or less, including the zeros left by a short body, reject the request.
        // The product below is taken as a long so that 100000 by 100000 cannot overflow before it
        // is compared with the remaining bytes, and nothing is allocated for an oversized claim.
        if (rowCount <= 0 || columnCount <= 0)
            return false;
        // every cell takes at least its length byte
        if ((long)rowCount * columnCount > bytesRead - readPos)
            return false;
        rows = new ResultRow[rowCount];
        for (int rc = 0; rc < rowCount; rc++) {
            rows[rc] = new ResultRow();
            rows[rc].allocate(columnCount);
        }

        for (int r = 0; r < rowCount; r++)
        {
            for (int c = 0; c < columnCount; c++)
                if (!parseCell(reqBuf, r, c))
                    return false;
        }
        // With the key cleared, output strings are not shifted until SetSecure sets a new key.
        byteKey = 0;
        return true;
    }

    private boolean parseCell(byte[] reqBuf, int rIndex, int cIndex)
    {
        // readString returns null only when the body ends early, so one truncated cell fails the
        // whole request; an empty cell is stored as "".
        String s = readString(reqBuf);
        if (s == null)
            return false;
        rows[rIndex].values[cIndex] = s;
        return true;
    }

    private void parseCounts(byte[] reqBuf)
    {
        columnCount = 0;
        rowCount = 0;
        // Both counts stay 0 when fewer than 8 bytes remain, which parseRequest then rejects.
        if (bytesRead < readPos + 8)
            return;
        rowCount = readInt(reqBuf);
        columnCount = readInt(reqBuf);
    }

    private void parseColumnNames(byte[] reqBuf) 
    {
        // A missing or negative count, or one larger than the remaining bytes, sets m_stColNames
        // to null and moves readPos to the end, so parseCounts finds nothing and the request
        // fails. A name cut short is stored as null.
        int names = bytesRead < readPos + 4 ? -1 : readInt(reqBuf);
        // every name takes at least its length byte
        if (names < 0 || names > bytesRead - readPos)
        {
            m_stColNames = null;
            readPos = bytesRead;
            return;
        }
        m_stColNames = new String[names];
        for (int idx = 0; idx < names; idx++)
            m_stColNames[idx] = readString(reqBuf);
    }

    private int readInt(byte[] reqBuf)
    {
        // No bounds check here; each caller first confirms that four bytes remain. Low byte first.
        int result = 0x000000FF & reqBuf[readPos++];
        for (int idx = 8; idx < 32; idx += 8)
            result |= (0x000000FF & reqBuf[readPos++]) << idx;
        return result;
    }

    private String readString( byte[] reqBuf )
    {
        // Unlike the writer, a length of 0 gives "", and null signals a truncated body. The key is
        // added in place to each byte of reqBuf before decoding, the inverse of the shift in
        // writeString: with key 42, byte 0x30 becomes 0x5A.
        String result = null;

        if (bytesRead < readPos + 1)
            return result;

        int len = 0;
        if (reqBuf[readPos] == 0)
            readPos++;
        else if (reqBuf[readPos] == (byte)0xFF)
        {
            readPos++;
            if (bytesRead < readPos + 4)
                return result;
            len = readInt(reqBuf);
        }
        else
            len = 0x000000FF & reqBuf[readPos++];

        if (len > 0)
        {
            if (bytesRead < readPos + len)
                return result;
            if (byteKey != 0)
            {
                for (int idx = 0; idx < len; idx ++)
                    reqBuf[readPos + idx] += byteKey;
            }
            result = encodingSet ? new String(reqBuf, readPos, len, Charset.forName(charset)) : new String(reqBuf, readPos, len);
            readPos += len;
        }
        else
        {
            result = "";
        }
        return result;
    }

    private boolean parseHeader( byte[] reqBuf )
    {
        readPos = 0;
        byteKey = 0;
        hasColumnNames = false;
        boolean hasSignature = reqBuf[0] == 0x05 && reqBuf[1] == 0x1A &&
            reqBuf[2] == 0x27 && reqBuf[3] == '%';
        if (!hasSignature)
            return false;
        // Byte 4 selects the layout: '0' means column names without a key, '1' names with a key in
        // byte 5, '/' a key without names, and any other byte neither. Reading resumes at 6 when a
        // key is present, otherwise at 5.
        hasColumnNames = reqBuf[4] == '0' || reqBuf[4] == '1';
        if (reqBuf[4] == '/' || reqBuf[4] == '1')
        {
            byteKey = reqBuf[5];
            readPos = 6;
        }
        else
            readPos = 5;
        return true;
    }

    // parameter handling
    private void writeParamType( byte type )
    {
        try
        {
            // Once the type list is sent, each call must match the code at the same column of the
            // first row, and a value past fieldCount is rejected. Both errors are checked
            // Exceptions thrown undeclared through sneakyThrow.
            if ( headerSent )
            {
                if ( fieldCount + 5 <= paramCheckPos )
                    throw new Exception(  "Error:AddField() < AddData() From extquery.AddData()\nRowIndex:" + rowIndex );
                if ( paramBuf[paramCheckPos] != type )
                {
                    throw new Exception(  "Parameter type error  From extquery.AddData()\nRowIndex:" + rowIndex );
                }
                paramCheckPos++;
                return;
            }
            // Grows by 128 bytes, copying the codes so far through a temporary array.
            if ( paramLen >= paramBufSize )
            {
                byte[] temp = new byte[paramLen+1];
                System.arraycopy( paramBuf, 0, temp, 0, paramLen );
                paramBufSize += 128;
                paramBuf = new byte[paramBufSize+1];
                System.arraycopy( temp, 0, paramBuf, 0, paramLen );
            }
            paramBuf[paramLen++] = type;
        }
        catch ( Exception e )
        {
            throw sneakyThrow( e );
        }
    }

    private void writePacket( ServletOutputStream out, boolean error ) throws IOException
    {
        // Flag, length and payload: with writePos 12 the length field holds 7 and 12 bytes are
        // sent. Not flushed.
        int cn = writePos - 5;
        if ( error ) outBuf[0] = 1;
        else outBuf[0] = 0;
        writePos = 1;
        writeInt( cn );
        out.write( outBuf, 0, cn + 5 );
        writePos = 5;
    }

    private void writeParamHeader( ServletOutputStream out ) throws IOException
    {
        if ( headerSent ) return;
        // Frames the collected type codes like a data frame: with three columns paramLen is 8 and
        // the length field holds 3.
        int cn = paramLen - 5;

        paramBuf[0] = 0;
        paramBuf[1] = (byte)cn;
        int idx = 2;
        for ( int mask=8; mask < 32; mask+=8 )
            paramBuf[idx++] = (byte)(cn >>> mask );
        out.write( paramBuf, 0, paramLen );
        headerSent = true;
    }

    private void writeEnd(ServletOutputStream out) throws IOException
    {
        // A zero-length normal frame marking the end of the rows; not flushed.
        outBuf[0] = 0;
        writePos = 1;
        writeInt( 0 );
        out.write( outBuf, 0, 5 );
    }

    // basic functions
    private void growBuffer( int newSize )
    {
        // Keeps the first writePos bytes and allocates 512 bytes past the requested size.
        byte[] temp = new byte[ writePos + 1];
        System.arraycopy( outBuf, 0, temp, 0, writePos );
        int newRealSize = newSize + 512;
        outBuf = new byte[newRealSize];
        bufferSize = newRealSize ;
        System.arraycopy( temp, 0, outBuf, 0, writePos );
    }

    private void ensureCapacity( int addingCount )
    {
        // Grows once writePos plus the addition reaches bufferSize.
        int needs = writePos + addingCount;
        if ( bufferSize > needs ) return;
        growBuffer( needs );
    }

    private void writeByte( byte n )
    {
        ensureCapacity( 1 );
        outBuf[writePos++] = n;
    }

    private void writeShort( short n )
    {
        ensureCapacity( 2 );
        // Low byte first: 300 becomes 0x2C 0x01.
        outBuf[writePos++] = (byte)n;
        outBuf[writePos++] = (byte)(n >>> 8);
    }

    private void writeInt( int n )
    {
        ensureCapacity( 4 );
        outBuf[writePos++] = (byte)n;
        for ( int idx=8; idx < 32; idx+=8 )
            outBuf[writePos++] = (byte)(n >>> idx );
    }

    private void writeFloat( float n )
    {
        ensureCapacity( 4 );
        int bits = Float.floatToIntBits( n );
        outBuf[writePos++] = (byte)bits;
        for ( int idx=8; idx < 32; idx+=8 )
            outBuf[writePos++] = (byte)(bits >>> idx );
    }

    private void writeDouble( double n )
    {
        ensureCapacity( 8 );
        long bits = Double.doubleToLongBits( n );
        outBuf[writePos++] = (byte)bits;
        for ( int idx=8; idx < 64; idx+=8 )
            outBuf[writePos++] = (byte)(bits >>> idx );
    }

    private void writeString( String str, boolean raw )
    {
        // str must not be null. Non-raw strings get a one-byte length up to 254, else 0xFF and
        // four bytes. When secure, the key is subtracted from each data byte but not from the
        // prefix, and raw error text is never shifted. An unknown charset is rethrown undeclared
        // through sneakyThrow.
        byte[] buf = null;
        if ( encodingSet )
        {
            try
            {
                buf = str.getBytes(charset);
            }
            catch (UnsupportedEncodingException e) { throw sneakyThrow( e ); }
        }
        else 
            buf = str.getBytes();

        int bufLen = buf.length;
        if (!raw)
        {
            if (bufLen >= 255)
            {
                writeByte((byte)0xFF);
                writeInt(bufLen);
            }
            else
                writeByte((byte)bufLen);
        }
        ensureCapacity( bufLen );
        if (!raw && secure)
            for (int idx = 0; idx < bufLen; idx ++)
                buf[idx] -= byteKey;

        System.arraycopy( buf, 0, outBuf, writePos, bufLen );
        writePos += bufLen;
    }

    private void writeByteArray( byte[] buf )
    {
        // Copies the whole array; AddData(File) uses writeBytes instead because its array has one
        // byte more than the data.
        int bufLen = buf.length;
        ensureCapacity( bufLen );
        System.arraycopy( buf, 0, outBuf, writePos, bufLen );
        writePos += bufLen;
    }

    private void writeBytes(byte[] buf, int len)
    {
        ensureCapacity( len );
        System.arraycopy( buf, 0, outBuf, writePos, len );
        writePos += len;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        // The unchecked cast to T lets a checked exception leave a method that does not declare
        // it.
        throw (T) thrown;
    }
}
