/*
 * Receives file uploads sent in a little-endian binary frame over HTTP, writes the data under a
 * named alias directory and answers with a framed binary reply. UploadFile parses the request with
 * setReadLimits, readInt and readString, checks the alias key and that the target stays inside the
 * alias directory, then writes the chunk. Opcode 0 writes one whole file, 1 opens a multi-part
 * upload, 2 appends a middle part and any other opcode appends the last part. Pending multi-part
 * uploads live in entries under the hex form of their id, and the daemon thread started by the
 * timed constructor deletes those left idle past the expiry, together with their files. Replies
 * are built in the shared buffer from position 5, and sendResponse fills the first five bytes
 * before sending.
 */
package galbefen.unicode.uploadfile;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpUploadFileMng implements Runnable {
	
	/**
	 * Idle time after which a pending multi-part upload is deleted; also the sleep between sweeps.
	 * Stays 0 with the no-argument constructor, which starts no sweeper.
	 */
	private long expiryMillis;
	/**
	 * Pending multi-part uploads: hex string of the file id mapped to UploadEntry. An entry is put
	 * back after each middle part, and removed on the last part, by the sweeper or by release.
	 */
	private Hashtable entries;
	/**
	 * Alias name mapped to UploadAlias, giving the base path, the required key and the date style
	 * used by opcodes 0 and 1.
	 */
	private Hashtable aliases;
	/**
	 * Last id handed out by nextId, so the first call returns 100.
	 */
	private int sequence = 99;
	private int bufferCapacity = 1024;
	/**
	 * Next write index into buffer; bytes 0 to 4 are kept for the reply header, so it starts and
	 * resets at 5.
	 */
	private int writePos = 5;
	/**
	 * One byte longer than bufferCapacity at first; after growBuffer its length equals
	 * bufferCapacity.
	 */
	private byte[] buffer = new byte[bufferCapacity + 1];
	/**
	 * Next read index, and the number of request bytes actually received; readInt and readString
	 * fail when a read would pass contentLength.
	 */
	private int readPos = 5;
	private int contentLength = 0;
	/**
	 * Days in each month of a non-leap year, indexed by month minus 1; getLastDay corrects
	 * February.
	 */
	private static final byte[] daysPerMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	public HttpUploadFileMng() {
		this.entries = new Hashtable();
		this.aliases = new Hashtable();
	}

	/**
	 * Starts a daemon thread running run(), so the sweeper never keeps the JVM alive.
	 */
	public HttpUploadFileMng(final int expireTimeSeconds) {
		this();
		this.expiryMillis = expireTimeSeconds * 1000;
		final Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	public void addAlias(final String name, final String key, final String path, final String dateStyle) {
		final UploadAlias alias = new UploadAlias(path, key, dateStyle);
		this.aliases.put(name, alias);
	}

	public UploadAlias getAlias(final String name) {
		return (UploadAlias) this.aliases.get(name);
	}

	/**
	 * Sweeps forever: after each sleep it deletes the file of every entry whose timestamp is older
	 * than expiryMillis. It collects the keys first and removes them only after the enumeration
	 * ends. An interruption only shortens the sleep.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(this.expiryMillis);
			}
			catch (InterruptedException ex) {}
			final long currentMillis = System.currentTimeMillis();
			Vector deleteItems = new Vector();
			String key = null;
			final Enumeration keys = this.entries.keys();
			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				final UploadEntry entry = (UploadEntry) this.entries.get(key);
				// an entry a request took meanwhile is skipped
				if (entry != null && currentMillis - entry.timestamp > this.expiryMillis) {
					deleteItems.addElement(key);
					final File file = new File(entry.filePath);
					file.delete();
				}
			}
			if (deleteItems.size() > 0) {
				final Enumeration delKeys = deleteItems.elements();
				while (delKeys.hasMoreElements()) {
					key = (String) delKeys.nextElement();
					this.entries.remove(key);
				}
				deleteItems.removeAllElements();
			}
		}
	}

	/**
	 * Deletes the file of every pending upload and forgets them all; an upload still in progress
	 * then gets the timed-out error on its next part.
	 */
	public synchronized void release() {
		if (this.entries.size() > 0) {
			String key = null;
			final Enumeration keys = this.entries.keys();
			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				final UploadEntry entry = (UploadEntry) this.entries.get(key);
				final File file = new File(entry.filePath);
				file.delete();
			}
			this.entries.clear();
		}
	}

	private synchronized void putEntry(final String key, final UploadEntry entry) {
		this.entries.put(key, entry);
	}

	/**
	 * Removes and returns the entry so that no two requests hold it at once, or returns null when
	 * it is absent. Callers use putEntry to put it back and keep the upload alive.
	 */
	private synchronized UploadEntry takeEntry(final String key) {
		UploadEntry entry = null;
		if (this.entries.size() > 0) {
			entry = (UploadEntry) this.entries.get(key);
			if (entry != null) {
				this.entries.remove(key);
			}
		}
		return entry;
	}

	/**
	 * Wraps back to 100 once past 2000000000, so ids stay positive and their hex form has no sign.
	 */
	private synchronized int nextId() {
		++this.sequence;
		if (this.sequence > 2000000000) {
			this.sequence = 100;
		}
		return this.sequence;
	}

	// every request shares the read and write buffers and positions, so one runs at a time
	public synchronized void UploadFile(final HttpServletRequest req, final HttpServletResponse resp) {
		try {
			final ServletOutputStream outStream = resp.getOutputStream();
			try {
				UploadEntry entry = null;
				final InputStream inputStream = req.getInputStream();
				int totalLength = req.getContentLength();
				if (totalLength < 0xD) {
					this.SendErrorMsg("Error:\ngetContentLength=" + totalLength, resp);
					return;
				}
				// only what arrives is held, not what the header claims
				final byte[] received = inputStream.readNBytes(totalLength);
				final int pos = received.length;
				// The copy is padded with zeros to at least 14 bytes, so header bytes 0 to 4 can
				// be checked even when the stream delivered fewer. All later reads are bounded by
				// pos, the real count.
				final byte[] buf = Arrays.copyOf(received, Math.max(pos, 0xD) + 1);
				int count = 0;
				// header: signature 5, 26, 1 followed by the opcode and the rename flag
				if (buf[0] != 5 || buf[1] != 26 || buf[2] != 1) {
					this.SendErrorMsg("Error:\nInvalid UploadFile Format", resp);
					return;
				}
				final byte opcode = buf[3];
				final byte rename = buf[4];
				// Fields after the five header bytes are the file id, alias name, key, target name
				// and data length count, followed by count data bytes.
				this.setReadLimits(pos, 5);
				int fileId = this.readInt(buf);
				final String name = this.readString(buf);
				final String key = this.readString(buf);
				final String pathName = this.readString(buf);
				count = this.readInt(buf);
				// Makes sure all count data bytes arrived; e.g. with pos 100 and readPos 40, count
				// 61 is refused and 60 accepted.
				if (count + this.readPos > pos) {
					this.SendErrorMsg("Error:\nCouldn't read definitions", resp);
					return;
				}
				String fName = null;
				String path = null;
				String displayPath = null;
				String idStr = null;
				boolean append = true;
				// Opcodes 0 and 1 start a file: they resolve the alias, check its key, confine the
				// name to the alias directory and choose a free file name.
				if (opcode == 0 || opcode == 1) {
					if (pathName == null || pathName.length() < 2) {
						this.SendErrorMsg("Error:\nCannot InPutFile string:" + pathName, resp);
						return;
					}
					final UploadAlias alias = this.getAlias(name);
					if (alias == null) {
						this.SendErrorMsg("Error:\nCannot find alias:" + name, resp);
						return;
					}
					// An alias with a null or empty key accepts any key.
					if (alias.key != null && alias.key.length() > 0) {
						boolean accept = false;
						if (key != null && key.length() > 0 && 0 == alias.key.compareTo(key)) {
							accept = true;
						}
						if (!accept) {
							this.SendErrorMsg("Error:\nSecurity key is dismatch", resp);
							return;
						}
					}
					final String aliasPath = alias.path;
					if (aliasPath == null || aliasPath.length() < 1) {
						this.SendErrorMsg("Error:\nCannot define path", resp);
						return;
					}
					if (!this.isWithinPath(aliasPath, pathName)) {
						this.SendErrorMsg("Error:\nCannot InPutFile string:" + pathName, resp);
						return;
					}
					// With rename 1 the data goes to a numbered free name under the alias path and
					// is later moved over the requested name. Otherwise the alias date style
					// chooses the name, which may include a date subfolder.
					fName = rename == 1 ? this.resolveFileName(aliasPath, pathName, (byte)0) : this.resolveFileName(aliasPath, pathName, alias.dateStyle);
					path = this.joinPath(aliasPath, fName);
					// displayPath is the name the client asked for, and it is the move target when
					// rename is 1.
					displayPath = this.joinPath(aliasPath, pathName);
					append = false;
				}
				// Every opcode other than 0 is keyed by the hex file id. Opcode 1 takes a new id,
				// e.g. 100 gives "64"; later parts send back the id they were given.
				if (opcode != 0) {
					if (opcode == 1) {
						fileId = this.nextId();
					}
					idStr = Integer.toString(fileId, 16);
					if (opcode != 1) {
						// Taking the entry out keeps the sweeper from deleting it while this part
						// is written.
						entry = this.takeEntry(idStr);
						if (entry == null) {
							this.SendErrorMsg("Error:\nTimed-out connection", resp);
							return;
						}
						// a later part carries the key of the first
						if (!Objects.equals(entry.key, key)) {
							// On a key mismatch the entry is put back so its uploader can
							// continue; its timestamp is left unchanged.
							this.putEntry(idStr, entry);
							this.SendErrorMsg("Error:\nSecurity key is dismatch", resp);
							return;
						}
						path = entry.filePath;
						fName = entry.fileName;
						displayPath = entry.displayPath;
					}
				}
				// Opcodes 0 and 1 create or truncate the file; later parts append to it.
				final FileOutputStream outputStream = new FileOutputStream(path, append);
				try {
					outputStream.write(buf, this.readPos, count);
				}
				finally {
					outputStream.close();
				}
				// Only middle parts refresh the idle timestamp, since only they are put back in
				// entries.
				if (opcode == 2) {
					entry.timestamp = System.currentTimeMillis();
				}
				if (opcode == 1) {
					entry = new UploadEntry();
					entry.key = key;
					entry.timestamp = System.currentTimeMillis();
					entry.filePath = path;
					entry.fileName = fName;
					entry.displayPath = displayPath;
				}
				// Success reply: the file id, then the name and the full path. For opcodes 1 and 2
				// both are written as empty strings, because the file is not finished.
				this.resetWritePos();
				this.writeInt(fileId);
				if (opcode == 1 || opcode == 2) {
					fName = null;
					path = null;
				}
				// Opcodes 1 and 2 keep the upload pending. For opcode 0 and last parts, a rename
				// flag of 1 in this request moves the file onto displayPath, replacing any file
				// there, and the reply reports that path. If the move fails, the reply keeps the
				// original path.
				if (opcode == 1 || opcode == 2) {
					this.putEntry(idStr, entry);
				}
				else if (rename == 1 && this.moveFile(path, displayPath)) {
					path = displayPath;
				}
				this.writeString(fName, false);
				this.writeString(path, false);
				this.sendResponse(outStream, false);
			}
			catch (IOException ioError) {
				this.SendErrorMsg("IOException From UploadFile():" + ioError.getMessage(), resp);
			}
			catch (Exception error) {
				// Other exceptions, including the out-of-range failures of readInt and readString,
				// are reported with their stack trace in the message.
				final String exStr = "Exception From elsjdbc.GetInPutString():";
				final CharArrayWriter buffer = new CharArrayWriter();
				final PrintWriter printer = new PrintWriter(buffer);
				printer.println(exStr);
				error.printStackTrace(printer);
				this.SendErrorMsg(buffer.toString(), resp);
			}
			finally {
				outStream.flush();
				outStream.close();
			}
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Discards any reply already built and sends errorMessage with the error flag set. The text is
	 * raw UTF-16LE with no length prefix, and the frame length gives its size: "Error" plus the
	 * space is 6 chars, so 12 bytes. The appended space keeps the text non-empty.
	 */
	public synchronized void SendErrorMsg(final String errorMessage, final HttpServletResponse resp) {
		this.writePos = 5;
		this.writeString(errorMessage + ' ', true);
		try {
			final ServletOutputStream os = resp.getOutputStream();
			this.sendResponse(os, true);
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Date style 0 picks a free numbered name in path itself; any other style places the file in a
	 * date subfolder.
	 */
	private synchronized String resolveFileName(final String path, final String fileName, final byte dateStyle) {
		if (dateStyle == 0) {
			return this.uniqueFileName(path, fileName);
		}
		return this.dateFileName(path, fileName, dateStyle);
	}

	/**
	 * Returns a name, relative to path, that does not exist yet, numbering from 1 before the
	 * extension: if a.txt and a_1.txt exist, the result is a_2.txt. A name whose only dot is its
	 * first character, like .cfg, gets the number at the end.
	 */
	private synchronized String uniqueFileName(final String path, final String fileName) {
		File file = new File(path + fileName);
		if (!file.exists()) {
			return fileName;
		}
		String numbered = null;
		String extension = null;
		String newName = fileName;
		final int dotPos = fileName.lastIndexOf(".");
		if (dotPos > 0) {
			newName = fileName.substring(0, dotPos);
			extension = fileName.substring(dotPos + 1);
		}
		long no = 1L;
		while (true) {
			numbered = path + newName + "_" + Long.toString(no);
			if (extension != null) {
				numbered = numbered + "." + extension;
			}
			file = new File(numbered);
			if (!file.exists()) {
				break;
			}
			++no;
		}
		numbered = newName + "_" + Long.toString(no);
		if (extension != null) {
			numbered = numbered + "." + extension;
		}
		return numbered;
	}

	/**
	 * Creates the date folder under path with mkdir if it is missing, one level only, and returns
	 * a name relative to path. On a collision the day of the month and a counter are added: a.txt
	 * on day 7 becomes a07_1.txt, then a07_2.txt.
	 */
	private synchronized String dateFileName(final String path, final String fileName, final byte dateStyle) {
		final Calendar calendar = Calendar.getInstance();
		final String datePath = this.datePath(calendar, dateStyle);
		final String day = this.NumToString(calendar.get(Calendar.DAY_OF_MONTH), 2);
		final String dateFolder = path + datePath;
		final File dateDir = new File(dateFolder);
		if (!dateDir.exists()) {
			dateDir.mkdir();
		}
		final String pathDate = dateFolder + File.separator;
		String newName = fileName;
		String extension = null;
		File file = new File(pathDate + fileName);
		if (!file.exists()) {
			return datePath + File.separator + fileName;
		}
		int dotPos = fileName.lastIndexOf(".");
		if (dotPos > 0) {
			newName = fileName.substring(0, dotPos);
			extension = fileName.substring(dotPos + 1);
		}
		long no = 1L;
		String numbered;
		while (true) {
			numbered = pathDate + newName + day + "_" + Long.toString(no);
			if (extension != null) {
				numbered = numbered + "." + extension;
			}
			file = new File(numbered);
			if (!file.exists()) {
				break;
			}
			++no;
		}
		numbered = datePath + File.separator + newName + day + "_" + Long.toString(no);
		if (extension != null) {
			numbered = numbered + "." + extension;
		}
		return numbered;
	}

	/**
	 * Folder name as yyyyMMdd: style 1 gives today, style 2 the Sunday that starts this week and
	 * style 3 the first of the month; any other style gives null.
	 */
	private String datePath(final Calendar calendar, final byte dateStyle) {
		String rt = null;
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH) + 1;
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		if (dateStyle == 1) {
			rt = this.GetDateString(year, month, day);
		}
		else if (dateStyle == 2) {
			int fyear = year;
			int fmonth = month;
			int fday = day;
			// Calendar counts Sunday as 1, so sunDay is the number of days since Sunday. Day 2 on
			// a Wednesday gives 2 - 3 = -1, which becomes the last day of the previous month minus
			// 1, i.e. 30 after a 31-day month; January rolls back to December of the year before.
			final int sunDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			if (sunDay > 0) {
				fday -= sunDay;
				if (fday < 1) {
					--fmonth;
					if (fmonth < 1) {
						--fyear;
						fmonth = 12;
					}
					fday = this.getLastDay(fyear, fmonth) + fday;
				}
			}
			rt = this.GetDateString(fyear, fmonth, fday);
		}
		else if (dateStyle == 3) {
			rt = this.GetDateString(year, month, 1);
		}
		return rt;
	}

	/**
	 * Replaces outPutName with inPathName, deleting any existing target first; equal names count
	 * as success without touching the disk. Returns false if the rename fails or throws.
	 */
	private synchronized boolean moveFile(final String inPathName, final String outPutName) {
		boolean rt = true;
		if (!outPutName.equals(inPathName)) {
			try {
				final File inFilePath = new File(inPathName);
				final File outFileName = new File(outPutName);
				if (outFileName.exists()) {
					outFileName.delete();
				}
				rt = inFilePath.renameTo(outFileName);
			}
			catch (Exception error) {
				rt = false;
			}
		}
		return rt;
	}

	private String joinPath(final String path, final String fileName) {
		return path + fileName;
	}

	/**
	 * True only when the canonical form of path + fileName lies strictly inside the base
	 * directory. The base is path itself when path ends in a separator, else its parent, since
	 * joinPath concatenates without a separator. With path /srv/up/, the name ../x resolves to
	 * /srv/x and is refused, and a name resolving to the base itself is refused too.
	 */
	private boolean isWithinPath(final String path, final String fileName) throws IOException {
		File base = new File(path).getCanonicalFile();
		if (!path.endsWith("/") && !path.endsWith(File.separator)) {
			base = base.getParentFile();
		}
		if (base == null) {
			return false;
		}
		final String basePath = base.getPath();
		final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		final String target = new File(this.joinPath(path, fileName)).getCanonicalPath();
		return target.startsWith(prefix) && target.length() > prefix.length();
	}

	private void resetWritePos() {
		this.writePos = 5;
	}

	/**
	 * Resizes to needed + 512 bytes and keeps the first writePos bytes; e.g. at writePos 1022 an
	 * int needs 1026, so the buffer becomes 1538 bytes.
	 */
	private void growBuffer(final int needed) {
		final byte[] newbuf = new byte[this.writePos + 1];
		System.arraycopy(this.buffer, 0, newbuf, 0, this.writePos);
		this.bufferCapacity = needed + 512;
		this.buffer = new byte[this.bufferCapacity];
		System.arraycopy(newbuf, 0, this.buffer, 0, this.writePos);
	}

	/**
	 * Grows unless capacity is strictly greater than the end index, which leaves room for writes
	 * up to end.
	 */
	private void ensureCapacity(final int length) {
		final int end = this.writePos + length;
		if (this.bufferCapacity > end) {
			return;
		}
		this.growBuffer(end);
	}

	private void writeByte(final byte data) {
		this.ensureCapacity(1);
		this.buffer[this.writePos++] = data;
	}

	/**
	 * Little-endian: 0x01020304 is written as 04 03 02 01.
	 */
	private void writeInt(int data) {
		this.ensureCapacity(4);
		this.buffer[this.writePos++] = (byte)data;
		for (int j = 8; j < 32; j += 8) {
			this.buffer[this.writePos++] = (byte)(data >>> j);
		}
	}

	/**
	 * Each char goes out as two bytes, low byte first. Unless raw, a byte-length prefix comes
	 * first: one byte below 255, else 0xFF followed by a 4-byte length. "ab" becomes 04 61 00 62
	 * 00. Null or empty writes one 0 byte, raw or not.
	 */
	private void writeString(final String str, final boolean raw) {
		if (str == null || str.length() < 1) {
			this.writeByte((byte)0);
		}
		else {
			final int strSize = str.length();
			final int length = strSize * 2;
			if (!raw) {
				if (length >= 255) {
					this.writeByte((byte)(-1));
					this.writeInt(length);
				}
				else {
					this.writeByte((byte)length);
				}
			}
			this.ensureCapacity(length);
			for (int i = 0; i < strSize; ++i) {
				final char c = str.charAt(i);
				this.buffer[this.writePos++] = (byte)c;
				this.buffer[this.writePos++] = (byte)(c >>> 8);
			}
		}
	}

	// response frame: error flag byte, payload length (4 bytes little-endian), payload
	private void sendResponse(final ServletOutputStream outStream, final boolean hasError) {
		try {
			// The payload is everything after the five header bytes; writeInt at position 1 fills
			// bytes 1 to 4 with its length before the whole frame is written.
			final int length = this.writePos - 5;
			if (hasError) {
				this.buffer[0] = 1;
			}
			else {
				this.buffer[0] = 0;
			}
			this.writePos = 1;
			this.writeInt(length);
			outStream.write(this.buffer, 0, length + 5);
			this.writePos = 5;
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private void setReadLimits(final int requestSize, final int first) {
		this.contentLength = requestSize;
		this.readPos = first;
	}

	/**
	 * Fails before reading when fewer than four received bytes remain, and assembles the value
	 * little-endian like writeInt.
	 */
	private int readInt(final byte[] buf) {
		if (this.contentLength < this.readPos + 4) {
			this.failOutOfRange();
		}
		int total = 0xFF & buf[this.readPos++];
		int j = 8;
		while (j < 32) {
			total |= (0xFF & buf[this.readPos++]) << j;
			j += 8;
		}
		return total;
	}

	/**
	 * Mirror of writeString: a 0 byte gives null, 0xFF is followed by a 4-byte length, and any
	 * other byte is the length itself. The byte length is halved into chars, so an odd length
	 * drops its last byte but still skips it. A negative or overlong length fails.
	 */
	private String readString(final byte[] buffer) {
		String str = null;
		if (this.contentLength < this.readPos + 1) {
			this.failOutOfRange();
		}
		int length = 0;
		if (buffer[this.readPos] == 0) {
			++this.readPos;
		}
		else if (buffer[this.readPos] == -1) {
			++this.readPos;
			if (this.contentLength < this.readPos + 4) {
				this.failOutOfRange();
			}
			length = this.readInt(buffer);
		}
		else {
			length = (0xFF & buffer[this.readPos++]);
		}
		if (length > 0) {
			if (this.contentLength < this.readPos + length) {
				this.failOutOfRange();
			}
			final int strSize = length / 2;
			if (strSize > 0) {
				final char[] str2 = new char[strSize + 2];
				for (int i = 0; i < strSize; ++i) {
					final char chr = (char)(0xFF & buffer[this.readPos + i * 2]);
					final char chl = (char)((0xFF & buffer[this.readPos + i * 2 + 1]) << 8);
					str2[i] = (char)(chr | chl);
				}
				str = new String(str2, 0, strSize);
			}
			this.readPos += length;
		}
		else if (length < 0) {
			this.failOutOfRange();
		}
		return str;
	}

	/**
	 * Month runs from 1 to 12. February gets 29 in leap years, meaning years divisible by 400, or
	 * by 4 but not by 100.
	 */
	public int getLastDay(final int year, final int month) {
		int days = HttpUploadFileMng.daysPerMonth[month - 1];
		if (month == 2 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
			days = 29;
		}
		return days;
	}

	/**
	 * Builds yyyyMMdd: month 3 and day 9 give the year followed by 0309.
	 */
	public String GetDateString(final int year, final int month, final int day) {
		String rs = "" + year;
		rs = rs + this.NumToString(month, 2);
		rs = rs + this.NumToString(day, 2);
		return rs;
	}

	/**
	 * Pads data with leading zeros to length digits, adding one zero for each power of ten above
	 * it. NumToString(7, 2) gives 07, NumToString(42, 2) gives 42, and longer values are left as
	 * they are.
	 */
	public String NumToString(final int data, final int length) {
		String rs = "";
		int unit = 10;
		for (int i = 1; i < length; ++i) {
			if (unit > data) {
				rs = rs + "0";
			}
			unit *= 10;
		}
		rs = rs + data;
		return rs;
	}

	/**
	 * Raised by readInt and readString; UploadFile reports it through its generic exception
	 * handler.
	 */
	private void failOutOfRange() {
		throw sneakyThrow(new Exception("InputStream read out of range"));
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
