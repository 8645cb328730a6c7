package galbefen.unicode.uploadfile;

// an unfinished upload: its start, its local file, the name to answer and the path to move it to
class UploadEntry {
	long timestamp;
	String filePath;
	String fileName;
	String displayPath;
}
