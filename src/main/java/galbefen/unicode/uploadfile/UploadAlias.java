package galbefen.unicode.uploadfile;

// an upload folder: its path, its key and its date style (0 none, 1 day, 2 week, 3 month)
class UploadAlias {
	String path;
	String key;
	byte dateStyle;

	UploadAlias(final String path, final String key, final String dateStyle) {
		this.path = path;
		this.key = key;
		this.dateStyle = 0;
		if (dateStyle != null && dateStyle.length() > 0) {
			final char style = dateStyle.toUpperCase().charAt(0);
			if (style == 'D') {
				this.dateStyle = 1;
			}
			else if (style == 'W') {
				this.dateStyle = 2;
			}
			else if (style == 'M') {
				this.dateStyle = 3;
			}
		}
	}
}
