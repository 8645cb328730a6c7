package galbefen.unicode.jdbc;

/**
 * Turns loose date and time text into the forms that the java.sql Date, Time and Timestamp valueOf
 * methods accept.
 */
class DateTimeStrings
{
  /**
   * Null or empty input gives "1900-01-01". "2001-2-3" and "20010203" both give "2001-02-03".
   * Years below 1900 become 1900, months are clamped to 1..12, and days to 1..31 without regard to
   * the month. Non-digit characters throw NumberFormatException.
   */
  public String normalizeDate( String str ) {
    if ( str == null )
      return "1900-01-01";

    String date;
    int year = 0;
    int month = 1;
    int day = 1;
    char[] chars = str.toCharArray();
    char[] field = new char[5];
    int n = chars.length;
    int pos;
    int fieldLen;
    pos = 0;
    fieldLen = 0;

    // up to four year digits, a dash ends the field early
    while ( pos < n ) {
      field[fieldLen++] = chars[pos++];
      if ( pos < n && chars[pos] == '-' ) {
        pos++;
        break;
      }
      if ( fieldLen == 4 ) 
        break;
    }    
    if ( fieldLen > 0 ) 
      year = Integer.valueOf( new String( field, 0, fieldLen ) );

    fieldLen = 0;
    while ( pos < n ) {
      field[fieldLen++] = chars[pos++];
      if ( pos < n && chars[pos] == '-' ) {
        pos++;
        break;
      }
      if ( fieldLen == 2 ) 
        break;
    }
    if ( fieldLen > 0 ) 
      month = Integer.valueOf( new String( field, 0, fieldLen ) );

    fieldLen = 0;
    // The day field ignores dashes and stops after two characters or at a space; anything after that
    // is dropped.
    while ( pos < n && chars[pos] != ' ' ) {
      field[fieldLen++] = chars[pos++];
      if ( fieldLen == 2 ) 
        break;
    }

    if ( fieldLen > 0 ) 
      day = Integer.valueOf( new String( field, 0, fieldLen ) );

    if ( year < 1900 )
      year = 1900;
    date = Integer.toString( year );

    if ( month < 1 )
      month = 1;
    else if ( month > 12 )
      month = 12;

    date = date + '-';
    if ( month < 10 )  {
      date = date + "0";
    }
   date = date + Integer.toString( month );
    if ( day < 1 )
      day = 1;
    else if ( day > 31 )
      day = 31;
    date = date + '-';
    if ( day < 10 )  {
      date = date + "0";
    }
  date = date + Integer.toString( day );

  return date;
  }

  /**
   * Null or empty input gives "00:00:00". "9:5" gives "09:05:00".
   * Hours are clamped to 0..23, minutes and seconds to 0..59.
   */
  public String normalizeTime( String str ) {
    String time;
    if ( str == null || str.length() == 0 )
      return "00:00:00";

    int hrs = 0;
    int mins = 0;
    int sec = 0;
    char[] chars = str.toCharArray();
    char[] field = new char[5];
    int n = chars.length;
    int pos;
    int fieldLen;
    pos = 0;
    fieldLen = 0;

    // up to two digits per field, a colon ends the field early
    while ( pos < n ) {
      field[fieldLen++] = chars[pos++];
      if ( pos < n && chars[pos] == ':' ) {
        pos++;
        break;
      }
      if ( fieldLen == 2 ) 
        break;
    }    
    if ( fieldLen > 0 ) 
      hrs = Integer.valueOf( new String( field, 0, fieldLen ) );

    fieldLen = 0;
    while ( pos < n ) {
      field[fieldLen++] = chars[pos++];
      if ( pos < n && chars[pos] == ':' ) {
        pos++;
        break;
      }
      if ( fieldLen == 2 ) 
        break;
    }
    if ( fieldLen > 0 ) 
      mins = Integer.valueOf( new String( field, 0, fieldLen ) );

    fieldLen = 0;
    while ( pos < n ) {
      field[fieldLen++] = chars[pos++];
      if ( fieldLen == 2 ) 
        break;
    }

    if ( fieldLen > 0 ) 
      sec = Integer.valueOf( new String( field, 0, fieldLen ) );

    if ( hrs < 0 )
      hrs = 0;
    else if ( hrs > 23 )
      hrs = 23;
    time = ( hrs < 10 ? "0" : "" ) + Integer.toString( hrs );

    if ( mins < 0 )
      mins = 0;
    else if ( mins > 59 )
      mins = 59;

    time = time + ':';

    if ( mins < 10 )  {
      time = time + "0";
    }
   time = time + Integer.toString( mins );

    if ( sec < 0 )
      sec = 0;
    else if ( sec > 59 )
      sec = 59;

    time = time + ':';
    if ( sec < 10 )  {
      time = time + "0";
    }
  time = time + Integer.toString( sec );

  return time;
  }

  /**
   * The date comes from the leading fields of the whole string, and the time from the text after
   * the first space. For example, "2001-02-03 4:05" gives "2001-02-03 04:05:00".
   */
  public String normalizeTimestamp( String str ) {
  String date = normalizeDate( str );
  String time;
   int n = ( str == null ) ? -1 : str.indexOf( ' ' );
   // With no space, or a space at index 0, the time becomes midnight.
   if ( n > 0 )
    time = str.substring( n + 1 );
   else
    time = "";
   time = normalizeTime( time );
   return( date + ' ' + time );
  }

}
