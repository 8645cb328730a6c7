/*
 * Serves file modification times and file contents to a client that speaks a binary packet
 * protocol over HTTP. readRequest attaches the output stream and checks the body header: bytes 5,
 * 26, 3, then three option bytes kept as typeCode, secondOption and thirdOption. Later reads
 * decode little-endian ints and length-prefixed strings of two bytes per character from the rest
 * of the body. The send methods read paths with readString and map them under rootDir from
 * setPaths through resolvePath, which rejects any path that normalizes outside it. Replies go out
 * as packets of a flag byte, a four-byte length and data.
 */
package galbefen.unicode.eftpmanager;

import java.io.BufferedInputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

class EftpSession
{
	/**
	 * Usable capacity; checkBuf keeps writeOffset plus pending bytes below it, and the array has
	 * three spare bytes.
	 */
	private int bufferSize=1024;
	private int writeOffset=5;
	private byte[] buffer=new byte[bufferSize+3];

	ServletOutputStream outputStream;

	int readOffset=0;
	int dataLength=0;
	byte[] requestData=null;
	/**
	 * Header bytes 3 to 5, read as unsigned values 0 to 255.
	 */
	public int typeCode =0;
	public int secondOption =0;
	public int thirdOption=0;

	private String rootDir;
	/**
	 * Only the first character is used, replacing each '/' in paths from the client.
	 */
	private String pathSeparator = "/";

	private int defaultFlag=1;

	public void setPaths(String rootPath, String pathSep)
        {
    		rootDir = rootPath;
    		pathSeparator = pathSep;
        }

	public void setReadState(int length,int Offset)
	{
		// dataLength is an end index: readRequestBody passes the received byte count with Offset
		// 6.
		dataLength=length;
		readOffset=Offset;
	}

	// Header : 5, 26, 3, typeCode, secondOption, thirdOption (각 1Byte)
	public void readRequestBody(HttpServletRequest request, int minimumSize) throws IOException
	{
		ServletInputStream in = request.getInputStream();
		int wholeLength=request.getContentLength();

		// request의 Body의 길이가 minimumSize보다 작으면 Exception발생
		if(wholeLength<minimumSize)
		{
			throw new IOException("Request getContentLength()="+wholeLength);
		}

		// 선언된 길이가 아니라 실제로 받은 만큼만 메모리를 잡는다.
		byte[] received=in.readNBytes(wholeLength);
		int readed_sum=received.length;
		// Padding to minimumSize + 1 bytes keeps the header indexes below in range on a short
		// body; the padding lies beyond dataLength and cannot be read later.
		requestData=Arrays.copyOf(received,Math.max(readed_sum,minimumSize)+1);

		if (requestData[0] == 5 && requestData[1] == 26 && requestData[2] == 3)
		{
			typeCode =0xff & requestData[3];
			secondOption=0xff & requestData[4];
                        thirdOption=0xff & requestData[5];

			setReadState(readed_sum,6);

		}
		else
		{
			throw new IOException("Invalid EZpop Parameter Format");
		}

	}

	public boolean readRequest(HttpServletRequest request,ServletOutputStream fOut) throws IOException
	{
		boolean bRet=false;

		try
		{
			// Attached before parsing so a failure can still be reported to the client.
			setOutputStream(fOut);

			readRequestBody(request, 6);

			bRet=true;
		}
		catch(IOException e)
		{
			writeError("IOException From ReadRequest():\n" + e.getMessage());
		}
		catch(Exception e)
		{
			String eMsg = "Exception From ReadRequest():\n";
			CharArrayWriter cw = new CharArrayWriter();
			PrintWriter pw = new PrintWriter(cw);
			pw.println(eMsg);
			e.printStackTrace(pw);
			writeError(cw.toString());
		}
		finally
		{
			// Failure path: the error packet is flushed and the stream closed, and false tells the
			// caller to stop.
			if (bRet == false)
			{
				fOut.flush();
				fOut.close();
				return false;
			}
		}
		return bRet;
	}

	public int readInt() // InputStream에서 Integer 데이터를 Read 합니다.
	{
		int ret=0;
		ensureReadable(4);
		ret = 0xff & requestData[readOffset++];
		for(int s=8;s<32;s+=8)
			ret |= (0xff & requestData[readOffset++]) << s;
		return ret;
	}

	// 길이(1Byte, 0xff이면 뒤의 4Byte) 다음의 2Byte 단위 문자열을 읽는다. 길이가 0이면 null.
	public String readString()
	{
		String ret=null;

		ensureReadable(1);
		int len=0;
		// Prefix 0 means an absent string; one byte is consumed and null returned.
		if(requestData[readOffset]==0)
		{
			readOffset++;
		}
		else if(requestData[readOffset]==(byte)0xff)
		{
			readOffset++;
			if(dataLength<readOffset+4) throwOutOfRange();
			// An 0xFF prefix is followed by a four-byte little-endian length; a value that reads
			// as negative reaches the len<0 branch and is rejected.
			len=readInt();
		}
		else
		{
			len=0xff & requestData[readOffset++];
		}

		if(len>0)
		{
			if(dataLength<readOffset+len) throwOutOfRange();

			// len counts bytes, two per character, low byte first: len 5 gives two characters, and
			// the odd byte is still skipped when readOffset advances by 5.
			int srcLength= len/2;
			// A length of 1 yields no characters, so null is returned.
			if(srcLength>0)
			{
				char[] tmp=new char[(srcLength+2)];
				for(int j=0;j<srcLength;j++)
				{
					tmp[j]= (char) (	(0xff & requestData[readOffset+j*2])
								| (0xff & requestData[readOffset+j*2+1])<<8
							);
				}

				StringBuilder sb = new StringBuilder();
				sb.append(tmp, 0, (srcLength));
				ret=sb.toString();
			}
			readOffset+=len;
		}
		else if(len<0)
		{
			throwOutOfRange();
		}
		return ret;
	}

	public void ensureReadable(int fieldLength)
	{
		// dataLength 10 with readOffset 8 rejects a four-byte read.
		if(dataLength<readOffset+fieldLength)
		{
			throwOutOfRange();
		}
	}

	private void throwOutOfRange()
	{
		try
		{
			throw new Exception("InputStream read out of range");
		}
		catch(Exception e)
		{
			throw sneakyThrow(e);
		}
	}

	// checked Exception을 선언 없이 호출자에게 그대로 전달한다.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		// T is inferred as RuntimeException, so callers need no throws clause, while the original
		// checked Throwable is thrown unchanged at run time.
		throw (T) t;
	}

	public void setOutputStream(ServletOutputStream out)
	{
		outputStream = out;
		writeOffset=5;
	}

	public void sendPacket(boolean error) throws IOException
	{
		// Bytes written after the five header bytes: writeOffset 13 after one writeLong gives 8.
		int DataLength=writeOffset-5;
		if(error==true)
			buffer[0]=1;
		else
			buffer[0]=0;	//flag

		// The flag and length fill positions 0 to 4, then the offset is reset for the next packet.
		writeOffset=1;
		writeInt(DataLength);
		outputStream.write(buffer,0,(5+DataLength));
		writeOffset=5;

		if(error==true)
			outputStream.flush();
	}

	public void endClient() throws IOException
	{
		buffer[0]=0;
		writeOffset=1;
		// Flag 0 with length 0 is the end marker packet.
		writeInt(0);
		outputStream.write(buffer,0,5);
		outputStream.flush();
	}

	public void closeOutput() throws IOException
	{
		outputStream.close();
	}

	public void writeError(String s) throws IOException
	{
		// Pending data is discarded so the error packet carries only the message; raw mode adds no
		// length prefix.
		writeOffset=5;
		if(s==null) s="null";
		writeString(s+' ',true);
		sendPacket(true);
	}

	public void reallocBuf(int newLen)
	{
		// Adds 512 spare bytes to the needed size and copies only the valid bytes before
		// writeOffset.
		newLen+=512;
		byte[] tmp=new byte[newLen+3];
		System.arraycopy(buffer,0,tmp,0,writeOffset);
		bufferSize=newLen;
		buffer=tmp;
	}

	public void checkBuf(int newLen)
	{
		int allocCheckSize=(writeOffset+newLen);
		if(bufferSize>allocCheckSize)
		{
			return;
		}
		reallocBuf(allocCheckSize);
	}

	public void writeInt(int val)
	{
		checkBuf(4);
		buffer[writeOffset++] = (byte) val;
		for(int s=8;s<32;s+=8)
			buffer[writeOffset++] = (byte) (val >>> s);
	}

	public void writeLong(long val)
	{
		checkBuf(8);
		buffer[writeOffset++] = (byte) val;
		// Little-endian over eight bytes, lowest first.
		for(int s=8;s<64;s+=8)
			buffer[writeOffset++] = (byte) (val >>> s);
	}

	public void writeString(String val,boolean raw)
	{
		if(val==null || val.length()<1)
		{
			checkBuf(1);
			buffer[writeOffset++] = 0;
		}
		else
		{
			int size=val.length();

			// The prefix counts bytes: 200 characters give 400, written as FF then 400 as an int,
			// while 100 characters give the single byte C8.
			int outSize=size*2;

			if(raw == false)
			{
				checkBuf(1);
				if(outSize>=0xff)
				{
					buffer[writeOffset++] = (byte)0xff;
					writeInt(outSize);
				}
				else
				{
					buffer[writeOffset++] = (byte)outSize;
				}
			}

			checkBuf(outSize);
			// Each char is stored low byte then high byte, the order readString decodes.
			for (int k=0; k<size; k++)
			{
				char ch = val.charAt(k);
				buffer[writeOffset++] = (byte)(ch);
				buffer[writeOffset++] = (byte)(ch >>> 8);
			}
		}
	}

	// | flag(1Byte) | length(4Byte) | data |
	public void writeBytes(byte[] buff, int cur_pos, int read_len) throws IOException
	{
		// Builds and sends its own packet from position 0, so anything written to the buffer but
		// not yet sent is overwritten.
		buffer[0] = 0;
		writeOffset = 1;
		writeInt(read_len);
		checkBuf(read_len);

		System.arraycopy(buff,cur_pos,buffer,writeOffset,read_len);

		outputStream.write(buffer,0,(5+read_len));
		outputStream.flush();

		writeOffset = 5;
	}

	// File Handle functions ...
	public void sendFileInfo() throws IOException
	{
		String relPath = readString();

		// One leading '/' is dropped so the path stays relative when appended to rootDir.
		if(relPath.charAt(0) == '/')
		{
			relPath = relPath.substring(1);
		}

		String sPath = resolvePath(relPath.replace('/',pathSeparator.charAt(0)));
		File f = new File(sPath);
		long response_date = 0;
		if(f.exists())
		{
			// lastModified gives milliseconds, or 0 if the time cannot be read; scaled by 10000,
			// 1500 becomes 15000000. A missing file also yields 0.
			response_date = f.lastModified()*10000;
		}
		this.writeLong(response_date);
		sendPacket(false);
	}

	public void sendFileList() throws IOException
	{
		// The count is echoed, then one eight-byte time per path in request order, all in one
		// packet: 2 paths give 20 data bytes.
		int len = readInt();

		this.writeInt(len);

		for(int i=0; i<len; i++)
		{
			String relPath = readString();

			if (relPath.charAt(0) == '/')
			{
				relPath = relPath.substring(1);
			}

			String sPath = resolvePath(relPath.replace('/',pathSeparator.charAt(0)));

			File f = new File(sPath);

			long response_date = 0;

			if(f.exists())
			{
				response_date = f.lastModified()*10000;
			}

			this.writeLong(response_date);
		}

		sendPacket(false);
	}

	public void sendFile() throws IOException
	{
		// Unlike the time lookups, this path keeps any leading '/' and its separators as received.
		String sPath = resolvePath(readString());

		File file = new File(sPath);
		if(!file.exists())
		{
                	writeError("File not found\n"+sPath);
                	return;
		}

		long remainBytes = file.length();  /* file length */
		int readed_len = 1024;
		int readed = 0;

		byte buf[] = new byte[readed_len + 1];
		BufferedInputStream bis = null;

		try
		{
			// A first packet carries the file length as an int; the content follows in packets of
			// at most 1024 bytes, each flushed on its own.
			this.writeInt((int) remainBytes);
			sendPacket(false);

			bis = new BufferedInputStream(new FileInputStream(file), readed_len);
			while ((readed = bis.read(buf, 0, readed_len)) != -1)
			{
				writeBytes(buf, 0, readed);
			}
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			// The file stream is closed whether the copy finishes or a write fails.
			if (bis != null)
			{
				bis.close();
			}
		}
	}

	private synchronized String resolvePath(String relPath)
	{
		String retStr;
		// rootDir and relPath are joined with no separator added.
		retStr = rootDir + relPath;
		Path base = Paths.get(String.valueOf(rootDir)).toAbsolutePath().normalize();
		Path target = Paths.get(retStr).toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements after normalization: with root /data,
		// ../etc/x becomes /etc/x and is rejected, and /database would not count as inside /data.
		if(!target.startsWith(base))
		{
			throw sneakyThrow(new IOException("Invalid path: "+relPath));
		}
		// The joined string is returned, not the normalized path.
		return retStr;
	}
}
