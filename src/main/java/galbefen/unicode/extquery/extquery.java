package galbefen.unicode.extquery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

///////////////////////////////////////////////////////////////////////////////
//
//				extquery.java
//
// 任意の構造のレコードセットを取得したい場合に使用されることを想定しています。
// リクエストで受信したテーブルを解析し、レコードをレスポンスとして送信します。

public class extquery {

	private String encoding;
	private boolean useEncoding = false;

	// 送信関係フィールド............................................
	private int dataCapacity = 1024;//キャパシティ
	private int writePos = 5;
	private byte outBuffer[] = new byte[dataCapacity + 1];
	private int rowIndex = 0;//送信行番号INDEX
	private int fieldCount = 0;//送信フィールドカウンター
	private boolean headerSent = false;

	// 受信関係フィールド............................................
	// シリアライズテーブルへのアクセス（パラメータ）フィールド群
	private int paramLength = 5;//データ領域16進数の長さ
	private int paramReadPos = 5;//データ領域現在読み込み位置
	private int paramCapacity = 512;//キャパシティ
	private byte paramBuffer[] = new byte[paramCapacity + 1];
	private byte paramCount = 0;

	// シリアライズテーブルへのアクセス（データ）フィールド群
	private int rowCount = 0;//データ領域行カウント
	private int columnCount = 0;//データ領域列カウント
	private int bytesRead = 0;//データ領域実際の長さ
	private int readPos = 0;//データ領域現在読み込み位置
	private boolean readOk = false;
	private byte cipherKey = 0;//暗号化キー
	private boolean secure=false;//暗号化するか

	private Row[] rows;
	private boolean hasColumnNames = false;

	public String m_stColNames[] = null;

	// ............................................................
	//
	//		パブリックメソッド
	//
	// ............................................................


	// エンコード指定
	public void UseEncoding(String stEncoding) {
		useEncoding = true;
		encoding = stEncoding;
	}

	//静的データーの暗号化
	public void SetSecure(HttpServletResponse resp) throws IOException {
		secure=true;
		SendSecureHead(resp);
	}

	//エラーメッセージ送信
	public void SendErrorMsg(String instr,HttpServletResponse resp) throws IOException {
		ServletOutputStream out;
		writePos = 5;
		writeString(instr + ' ',true);
		out = resp.getOutputStream();
		sendPacket(out,true);
		cipherKey=0;
	}

	/**
	 * Put a String field into the current outgoing record.
	 * @param value the String you want to place in the outgoing record.
	 */
	public void AddField(String value) {
		if (fieldCount == 0) {
			writePos = 9;	// ensure the first 4 bytes for fieldCount
		}
		if (value == null)
			writeByte((byte)0);
		else
			writeString(value);
		fieldCount++;
	}
	/**
	 * Sends the current outgoing result set response to the client.
	 */
	public void SendField(HttpServletResponse resp) throws IOException {
		ServletOutputStream out;
		int pos = writePos;

		writePos = 5;
		writeInt(fieldCount);
		writePos = pos;
		out = resp.getOutputStream();
		sendPacket(out,false);
	}

	//暗号化キーを生成しヘッダを送信
	public void SendSecureHead(HttpServletResponse resp) throws IOException {
		cipherKey = (byte)new SecureRandom().nextInt(224);
		cipherKey += 0x20;

		outBuffer[0] = 3;
		outBuffer[1] = cipherKey;
		outBuffer[2] = outBuffer[3] = outBuffer[4] = 0;
		resp.getOutputStream().write(outBuffer,0,5);
		writePos = 5;
	}

	/**
	 * Sends the current outgoing record to the client.
	 * This method can be called as many times as you like per script.
	 */
	public void SendData(HttpServletResponse resp) throws IOException {
		ServletOutputStream out;
		out = resp.getOutputStream();
		if (! headerSent) {
			sendHeader(out);
		}
		sendPacket(out,false);
		paramReadPos = 5;	// prepare to read next row s parm types
		rowIndex++;
	}

	//結果取得終了信号(0の空のフィールドを送信)
	public void EndData(HttpServletResponse resp) throws IOException {
		sendEnd(resp.getOutputStream());
	}
	//結果取得全終了
	public void End(HttpServletResponse resp) throws IOException {
		ServletOutputStream out;
		out=resp.getOutputStream();
		out.flush();
		out.close();
		secure=false;
		cipherKey=0;
	}

	/**
	 * Call in a loop to put data into the outgoing record.
	 * The parameter types added for the first record are transmitted as a
	 * header by the first SendData(); the types of later records are checked
	 * against that header.
	 * Calling AddData() more times than AddField() is an error.
	 * @param value the string you want to place at the current spot in the
	 *			current outgoing parameter table.
	 */
	public void AddData(String value) {
		addParamType((byte)1);

		if (value == null)
			writeByte((byte)0);
		else
			writeString(value);
	}
	/**
	 * Install an Datatype.TINYINT into the current outgoing parameter table.
	 * For full explanation of use, see AddData(String value).
	 * @param value the byte you want to place at the current spot in the
	 *			current outgoing parameter table.
	 */
	public void AddData(byte value) {
		addParamType((byte)2);

		writeByte((byte)1);		// data length
		writeByte(value);
	}
	/**
	 * Install an Datatype.BIT into the current outgoing parameter table.
	 * For full explanation of use, see AddData(String value).
	 * @param value the boolean you want to place at the current spot in the
	 *			current outgoing parameter table.
	 */
	public void AddData(boolean value) {
		addParamType((byte)3);

		writeByte((byte)1);		// data length
		if (value)
			writeByte((byte)1);
		else
			writeByte((byte)0);
	}
	/**
	 * Install an Datatype.SMALLINT into the current outgoing parameter table.
	 * For full explanation of use, see AddData(String value).
	 * @param value the short you want to place at the current spot in the
	 *			current outgoing parameter table.
	 */
	public void AddData(short value) {
		addParamType((byte)4);

		writeByte((byte)2);		// data length
		writeShort(value);
	}
	/**
	 * Install an Datatype.INTEGER into the current outgoing parameter table.
	 * For full explanation of use, see AddData(String value).
	 * @param value the value you want to place at the current spot in the
	 *			current outgoing parameter table (sent as a 4-byte int).
	 */
	public void AddData(long value) {
		addParamType((byte)5);

		writeByte((byte)4);		// data length
		writeInt((int)value);
	}
	/**
	 * Install an Datatype.DOUBLE into the current outgoing parameter table.
	 * For full explanation of use, see AddData(String value).
	 * @param value the double float you want to place at the current spot in the
	 *			current outgoing parameter table.
	 */
	public void AddData(double value) {
		addParamType((byte)6);

		writeByte((byte)8);		// data length
		writeDouble(value);
	}
	/**
	 * Install an Datatype.FLOAT into the current outgoing parameter table.
	 * For full explanation of use, see AddData(String value).
	 * @param value the float you want to place at the current spot in the
	 *			current outgoing parameter table.
	 */
	public void AddData(float value) {
		addParamType((byte)7);

		writeByte((byte)4);		// data length
		writeFloat(value);
	}
	/**
	 * Install an Datatype.DATE into the current outgoing parameter table.
	 * For full explanation of use, see AddData(String value).
	 * @param value the date you want to place at the current spot in the
	 *			current outgoing parameter table.
	 */
	public void AddData(Date value) {
		String stTemp;
		String year,month,day;

		addParamType((byte)9);

		if (value == null) {
			writeByte((byte)0);
			return;
		}

		stTemp=value.toString();			//yyyy-mm-dd
		year=stTemp.substring(0,4);
		month=stTemp.substring(5,7);
		day=stTemp.substring(8,10);

		writeByte((byte)6);		// data length for date 
		writeShort((short)Integer.valueOf(year).intValue());
		writeShort((short)Integer.valueOf(month).intValue());
		writeShort((short)Integer.valueOf(day).intValue());

	}
	/**
	 * Install an Datatype.TIME into the current outgoing parameter table.
	 * For full explanation of use, see AddData(String value).
	 * @param value the time you want to place at the current spot in the
	 *			current outgoing parameter table.
	 */
	public void AddData(Time value) {

		String stTemp;
		String hour,min,sec;

		addParamType((byte)10);

		if (value == null){
			writeByte((byte)0);
			return;
		}

		stTemp=value.toString();			//hh:mm:ss
		hour=stTemp.substring(0,2);
		min=stTemp.substring(3,5);
		sec=stTemp.substring(6,8);

		writeByte((byte)6);		// data length for time
		writeShort((short)Integer.valueOf(hour).intValue());
		writeShort((short)Integer.valueOf(min).intValue());
		writeShort((short)Integer.valueOf(sec).intValue());

	}
	/**
	 * Install an Datatype.TIMESTAMP into the current outgoing parameter table.
	 * For full explanation of use, see AddData(String value).
	 * @param value the timestamp you want to place at the current spot in
	 *			the current outgoing parameter table.
	 */
	public void AddData(Timestamp value) {
		String stTemp;
		String year,month,day;
		String hour,min,sec;

		addParamType((byte)11);

		if (value == null) {
			writeByte((byte)0);
			return;
		}

		stTemp=value.toString();			//yyyy-mm-dd hh:mm:ss.f
		year=stTemp.substring(0,4);
		month=stTemp.substring(5,7);
		day=stTemp.substring(8,10);

		hour=stTemp.substring(11,13);
		min=stTemp.substring(14,16);
		sec=stTemp.substring(17,19);

		writeByte((byte)16);		// data + time
		writeShort((short)Integer.valueOf(year).intValue());
		writeShort((short)Integer.valueOf(month).intValue());
		writeShort((short)Integer.valueOf(day).intValue());
		writeShort((short)Integer.valueOf(hour).intValue());
		writeShort((short)Integer.valueOf(min).intValue());
		writeShort((short)Integer.valueOf(sec).intValue());
		writeInt(0);
	}
	/**
	 * Install an Datatype.BINARY into the current outgoing parameter table.
	 * For full explanation of use, see AddData(String value).
	 * @param value the byte array you want to place at the current spot
	 *		in the outgoing parameter table.
	 */
	public void AddData(byte[] value) {
		int len;
	
		addParamType((byte)12);
		if (value == null || value.length < 1) {
			writeByte((byte)0);
		}
		else {
	
			len = value.length;
			writeByte((byte)0xFF);		// This marks a dynamic length
			writeInt(len);		// This is the dynamic length
			writeByteArray(value);
		}
	}
	/**
	 * Load a Datatype.BINARY data into the current outgoing parameter table.
	 * For full explanation of use on the Datatype.BINARY datatype,
	 * see AddData(byte[] value).
	 * @param value the file whose contents you want to place at the current
	 *		spot in the outgoing parameter table.
	 */
	public void AddData(File value) throws IOException {
		int len;
		byte buf[];
		boolean OK;

		addParamType((byte)12);
	
		if (! value.exists() || value.length() < 1) {
			writeByte((byte)0);
		}
		else {
			len = (int)value.length();
			buf = new byte[len + 1];

			FileInputStream in = null;	// binary file to read
			OK = false;
			try {
				in = new FileInputStream(value);
				OK = in.readNBytes(buf,0,len) == len;
			}
			catch (FileNotFoundException e) { }
			catch (IOException e) { }
			finally {
				if (in != null)
					in.close();
  			}

			if (!OK) {
				writeByte((byte)0);
			}
			else {
				writeByte((byte)0xFF);		// This marks a dynamic length
				writeInt(len);		// This is the dynamic length
				writeBytes(buf, len);
			}
		}
	}

	/**
	 * Reads the incoming data from the browser into the driver so that it
	 * can be made available to the script
	 * @param req the HttpServletRequest object that contains the incoming
	 *			data from the browser.
	 */
	public void read_request(HttpServletRequest req) throws IOException {
		int len = 0;
		byte buf[];
		ServletInputStream inStream;
		readOk = false;
		columnCount = 0;
		rowCount = 0;
		bytesRead = 0;
		inStream = req.getInputStream();

		len = req.getContentLength();
		if (len <= 14) {
			return;
		}
		// only what arrives is held, not what the header claims
		buf = inStream.readNBytes(len);
		bytesRead = buf.length;
		buf = Arrays.copyOf(buf, Math.max(bytesRead, 15) + 1);
		 readOk = parseRequest(buf);
	}
	/**
	 * Returns the number of parameters read from the incoming data.
	 * @return		the number of parameters
	 */
	public int get_paramn() {
		return paramCount;
	}
	/**
	 * Return the number of rows in the data.
	 * @return		the number of rows in the data
	 */
	public int get_row_cnt() {
	   return rowCount;
	}
	/**
	 * Returns the number of data columns
	 * @return		the number of data columns
	 */
	public int get_column_cnt() {
	   return columnCount;
	}
	/**
	 * Return a data value from the incoming result set.
	 *	The valid values of the row and column numbers depends on the number
	 *	of rows and columns in the incoming data.
	 *	This data is maintained internally in a 2D Array.
	 * The row and column numbers are 0-based.
	 * @param row Number of the row desired.
	 *	The valid values of row/column numbers depends on the number
	 *	of rows and columns in the incoming data.
	 * @param col Number of the column desired.
	 *	The valid values of row/column numbers depends on the number
	 *	of rows and columns in the incoming data.
	 */
	public String get_value(int row,int col) {
	   if (row < rowCount && col < columnCount)
	      return rows[row].cells[col];
	   else
	      return null;
	}
	/**
	 * This method returns the result code of whether this
	 *	script was successful -- returns true if the incoming data
	 * was valid (ie, there were no transmission problems).
	 * Returns false otherwise.
	 * @return boolean -- true means the incoming data was OK.
	 *	False means some sort of transmission problem.
	 */
	public boolean is_readok() {
		return readOk;
	}

	public String[] getColumns(){
		return m_stColNames;
	}

	public int findColumn(String value){
		if((value==null)||(m_stColNames==null)) return -1;
		int rtn=-1;
		int sz=m_stColNames.length;

		for(int i=0;i<sz;i++){
			if(value.equals(m_stColNames[i])){
				rtn=i;
				break;
			}
		}
		return rtn;
	}
	// ............................................................
	//
	//		プライベートメソッド
	//
	// ............................................................
	//受信データの解析
	private boolean parseRequest(byte[] data) {
		int n,m;

		if (! checkHeader(data))
			return false;

		// Get the number of params from the Param Table
		paramCount = data[readPos++];
		if (hasColumnNames) {
			readColumnNames(data);
		}

		// Get rowcount and colcount
		readDimensions(data);
		if (rowCount <= 0 || columnCount <= 0)
			return false;
		// every cell takes at least its length byte
		if ((long)rowCount * columnCount > bytesRead - readPos)
			return false;

		// Now create an array of Rows
		rows = new Row[rowCount];
		for (n = 0; n < rowCount; n++) {
			rows[n] = new Row();
			rows[n].setColumnCount(columnCount);
		}

		// Now fill each Cell and Row in the 2D array
		for (n = 0; n < rowCount; n++) {
			for (m = 0; m < columnCount; m++) {
				if (! readCell(data,n,m))
					return false;
			}
		}
		cipherKey=0;
		return true;
	}
	//受信データの各セルの取得
	private boolean readCell(byte[] data,int rowIdx,int colIdx) {
		String stBuffer = readString(data);
		if (stBuffer == null) {
			return false;
		}
		// put the string into its specific cell
		rows[rowIdx].cells[colIdx] = stBuffer;
		return true;
	}
	//データ行列数の取得
	private void readDimensions(byte[] data) {
		columnCount = 0;
		rowCount = 0;
		if (bytesRead < readPos + 8)
			return;
		// The first item is the count of rows,
		// stored in a 4-byte little-endian int.
		rowCount = readInt(data);
		// The second item is the count of cols,
		// stored in a 4-byte little-endian int.
		columnCount = readInt(data);
	}

	private void readColumnNames(byte[] data) {
		int n;
		if (bytesRead < readPos + 4) {
			m_stColNames = null;
			readPos = bytesRead;
			return;
		}
		int len = readInt(data);
		// every name takes at least its length byte
		if (len < 0 || len > bytesRead - readPos) {
			m_stColNames = null;
			readPos = bytesRead;
			return;
		}
		m_stColNames=new String[len];
		for (n = 0; n < len; n++) {
			m_stColNames[n]=readString(data);
		}
	}
	//リトルエンディアンのint型を取得（readPosをインクリメント）
	private int readInt(byte[] data) {
		int data0;
		int rvalue;
		int cnt = 1;
		rvalue = 0xFF & data[readPos++];
		for (; cnt<4; cnt++) {
			data0 = 0xFF & data[readPos++];
			rvalue = rvalue | (data0 << (8 * cnt));
		}
		return rvalue;
	}
	//受信データから文字列取得（readPosをインクリメント）
	private String readString(byte[] data) {
		int n,k=0;
		char chBuffer[];
		String stBuffer=null;
		int len;	// num of chars in readbuf for parm
		int charLen;

		if (bytesRead < readPos + 1)
			return stBuffer;

		len = 0;
		// The 1st byte is the length byte
		if (data[readPos] == 0) {
			// If 0th byte is x00 or '\0', it means it was a VARCHAR type of zero length, so we mush forward
				readPos+=1;
		}
		else if (data[readPos] == (byte)0xFF) {
			// This is the the 1st possibility, which is a dynamic length
			readPos += 1;
			if (bytesRead < readPos + 4)
				return stBuffer;
			len = readInt(data);
		}
		else {
			// This is 2nd possibility, which is a fixed length
			len = 0xFF & data[readPos++];
		}

		if (len > 0) {
			if (bytesRead < (readPos + len))
				return stBuffer;
			//復号化
			if(cipherKey != 0){
				for(k=0;k < len;k++){
					data[readPos + k] =(byte)(data[readPos + k] + cipherKey);
				}
			}

			charLen = len / 2;
			if (charLen > 0) {
				chBuffer = new char[charLen + 2];

				for(n = 0;n < charLen;n++){
					// assemble first byte
					chBuffer[n] = (char)(0xFF & data[readPos + (n * 2)]);
					// assemble next byte
					chBuffer[n] = (char)(chBuffer[n] | (0xFF & data[readPos + (n * 2) + 1]) << 8);
					// now the char is complete
				}
				// Now make the buf into a String
				stBuffer = new String(chBuffer, 0, charLen);
			}
			readPos += len;
		} else stBuffer = "";
		return stBuffer;
	}
	//バッファ先頭のヘッダを確認
	private boolean checkHeader(byte[] data) {

		boolean OK;
		readPos = 0;
		cipherKey=0;
		hasColumnNames=false;

		OK = data[0] == 0x05 && data[1] == 0x1A &&
			  data[2] == 0x27 && data[3] == 0x25 ;
		if (!OK) return false;

		hasColumnNames=((data[4]==0x30)||(data[4]==0x31));

		if((data[4]!=0x2F)&&(data[4]!=0x31))
			readPos = 5;
		else{//暗号化している
			cipherKey=data[5];
			readPos=6;
		}
		return true;
	}

	//引数の追加（AddData）
	private void addParamType(byte paramtype){

		try{
			if (headerSent) {
				if (fieldCount + 5 <= paramReadPos) {
					throw new Exception("Error:AddField() < AddData() From extquery.AddData()\nRowIndex:" + rowIndex);
				}
				if (paramBuffer[paramReadPos] != paramtype) {
					throw new Exception("Parameter type error  From extquery.AddData()\nRowIndex:" + rowIndex);
				}

				paramReadPos += 1;
				return;
			}

			if (paramLength >= paramCapacity) {
				byte temp[] = new byte[paramLength + 1];
				System.arraycopy(paramBuffer,0,temp,0,paramLength);
				paramCapacity += 128;
				paramBuffer = new byte[paramCapacity + 1];
				System.arraycopy(temp,0,paramBuffer,0,paramLength);
			}
			paramBuffer[paramLength] = paramtype;
			paramLength+=1;
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}

	// 送信関係プライベートメソッド......................
	//レコード送信
	private void sendPacket(ServletOutputStream out, boolean isError) throws IOException {
		int len;
		// Calc the data length
		len = writePos - 5;

		// maybe the first byte needs to be set 0x00
		if (isError)
			outBuffer[0] = 1;
		else
			outBuffer[0] = 0;

		// Write the value of length of the data section into the outBuffer
		// for the response table.
		writePos = 1;
		writeInt(len);

		out.write(outBuffer,0,len + 5);
		writePos = 5;
	}
	//レコード項目送信
	private void sendHeader(ServletOutputStream out) throws IOException {
		int len;

		if (headerSent) {
			return;
		}
		len = paramLength - 5;
		// The 4 header bytes (incl. length of what follows) are written at
		// the beginning
		paramBuffer[0] = 0;
		paramBuffer[1] = (byte)len;

		// move left in int words by 8 bits to fill a byte with the significant
		// bits from a word.
		int  j=2;
		for (int i = 8; i < 4 * 8; i += 8) {
			paramBuffer[j]= (byte)(len >>> i);
			j++;
		}

		out.write(paramBuffer,0,paramLength);
		headerSent = true;
	}
	//データ取得終了信号(データ長が0のpacketを送信する。)
	private void sendEnd(ServletOutputStream out) throws IOException {
		// The 4 header bytes (incl. length of what follows) are written at
		// the beginning
		outBuffer[0] = 0;
		writePos = 1;
		writeInt(0);

		out.write(outBuffer,0,5);
	}
	//records buffer capacity
	private void growBuffer(int bytesNeeded) {

		byte[] temp = new byte[writePos + 1];
		System.arraycopy(outBuffer, 0, temp, 0, writePos);
		int newSize = 512 + bytesNeeded;
		outBuffer = new byte[newSize];
		dataCapacity = newSize;
		System.arraycopy(temp, 0, outBuffer, 0, writePos);
	}
	//records buffer capacity
	private void ensureCapacity(int bytesNeeded) {
		int capacityRequired = writePos + bytesNeeded;
		if (dataCapacity > capacityRequired)
			return;

		growBuffer(capacityRequired);
	}

	//バイト型を書き込み
	private void writeByte(byte value) {
		ensureCapacity(1);
		outBuffer[writePos++] = value;
	}
	//shortを書き込み
	private void writeShort(short value) {
		ensureCapacity(2);
		outBuffer[writePos++] = (byte)value;
		outBuffer[writePos++] = (byte)(value >>> 8);
	}
	//intを書き込み
	private void writeInt(int value) {
		int cnt=8;
		ensureCapacity(4);
		outBuffer[writePos++] = (byte)value;
		for (; cnt < 32; cnt += 8) {
			outBuffer[writePos++] = (byte)(value >>> cnt);
		}
	}
	//floatを書き込み
	private void writeFloat(float value) {
		int temp;
		int cnt = 8;

		ensureCapacity(4);
		temp = Float.floatToIntBits(value);
		outBuffer[writePos++] = (byte)temp;

		// move left in float words by 8 bits to fill a byte with the significant
		// bits from a word.
		for (; cnt < 32; cnt += 8) {
			outBuffer[writePos++] =(byte)(temp >>> cnt);
		}
	}
	//doubleを書き込み
	private void writeDouble(double value) {
		long dtemp;
		int cnt = 8;

		ensureCapacity(8);
		dtemp = Double.doubleToLongBits(value);
		outBuffer[writePos++] = (byte)dtemp;

		// move left in float words by 8 bits to fill a byte with the significant
		// bits from a word.
		for (; cnt < 64; cnt += 8) {
			outBuffer[writePos++] = (byte)(dtemp >>> cnt);
		}
	}
	//文字列を書き込み
	private void writeString(String value) {
		writeString(value,false);
	}
	//文字列を書き込み（暗号化あるいはヘッダ）
	private void writeString(String value,boolean raw) {
		int len;
		int cnt = 0;
		char temp;

		if (value == null || value.length() < 1) {
			 writeByte((byte)0);
			 return;
		}

		len = value.length();
		// ASCII→Unicodeへの変換とサイズの2倍化。
		len = len * 2;

		// 1バイト分のサイズしかなかった場合は、とりあえずサイズを置く
		// ヘッダの場合は、無条件にUnicodeである。
		if (!raw) {
			if (len >= 255) {
				// 0xFF marks a dynamic length
				writeByte((byte)0xFF);
				writeInt(len);
			}
			else {
				writeByte((byte)len);		// set this 1-byte length
			}
		}
		// put however many more bytes are needed for length
		ensureCapacity(len);
		for (; cnt < len / 2;cnt++){
			temp=value.charAt(cnt);
			outBuffer[writePos++] = (byte)temp;
			outBuffer[writePos++] = (byte)(temp >>> 8);
		}
		//暗号化
		if (!raw && secure) {
			int pos;
			pos = writePos - len;
			for (cnt = 0; cnt < len / 2; cnt++) {
				outBuffer[pos + cnt] -= cipherKey;
			}
		}
	}
	//バイト配列を書き込み
	private void writeByteArray(byte[] table) {
		int i;

		i = table.length;
		ensureCapacity(i);
		System.arraycopy(table,0,outBuffer,writePos,i);
		writePos += i;
	}
	//バイト配列を書き込み
	private void writeBytes(byte[] table, int num) {
		ensureCapacity(num);
		System.arraycopy(table, 0, outBuffer, writePos, num);
		writePos += num;
	}

	// 検査例外を宣言せずにそのまま呼び出し元へ投げる
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
