/*
 * Serves SQL requests that servlet clients send as a binary body. readRequest parses the body into
 * an OutputBuffer, dispatchQuery picks an executor by the parsed command code, and every status,
 * row, count or error goes back to the servlet output stream through that same buffer. Connections
 * are PooledConnection objects held idle in availableConnections or, for session requests, keyed
 * by HTTP session id in sessionConnections. acquire and acquireSession wait on the instance
 * monitor until one is free, and freeConnection hands it back and wakes the waiters. The pooled
 * RunQuery needs init first, otherwise it answers with error code 1.
 */
package galbefen.unicode.jdbc;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Executes SQL requests sent by servlet clients over pooled JDBC connections.
 */
public class elsjdbc implements Runnable{
	/**
	 * Stays null until init; the pooled RunQuery and every session request then answer with error
	 * code 1 instead of opening a connection.
	 */
	private String      driverClassName = null;
	private String      url;
	private String      user = null;
	private String      password = null;
	/**
	 * Caps checkedOut before takeAvailable or findSessionConnection opens a new connection; 0
	 * removes the cap, and init overwrites this default.
	 */
	private int         maxConnections = 3;
	/**
	 * In seconds; it is multiplied by 1000 before it reaches acquire or acquireSession as
	 * milliseconds.
	 */
	private int         connectTimeout = 60;
	/**
	 * Copied into each request's OutputBuffer by readRequest before parsing starts.
	 */
	private boolean     trim = false;
	/**
	 * Connections currently handed out. acquire and acquireSession raise it, freeConnection lowers
	 * it, and all three run under the instance monitor. getStatus adds it to the idle count to
	 * show a total.
	 */
	private int         checkedOut = 0;
	/**
	 * Idle shared connections. takeAvailable removes from the front and freeConnection appends at
	 * the back, so the connection that has waited longest is reused first.
	 */
	private Vector      availableConnections = new Vector();
	/**
	 * Session id mapped to the connection that session keeps between requests; the entry is
	 * removed while a request uses it and put back by freeConnection.
	 */
	private Hashtable   sessionConnections = new Hashtable();
	/**
	 * Host names matched against the request's remote host in isAllowedHost, ignoring case.
	 */
	private Vector      dnsFilters = new Vector();
	private boolean     dnsFilterEnabled = false;
	/**
	 * When true, replaceSql lowers both the SQL and the search text before matching.
	 */
	private boolean     ignoreCase = true;
	/**
	 * Non-null turns on rewriting: readRequest passes each parsed SQL text through replaceSql.
	 */
	private String      sqlSearch = null;
	private String      sqlReplacement = null;
	/**
	 * 0 means no query log, 1 means System.out, and any other value means the file in logFileName,
	 * with a fallback to 1 if the file can't be opened.
	 */
	private int         logMode = 0;
	private String      logFileName = null;
	protected PrintStream m_Logger = null;
	protected PrintStream m_ErrLogger = null;
	/**
	 * Replaced by the two-argument constructor, which converts its seconds to milliseconds.
	 */
	private long    monitorInterval = 1000 * 600;// 10 minutes
	/**
	 * Idle time in milliseconds after which RunThread closes a shared idle connection.
	 */
	private long    poolTimeout = 1000 * 3000;// 50 minutes
	/**
	 * Sequence number written into each pool log entry; logConnect raises it once per entry.
	 */
	private int     checkCount = 0;
	/**
	 * Pool log stream. While it is null, callers skip reading the clock and logConnect does
	 * nothing.
	 */
	protected PrintStream m_ConnLogger = null;

	/**
	 * Default Constructor
	 */
	public elsjdbc () {
	}
	/**
	 * Starts a daemon thread that closes expired pooled connections.
	 * Both arguments are given in seconds.
	 */
	public elsjdbc (int dMonitorInterval, int dPoolTimeout )  {
		// The product is computed as an int and only then widened, so arguments above 2147483
		// seconds wrap before being stored.
		monitorInterval = dMonitorInterval * 1000;
		poolTimeout     = dPoolTimeout     * 1000;

		// The thread runs run() on this same instance, and the daemon flag keeps it from holding
		// the JVM open.
		Thread t = new Thread(this);
		t.setDaemon( true );
		t.start();
	}
	public void run() {
		// An interrupt only cuts the current sleep short; the sweep still runs and the loop never
		// ends.
		while (true) {
			try {
				Thread.sleep( monitorInterval );
			} catch (InterruptedException e) {
			}
			RunThread();
		}
	}
	/**
	 * Holds the monitor used by acquire and freeConnection, so no connection can be handed out
	 * while it is being closed. Only shared idle connections are checked here; session connections
	 * are swept in findSessionConnection.
	 */
	public synchronized void RunThread() {
		Calendar cal = (m_ConnLogger == null ? null : Calendar.getInstance());
		Vector v = new Vector();
		PooledConnection pConn;
		Enumeration enumObj;
		long llTime = System.currentTimeMillis(), llLifeTime;
		// Expired entries are collected into v first and removed after the walk, because removing
		// from the Vector during its enumeration would skip elements.
		enumObj = availableConnections.elements();
        while( enumObj.hasMoreElements() ){
            pConn = (PooledConnection)enumObj.nextElement();
			// lastUsed is stamped by freeConnection. For example, with poolTimeout 3,000,000 ms, a
			// connection returned exactly 50 minutes ago has llLifeTime 3,000,000 and is closed.
			llLifeTime = llTime - pConn.lastUsed;
            if (llLifeTime >= poolTimeout) {
				v.addElement(pConn);
				try {
					// A failed close is ignored; the entry is still removed from the pool below.
					if (pConn.connection != null && !pConn.connection.isClosed())
						pConn.connection.close();
				} catch (SQLException e) {
				}
			}
		}
		int nMaxCnt = v.size();
		if (nMaxCnt > 0) {
			enumObj = v.elements();
			while( enumObj.hasMoreElements() ){
            	pConn = (PooledConnection)enumObj.nextElement();
				availableConnections.removeElement(pConn);
			}
			v.removeAllElements();
		}
		// The count is logged even when it is 0, so every sweep leaves a log entry.
		if (m_ConnLogger != null) {
			String strLabel = "PoolTimeOutCnt:";
			strLabel += nMaxCnt;
			logConnect( cal, strLabel );
		}
		// Wakes threads waiting in acquire so they check the pool again, where takeAvailable may
		// now open a fresh connection if the cap allows.
		notifyAll();
	}
	/**
	 * Configures the database connection pool.
	 *
	 * @param   className       The fully qualified Driver Class Name of
	 *                          the vendor's JDBC driver.
	 * @param   nMaxConn        The maximum number of checked-out connections, 0 for no limit.
	 * @param   nTimeOut        The number of seconds to wait for a connection.
	 * @param   url             The URL for the database.
	 * @param   user            The database user name for access
	 * @param   password        The database password for access
	 */
	public void init( String className, int nMaxConn, int nTimeOut, String url, String user, String password ){

		// Only stores settings; no connection is opened until takeAvailable or
		// findSessionConnection needs one.
		this.driverClassName = className;
		this.maxConnections  = nMaxConn;
		this.connectTimeout  = nTimeOut;

		this.url      = url;
		this.user     = user;
		this.password = password;
	}

	/**
	 * Sets the trim flag handed to each request's output buffer.
	 */
	public void SetTrim( boolean val ){
		trim = val;
	}
	/**
	 * A null sOld turns rewriting off, and a null sNew removes every match from the SQL.
	 */
	public void SQLReplace(String sOld, String sNew, boolean bIgnore){
		sqlSearch = sOld;
		sqlReplacement = sNew;
		ignoreCase = bIgnore;
	}
	/**
	 * mode 1 or a null file name sends the query log to System.out; other non-zero modes open the
	 * file, truncating it.
	 */
	public void setLogFile( int mode, String fileName ) {
		logMode = mode;
		if( logMode == 0 ) {
			m_Logger = null;
			return;
		}
		if( logMode == 1 || fileName == null ){
			logMode = 1;
			m_Logger = new PrintStream( System.out );
			return;
		}
		try {
			logFileName = fileName;
			FileOutputStream fos = new FileOutputStream( logFileName );
			// Auto-flush is on, so each println reaches the file at once.
			m_Logger = new PrintStream( fos, true );
		}
		catch( Exception e ) {
			System.err.println( "Unable to open EZgen log file named \"" + logFileName + "\" using System.out instead" );
			logMode = 1;
			m_Logger = new PrintStream( System.out );
		}
	}
	/**
	 * Unlike the other log setters there is no console fallback: a failure leaves error logging
	 * switched off.
	 */
	public void setErrorLogFile( String fileName ) {
		try {
			FileOutputStream fos = new FileOutputStream( fileName );
			m_ErrLogger = new PrintStream( fos, true );
		}
		catch( Exception e ) {
			System.err.println( "Unable to open EZgen Error log file named \"" + fileName );
			m_ErrLogger = null;
		}
	}
	/**
	 * Uses the same mode scheme as setLogFile: 0 off, 1 or a null name for System.out, otherwise a
	 * file, with System.out as the fallback.
	 */
	public void setLogConnect(int nMode, String sLogFile){
		if(nMode == 0){
			m_ConnLogger = null;
			return;
		}
		if(nMode == 1 || sLogFile == null){
			m_ConnLogger = new PrintStream(System.out);
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(sLogFile);
			m_ConnLogger = new PrintStream(fos,true);
		}
		catch( Exception e ) {
			System.err.println("Unable to open EZgen log file named "+"\""+sLogFile+"\""+" using System.out instead");
			m_ConnLogger = new PrintStream( System.out );
		}
	}
	/**
	 * Adds an acceptable host name for incoming requests.
	 * The host named in the request is compared against these values. If at
	 * least one filter is provided, and no filters match, the request is
	 * denied. If no filters are provided, all host names are allowed.
	 *
	 * @param   hostname  an acceptable client host name.
	 */
	public void addDNSFilter( String hostname ) {
		// The first call turns filtering on, and nothing here turns it off again.
		dnsFilters.addElement( hostname );
		dnsFilterEnabled = true;
	}
	/**
	 * Steps run in this order: driver check, readRequest, obtaining a connection (per session or
	 * shared), dispatch, then in finally releasing the connection, writing the end marker, closing
	 * the stream and logging. Errors are written into the response rather than thrown.
	 */
	public void RunQuery( HttpServletRequest request, HttpServletResponse response ) {
		try {
			boolean bSession = false;
			PooledConnection  pConn = null;
			OutputBuffer buf = new OutputBuffer();
			String sSessionID = null;
			long nStartTime;
			Calendar cal;

			// dispatchQuery raises this after a command completes without an exception.
			buf.statementIndex = 0;
			ServletOutputStream out = response.getOutputStream();
			// Checked before the body is read, so an unconfigured pool never parses input.
			if( driverClassName == null ) {
				ErrCodeSendClient( 1, out, buf );
				out.close();
				return;
			}
			// On false, readRequest has already written its status or error and closed the stream.
			if( readRequest( request, out, buf ) == false ) {
				out.close();
				return;
			}
			HttpSession httpSession;
			// A negative session flag uses the shared pool; 0 or above ties the request to the
			// HTTP session.
			if( buf.sessionFlag >= 0 ) {
				bSession = true;
				// true creates a session when the request has none.
				httpSession = request.getSession(true);
				if(httpSession != null)
					sSessionID = httpSession.getId();
				if(httpSession == null || sSessionID == null) {
					ErrCodeSendClient( 2, out, buf );
					return;
				}
				// With flag 0, acquireSession closes the session's connection and returns null
				// instead of handing one out.
				pConn = acquireSessionConnection(sSessionID, out, buf);
				if( pConn == null || buf.sessionFlag == 0 ) {
					// A session flag of 0 only releases the session's connection and reports the status.
					if( buf.sessionFlag == 0 ) {
						if( pConn != null ) {
							buf.writeStatus( out, 0 );
						}
						else {
							buf.writeStatus( out, 1 );
						}
						buf.writeEnd( out );
					}
					return;
				}
			}
			else {
				// Returns null after sending its own error to the client.
				pConn = acquireConnection( out, buf );
			}
			if( pConn == null ) {
				return;
			}
			nStartTime = System.currentTimeMillis();
			// Left null when the pool log is off; logConnect then ignores the call.
			cal = (m_ConnLogger == null ? null : Calendar.getInstance());
			
			try {
				dispatchQuery( request, pConn.connection, out, buf );
			}
			catch( SQLException e ) {
				// Each handler writes the error into buf and logs it together with the request
				// description; the return still runs the finally block below.
				sendSqlError( e, out, buf, true );
				return;
			}
			catch( ServletException e ) {
				sendError( e, "ServletException From elsjdbc.ExecuteQuery():", out, buf, true );
				return;
			}
			catch( IOException e ) {
				sendError( e, "IOException From elsjdbc.ExecuteQuery():", out, buf, true );
				return;
			}
			catch( Exception e ) {
				sendError( e, "Exception From elsjdbc.ExecuteQuery():", out, buf, true );
				return;
			}
			catch( InternalError e ) {
				sendError( e, "InternalError From elsjdbc.ExecuteQuery():", out, buf, true );
				return;
			}
			finally {
				// Runs after success and after every handler, so the connection always goes back
				// and the client always receives the end marker after any error text.
				if(m_ConnLogger != null)
					logConnect(cal, "RunQuery");
				if(pConn != null)
					freeConnection( pConn, bSession, sSessionID );
				buf.writeEnd( out );
				out.flush();
				out.close();
				logQuery( nStartTime, buf.sql );
			}
		}
		catch( IOException e ) {
			// Rethrows an IOException from getOutputStream or from the stream writes unchecked,
			// keeping the method free of a throws clause.
			throw sneakyThrow( e );
		}
	}
	/**
	 * Non-session requests run on the caller's con, which is never pooled or closed here; session
	 * requests still go through the session pool and therefore need init.
	 */
	public void RunQuery( HttpServletRequest request, HttpServletResponse response, Connection con ){
		try {
			boolean bSession = false;
			PooledConnection pConn = null;
			String sSessionID = null;
			long nStartTime;
			
			OutputBuffer buf = new OutputBuffer();
			buf.statementIndex = 0;
			ServletOutputStream out = response.getOutputStream();
			if( readRequest( request, out, buf ) == false ) {
				out.close();
				return;
			}
			HttpSession httpSession;
			if( buf.sessionFlag >= 0 ) {
				bSession = true;
				// Only session requests open pooled connections, so only they need the driver
				// check.
				if(driverClassName == null) {
					ErrCodeSendClient( 1, out, buf );
					return;
				}
				httpSession = request.getSession(true);
				if(httpSession != null)
					sSessionID = httpSession.getId();
				if(httpSession == null || sSessionID == null) {
					ErrCodeSendClient( 2, out, buf );
					return;
				}
				pConn = acquireSessionConnection(sSessionID, out, buf);
				if(pConn == null || buf.sessionFlag == 0) {
					if(buf.sessionFlag == 0) {
						// The status reflects whether con was supplied, not whether a session
						// connection existed.
						if(con != null)
							buf.writeStatus( out, 0 );
						else
							buf.writeStatus( out, 1 );
						buf.writeEnd( out );
					}
					return;
				}
			}
			else {
				// Error 10 is sent when a non-session request has no connection to run on.
				if( con == null) {
					ErrCodeSendClient( 10, out, buf );
					return;
				}
			}
			nStartTime = System.currentTimeMillis();
			
			try {
				// bSession decides the connection: the session's pooled one, or the caller's con.
				if(bSession)
					dispatchQuery( request, pConn.connection, out, buf );
				else
					dispatchQuery( request, con, out, buf );
			}
			catch(SQLException e) {
				sendSqlError( e, out, buf, true );
				return;
			}
			catch(ServletException e) {
				sendError( e, "ServletException From elsjdbc.ExecuteQuery():", out, buf, true );
				return;
			}
			catch( IOException e ) {
				sendError( e, "IOException From elsjdbc.ExecuteQuery():", out, buf, true );
				return;
			}
			catch( InternalError e ) {
				sendError( e, "InternalError From elsjdbc.ExecuteQuery():", out, buf, true );
				return;
			}
			catch( Exception e ) {
				sendError( e, "Exception From elsjdbc.ExecuteQuery():", out, buf, true );
				return;
			}
			finally 	{
				// Only the session connection is returned; con stays owned by the caller.
				if(bSession && pConn != null) //Return the session connection
					freeConnection( pConn, bSession, sSessionID );
				buf.writeEnd( out );
				out.flush();
				out.close();
				logQuery( nStartTime, buf.sql );
			}
		}
		catch( IOException e ) {
			throw sneakyThrow( e );
		}
	}
	/**
	 * Turns every failure from acquire into an error message for the client and returns null.
	 * Errors here are logged without the request description.
	 */
	private PooledConnection acquireConnection( ServletOutputStream out, OutputBuffer buf ) {
		PooledConnection pConn = null;
		boolean bOK = true;
		Calendar cal;
		try {
			//#Connection to DataBase
			cal = (m_ConnLogger == null ? null : Calendar.getInstance());
			// connectTimeout is in seconds; acquire expects milliseconds.
			pConn = acquire( connectTimeout * 1000 );
			if(m_ConnLogger != null)
				logConnect(cal, "getConnection");			
		}
		catch( ClassNotFoundException e ) {
			sendError( e, "ClassNotFoundException From elsjdbc.getConnection():" + driverClassName, out, buf, false );
			bOK = false;
		}
		catch( IOException e ) {
			sendError( e, "IOException From elsjdbc.getConnection():", out, buf, false );
			bOK = false;
		}
		catch( SQLException e ) {
			sendSqlError( e, out, buf, false );
			bOK = false;
		}
		catch( Exception e ) {
			sendError( e, "Exception From elsjdbc.getConnection():", out, buf, false );
			bOK = false;
		}
		finally {
			// A connection obtained before a failure goes back to the shared pool so checkedOut
			// stays balanced; the return in finally overrides the later return.
			if( pConn == null || bOK == false ) {
				if(pConn != null) {
					freeConnection(pConn, false, "");
					pConn = null;
				}
				return null;
			}
		}
		return pConn;
	}
	/**
	 * Session version of acquireConnection. With a session flag of 0 it returns null without
	 * sending an error, because acquireSession then only closes connections.
	 */
	private PooledConnection acquireSessionConnection(String sGetSession, ServletOutputStream out, OutputBuffer buf) {
		PooledConnection pConn = null;
		boolean bOK = true;
		try {
			//#Connection to DataBase
			pConn = acquireSession(sGetSession, buf.sessionFlag, connectTimeout * 1000);
		}
		catch( ClassNotFoundException e ) {
			sendError( e, "ClassNotFoundException From elsjdbc.getSessionConnection():" + driverClassName, out, buf, false );
			bOK = false;
		}
		catch( IOException e ) {
			sendError( e, "IOException From elsjdbc.getSessionConnection():", out, buf, false );
			bOK = false;
		}
		catch( SQLException e ) {
			sendSqlError( e, out, buf, false );
			bOK = false;
		}
		catch( Exception e ) {
			sendError( e, "Exception From elsjdbc.getSessionConnection():", out, buf, false );
			bOK = false;
		}
		finally {//On error, hand the connection back to the session pool
			if( pConn == null || bOK == false ) {
				if(pConn != null && buf.sessionFlag != 0) {
					freeConnection(pConn, true, sGetSession);
					pConn = null;
				}
				return null;
			}
		}
		return pConn;
	}
	/**
	 * The client receives "SQLError:" plus the driver message and "\nState:" plus the SQL state;
	 * no stack trace is added, unlike sendError.
	 */
	private void sendSqlError( SQLException e, ServletOutputStream out, OutputBuffer buf, boolean bLog ) {
		String msg = "SQLError:";
		String sTemp = e.getMessage( );
		if( sTemp != null ){
			msg += sTemp;
		}
		sTemp = e.getSQLState( );
		if( sTemp != null ) {
			msg += "\nState:" + sTemp;
		}
		buf.writeError( msg, out );
		if(m_ErrLogger != null)
			logError(msg, buf, bLog);
	}
	/**
	 * Builds the label, the message and a printed stack trace into one text. The same text goes to
	 * the client and, when error logging is on, to the error log.
	 */
	private void sendError( Throwable e, String errLabel, ServletOutputStream out, OutputBuffer buf, boolean bLog ) {
		String sTemp = null;
		String msg = errLabel;
		sTemp = e.getMessage( );
		if( sTemp != null ) {
			msg += sTemp;
		}
		CharArrayWriter osCAW = new CharArrayWriter();
		PrintWriter osPW = new PrintWriter( osCAW );
		osPW.println( msg );
		// The trace's first line repeats the exception's class and message after the label line.
		e.printStackTrace( osPW );
		sTemp = osCAW.toString();
		buf.writeError( sTemp, out );
		if(m_ErrLogger != null)
			logError(sTemp, buf, bLog);
	}
	/**
	 * Maps codes 1 through 10 to fixed messages. Any other code writes nothing to the client and
	 * logs nothing.
	 */
	public void ErrCodeSendClient(int errCode, ServletOutputStream out, OutputBuffer buf){
		String msg = null;
		if( errCode == 1){
			msg = "Can't Define DriverClass Name";
		}
		else if(errCode == 2){
			msg = "Can't getSession()";
		}
		else if(errCode == 3){
			msg = "Can't Connection JDBC driver";
		}
		else if(errCode == 4){
			msg = "The current Package does not support .\nPlease els_oracle_jdbc.zip";
		}
		else if( errCode == 5 ) {
			msg = "Error getContentLength is less than 13";
		}
		else if( errCode == 6 ) {
			msg = "Error Secure DNSFilter";
		}
		else if( errCode == 7 ) {
			msg = "Error Secure Filtere";
		}
		else if( errCode == 8 ) {
			msg = "Error InputStream Read";
		}
		else if(errCode == 9) {
			msg = "Can't find SQL statement for the InputStream";
		}
		else if(errCode == 10) {
			msg = "Connection null";
		}
		else {
			return;
		}
		buf.writeError( msg, out );
		if(m_ErrLogger != null)
			logError(msg, buf, false);
	}
	/**
	 * Writes a timestamp line, then the tab-indented message, then, when bLog is true, the
	 * tab-indented request description from buf.describe.
	 */
	private void logError( String msg, OutputBuffer buf, boolean bLog ){
		if(m_ErrLogger == null) return;
		long now = System.currentTimeMillis( );
		String timeStamp = new Timestamp( now ).toString( );
		String logMsg = timeStamp;
		m_ErrLogger.println( logMsg );
		logMsg = "\t" + msg;
		m_ErrLogger.println( logMsg );
		if(bLog == true) {
			logMsg = "\t" + buf.describe( );
			m_ErrLogger.println( logMsg );
		}
	}
	/**
	 * Command 0 or 1 runs a query, 2 a procedure, 3 an update, 4 a ref cursor, 5 a LOB or stream
	 * update, and 64 a batch. Any other code runs nothing, yet statementIndex still advances.
	 */
	private void dispatchQuery( HttpServletRequest request, Connection con, ServletOutputStream out, OutputBuffer buf ) 
		throws SQLException, ServletException, IOException {
		if( buf.command == 0 || buf.command == 1 ) {
			executeQuery( con, out, buf );
		}
		else if(buf.command == 2){
			executeProcedure( con, out, buf );
		}
		else if(buf.command == 3){
			executeUpdate( con, out, buf );
		}
		else if(buf.command == 4){
			executeRefCursor( con, out, buf );
		}
		else if( buf.command == 5 ) {
			dispatchUpdate( con, out, buf );
		}
		else if( buf.command == 64 ) {
			executeBatch( con, out, buf );
		}
		buf.statementIndex++;
	}
	/**
	 * Replaces every non-overlapping match from left to right. For example, with sqlSearch "FROM
	 * X", replacement "FROM Y" and ignoreCase on, "select * from x where" matches at 9, pos moves
	 * to 15, and the result is "select * FROM Y where".
	 */
	private String replaceSql(String sOld) {
		if(sqlSearch == null) return sOld;
		String sOld2 = null;
		String sSrch = null;
		int pos, oldPos, oldLen, srchLen;
		pos = oldPos = 0;
		oldLen = sOld.length();
		srchLen = sqlSearch.length();
		String sTemp = "";
		if(ignoreCase){
			sOld2 = sOld.toLowerCase();
			sSrch = sqlSearch.toLowerCase();
		}
		do{
			if(ignoreCase)
				pos = sOld2.indexOf(sSrch,pos);
			else
				pos = sOld.indexOf(sqlSearch,pos);
			// With no further match, the rest of the text is copied once; nothing is added when
			// the last match ended at the end of the text.
			if(pos < 0) {
				if(oldLen > oldPos)
					sTemp += sOld.substring(oldPos);
				break;
			}
			sTemp += sOld.substring(oldPos,pos);
			// A null replacement deletes the matched text.
			if(sqlReplacement != null)
				sTemp += sqlReplacement;
			pos += srchLen;
			oldPos = pos;
		}
		while(true);
		return(sTemp);
	}
	/**
	 * Writes one tagged line with the timestamp, the elapsed milliseconds in parentheses and the
	 * SQL; the duration is cut to an int.
	 */
	private void logQuery( long start, String sql ) {
		if(m_Logger == null) return;
		long now = System.currentTimeMillis( );
		long duration = now - start;
		String timeStamp = new Timestamp( now ).toString( );
		String durationStr = Integer.toString( (int)duration );
		String logMsg = timeStamp + "(" + durationStr + ")";
		m_Logger.println( "EZgen=>" + logMsg + ": " + sql );
	}
	/**
	 * Writes a pool log entry with the start and end time of an operation.
	 * @param logLabel
	 */
	private void logConnect(Calendar beginTime, String logLabel){
		// Does nothing when the pool log is off or when the caller captured no start time.
		if(m_ConnLogger == null || beginTime == null) return;
		Calendar cal = Calendar.getInstance();
		// Produces lines such as "<CheckCount>4<Message>RunQuery" followed by a line with the
		// formatted start and end times.
		logLabel = "<CheckCount>"+checkCount+"<Message>"+logLabel+"\r\n"+"<StartTime>"+formatTimestamp(beginTime)+"<EndTime>"+formatTimestamp(cal)+"\r\n";
		m_ConnLogger.println(logLabel);
		checkCount++;
	}
	/**
	 * Formats as year-month-day hour:minute:second followed by a space and three-digit
	 * milliseconds, with each part zero-padded.
	 */
	private String formatTimestamp(Calendar beginTime) {
		int nYear, nMonth, nDay, nHour, nMinute, nSecond, nAddSecond;
		nYear   = beginTime.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added to get the usual month number.
		nMonth  = beginTime.get(Calendar.MONTH)+1;
		nDay    = beginTime.get(Calendar.DAY_OF_MONTH);
		nHour   = beginTime.get(Calendar.HOUR_OF_DAY);
		nMinute = beginTime.get(Calendar.MINUTE);
		nSecond = beginTime.get(Calendar.SECOND);
		nAddSecond = beginTime.get(Calendar.MILLISECOND);
		String strYear, strMonth, strDay, strHour, strMinute, strSecond, strAddSecond;
		
		strYear = "" + nYear;
		strMonth   = padNumber( nMonth, 2 );
		strDay     = padNumber( nDay, 2 );
		strHour    = padNumber( nHour, 2 );
		strMinute  = padNumber( nMinute, 2 );
		strSecond  = padNumber( nSecond, 2 );
		strAddSecond = padNumber(nAddSecond, 3);
		return strYear + "-" + strMonth + "-" + strDay + " " + strHour + ":" + strMinute + ":" + strSecond + " " + strAddSecond;
	}
	/**
	 * Adds one leading zero for each power of ten from 10 up to 10^(places-1) that is larger than
	 * the value. For example, (7,3) gives "007", (45,3) gives "045", and wider values are not cut,
	 * so (1234,3) stays "1234".
	 */
	private String padNumber( int nValue, int nNumericPlaces ) {
		String strResult = "";
		int multiplier = 10;
		int numberLength = 1;
		for( int i = numberLength; i < nNumericPlaces; i++ ) {
			if( multiplier > nValue ){
				strResult += "0";
			}
			multiplier *= 10;
		}
		strResult += nValue;
		return strResult;
	}

	//#Read Data From InputStream
	private boolean readRequest( HttpServletRequest request, ServletOutputStream out, OutputBuffer buf ) throws IOException {		
		// Reads the whole body, checks its leading bytes to pick a parser, fills buf, checks the
		// host filter, then applies SQL replacement. On every false result the finally block has
		// already flushed and closed the stream.
		ServletInputStream in    = null;
		int         contentLength = 0;
		byte inBuf[]  = null;
		boolean bOK = false;
		
		// The trim flag is set before any parser runs.
		buf.setTrim( trim );
		try {
			in = request.getInputStream();
			// only what arrives is held, not what the header claims
			inBuf = in.readNBytes( request.getContentLength( ) );
			contentLength = inBuf.length;
			// Pads the array with zeros to at least 14 bytes so the fixed-offset checks below
			// can't go past its end, while contentLength keeps the real size; a 5-byte body gives
			// a 14-byte array with contentLength 5. The disconnect prefix is tested before the
			// length rule, so three bytes are enough for it, and the reply is status 2 plus the
			// end marker.
			inBuf = Arrays.copyOf( inBuf, Math.max( contentLength, 13 ) + 1 );
			
			// check for client disconnection request
			if (contentLength >= 3 && inBuf[0] == 0x16 && inBuf[1] == 0x05 && inBuf[2] == 0x12) {
				buf.writeStatus( out, 2 );
				buf.writeEnd( out );
				return false;
			}
			
			else if( contentLength < 13 ) {
				// Bodies of fewer than 13 bytes without the disconnect prefix get error 5.
				ErrCodeSendClient( 5, out, buf );
				return false;
			}
			else if( inBuf[0] == 0x05 && inBuf[1] == 0x1a && ( inBuf[2] == 0x01 || inBuf[2] == 0x02 || inBuf[2] == 0x03 || inBuf[2] == 0x04 ) ) {
				try {
					// The first two or three bytes select among readData, readLongData and
					// readInput; any other prefix gets error 7.
					buf.readData( inBuf, contentLength );
				}
				catch( Exception e ){
					sendError( e, "Exception From elsjdbc.ReadData():", out, buf, false );
					return false;
				}
			}
			else if( inBuf[0] == 0x06 && inBuf[1] == 0x1a ){
				try {
					buf.readLongData( inBuf, contentLength );
				}
				catch( Exception e ) {
					sendError( e, "Exception From elsjdbc.ReadLongData():", out, buf, false );
					return false;
				}
			}
			else if( inBuf[0] == 0x01 && inBuf[1] == 0x1a ) {
				try {
					buf.readInput( inBuf, contentLength );
					long now = System.currentTimeMillis( );
					String msg = "Input:" + Integer.toString( buf.command );
					msg += ",";
					msg += Integer.toString( buf.maxRows );
					msg += ",";
					msg += Integer.toString( buf.sessionFlag );
					logQuery( now, msg );
				}
				catch( Exception e ) {
					sendError( e, "Exception From elsjdbc.InputString():", out, buf, false );
					return false;
				}
				// Non-session requests need SQL at least 3 characters long; session requests may
				// carry none, as when they only release a connection.
				if( buf.sessionFlag < 0 && buf.sql.length() < 3 ) {
					ErrCodeSendClient( 9, out, buf );
					return false;
				}
			}
			else {
				ErrCodeSendClient( 7, out, buf );
				return false;
			}
			// The host filter runs after parsing, so a refused host's body has already been read
			// and parsed.
			if( isAllowedHost( request.getRemoteHost( ) ) == false ) {
				ErrCodeSendClient( 6, out, buf );
				return false;
			}
			bOK = true;
		}
		catch( IOException e ) {
			sendError( e, "IOException From elsjdbc.GetInPutString():", out, buf, false );
		}
		catch( Exception e ) {
			sendError( e, "Exception From elsjdbc.GetInPutString():", out, buf, false );
		}
		finally{
			// Every failure path, including the early returns above, reaches this point, so
			// callers always find the stream already closed.
			if( bOK == false ){
				out.flush();
				out.close();
				in = null; inBuf = null;
				return false;
			}
		}
		// Replacement runs only after a successful parse and host check.
		if( sqlSearch != null ) {
			buf.sql = replaceSql(buf.sql);
		}
		return true;
	}
	/**
	 * With no filters added, every host passes. Otherwise the remote host must equal a filter
	 * exactly apart from case; there is no wildcard or suffix matching, and a null host is
	 * refused.
	 */
	private boolean isAllowedHost( String host ) {
		if( !dnsFilterEnabled ) {
			return true;
		}
		if( host == null ) {
			return false;
		}
		Enumeration enumObj = dnsFilters.elements();
		String filter;
		while( enumObj.hasMoreElements() ) {
			filter = (String)enumObj.nextElement();
			if( host.equalsIgnoreCase( filter ) ) {
				return true;
			}
		}
		return false;
	}
	/**
	 * The result set is closed before its statement; each close ignores its own SQLException.
	 */
	private static void closeStatementAndResult(Statement stmt, ResultSet rs){
		closeResultSet(rs);
		closeStatement(stmt);
	}
	private static void closeStatement(Statement stmt){
		try { if(stmt != null) stmt.close(); }
		catch(SQLException e) {}
	}
	private static void closeResultSet(ResultSet rs) {
		try { if(rs != null) rs.close(); }
		catch(SQLException e) {}
	}
	/**
	 * Runs buf.countSql. A single row gives the integer in its first column, and several rows give
	 * the number of rows. For example, a one-row "42" gives 42, and a grouped query with 5 rows
	 * gives 5. Any failure, including a non-numeric first value, gives 0 without an error.
	 */
	private int executeCount(Connection con, OutputBuffer buf) {
		Statement stmt = null;
		ResultSet rs = null;
		int count = 0, rowCnt = 0;
		boolean bOK = false;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(buf.countSql);
			while(rs.next()){
				if(rowCnt == 0)
					count = Integer.valueOf(rs.getString(1)).intValue();
				rowCnt++;
			}
			if(rowCnt > 1) count = rowCnt;
			bOK = true;
		}
		catch(SQLException e) {
		}
		catch(Exception e) {
		}
		finally {
			closeStatementAndResult(stmt, rs);
			stmt = null; rs = null;
			if(bOK == false) count = 0;
		}
		return count;
	}
	/**
	 * Needs a scrollable result set. An empty set gives 0 because last() lands on no row;
	 * beforeFirst lets writeResultSet start again at row 1.
	 */
	private void countRows(ResultSet rs, OutputBuffer buf) throws SQLException {
		rs.last();
		buf.rowCount = rs.getRow();
		rs.beforeFirst();
	}
	/**
	 * Mode 2 counts with a separate query and mode 1 counts by scrolling the result. Paging and
	 * mode 1 both need a scroll-insensitive result set, for absolute and last.
	 */
	private void executeQuery(Connection con, ServletOutputStream out, OutputBuffer buf) throws SQLException {
		if(buf.mode == 2){
			buf.rowCount = executeCount(con, buf);
		}
		boolean bOK = false;
		Statement stmt = null;
		ResultSet rs = null;
		if(buf.paged || buf.mode == 1) {
			stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		}
		else
			stmt = con.createStatement();
		try {
			rs = stmt.executeQuery(buf.sql);
			writeResultSet(rs, out, buf);
			bOK = true;
		}
		catch(SQLException e) {
			// Marking a SQLException as handled lets it pass through unchanged; a runtime
			// exception leaves bOK false, and the finally block replaces it with a generic
			// SQLException.
			bOK=true;
			throw e;
		}
		finally {
			closeStatementAndResult(stmt, rs);
			stmt = null; rs = null;
			if(bOK == false) throw new SQLException("An unexpected error occurred while RunQuery");
		}
	}
	private void executeRefCursor(Connection con, ServletOutputStream out, OutputBuffer buf) throws SQLException {
		boolean bOK = false;
		CallableStatement cStmt = null;
		ResultSet rs = null;
		try {
			// Output parameter 1 must be the cursor, so the call text has to start with that
			// placeholder, as in "{call p(?)}".
			cStmt = con.prepareCall( buf.sql );
			cStmt.registerOutParameter( 1, oracle.jdbc.OracleTypes.CURSOR );
			cStmt.execute( );
			// getCursor is specific to the Oracle driver, so this command works only on its
			// connections.
			rs = ((OracleCallableStatement) cStmt).getCursor( 1 );
			writeResultSet(rs, out, buf);
			bOK = true;
		}
		catch(SQLException e) {
			bOK = true;
			throw e;
		}
		finally {
			closeStatementAndResult(cStmt, rs);
			cStmt = null; rs = null;
			if(bOK == false) throw new SQLException("An unexpected error occurred while ExecuteOraRefCursor");
		}
	}
	/**
	 * Writes an optional encryption key, a fetch header, one packet of column type codes, then one
	 * packet per row. A converter is chosen once per column from the metadata type and reused for
	 * every row.
	 */
	private void writeResultSet(ResultSet rs, ServletOutputStream out, OutputBuffer buf) throws SQLException {
		if(buf.mode == 1)
			countRows(rs, buf);
		ResultSetMetaData meta = rs.getMetaData();
		int nCols = meta.getColumnCount();
		Vector vec = new Vector();
		ConverterFactory factory = new ConverterFactory();
		int idx;
		for(idx = 1; idx <= nCols; idx++) {
			vec.addElement( factory.converterFor(meta.getColumnType(idx) ) );
		}

		Enumeration enumObj = null;
		// The key goes out before the fetch header whenever the request asked for encryption.
		if(buf.encrypted) buf.writeEncryptionKey( out );
		buf.writeFetch( out );
		enumObj = vec.elements();
		for(idx = 1; idx <= nCols; idx++) {
			((ColumnWriter)enumObj.nextElement()).writeTypeCode( buf );
		}
		buf.writePacket( out, false );
		if(buf.paged) {
			// For example, pageSize 20 and pageNumber 3 give startRow 40, so absolute moves to row
			// 40 and the loop returns rows 41 to 60. If the result has fewer than 40 rows, only
			// the header goes out.
			int startRow = buf.pageSize * (buf.pageNumber - 1);
			if(startRow > 0) {
				if(!rs.absolute(startRow))
					return;
			}
		}
		int rowCount = 0;
		while( rs.next() ) {
			enumObj = vec.elements();
			for(idx = 1; idx <= nCols; idx++) {
				((ColumnWriter)enumObj.nextElement()).writeFromResultSet( idx, rs,buf );
			}
			buf.writePacket( out, false );
			rowCount++;
			// && binds tighter than ||: the loop stops at a full page when paging, or at maxRows
			// when maxRows is positive.
			if( buf.paged && buf.pageSize <= rowCount || buf.maxRows > 0 && rowCount >= buf.maxRows )
				break;
		}
	}
	/**
	 * createStatement runs outside the try, so a failure there sends no status. A failed update
	 * writes status -1 before the error that RunQuery adds.
	 */
	private void executeUpdate(Connection con, ServletOutputStream out, OutputBuffer buf) throws SQLException {
		Statement stmt = null;
		stmt = con.createStatement();
		try {
			int affected = stmt.executeUpdate( buf.sql );
			buf.writeStatus( out, affected );
		}
		catch(SQLException e) {
			buf.writeStatus( out, -1 );
			throw e;
		}
		finally {
			closeStatement(stmt);
			stmt = null;
		}
	}
	private void dispatchUpdate( Connection con, ServletOutputStream out, OutputBuffer buf ) throws SQLException, IOException {
		// A non-zero LOB kind means first running buf.sql and then writing into LOB locators
		// selected by buf.lob.sql.
		if( buf.lob.kind != 0 ){
			executeLobUpdate( con, out, buf );
		}
		else { // Will turn string into BLOB or CLOB
			executeStreamUpdate( con, out, buf );
		}
	}
	/**
	 * Runs buf.sql, then selects buf.lob.sql and writes parameter idx into column idx+1 of the
	 * first row only; later rows are not touched. Auto-commit is off so both statements commit or
	 * roll back together. updated is 1 when a row was found, otherwise 0.
	 */
	private void executeLobUpdate( Connection con, ServletOutputStream out, OutputBuffer buf ) throws SQLException, IOException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int updated = 0, idx = 0, writes = 0;
		OutputStream output = null;
		Writer charWriter = null;
		LobParameter param;
		try {
			con.setAutoCommit( false );
			stmt = con.prepareStatement( buf.sql );
			stmt.execute( );
			// The first statement is closed before the variable is reused for the LOB query.
			if(stmt != null){
				try{
					stmt.close();
					stmt = null;
					param = null;
				}
				catch( Exception e ) {
				}
       		}
			stmt = con.prepareStatement( buf.lob.sql );
			rs = stmt.executeQuery( );
		
			if( rs.next( ) ) {
				updated = 1;
				for( idx = 0; idx < buf.lob.count; idx++ ) {
					param = buf.lob.params[idx];
					if( param.kind == 1 ) {
						// Need to set up Binary output stream
						BLOB blob = ((OracleResultSet)rs).getBLOB( idx+1 );
						output = blob.getBinaryOutputStream( );
						output.write( param.bytes, 0, param.length );
						output.close( );
						output = null;
					}
					else {
						// character data into CLOB
						CLOB clob = ((OracleResultSet)rs).getCLOB( idx+1 );
						charWriter = clob.getCharacterOutputStream( );
						charWriter.write( param.text );
						charWriter.close( );
						charWriter = null;
					}
				}
			}
			// Commits even when the LOB query found no row; the counts sent are then 0 and 0.
			con.commit( );
			buf.writeCounts( out, updated, writes );
		}
		catch(SQLException | IOException e) {
			// let go of the LOB streams, then roll back
			try {
				if( output != null ) output.close( );
				if( charWriter != null ) charWriter.close( );
			}
			catch( IOException ig ) {
			}
			// Both statements are undone, the client gets -1 as the count, and the exception
			// propagates to RunQuery.
			con.rollback();
			buf.writeCounts( out, -1, 0 );
			throw e;
		}
		finally {
			// Auto-commit is restored on success and failure because the connection goes back to a
			// pool.
			con.setAutoCommit( true );
			closeStatementAndResult(stmt, rs);
			output = null; charWriter = null;
			stmt = null; rs = null;
		}
	}
	/**
	 * Binds LOB parameter idx to placeholder idx+1 of buf.sql: kind 1 as a byte stream of
	 * param.length bytes, any other kind as a character stream of the text with param.length as
	 * its length.
	 */
	private void executeStreamUpdate( Connection con, ServletOutputStream out, OutputBuffer buf ) throws SQLException {
		boolean bOK = false;
		PreparedStatement stmt = null;
		try {
			con.setAutoCommit(false);
			stmt = con.prepareStatement( buf.sql );
			for( int idx = 0; idx < buf.lob.count; idx++ ) {
				LobParameter param = buf.lob.params[idx];
				if( param.kind == 1 ) {
					// Turning string into BLOB, byte stream
					InputStream in = new ByteArrayInputStream( param.bytes, 0, param.length );
					stmt.setBinaryStream( idx+1, in, param.length );
				}
				else {
					// Into CLOB, character stream
					Reader reader = new StringReader( param.text );
					stmt.setCharacterStream( idx+1, reader, param.length );
				}
			}
			int updated = stmt.executeUpdate( );
			con.commit( );
			buf.writeCounts( out, updated, 0 );
			bOK = true;
		}
		catch(SQLException e) {
			bOK = false;
			con.rollback();
			buf.writeCounts( out, -1, 0 );
			throw e;
		}
		finally {
			con.setAutoCommit(true);
			closeStatement(stmt);
			stmt = null;
		}
	}
	/**
	 * Runs every statement template against its matching parameter rows in one transaction.
	 */
	private void executeBatch( Connection con, ServletOutputStream out,OutputBuffer buf ) throws SQLException{
		// For each SQL item, every parameter row whose first value equals the item key exactly is
		// bound into the template and executed as plain SQL. Rows with a null first value, or
		// items with a null key, never match. Success sends the total count with -1; failure rolls
		// back and sends -1 with errorRow.
		int idx = 0, errorRow = 0, ndx = 0, affected = 0, rv = 0;
		SqlItem item;
		ParamRow row;
		String template = null;
		Statement stmt = null;
		try {
			con.setAutoCommit(false);
			stmt = con.createStatement();
			SqlBuilder builder = new SqlBuilder();
			builder.setup( buf.batch, buf.batchColumns );
			// With query logging on, buf.sql is replaced by the executed statements, one per line,
			// so logQuery records them instead of the request text.
			if(m_Logger != null)
				buf.sql = "";
			for( idx = 0; idx < buf.items.count; idx++ ) {
				item = buf.items.list[idx];
				for( ndx = 0; ndx < buf.batch.rowCount; ndx++) {
					errorRow = ndx;
					row = buf.batch.rows[ndx];
					if(item.key != null && row.values[0] != null && item.key.compareTo(row.values[0])==0) {
						builder.bind( item, row );
						template = builder.build( item.template );
						if(m_Logger != null){
							buf.sql += "\n";
							buf.sql += template;
						}
						affected = stmt.executeUpdate( template );
						rv += affected;
					}
				}
			}
			con.commit( );
			buf.writeCounts( out, rv, -1 );
		}
		catch(SQLException e) {
			con.rollback();
			// errorRow is the row index within the current item's loop, not a position across all
			// items.
			buf.writeCounts( out, -1, errorRow );
			throw e;
		}
		finally{
			// Auto-commit is restored whatever happened, before the connection returns to a pool.
			con.setAutoCommit(true);
			if(stmt != null) {
				closeStatement( stmt );
				stmt = null;
			}

		}
	}
	/**
	 * Turns the parsed description into a JDBC call escape, binds parameters, executes it, then
	 * writes one packet of type codes, one of output values and, when the cursor flag is 'Y', the
	 * result set.
	 */
	private void executeProcedure( Connection con, ServletOutputStream out, OutputBuffer buf ) throws SQLException{
		CallableStatement cStmt = null;
		ProcedureDef proc = parseProcedure( buf.sql );
		if(proc == null) {
			throw new SQLException("CreatProcedure() is NULL");
		}
		ColumnInfo c;
		String sHead = "{",sBody = "";
		int direction;
		boolean quoted = false;
		Vector params = new Vector();
		Enumeration enumObj = proc.columns.elements();
		ConverterFactory factory = new ConverterFactory();
		while(enumObj.hasMoreElements()) {
			c = (ColumnInfo)enumObj.nextElement();
			direction = c.direction;
			// The first direction-5 column becomes the return value "?="; directions 1, 2 and 4
			// add placeholders. For example, directions 5, 1, 2 with name "pkg.fn" give "{?=call
			// pkg.fn(?,?)}".
			if(sHead.length()<2 && direction == 5){
				sHead += "?=";
			}
			else if(direction == 1 || direction == 2 || direction == 4) {
				if( sBody.length( ) < 1 ) {
					sBody += "(?";
				}
				else {
					sBody += ",?";
				}
			}
			// Other direction codes add neither a placeholder nor a binding.
			if( direction == 4 || direction == 2 || direction == 5 || direction == 1 ) {
				c.writer = factory.converterFor( c.sqlType );
				params.addElement( c );
			}
		}
		String callSql = null;
		if( sBody.length( ) < 1 ) {
			sBody += "()";
		}
		else {
			sBody += ')';
		}
		callSql = sHead + "call " ;
		if(proc.schema != null) {
			callSql += proc.schema;
			callSql += ".";
		}
		// Only the procedure name is quoted, and only when it contains a space and the quote
		// character is not a space; the schema is never quoted.
		quoted = proc.procedureName.indexOf(' ') != -1;
		if (quoted && proc.quoteChar != ' ') callSql += proc.quoteChar;
		callSql += proc.procedureName;
		if (quoted && proc.quoteChar != ' ') callSql += proc.quoteChar;
		callSql += sBody;
		callSql += '}';
		try {
			cStmt = con.prepareCall(callSql);
			// The encryption key, when requested, precedes the type-code packet.
			if(buf.encrypted) buf.writeEncryptionKey( out );
			int idx = 1;
			enumObj = params.elements();
			while( enumObj.hasMoreElements( ) ) {
				c = (ColumnInfo)enumObj.nextElement();
				// idx counts only the bound columns, so positions follow the placeholders in
				// order, with the return value first.
				c.bindInput( idx, cStmt );
				c.writer.writeTypeCode( buf );
				idx++;
			}
			cStmt.execute();
			buf.writePacket( out, false );
			idx = 1;
			enumObj = params.elements();
			while( enumObj.hasMoreElements( ) ) {
				((ColumnInfo)enumObj.nextElement()).readOutput( idx, cStmt, buf );
				idx++;
			}
			buf.writePacket( out, false );
			// The cursor flag is the second character of the request SQL.
			if( proc.cursorFlag == 'Y' ) {
				ResultSet rs = null;
				try {
					rs = cStmt.getResultSet();
					if(rs != null){
						writeResultSet(rs, out, buf);
					}
				}
				catch(SQLException se){
					throw se;
				}
				finally{
					closeResultSet(rs);
					rs = null;
				}
			}
		}
		catch(SQLException e) {
			throw e;
		}
		finally{
			closeStatement(cStmt);
			cStmt = null;
		}
	}
	/**
	 * Expects the quote character, the cursor flag, an optional schema and name ended by "@,",
	 * then fields each ended by "@,". Each field is a 1-digit mode, then 2-digit type, 2-digit
	 * precision, 2-digit scale, 4-digit length, the name and an optional "@=" value. Returns null
	 * when no "@," exists.
	 */
	private ProcedureDef parseProcedure( String sql ) {
		int pStart = 0, pEnd = 0;
		pStart = sql.indexOf( "@," );
		if(pStart == -1) return null;

		ProcedureDef proc = new ProcedureDef();
		proc.quoteChar = sql.charAt(0);
		proc.cursorFlag = sql.charAt( 1 );
		String procName = sql.substring( 2, pStart );
		// A dot at index 0 is not taken as a schema separator, because pEnd must be above 0.
		pEnd = procName.indexOf( '.' );
		if(pEnd > 0){
			proc.schema = procName.substring(0,pEnd);
			proc.procedureName = procName.substring(pEnd+1);
		}
		else {
			proc.procedureName = procName;
		}
		pStart += 2;
		int mode,sType,prec,scale,length;
		while( true ) {
			pEnd = sql.indexOf( "@,", pStart );
			if( pEnd == -1 ) break;
			String sbuf = sql.substring( pStart, pEnd );
			// size is 1byte for Mode, 2byte for Type, 2byte for Precision
			// 2byte for Scale, 4byte for Length and Column
			if( sbuf == null || sbuf.length( ) < 11 ) {
				// A field shorter than 11 characters ends parsing, and text after the last "@," is
				// ignored.
				break;
			}
			ColumnInfo column = new ColumnInfo( );
			// For example, the field "10403020010amount@=5" gives mode 1, type 4, precision 3,
			// scale 2, length 10, name "amount" and value "5". Non-digits throw
			// NumberFormatException, which RunQuery reports as an Exception.
			mode = Integer.valueOf( sbuf.substring(0,1) ).intValue();
			sType = Integer.valueOf( sbuf.substring(1,3) ).intValue();
			prec = Integer.valueOf( sbuf.substring(3,5) ).intValue(); //Precision
			scale = Integer.valueOf( sbuf.substring(5,7) ).intValue();
			length = Integer.valueOf( sbuf.substring(7,11) ).intValue();
			column.direction = mode;
			column.sqlType = sType;
			column.precision = prec;
			column.scale   = (byte)scale;
			column.length  = length;

			// An "@=" after the column name marks a default value.
			int eqPos = sbuf.indexOf( "@=", 11 );
			if( eqPos != -1 ) {
				column.name    = sbuf.substring( 11, eqPos );
				column.value  = sbuf.substring( eqPos+2 );
			}
			else {
				column.name    = sbuf.substring( 11 );
			}
			proc.addColumn( column );
			pStart = pEnd + 2;
		}
		return proc;
	}
	/**
	 * Tries takeAvailable, otherwise waits up to 3 s on the monitor, which releases it so
	 * freeConnection can run and call notifyAll. The timeout is checked only after a wait, so a
	 * 60000 ms timeout can end up to about 3 s late, and 0 still allows one attempt and one wait.
	 */
	private synchronized PooledConnection acquire( long timeout ) throws ClassNotFoundException, IllegalAccessException, 
		InstantiationException, SQLException, IOException {
		long st = System.currentTimeMillis( );
		long now = st;
		PooledConnection pConn = null;
		while( true ) {
			pConn = takeAvailable( );
			if( pConn != null ) break;

			try {
				// wait gives up the monitor while sleeping, which lets freeConnection and
				// RunThread run.
				wait(3000);
			}
			catch( InterruptedException e ) {
			}

			now = System.currentTimeMillis( );
			if( timeout - (now - st) <= 0 ) {
				pConn = null;
				throw new SQLException( "getConnection() timed-out" );
			}
		}
		// Counts reused idle connections as well as newly opened ones.
		checkedOut++;
		return pConn;
	}
	/**
	 * Takes the front idle connection. A closed one is dropped and null is returned, so acquire
	 * waits before trying again. A new connection is opened only when the pool is empty and the
	 * cap allows.
	 */
	private PooledConnection takeAvailable( ) throws ClassNotFoundException, IllegalAccessException, 
		InstantiationException, SQLException {
		PooledConnection pConn = null;
		if( availableConnections.size( ) > 0 ) {
			pConn = (PooledConnection)availableConnections.firstElement( );
			availableConnections.removeElementAt( 0 );

			if( pConn.connection != null && pConn.connection.isClosed( ) ){
				pConn = null;
			}
		}
		else if( maxConnections == 0 || checkedOut < maxConnections ) {
			// Returns null when the driver's connect returned null.
			pConn = newPooledConnection();
		}
		return pConn;
	}
	/**
	 * With type 0 it returns at once with null; otherwise it waits in 3 s steps, as acquire does,
	 * until the session's connection or a new one is available.
	 */
	private synchronized PooledConnection acquireSession(String sGetSession, int nConnType, long timeout) throws ClassNotFoundException, IllegalAccessException, 
		InstantiationException, SQLException, IOException {
		long st = System.currentTimeMillis( );
		long now = st;
		PooledConnection pConn = null;
		while( true ){
			pConn = findSessionConnection(sGetSession, nConnType);
			// Type 0 never waits, because findSessionConnection then only closes connections.
			if(pConn != null || nConnType == 0) break;
			try { 
				wait(3000); 
			} 
			catch( InterruptedException e ) {
			}
			now = System.currentTimeMillis( );
			if( timeout - (now - st) <= 0 ){
				pConn = null;
				throw new SQLException( "getConnection() timed-out" );
			}
		}
		if( pConn != null ) checkedOut++;
		return pConn;
	}
	private PooledConnection findSessionConnection(String sGetSession, int nType) throws ClassNotFoundException, IllegalAccessException, 
		InstantiationException, SQLException {
		PooledConnection pConn = null;
		if(sessionConnections.size( ) > 0) {
			// The entry is removed while in use; freeConnection puts it back under the same key.
			pConn = (PooledConnection)(sessionConnections.get(sGetSession));
			if(pConn != null)
				sessionConnections.remove(sGetSession);
		}
		// Without a stored connection, a new one is opened directly, bypassing the shared idle
		// list, when the cap allows.
		if( pConn == null && nType != 0 && (maxConnections == 0 || checkedOut < maxConnections) ) {
			pConn = new PooledConnection( );
			pConn.connection = openConnection( );
			if( pConn.connection == null ){
				pConn = null;
			}
			else {
				long now = System.currentTimeMillis( );
				pConn.lastUsed = now;
			}
		}
		// Also sweeps other sessions' stored connections idle for more than an hour, since ending
		// sessions otherwise never return them.
		if( nType == 0 ) {
			// Close this session's connection and drop session connections older than an hour.
			if(pConn != null && pConn.connection != null && !pConn.connection.isClosed( ))
				pConn.connection.close( );
			pConn = null;
			if(sessionConnections.size( ) > 0) {
				Enumeration enumer = null;
				long llNow = System.currentTimeMillis( );
				Vector v = new Vector();
				String sessionKey = null;
				PooledConnection pSession = null;
				enumer = sessionConnections.keys();
				while(enumer.hasMoreElements()) {
					sessionKey = (String)enumer.nextElement();
					pSession = (PooledConnection)sessionConnections.get(sessionKey);
					// This hour is fixed and independent of poolTimeout.
					if((llNow - pSession.lastUsed) > (60*60*1000)) { //1 hour
						v.addElement(sessionKey);
						try {
							if(pSession.connection != null && !pSession.connection.isClosed( ))
								pSession.connection.close( );
						}
						catch( SQLException e ) {
						}
					}
				}
				if( v.size( ) > 0 ) {
					enumer = v.elements();
					while( enumer.hasMoreElements( ) ) {
						sessionKey = (String)enumer.nextElement();
						sessionConnections.remove(sessionKey);
					}
					v.removeAllElements();
				}
			}
		}		
		return pConn;
	}
	private PooledConnection newPooledConnection( ) throws ClassNotFoundException, IllegalAccessException, 
		InstantiationException, SQLException {
		PooledConnection pConn = new PooledConnection();
		Calendar cal = (m_ConnLogger == null ? null : Calendar.getInstance());
		// lastUsed is stamped below so a new connection isn't immediately treated as expired.
		pConn.connection = openConnection( );

		if( pConn.connection == null ) {
			pConn = null;
		}
		else {
			long now = System.currentTimeMillis( );
			pConn.lastUsed = now;
		}
		if(pConn != null){
			if(m_ConnLogger != null)
				logConnect(cal, "newPoolConnect");			
		}
		return pConn;
	}
	/**
	 * Loads the driver class by name and calls its connect directly with user and password
	 * properties. Under JDBC, connect returns null when the driver doesn't accept the URL, and
	 * callers treat that as no connection.
	 */
	private Connection openConnection( ) throws ClassNotFoundException, IllegalAccessException, 
		InstantiationException, SQLException {
		Driver driver = null;
		Connection c = null;
		try{
			driver = (Driver)Class.forName(driverClassName).newInstance( );

			Properties p = new Properties( );
			p.put( "user",     user );
			p.put( "password", password );

			c = driver.connect( url, p );
		}
		catch( Exception e ) { 
			// Rethrows the exception unchanged.
			throw e;
		}
		return c;
	}
	/**
	 * Stamps lastUsed, stores the connection under the session id or at the end of the idle list,
	 * lowers checkedOut and wakes waiters. It has to be called once per connection handed out, or
	 * checkedOut drifts.
	 */
	public synchronized void freeConnection( PooledConnection pConn, boolean bSession, String sSession) {
		pConn.lastUsed = System.currentTimeMillis( );
		if( bSession == true ) {
			// a second request of the same session replaces the connection: close the one it held
			PooledConnection replaced = (PooledConnection)sessionConnections.put(sSession, pConn);
			if( replaced != null && replaced.connection != null ) {
				try { replaced.connection.close( ); }
				catch( SQLException e ) {}
			}
		}
		else {
			// Appending at the back keeps reuse first-in, first-out.
			availableConnections.addElement( pConn );
		}
		checkedOut--;
		notifyAll( );
	}
	/**
	 * Closes and forgets every idle and session connection. Connections currently checked out are
	 * untouched and come back later through freeConnection.
	 */
	public synchronized void release( ) {
		PooledConnection pConn;
		Calendar cal = (m_ConnLogger == null ? null : Calendar.getInstance());
		for(Enumeration enumObj = availableConnections.elements();enumObj.hasMoreElements();){
			pConn = (PooledConnection)enumObj.nextElement( );
			try {
				if(pConn != null && pConn.connection != null && !pConn.connection.isClosed( ))
					pConn.connection.close( );
			}
			catch( SQLException e ) {
			}
		}
		availableConnections.removeAllElements( );
		if(m_ConnLogger != null)
			logConnect(cal, "removeAllConnection");			
		if( sessionConnections.size( ) > 0 ) {
			Enumeration enumer = null;
			String sessionKey = null;
			enumer = sessionConnections.keys();
			while(enumer.hasMoreElements()) {
				sessionKey = (String)enumer.nextElement();
				pConn = (PooledConnection)sessionConnections.get(sessionKey);
				try {
					if(pConn != null && pConn.connection != null && !pConn.connection.isClosed( ))
						pConn.connection.close( );
				}
				catch( SQLException e ) {
				}
			}
			sessionConnections.clear( );
		}
	}
	public void getStatus( HttpServletRequest request, HttpServletResponse response ) {
		try {
			PrintWriter out    = response.getWriter();
			String init;
			String uid;
			String pwd;

	    	init = request.getParameter("init");
		    uid  = request.getParameter("uid");
		    pwd  = request.getParameter("pwd");

			// Release runs only when init is "all" and uid and pwd equal the configured user and
			// password, ignoring case.
			if( init != null && init.equalsIgnoreCase( "all" ) 
				&& uid != null  && uid.equalsIgnoreCase( user ) 
				&& pwd != null  && pwd.equalsIgnoreCase( password ) )
			{
				release( );
			}

			// The flags start as char codes in ints and are cast back to char when printed as Y or
			// N.
			int haveDriver = 'N';
			int havePooling = 'N';
			int myTrim = 'N';
			int myLog = 'N';
			int myConnLog = 'N';
			
			if( driverClassName != null )  haveDriver = 'Y';
			if( availableConnections.size( ) > 0 )  havePooling = 'Y';
			if( m_Logger != null ) myLog = 'Y';
			if( m_ConnLogger != null ) myConnLog = 'Y';
			if( trim ) myTrim = 'Y';

			out.println( "<html>" );
			out.println( "<head>" );
			out.println( "<title>elsjdbc Status</title>" );
			out.println( "</head>" );
			out.println( "<body bgcolor=\"white\" text=\"black\" link=\"blue\" vlink=\"purple\" alink=\"red\" align=\"center\" td=\"width=150; height=40\">" );
			out.println( "<table border cellpadding=\"2\" cellspacing=\"0\" width=\"600\" bgcolor=\"#D9EDFF\" bordercolor=\"#8181B9\">" );
			out.println( "<tr>" );
			out.println( "<td width=\"600\" height=\"40\" colspan=\"6\" bgcolor=\"blue\"><p><font face=\"굴림\"" );
			out.println( "size=\"5\" color=\"yellow\"><b>&nbsp;elsjdbc Status Version 7.0.0.3</b></font></td>" );
			out.println( "</tr>" );
			out.println( "<tr>" );
			out.println( "<td><p align=\"center\"><b>Total connections</b></td>" );
			out.println( "<td><p align=\"center\"><b>Available</b></td>" );
			out.println( "<td><p align=\"center\"><b>Checked-out</b></td>" );		
			out.println( "<td><p align=\"center\"><b>Define driver</b></td>" );
			out.println( "<td><p align=\"center\"><b>MonitorInterval</b></td>" );
			out.println( "<td><p align=\"center\"><b>PoolTimeout</b></td>" );
			out.println( "</tr>" );
			out.println( "<tr>" );
			// The total is idle plus checked-out connections; session connections waiting in the
			// map between requests are not counted.
			out.println( "<td bgcolor=\"#FFCCCC\"><p align=\"center\">" + (availableConnections.size( ) + checkedOut) + "</td>" );
			out.println( "<td bgcolor=\"#FFCCCC\"><p align=\"center\">" + availableConnections.size( ) + "</td>" );
			out.println( "<td bgcolor=\"#FFCCCC\"><p align=\"center\">" + checkedOut + "</td>" );		
			out.println( "<td bgcolor=\"#FFCCCC\"><p align=\"center\">" + (char)haveDriver + "</td>" );
			out.println( "<td bgcolor=\"#FFCCCC\"><p align=\"center\">" + (monitorInterval / 1000) + "</td>" );
			out.println( "<td bgcolor=\"#FFCCCC\"><p align=\"center\">" + (poolTimeout / 1000) + "</td>" );
			out.println( "</tr>" );
			out.println( "<tr>" );
			out.println( "<td><p align=\"center\"><b>Uses connect pooling</b></td>" );			
			out.println( "<td><p align=\"center\"><b>MaxThreads</b></td>" );
			out.println( "<td><p align=\"center\"><b>Time-out</b></td>" );
			out.println( "<td><p align=\"center\"><b>Trim</b></td>" );
			out.println( "<td><p align=\"center\"><b>SQL Log</b></td>" );
			out.println( "<td><p align=\"center\"><b>Pool Log</b></td>" );
			out.println( "</tr>" );
			out.println( "<tr>" );
			out.println( "<td bgcolor=\"#FFCCCC\"><p align=\"center\">" + (char)havePooling + "</td>" );
			out.println( "<td bgcolor=\"#FFCCCC\"><p align=\"center\">" + maxConnections + "</td>" );
			out.println( "<td bgcolor=\"#FFCCCC\"><p align=\"center\">" + connectTimeout + "</td>" );		
			out.println( "<td bgcolor=\"#FFCCCC\"><p align=\"center\">" + (char)myTrim + "</td>" );
			out.println( "<td bgcolor=\"#FFCCCC\"><p align=\"center\">" + (char)myLog + "</td>" );
			out.println( "<td bgcolor=\"#FFCCCC\"><p align=\"center\">" + (char)myConnLog + "</td>" );
			out.println( "</tr>" );
			out.println( "</table>" );
			out.println( "</body>" );
			out.println( "</html>" );
		}
		catch( IOException e ) {
			throw sneakyThrow( e );
		}
	}
	/**
	 * Sends an error message to the client.
	 */
	public void SendClientErrorMsg( HttpServletRequest request, HttpServletResponse response, String sMsg ) {
		try {
			OutputBuffer buf = new OutputBuffer();
			ServletOutputStream out = response.getOutputStream();
			// Only the error is written, without the end marker that RunQuery adds.
			buf.writeError( sMsg, out );
			out.flush();
			out.close(); out = null;
		}
		catch( IOException e ) {
			throw sneakyThrow( e );
		}
	}
	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		// The cast to T is erased, so the original checked exception is thrown as it is; the
		// return type lets callers write "throw sneakyThrow(e)" so the compiler sees the method
		// end there.
		throw (T) thrown;
	}
}
