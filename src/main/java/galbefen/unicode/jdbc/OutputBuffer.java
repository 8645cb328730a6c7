package galbefen.unicode.jdbc;

import java.io.IOException;
import java.security.SecureRandom;

import javax.servlet.ServletOutputStream;

/**
 * Reads a request and writes its reply for elsjdbc. Strings are UTF-16, two bytes a char, low
 * byte first. A reply is packets of a flag byte (0 data, 1 error), an int length and the payload.
 */
class OutputBuffer {
	// Parsed from the request
	int statementIndex = 0;
	int sessionFlag = -1;
	int command = 0;
	int maxRows = 0;
	String sql = "";
	String host = null;
	String countSql;
	int rowCount = 0;
	int mode = 0;
	boolean paged = false;
	int pageSize = 0;
	int pageNumber = 0;
	boolean encrypted = false;
	LobParameters lob;
	SqlItems items;
	ParamRows batch;
	int batchColumns = 0;

	private boolean trim = false;
	private byte cipherKey = 0;
	private int capacity = 1024;
	private int writePos = 5;
	private byte[] buffer = new byte[capacity + 3];

	// Reading state
	private byte readKey = 0;
	private int readPos = 0;
	private int readLimit = 0;

	public void setTrim(boolean val) {
		trim = val;
	}

	//-----------------------------------------------------------------------
	// Requests
	//-----------------------------------------------------------------------

	/**
	 * A text request: 01 1a, the cipher reply flag, a key added back to every later byte, then the
	 * header text.
	 */
	public void readInput(byte[] in, int len) {
		encrypted = in[2] == 1;
		parseHeader(decode(in, 4, len - 4, in[3]));
	}

	/**
	 * A batch request: 05 1a f, a key when f is 2 or 4, the column count, a host when f is 3 or 4,
	 * the statements, then the rows.
	 */
	public void readData(byte[] in, int len) {
		int flag = in[2];
		readLimit = len;
		readPos = 3;
		if (flag == 2 || flag == 4)
			readKey = in[readPos++];
		batchColumns = readByte(in);
		if (flag == 3 || flag == 4)
			host = readString(in);
		items = new SqlItems();
		items.count = readInt(in);
		items.list = new SqlItem[items.count];
		for (int i = 0; i < items.count; i++) {
			items.list[i] = new SqlItem();
			items.list[i].key = readString(in);
			items.list[i].template = readString(in);
		}
		batch = new ParamRows();
		batch.rowCount = readInt(in);
		batch.rows = new ParamRow[batch.rowCount];
		for (int i = 0; i < batch.rowCount; i++) {
			batch.rows[i] = new ParamRow();
			batch.rows[i].values = new String[batchColumns];
			for (int j = 0; j < batchColumns; j++)
				batch.rows[i].values[j] = readString(in);
		}
		command = 64;
	}

	/**
	 * A stream or LOB update: 06 1a, a key, a flag, the session byte, a host when the flag is 1, the
	 * SQL, the kind, the SELECT of the LOB columns when the kind is not 0, then the parameters.
	 */
	public void readLongData(byte[] in, int len) {
		readLimit = len;
		readKey = in[2];
		int flag = in[3];
		readPos = 4;
		readByte(in);
		if (flag == 1)
			host = readString(in);
		sql = readString(in);
		lob = new LobParameters();
		lob.kind = readByte(in);
		if (lob.kind != 0)
			lob.sql = readString(in);
		lob.count = readInt(in);
		lob.params = new LobParameter[lob.count];
		for (int i = 0; i < lob.count; i++) {
			LobParameter param = new LobParameter();
			param.kind = readByte(in);
			if (param.kind == 1) {
				param.length = readInt(in);
				checkReadable(param.length);
				param.bytes = new byte[param.length];
				System.arraycopy(in, readPos, param.bytes, 0, param.length);
				readPos += param.length;
			}
			else {
				param.text = readString(in);
				if (param.text == null)
					param.text = "";
				param.length = param.text.length();
			}
			lob.params[i] = param;
		}
		command = 5;
	}

	private void parseHeader(String hdr) {
		int pos = hdr.indexOf("[QT=");
		if (pos != -1 && hdr.length() > pos + 7)
			command = Integer.valueOf(hdr.substring(pos + 4, pos + 7));
		host = textField(hdr, "[SFDNS=", host);
		maxRows = intField(hdr, "[RLIMIT=", maxRows);
		pageSize = intField(hdr, "[SPSIZE=", pageSize);
		pageNumber = intField(hdr, "[SPPO=", pageNumber);
		pos = hdr.indexOf("[QST=");
		if (pos != -1 && hdr.indexOf(']', pos) > pos + 5)
			sessionFlag = Integer.valueOf(hdr.substring(pos + 5, pos + 6));
		sql = "";
		pos = hdr.indexOf("[SQL=");
		if (pos != -1 && hdr.lastIndexOf(']') > pos + 5)
			sql = hdr.substring(pos + 5, hdr.lastIndexOf(']'));
		String range = textField(hdr, "[PRANGE=", null);
		if (range != null && sql.length() > 3)
			parseRange(range);
		paged = pageSize > 0 && pageNumber > 0;
	}

	// The text between a tag and the next ']', or the default when there is none
	private static String textField(String hdr, String tag, String dflt) {
		int pos = hdr.indexOf(tag);
		if (pos == -1)
			return dflt;
		int end = hdr.indexOf(']', pos);
		return end > pos + tag.length() ? hdr.substring(pos + tag.length(), end) : dflt;
	}

	private static int intField(String hdr, String tag, int dflt) {
		String text = textField(hdr, tag, null);
		return text == null ? dflt : Integer.valueOf(text);
	}

	// mode;start;end: mode 2 counts with the SQL whose text between the two start markers is end
	private void parseRange(String range) {
		int pos = range.indexOf(';');
		if (pos == -1)
			return;
		mode = Integer.valueOf(range.substring(0, pos));
		if (mode != 2)
			return;
		int sep = range.indexOf(';', pos + 1);
		if (sep == -1) {
			mode = 0;
			return;
		}
		String start = range.substring(pos + 1, sep);
		String end = range.substring(sep + 1);
		int first = sql.indexOf(start);
		if (first != -1 && start.length() > 0) {
			int second = sql.indexOf(start, first + start.length());
			if (second == -1) {
				mode = 0;
				return;
			}
			String tail = sql.substring(second + start.length());
			countSql = sql.substring(0, first) + " " + end + " " + tail;
			sql = sql.substring(0, first) + sql.substring(first + start.length(), second) + tail;
		}
	}

	private void checkReadable(int size) {
		if (readLimit < readPos + size)
			throw sneakyThrow(new Exception("InputStream read out of range"));
	}

	private int readByte(byte[] in) {
		checkReadable(1);
		return in[readPos++];
	}

	private int readInt(byte[] in) {
		checkReadable(4);
		int val = in[readPos++] & 0xFF;
		for (int i = 8; i < 32; i += 8)
			val |= (in[readPos++] & 0xFF) << i;
		return val;
	}

	// A length-prefixed UTF-16 string; the read key is added back to each byte; empty is null
	private String readString(byte[] in) {
		checkReadable(1);
		int size = in[readPos++] & 0xFF;
		if (size == 0xFF)
			size = readInt(in);
		if (size == 0)
			return null;
		checkReadable(size);
		String text = decode(in, readPos, size, readKey);
		readPos += size;
		return text;
	}

	// UTF-16 text of size bytes from start, the key added back to each byte
	private static String decode(byte[] in, int start, int size, byte key) {
		char[] text = new char[size / 2];
		for (int i = 0; i < text.length; i++) {
			int lo = (in[start + i * 2] + key) & 0xFF;
			int hi = (in[start + i * 2 + 1] + key) & 0xFF;
			text[i] = (char)(lo | hi << 8);
		}
		return new String(text);
	}

	//-----------------------------------------------------------------------
	// Replies
	//-----------------------------------------------------------------------

	// Sends the packet built so far, flag 1 when it is an error
	public void writePacket(ServletOutputStream out, boolean error) {
		int len = writePos - 5;
		buffer[0] = (byte)(error ? 1 : 0);
		writePos = 1;
		writeInt(len);
		send(out, len + 5, error);
	}

	public void writeEnd(ServletOutputStream out) {
		buffer[0] = 0;
		writePos = 1;
		writeInt(0);
		send(out, 5, true);
	}

	public void writeStatus(ServletOutputStream out, int status) {
		writePos = 5;
		writeInt(status);
		writePacket(out, false);
	}

	public void writeCounts(ServletOutputStream out, int first, int second) {
		writePos = 5;
		writeInt(first);
		writeInt(second);
		writePacket(out, false);
	}

	// The message and a space, with no length prefix
	public void writeError(String msg, ServletOutputStream out) {
		writePos = 5;
		writeString(msg + ' ', true);
		writePacket(out, true);
	}

	// The cipher key packet: later strings have the key taken off
	public void writeEncryptionKey(ServletOutputStream out) {
		cipherKey = (byte)(new SecureRandom().nextInt(224) + 0x20);
		buffer[0] = 3;
		buffer[1] = cipherKey;
		buffer[2] = buffer[3] = buffer[4] = 0;
		send(out, 5, false);
		writePos = 5;
	}

	// Opens a result: int 1 and the row count
	public void writeFetch(ServletOutputStream out) {
		writeInt(1);
		writeInt(rowCount);
		writePacket(out, false);
	}

	private void send(ServletOutputStream out, int len, boolean flush) {
		try {
			out.write(buffer, 0, len);
			if (flush)
				out.flush();
		}
		catch (IOException e) {
			throw sneakyThrow(e);
		}
		writePos = 5;
	}

	private void ensureCapacity(int len) {
		if (capacity > writePos + len)
			return;
		capacity = writePos + len + 512;
		byte[] grown = new byte[capacity + 3];
		System.arraycopy(buffer, 0, grown, 0, writePos);
		buffer = grown;
	}

	public void writeByte(byte val) {
		ensureCapacity(1);
		buffer[writePos++] = val;
	}

	public void writeShort(short val) {
		ensureCapacity(2);
		buffer[writePos++] = (byte)val;
		buffer[writePos++] = (byte)(val >>> 8);
	}

	public void writeInt(int val) {
		ensureCapacity(4);
		for (int i = 0; i < 32; i += 8)
			buffer[writePos++] = (byte)(val >>> i);
	}

	public void writeFloat(float val) {
		writeInt(Float.floatToIntBits(val));
	}

	public void writeDouble(double val) {
		long bits = Double.doubleToLongBits(val);
		writeInt((int)bits);
		writeInt((int)(bits >>> 32));
	}

	public void writeBytes(byte[] val) {
		ensureCapacity(val.length);
		System.arraycopy(val, 0, buffer, writePos, val.length);
		writePos += val.length;
	}

	/**
	 * A UTF-16 string, trimmed when set so; raw writes no length prefix and takes no key off.
	 * Null or empty is the single byte 0. The key comes off the first half of the bytes.
	 */
	public void writeString(String str, boolean raw) {
		if (str != null && trim)
			str = str.trim();
		if (str == null || str.length() < 1) {
			writeByte((byte)0);
			return;
		}
		int size = str.length() * 2;
		if (!raw) {
			if (size >= 0xFF) {
				writeByte((byte)0xFF);
				writeInt(size);
			}
			else
				writeByte((byte)size);
		}
		ensureCapacity(size);
		int start = writePos;
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			buffer[writePos++] = (byte)ch;
			buffer[writePos++] = (byte)(ch >>> 8);
		}
		if (!raw && cipherKey != 0) {
			for (int i = 0; i < size / 2; i++)
				buffer[start + i] -= cipherKey;
		}
	}

	// True when the text is exactly that many digits; writes nothing
	public boolean isNumeric(String text, int len) {
		if (text == null || text.length() != len)
			return false;
		for (int i = 0; i < len; i++) {
			if (Character.digit(text.charAt(i), 10) < 0)
				return false;
		}
		return true;
	}

	// The request for the error log
	public String describe() {
		String text = "<SQL>";
		if (command != 64)
			return text + sql;
		for (int i = 0; i < items.count; i++)
			text += "\n" + items.list[i].key + ":" + items.list[i].template;
		return text;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
