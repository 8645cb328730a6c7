/*
 * Holds one upload target's base path, optional security key and folder mode, parsed from a mode
 * string.
 */
package galbefen.uploadfile;

class UploadAlias {
	String key;
	String path;
	byte mode;
	
	static final byte MODE_CONTINUE = 0; // serial, autorename
	static final byte MODE_DATE = 1; // date
	static final byte MODE_WEEK = 2; // week
	static final byte MODE_MONTH = 3; // month
	
	// mode-none or CONTINUE
	UploadAlias( String path,String key,String mode ){
		this.path = path;
		this.key = key;
		this.mode = MODE_CONTINUE;
		// Only the first letter counts, in any case: "week" gives MODE_WEEK; null, empty or other
		// letters keep MODE_CONTINUE.
		if( mode!=null && mode.length()>0 ){
			char tempMode = mode.toUpperCase().charAt( 0 );
			if( tempMode=='D' ) this.mode = MODE_DATE;
			else if( tempMode=='W' ) this.mode = MODE_WEEK;
			else if( tempMode=='M' ) this.mode = MODE_MONTH;
		}
	}
	
}
