package galbefen.uploadfile;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ◆galbefen.uploadfile.HttpUploadFileMng<p>
 */

public class HttpUploadFileMng implements Runnable{
	private long lifetimeMillis;		//	시간 설정(default : 없음)
	private Hashtable entries;			//	Hashtable객체를 이용하여 데이터 처리
	private Hashtable aliases;			// 	Hashtable객체를 이용하여 alias 처리
	private int sequence=99;			//	고유 ID : Read 값과 write 값 연동성을 유지하기 위한 key
	private int decodeMode=0;			//	0=바꾸지않음, 1=iso-8859-1 -> charsetname, 2=charsetname -> iso-8859-1
	private int encodeMode=0;			//	0=바꾸지않음, 1=iso-8859-1 -> charsetname, 2=charsetname -> iso-8859-1
	private String	charsetName="KSC5601";		//	encodeMode와 decodeMode가 0면 의미없음
	private	int		bufferCapacity=1024;		//	Byte 크기의 Buffer 크기 선언(기본크기는 1024문자크기)
	private	int		writePos=5;					//	쓰기 연산시 기본버퍼의 마지막 포지션
	private	byte[]	buffer=new byte[bufferCapacity+1];	//	Global쓰기 버퍼
	private	int		readPos=5;					//	읽기 연산시 마지막 포지션
	private int		contentLimit=0;				//	읽기 연산시 버퍼의 Limit
	private static final byte[] daysInMonth = { 31,28,31,30,31,30,31,31,30,31,30,31 };
	
	/**
	 * ◆galbefen.uploadfile.HttpUploadFileMng.HttpUploadFileMng()<p>
	 * <pre>
	 * 	※ 기능 : 핫트테이블 객체화
	 * 	※ 사용법 : 객체화 할때 사용(new HttpUploadFileMng())
	 * </pre>
	 */
	public HttpUploadFileMng(){
		entries = new Hashtable();
		aliases = new Hashtable();
	}
	
	
	/**
	 * ◆galbefen.uploadfile.HttpUploadFileMng.HttpUploadFileMng(int lifetimeSeconds)<p>
	 * <pre>
	 * 	※ 기능 : 핫트테이블 객체화와 쓰레드 기동을 위한 시간 설정
	 * 	※ 사용법 : 객체화 할때 사용(new HttpUploadFileMng(int 초))
	 * 	※ 설명 : 지정된 초단위시간으로 객체를 쓰레드로 실행시켜 주기적인 처리를 용이하게함
	 * </pre>
	 * <p>
	 * @param	lifetimeSeconds	파라메타	: 초단위 시간
	 */
	public HttpUploadFileMng(int lifetimeSeconds){
		this();
		lifetimeMillis = (lifetimeSeconds * 1000);
		
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * ◆galbefen.uploadfile.HttpUploadFileMng.addAlias()<p>
	 * <pre>
	 * 	※ 기능 : Alias를 테이블에 삽입
	 * 	※ 사용법 : 값을 넣을때 사용(addAlias(Alias명,키값,주요패스,추가패스))
	 * 	※ 매개변수 : Alias명, 키값, 주요패스, 추가패스(패스중에 DATE로 시작되면 날짜로 folder 생성)
	 * </pre>
	 * @see galbefen.uploadfile.HttpUploadFileMng
	 */
	public void addAlias(String aliasName,String key,String path,String mode){
		UploadAlias alias = new UploadAlias(path,key,mode);
		aliases.put(aliasName,alias);
	}
	
	/**
	 * ◆galbefen.uploadfile.HttpUploadFileMng.getAlias()<p>
	 * <pre>
	 * 	※ 기능 : Alias값을 취함
	 * 	※ 사용법 : 값을 취할때 사용(getAlias(Alias명))
	 * </pre>
	 * <p>
	 * @param	aliasName		(String)	:  찾을 Alias명
	 * @return {@link galbefen.uploadfile.UploadAlias}	alias객체를 Return : galbefen.uploadfile.UploadAlias
	 */
	public UploadAlias getAlias(String aliasName){
		return (UploadAlias)(aliases.get(aliasName));
	}
	
	/**
	 * ◆galbefen.uploadfile.HttpUploadFileMng.UseEncoding()<p>
	 * <pre>
	 * 	※ 기능 : 전송데이터를 읽고/쓸시 변환
	 * 	※ 사용법 : UseEncoding(int decodeMode,int encodeMode,Charset명)
	 * 	※ 설명 : 	디코드모드 : 0 or 1 or 2, 인코드모드 : 0 or 1 or 2
	 * 			0:변환안함, 1:ISO-8859-1 > Charset변환, 2: Charset > ISO-8859-1변환
	 * 			Charset : KSC5601, UTF-8 등등
	 * </pre>
	 * <p>
	 * @param	dmode	(int)			읽을시 변환 : 0 or 1 or 2
	 * @param	emode	(int)			쓸시 변환 : 0 or 1 or 2
	 * @param	csName	(String)		변환시킬 캐릭터셋 이름 : ex)&quot;KSC5601&quot;
	 * @return 		없음
	 * @see		java.nio.charset.Charset#Charset
	 */
	public void UseEncoding(int dmode,int emode,String csName){
		decodeMode=dmode;
		encodeMode=emode;
		charsetName=csName;
	}
	
	/**
	 * ◆galbefen.uploadfile.HttpUploadFileMng.run()<p>
	 * <pre>
	 * 	※ 기능 : 쓰레드 기동
	 * 	※ 설명 : HttpUploadFileMng객체 실행시 같이 실행
	 * 			업로드 되고 제한시간을 검색하여 초과된 파일 해제
	 * </pre>
	 */
	public void run(){
		long currTime = 0;
		while (true){
			try{
				Thread.sleep(lifetimeMillis);
			}
			catch (InterruptedException ie){
			}
			
			currTime = System.currentTimeMillis();
			
			Vector toDelete = new Vector();
			UploadEntry entry = null;
			String key;
			
			for (Enumeration e = entries.keys(); e.hasMoreElements();){
				key = (String)e.nextElement();
				entry = (UploadEntry)entries.get(key);
				// 요청이 그 사이에 꺼내 간 항목은 건너뛴다
				if (entry != null && (currTime - entry.uploadTime) > lifetimeMillis){
					toDelete.addElement(key);
					
					File f = new File(entry.localPath);
					f.delete();
				}
			}
			
			if (toDelete.size() > 0){
				for (Enumeration e = toDelete.elements(); e.hasMoreElements(); ){
					key = (String)e.nextElement();
					entries.remove(key);
				}
				toDelete.removeAllElements();
			}
		}
	}
	
	/**
	 * ◆galbefen.uploadfile.HttpUploadFileMng.release()<p>
	 * <pre>
	 * 	※ 기능 : 파일 해제
	 * 	※ 설명 : HttpUploadFileMng객체 해제시 업로드중인 파일 모두 해제
	 * </pre>
	 */
	public synchronized void release(){
		if (entries.size() > 0){
			UploadEntry entry=null;
			String key;
		
			for (Enumeration e = entries.keys(); e.hasMoreElements();){
				key = (String)e.nextElement();
				entry = (UploadEntry)entries.get(key);
				
				File f = new File(entry.localPath);
				f.delete();
			}
			entries.clear();
		}
	}
	
	private synchronized void putEntry(String key,UploadEntry entry){
		entries.put(key,entry);
	}
	
	private synchronized UploadEntry removeEntry(String key){
		UploadEntry entry=null;
		if (entries.size() > 0){
			entry = (UploadEntry)entries.get(key);
			if (entry != null){
				entries.remove(key);
			}
		}
		return entry;
	}
	
	private synchronized int nextSequence(){
		sequence++;
		if (sequence > 2000000000) sequence=100;
		return sequence;
	}
	
	/**
	 * ◆galbefen.uploadfile.HttpUploadFileMng.UploadFile()<p>
	 * <pre>
	 * 	※ 기능 : File Upload
	 * 	※ 사용 : UploadFile() : Request,Response
	 * 	※ 변수 : bufLength(최대길이),buffer(Request-Stream Buffer),
	 * 			arg1(opcode: 0=단일전송,1=지속연결:처음,2:연속,3=마지막),
	 * 			arg2(1=유니크 이름으로 받은 후 원래 이름으로 교체)
	 * 			입력(PrmID),Alias,Security-key,Relative+FileName,input-length
	 * 			출력(SeqOutputID),LocalFileName,RemoteFileName 
	 * 	※ 요청마다 같은 읽기/쓰기 버퍼와 위치를 쓰므로 한 번에 하나씩 처리한다
	 * </pre>
	 * @param request	HttpServletRequest
	 * @param response	HttpServletResponse
	 * @see galbefen.uploadfile.HttpUploadFileMng
	 */
	public synchronized void UploadFile(HttpServletRequest request,HttpServletResponse response) throws IOException {
		ServletOutputStream out = response.getOutputStream();
	    try{
			ServletInputStream ins = request.getInputStream();
			UploadEntry entry = null;
			int clength = request.getContentLength(); 

			if (clength < 13){
				SendErrorMsg("Error:\ngetContentLength=" + clength,response);
				return;
			}
			// 선언된 길이가 아니라 실제로 받은 만큼만 잡는다
			byte[] received = ins.readNBytes(clength);
			int pos = received.length;
			byte[] buffer = Arrays.copyOf(received,Math.max(pos,13)+1);
			if( (buffer[0]!=5) || (buffer[1]!=26) || (buffer[2]!=1) ){
				SendErrorMsg("Error:\nInvalid UploadFile Format",response);
				return;
			}
			
			int opcode = buffer[3];
			byte rename = buffer[4];
		
			setReadLimit(pos,5);
			int id = readInt(buffer);
			String aliasName = readString(buffer);
			String security = readString(buffer);
			String headPath = readString(buffer);
			int dataLength = readInt(buffer);
			if ((readPos+dataLength) > pos){
				SendErrorMsg("Error:\nCouldn't read definitions",response);
				return;
			}
			String targetPath = null;
			String seqKey = null;
			String fileName = null;
			String localPath = null;
			
			boolean opened = true;
			if ((opcode==0) || (opcode==1)){
				//	headPath 상대경로
				if (headPath==null || headPath.length()< 2){
					SendErrorMsg("Error:\nCannot InPutFile string:"+headPath,response);
					return;
				}
				// 상위 폴더로 벗어나는 경로는 거부
				for (String part : headPath.split("[/\\\\]")){
					if (part.equals("..")){
						SendErrorMsg("Error:\nCannot InPutFile string:"+headPath,response);
						return;
					}
				}
				
				UploadAlias alias = getAlias(aliasName);
				if (alias==null){
					SendErrorMsg("Error:\nCannot find alias:"+aliasName,response);
					return;
				}
				if( (alias.key!=null) && (alias.key.length()>0) ){
					boolean ok = false;
					if ( (security!=null) && (security.length()>0) && (alias.key.compareTo(security)==0) ) ok=true;
					if( !ok ){
						SendErrorMsg("Error:\nSecurity key is dismatch",response);
						return;
					}
				}
				if( (alias.path==null) || (alias.path.length()<1) ){
					SendErrorMsg("Error:\nCannot define path",response);
					return;
				}
				
				fileName = resolvePath(alias.path,headPath,(rename==1)?UploadAlias.MODE_CONTINUE:alias.mode);
				localPath = joinPath(alias.path,fileName);
				targetPath = joinPath( alias.path,headPath );
				opened=false;
			}
			
			FileOutputStream outs = null;
			if (opcode != 0){
				if (opcode==1) id = nextSequence();
				seqKey = Integer.toString(id,16);
				if (opcode != 1){
					entry = removeEntry(seqKey);
					if (entry==null){
						SendErrorMsg("Error:\nTimed-out connection",response);
						return;
					}
					// 이어 보내는 요청도 첫 요청과 같은 보안키를 보내야 한다
					if (!Objects.equals(entry.securityKey,security)){
						putEntry(seqKey,entry);
						SendErrorMsg("Error:\nSecurity key is dismatch",response);
						return;
					}
					localPath = entry.localPath;
					fileName = entry.fileName;
					targetPath = entry.targetPath;
				}
			}
			
			outs = new FileOutputStream(localPath, opened);
			try{
				outs.write(buffer,readPos,dataLength);
			}finally{
				outs.close();
			}
			
			if (opcode==2) entry.uploadTime = System.currentTimeMillis();
			if (opcode==1){
				entry = new UploadEntry();
				entry.securityKey = security;
				entry.uploadTime = System.currentTimeMillis();
				entry.localPath = localPath;
				entry.fileName = fileName;
				entry.targetPath = targetPath;
			}
		
			resetWritePos();
			writeInt(id);
			if( (opcode==1) || (opcode==2) ){
				fileName = null;
				localPath = null;
			}
			if( (opcode==1) || (opcode==2) ){
				putEntry(seqKey,entry);
			}
			else if( (rename==1) ){
				if (renameFile(localPath,targetPath)) localPath = targetPath;
			}
			writeString(fileName,false);
			writeString(localPath,false);
			
			writeResponse(out,false);
	    }catch ( IOException e){
	    	SendErrorMsg("IOException From UploadFile():"+e.getMessage(),response);
	    	return;
		}catch (java.lang.Exception e){
	    	String msg = "Exception From elsjdbc.GetInPutString():";
		    CharArrayWriter msgs = new CharArrayWriter();
		    PrintWriter pw = new PrintWriter(msgs);
		    pw.println(msg);
		    e.printStackTrace(pw);
			SendErrorMsg(msgs.toString(),response);
			return;
	    }finally {
	    	out.flush();
	       	out.close();
	    }
	}
	
	/**
	 * ◆galbefen.uploadfile.HttpUploadFileMng.SendErrorMsg()<p>
	 * <pre>
	 * 	※ 기능 : Error시 메세지를 전송
	 * 	※ 사용법 : SendErrorMsg(에러메세지,response);
	 * </pre>
	 * <p>
	 * @param	msg		(String)	:	View에 보낼 에러메세지
	 * @param	response		(HttpServletResponse)	:	response객체 값
	 */
	public synchronized void SendErrorMsg(String msg,HttpServletResponse response) throws IOException {
		ServletOutputStream out = response.getOutputStream();
		writePos = 5;
		writeString(msg+' ',true);
		writeResponse(out,true);
	}
	
	
	private synchronized String resolvePath(String basePath,String relPath,byte mode) {
		if( (mode==UploadAlias.MODE_CONTINUE) )
			return uniqueName(basePath,relPath);
		else
			return resolveDatedPath(basePath,relPath,mode);
	}
	
	
	private synchronized String uniqueName(String basePath,String relPath) {
		long counter = 1;
		int p=0;
		String path = basePath+relPath;
		File file = new File(path);
		if( !file.exists() ) return relPath;
		String fileExt=null;
		String fileName=relPath;
		p = relPath.lastIndexOf(".");
		if (p > 0) {
			fileName = relPath.substring(0,p);
			fileExt = relPath.substring(p+1);
		}
		while( true ){
			path = basePath+fileName;
			path = path+"_";
			path = path+Long.toString(counter);
			if( fileExt!=null ) {
				path = path+".";
				path = path+fileExt;
			}
			file = new File(path);
			if( !file.exists() ) break;
			++counter;
		}
		path = fileName;
		path = path+"_";
		path = path+Long.toString(counter);
		if( fileExt!=null ) {
			path = path+".";
			path = path+fileExt;
		}
		return path;
	}
	
	
	private synchronized String resolveDatedPath(String basePath,String relPath,byte mode) {
		Calendar now = Calendar.getInstance();
		long counter = 1;
		int p=0;
		String date = datePrefix(now,mode);
		String day = NumToString(now.get(Calendar.DAY_OF_MONTH),2);
		
		String path = basePath + date;
		File folder = new File( path);
		if( !folder.exists() ) folder.mkdir();
		
		path = path + File.separator;
		String fileExt=null;
		String fileName=null;
		File file1 = new File( path + relPath);
		if( !file1.exists() ) return date+File.separator+relPath;
		
		p = relPath.lastIndexOf(".");
		if (p > 0) {
			fileName = relPath.substring(0,p);
			fileExt = relPath.substring(p+1);
		}
		else
			fileName = relPath;
		
		String relPath2=null;
		while( true ){
			relPath2 = path + fileName;
			relPath2 = relPath2 + day;
			relPath2 = relPath2 + "_";
			relPath2 = relPath2 + Long.toString(counter);
			if( fileExt!=null ) {
				relPath2 = relPath2 + ".";
				relPath2 = relPath2+fileExt;
			}
			File file2 = new File( relPath2);
			if( !file2.exists() ) break;
			++counter;
		}
		
		relPath2 = date+File.separator;
		relPath2 = relPath2+fileName;
		relPath2 = relPath2+day;
		relPath2 = relPath2+"_";
		relPath2 = relPath2+Long.toString(counter);
		if( fileExt!=null ) {
			relPath2 = relPath2+".";
			relPath2 = relPath2+fileExt;
		}
		return relPath2;
	}
	
	private String datePrefix(Calendar cal,byte mode){
		String date = null;
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH)+1;
		int day = cal.get(Calendar.DATE);
		if( mode == UploadAlias.MODE_DATE )
			date = GetDateString(year,month,day);
		else if( mode == UploadAlias.MODE_WEEK ){
			int startMonth = month;
			int startYear = year;
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)-1;
			if( dayOfWeek>0 ){
				day -= dayOfWeek;
				if( day<1 ){
					--startMonth;
					if( startMonth<1 ){
						--startYear;
						startMonth = 12;
					}
					day = getLastDay(startYear,startMonth)+day;
				}
			}
			date = GetDateString(startYear,startMonth,day);
		}
		else if( mode == UploadAlias.MODE_MONTH )
			date = GetDateString(year,month,1);

		return date;
	}
	
	
	// fileB:target file
	private synchronized boolean renameFile(String fileA,String fileB) {
		boolean ret=true;
		if( !fileB.equals(fileA) ) {
			try {
				File fa = new File( fileA);
				File fb = new File( fileB);
				if( fb.exists() ) fb.delete();
				ret = fa.renameTo(fb) ;
			}
			catch( Exception e ){
				ret = false;
			}
		}
		return ret;	
	}
	private String joinPath(String p1,String p2){
		return p1+p2;
	}
	
	private void resetWritePos(){
		writePos = 5;
	}
	
	private void growBuffer(int length){
		byte[] oldbuf = new byte[writePos+1];
		System.arraycopy(buffer,0,oldbuf,0,writePos);

		int newCapacity = length+512;
		buffer = new byte[newCapacity];
		bufferCapacity = newCapacity;
		System.arraycopy(oldbuf,0,buffer,0,writePos);
	}
	
	private void ensureSpace(int length){
		int needed = writePos+length;
		if (bufferCapacity > needed) return;
		growBuffer(needed);
	}
	
	private void writeByte(byte val){
		ensureSpace(1);
		buffer[writePos++] = val;
	}
	
	private void writeInt(int val){
		ensureSpace(4);
		buffer[writePos++] = ((byte)val);
		for (int i=8; i < 32; i+=8){
			buffer[writePos++] = ((byte)(val >>> i));
		}
	}
	
	private void writeString(String str,boolean raw){
	
		if (str == null) {
			writeByte((byte)0);
			return;
		}
		byte[] buf=null;
		if(encodeMode!=0){
			try{
				if(encodeMode==1)
					buf=str.getBytes(charsetName);
				else if(encodeMode==2)
					buf=(new String( str.getBytes("8859_1"),charsetName) ).getBytes();
				else
					buf=str.getBytes();
			}catch (UnsupportedEncodingException e){
			}
		}
		else buf=str.getBytes();
		
		int bufLength = buf.length;
		if (!raw){
			if (bufLength >= 255){
				writeByte((byte)255);
				writeInt(bufLength);
			}
			else	writeByte((byte)bufLength );
		}
		ensureSpace(bufLength);
		System.arraycopy(buf,0,buffer,writePos,bufLength);
		writePos += bufLength;
	}
	
	private void writeResponse(ServletOutputStream out,boolean isErr) throws IOException {
	
		int bufLength = writePos-5;
		if( isErr ) buffer[0] = 1;
		else buffer[0] = 0;
		
		writePos = 1;
		writeInt(bufLength);
		out.write(buffer,0,bufLength+5);
		writePos = 5;
	}
	
	private void setReadLimit(int requestSize,int pos){
		contentLimit = requestSize;
		readPos = pos;
	}
	
	private int readInt(byte[] buffer) throws Exception {
		if (contentLimit < readPos+4){
			throwReadOutOfRange();
		}
		int i = (buffer[readPos++] & 0xff); 
		for (int hit = 8; hit < 32; hit+=8){
			i |= ((buffer[readPos++] & 0xff) << hit);
		}
		return i;
	}
	
	private String readString(byte[] buffer) throws Exception {
	
		if (contentLimit < readPos+1){
			throwReadOutOfRange();
		}
		String str = null;
		int bufLength = 0;
		if (buffer[readPos] == 0){
			++readPos;
		}
		else if (buffer[readPos] == -1){
			++readPos;
			if (contentLimit < readPos+4){
				throwReadOutOfRange();
			}
			bufLength = readInt(buffer);
		}
		else{
			bufLength = (buffer[readPos++] & 0xff);
		}
		if (bufLength == 0) return null;
		if (bufLength > 0){
			if (contentLimit < readPos+bufLength){
				throwReadOutOfRange();
			}
			str = new String(buffer,readPos,bufLength);
			readPos += bufLength;
		}
		else if (bufLength < 0) throwReadOutOfRange();
			
		return GetEncodingString(str);
	}

	/**
	 * ◆galbefen.uploadfile.HttpUploadFileMng.GetEncodingString()<p>
	 * <pre>
	 * 	※ 기능 : String에 Charset을 현재 사용중인 모드로 변환
	 * 	※ 사용 : GetEncodingString(string)
	 * </pre>
	 * @param	str		(String)		:	변환시킬 스트링
	 * @return 		String : 변환된 String값
	 */
	public String GetEncodingString(String str){
		if (str == null) return null;
		if(decodeMode!=0){
			try{
				if(decodeMode==1) return new String( str.getBytes("8859_1"), charsetName);
				else if(decodeMode==2) return new String( str.getBytes(charsetName), "8859_1");
			}catch (UnsupportedEncodingException e){
			}
		}
		return str;
	}
	
	private void throwReadOutOfRange() throws Exception {
		throw new Exception("InputStream read out of range");
	}
	
	public int getLastDay(int year, int month){
		int day = daysInMonth[month - 1];
		if (month == 2) {
			if (((year % 4) == 0)){
				if (((year % 100) !=0)||((year % 400)==0) ){
					day = 29;
				}
			}
		}
		return day;
	}
	
	// year,month,day -> "YYYYMMDD"
	public String GetDateString(int year, int month, int day ){
		String tempString = "";
	    tempString = tempString + year;
		tempString = tempString + NumToString(month,2);
		tempString = tempString + NumToString(day,2);
		return tempString;
	}
	
	// int-->string : fillChar=0
	public String NumToString(int i,int maxLength){
		String tempString = new String() ;
		int unit=10;
		for (int k=1;k<maxLength;k++){
			if( unit>i ) tempString = tempString + "0";
			unit*=10;
		}
		return tempString + i;
	}
	
}
