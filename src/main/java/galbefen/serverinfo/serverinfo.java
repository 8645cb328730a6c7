/*
 * Answers a binary POST request with selected details of the HTTP connection. doPost first has
 * ReadRequest check the body header (bytes 5, 26, 1, a key byte, then a four-byte little-endian
 * flag mask); on failure an error packet is sent and the stream closed. GetServerInfo then picks
 * request values by flag bit. The Write methods pack those values into one growing buffer whose
 * first five bytes stay free for a packet header, which WriteClient fills in before sending.
 * EndClient finishes the reply with an empty packet, and the fields hold the state of a single
 * request and reply.
 */
package galbefen.serverinfo;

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

public class serverinfo
{
	/**
	 * Usable capacity; CheckBuf keeps writeOffset plus the pending length below it, and the array
	 * carries three spare bytes beyond it.
	 */
	private int bufferSize=1024;
	/**
	 * Next write position; positions 0 to 4 are reserved for the flag and data length of the
	 * packet being built.
	 */
	private int writeOffset=5;
	private byte[] buffer=new byte[bufferSize+3];

	ServletOutputStream outputStream;

	/**
	 * Next byte of requestData to decode, checked by CheckBufSize against dataLength, the count of
	 * bytes actually received.
	 */
	int readOffset=0;
	int dataLength=0;
	byte[] requestData=null;

	/**
	 * Request bytes 4 to 7; GetServerInfo tests bits 0x01 to 0x10.
	 */
	int flags=0;
	/**
	 * Request byte 3; when nonzero it is subtracted from the data bytes of each length-prefixed
	 * field, and it is echoed as the first data byte of the reply.
	 */
	byte subtractKey=0;

	public serverinfo()
	{
	}

	// Client로 부터 Receive 된 Request Data 를 분석하기 위해서 사용된다.
	public void Initial(int length,int Offset)
	{
		// length is an end index, not a count from Offset: ReadRequest passes the full body size
		// with Offset 4.
		dataLength=length;
		readOffset=Offset;
	}

	// Header : 5, 26, 1, subtractKey(1Byte), flags(4Byte)
	public void ReadRequest(HttpServletRequest req,int MinimumSize) throws IOException
	{
		ServletInputStream in = req.getInputStream();

		// getContentLength returns -1 when the length is unknown, which fails the check below for
		// any positive MinimumSize.
		int wholeLength=req.getContentLength();
		// request의 Body의 길이가 MinimumSize보다 작으면 Exception발생
		if(wholeLength<MinimumSize)
		{
			throw new IOException("Request getContentLength()="+wholeLength);
		}

		// 선언된 길이가 아니라 실제로 받은 만큼만 메모리를 잡는다.
		byte[] received=in.readNBytes(wholeLength);
		int readed_sum=received.length;
		// Padding to at least MinimumSize + 1 bytes keeps the fixed header indexes below in range
		// on a short body; the padding lies beyond dataLength, so later reads cannot reach it.
		requestData=Arrays.copyOf(received,Math.max(readed_sum,MinimumSize)+1);

		if (requestData[0] == 5 && requestData[1] == 26 && requestData[2] == 1)
		{
			subtractKey=requestData[3];
			// With only six bytes received, GetReadInt needs bytes 4 to 7 and throws out of range,
			// which the caller reports as a general Exception with a stack trace.
			Initial(readed_sum,4);

			flags = GetReadInt();
		}
		else
		{
			throw new IOException("Invalid serverinfo Parameter Format");
		}
	}

	public boolean ReadRequest(HttpServletRequest req,ServletOutputStream fOut) throws IOException
	{
		boolean bRet=false;

		try
		{
			// The stream is attached first so the error handlers below can send their packet.
			Initial(fOut);
			ReadRequest(req,6);
			bRet=true;
		}
		catch(IOException e)
		{
			WriteError("IOException From ReadRequest():\n"+e.getMessage());
		}
		catch(Exception e)
		{
			String eMsg = "Exception From ReadRequest():\n";
			CharArrayWriter cw = new CharArrayWriter();
			PrintWriter pw = new PrintWriter(cw);
			pw.println(eMsg);
			e.printStackTrace(pw);
			WriteError(cw.toString());
		}
		finally
		{
			// On any failure the error packet is flushed and the response closed here, and false
			// tells doPost to write nothing more.
			if(bRet==false)
			{
				fOut.flush();
				fOut.close();
				return false;
			}
		}
		return bRet;
	}

	// InputStream에서 Integer 데이터를 Read 합니다.
	public int GetReadInt()
	{
		int ret=0;
		CheckBufSize(4);
		// Little-endian: bytes 01 02 00 00 give 0x0201 = 513.
		ret = 0xff & requestData[readOffset++];
		for(int s=8;s<32;s+=8)
			ret |= (0xff & requestData[readOffset++]) << s;
		return ret;
	}

	public void CheckBufSize(int fieldLength)
	{
		// The field must end within dataLength: readOffset 6 with dataLength 8 rejects a four-byte
		// read.
		if(dataLength < readOffset + fieldLength)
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
		// T is inferred as RuntimeException at the call site, so no throws clause is needed, while
		// the original checked Throwable is thrown unchanged at run time.
		throw (T) t;
	}

	/*	Response Body
		+------+------+------+------+------+
		| Flag |        Data Length        |
		+------+------+------+------+------+
		| Data ....                        |
		+------+------+------+------+------+
		Flag				:0=Data/End, 1=Error
		Data Length			:Next data length
		Data				:subtractKey(1Byte), Number of Fields(4Byte), Field(s)

		Field Length <0xFF  -> [One Byte  Field Length][Field]
		Field Length >=0xFF -> [0xFF][Four Bytes Field Length][Field]
	*/

	public void Initial(ServletOutputStream out)
	{
		outputStream = out;
		writeOffset=5;
	}

	public void WriteClient(boolean error) throws IOException
	{
		// Bytes written after the header: writeOffset 14 gives a length of 9 and a 14-byte write.
		int DataLength=writeOffset-5;
		if(error==true)
			buffer[0]=1;
		else
			buffer[0]=0;	//flag

		// Moving writeOffset back writes the length over bytes 1 to 4; the reset after the write
		// starts the next packet empty.
		writeOffset=1;
		Write(DataLength);
		outputStream.write(buffer,0,(5+DataLength));
		writeOffset=5;
		if(error==true)
			outputStream.flush();
	}

	public void EndClient() throws IOException
	{
		// A zero flag with zero length marks the end of the reply.
		buffer[0]=0;
		writeOffset=1;
		Write(0);
		outputStream.write(buffer,0,5);
		outputStream.flush();
	}

	public void WriteError(String s) throws IOException
	{
		// Resetting the offset drops any data written so far, so the error packet holds only the
		// message.
		writeOffset=5;

		if(s==null) s="null";
		// Raw mode writes no length prefix and skips the key subtraction; the packet length tells
		// the reader where the text ends.
		Write(s+' ',true);
		WriteClient(true);
	}

	public void ReAllocBuf(int newLen)
	{
		// Grows to the needed size plus 512: writeOffset 1020 needing 10 gives 1030, so bufferSize
		// becomes 1542. Only bytes before writeOffset are copied, as nothing past it is valid yet.
		newLen+=512;
		byte[] tmp=new byte[newLen+3];

		System.arraycopy(buffer,0,tmp,0,writeOffset);

		bufferSize=newLen;
		buffer=tmp;
	}

	public void CheckBuf(int newLen)
	{
		int allocCheckSize=(writeOffset+newLen);
		// Growth also happens when the needed size equals bufferSize exactly.
		if(bufferSize>allocCheckSize)
			return;

		ReAllocBuf(allocCheckSize);
	}

	public void Write(byte val)
	{
		CheckBuf(1);
		buffer[writeOffset++]=val;
	}

	public void Write(int val)
	{
		CheckBuf(4);
		buffer[writeOffset++]= (byte) val;
		for(int s=8;s<32;s+=8)
			buffer[writeOffset++]= (byte) (val >>> s);
	}

	public void Write(String val,boolean raw)
	{
		if(val==null || val.length()<1)
		{
			Write((byte) 0);
		}
		else
		{
			int i,size;
			byte[] tmp=null;

			// getBytes uses the platform default charset, so the field length counts encoded
			// bytes, not characters.
			tmp=val.getBytes();

			size=tmp.length;

			if(raw == false)	// raw가 false일 때만 길이를 앞에 기록한다.
			{
				// Lengths of 255 and above are escaped: 300 is written as FF 2C 01 00 00, while 10
				// is the single byte 0A.
				if(size>=0xff)
				{
					Write((byte)0xff);
					Write(size);
				}
				else
				{
					Write((byte)size);
				}
			}

			CheckBuf(size);

			if(raw == false && subtractKey != 0)	// 각 byte에서 subtractKey를 뺀다.
			{
				// Subtraction wraps within a byte: with key 3, 0x41 becomes 0x3E and 0x01 becomes
				// 0xFE; the length prefix is left as is.
				for(i=0;i<size;i++)
					tmp[i]-=subtractKey;
			}

			System.arraycopy(tmp,0,buffer,writeOffset,size);
			writeOffset+=size;
		}
	}

	public void Write(Vector vec)
	{
		int size;

		size=vec.size();

		// The count is written even when zero, so an empty vector yields just four zero bytes.
		Write(size);	// fields 갯수

		if(size > 0)
		{
			String key = null;

			for(Enumeration e=vec.elements(); e.hasMoreElements();)
			{
				key = (String)e.nextElement();
				// A null element, such as getRemoteUser with no authenticated user, is written as
				// the single length byte 0.
				Write(key,false);
			}

			vec.removeAllElements();
		}
	}

	public void GetServerInfo(HttpServletRequest request) throws ServletException, IOException
	{
		Vector vec = new Vector();

		// Fields follow bit order, not request order: flags 0x09 yields the remote address and
		// then the server name, with count 2.
		if((flags&0x01)!=0) vec.addElement(request.getRemoteAddr());
		if((flags&0x02)!=0) vec.addElement(request.getRemoteHost());
		if((flags&0x04)!=0) vec.addElement(request.getRemoteUser());
		if((flags&0x08)!=0) vec.addElement(request.getServerName());
		if((flags&0x10)!=0) vec.addElement(Integer.toString(request.getServerPort()));

		Write(subtractKey);
		Write(vec);
		WriteClient(false);
	}

	public void doPost(HttpServletRequest request,HttpServletResponse response) throws IOException
	{
		// On false the response stream has already been closed by ReadRequest.
		if(ReadRequest(request,response.getOutputStream())==false)		// Error 이면 return
			return;

		try
		{
			GetServerInfo(request);
		}
		catch(ServletException e)
		{
			WriteError("ServletException:\n"+e.getMessage());
		}
		catch(IOException e)
		{
			WriteError("IOException:\n"+e.getMessage());
		}
		catch(Exception e)
		{
			String eMsg = "Exception:\n";
			CharArrayWriter cw = new CharArrayWriter();
			PrintWriter pw = new PrintWriter(cw);
			pw.println(eMsg);
			e.printStackTrace(pw);
			WriteError(cw.toString());
		}
		finally
		{
			// Runs after both success and error, so every reply past a valid header ends with the
			// terminator packet.
			EndClient();
		}
	}

	public void getStatus(HttpServletRequest request,HttpServletResponse response) throws IOException
	{
		// Writes a fixed HTML page and uses none of the request or buffer state.
		PrintWriter out = response.getWriter();
	
		out.println("<html>");
		out.println("<head>");
		out.println("<title>serverinfo Status</title>");
		out.println("</head>");
		out.println("<body bgcolor=\"white\" text=\"black\" link=\"blue\" vlink=\"purple\" alink=\"red\" align=\"center\" td=\"width=150; height=40\">");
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
