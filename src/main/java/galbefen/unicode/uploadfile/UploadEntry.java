package galbefen.unicode.uploadfile;

// an unfinished upload: its last request, its local file, the name to answer, the path to move it to and the key of its first part
class UploadEntry {
	long timestamp;
	String filePath;
	String fileName;
	String displayPath;
	String key;
}
