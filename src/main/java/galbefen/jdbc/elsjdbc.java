/*
 * Serves JDBC requests that arrive as binary HTTP bodies and writes the results back on the same
 * response. RunQuery reads the body into a Packet and picks a connection: a per-session entry
 * keyed by the HTTP session id when queryState is zero or more, the shared idle pool when it is
 * negative, or a connection the caller passes in. It then dispatches on the packet's query type to
 * a query, call, update or batch handler. The pool state (idleConnections, sessionConnections,
 * activeCount) is changed only in synchronized methods, and waiters are woken by notifyAll. init
 * must run before any pooled request, and the two-argument constructor also starts a sweep of
 * stale idle connections.
 */
package galbefen.jdbc;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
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

public class elsjdbc implements Runnable
{
	/**
	 * Stays null until init runs. While it is null, pooled requests are refused with error code 1,
	 * and openConnection loads this class by name.
	 */
	private String	 		driverClass = null;		 //DB DriverClass Name
 	private String	 		url;					 //DB Connect Infomation
 	private String			user = null;
 	private String	 		password = null;   	
	/**
	 * Cap on activeCount when a new connection would be opened. A value of 0 removes the cap,
	 * because both creation paths test maxConnections == 0 first.
	 */
	private int				maxConnections = 3;    	 //MaxThread(Count Connect pooling)
	/**
	 * Seconds a request waits for a connection. acquireConnection and getSessionConnection
	 * multiply it by 1000 before waiting.
	 */
	private int				timeoutSeconds = 60;   	 //Time-OutThread(sec)
	/**
	 * These encoding settings are handed to Packet.configure on every request. The status page
	 * also shows encodingIn and encodingOut as "In:Out".
	 */
	private int				encodingIn = 0;
	private int				encodingOut = 0;
	private String			charsetName = "KSC5601";
	private boolean			usesEncoding = false;
	/**
	 * Counts connections handed out and not yet returned. waitForConnection and
	 * waitForSessionConnection raise it, freeConnection lowers it, and it changes only inside
	 * synchronized methods.
	 */
	private int				activeCount = 0;
	/**
	 * Holds connections returned by non-session requests in arrival order. takeIdleConnection
	 * reuses index 0 and freeConnection appends, so the oldest returned connection is reused
	 * first.
	 */
	private Vector  		idleConnections = new Vector();
	/**
	 * Maps a session id to its PoolEntry. An entry is removed while a request uses it and put back
	 * by freeConnection, so a present entry is always idle.
	 */
	private Hashtable		sessionConnections = new Hashtable();
	/**
	 * Host names checked against the remote host. Adding any name turns filtering on for good.
	 */
	private Vector  		dnsFilters = new Vector();
	private boolean			dnsFilterEnabled = false;
	/**
	 * Replacement is off while sqlSearch is null.
	 */
	private boolean 		sqlReplaceIgnoreCase = true;
	private String 			sqlSearch = null;
	private String 			sqlReplacement = null;
	private int				logType = 0;
	private String 			logFilePath = null;
	protected PrintStream 	m_Logger = null;
	protected PrintStream 	m_ErrLogger = null;
	/**
	 * Sleep between sweeps in run(). The two-argument constructor replaces the 600000 ms default.
	 */
	private long				monitorIntervalMs = 600000; // 10 Minutes
	/**
	 * Idle age at which RunThread closes a pooled connection.
	 */
	private long				timeoutMs = 3000000; // 50min
	/**
	 * Sequence number printed in each connection-log entry. logConnectMessage raises it after
	 * every entry.
	 */
	private int				checkCount = 0;
	
	protected PrintStream 	m_ConnLogger = null;
	
	
	//Function-01 class constructor
	public elsjdbc()
    {
    }

	//Function-02 class constructor
	public elsjdbc(int monitorSeconds, int poolTimeoutSeconds)
    {
		// Seconds become milliseconds here. For example, arguments 600 and 3000 give the same
		// 600000 and 3000000 that the no-argument constructor keeps as defaults.
		monitorIntervalMs = monitorSeconds*1000;		
		timeoutMs = poolTimeoutSeconds*1000;
	
		// The sweep thread is a daemon, so it does not keep the JVM alive. Only this constructor
		// starts it, so with the no-argument constructor idle connections are never swept by age.
		Thread timeoutThread = new Thread(this);
		timeoutThread.setDaemon(true);
		timeoutThread.start();
    }

	/**
	 * Loops forever. An interrupt only ends a sleep early, and the sweep then runs at once.
	 */
	public void run()
    {
        // Wake up periodically and check for timed out connections.
        while (true) {
            try {
                Thread.sleep(monitorIntervalMs);
            } catch (InterruptedException t) {
            }

            RunThread();
        }
    }
	
	//Function-03 In Pool time out Free Connect
	public synchronized void RunThread()
	{
			PoolEntry candidate;
			long      									now;
	        long      										expiration;
			Calendar	startCUTime = null;
			Enumeration en;
			int		 poolCount = 0;

			if (m_ConnLogger != null) {
				startCUTime =  Calendar.getInstance();
			}
			
			Vector freeVector = new Vector();
			now = System.currentTimeMillis();
			
            // Find all timed-out connections.
			en = idleConnections.elements();
			while (en.hasMoreElements()) {
				candidate = ((PoolEntry) en.nextElement());

				expiration = (now - candidate.lastUsed);
				if (expiration >= timeoutMs) {
					freeVector.addElement(candidate);
					try {
						if (candidate.connection != null) {
							if (!candidate.connection.isClosed())
								candidate.connection.close();
						}
					} catch (SQLException sqle) {
					}					
				}
			}
			poolCount = freeVector.size();
			if (poolCount > 0)
			{
				Enumeration en2 = freeVector.elements();
				while (en2.hasMoreElements())
				{
					candidate = (PoolEntry) en2.nextElement();
					idleConnections.removeElement(candidate);
				}
				freeVector.removeAllElements();
			}
			
			if (m_ConnLogger != null) {
				String logStr = "PoolTimeOutCnt:";
				logConnectMessage(startCUTime, logStr+poolCount);
			}
            // Wakes threads blocked in wait(3000) so they retry now instead of at the end of their
            // wait.
            notifyAll();
	}
	
	//Function-04 init Config value
	public void init(String DriverClassName, int MaxConectCount, int TimeOutSec, String Url, String id, String pw)
	{
		driverClass = DriverClassName;
		maxConnections = MaxConectCount;
		timeoutSeconds = TimeOutSec;
		url = Url;
		user = id;
		password = pw;
	}

	//Function-05 Define Encoding
	public void UseEncoding(int In, int Out, String charset, boolean useEncoding)
	{
		encodingIn = In;
		encodingOut = Out;
		charsetName = charset;
		usesEncoding = useEncoding;
	}
	
	//Function-06 SQL String Replace
	public void SQLReplace(String strFrom, String strTo, boolean ignoreCase)
	{
 		sqlSearch = strFrom;
 		sqlReplacement	= strTo;
		sqlReplaceIgnoreCase = ignoreCase;
	}	
	
	//Function-07 Define Log File
	public void setLogFile(int logType, String strLogDir)
	{
		this.logType = logType;
		if (this.logType == 0) {
			this.m_Logger = null;
			return;
		}
			
		if (this.logType == 1 || strLogDir == null) {
			this.logType = 1;
			this.m_Logger = new PrintStream(System.out);
			return;
		} else {
			try {
				this.logFilePath = strLogDir;
				FileOutputStream fos = new FileOutputStream(this.logFilePath);
				this.m_Logger = new PrintStream(fos, true);
			} catch (Exception exc) {
				System.err.println("Unable to open EZgen log file named \"" + this.logFilePath
						+ "\" using System.out instead");
				this.logType = 1;
				this.m_Logger = new PrintStream(System.out);
			}
		}
	}


	//Function-08 Error Log File
	public void setErrorLogFile(String errorLogFile) {
		// If the file cannot be opened, error logging stays off rather than falling back to
		// System.out.
		try {
			FileOutputStream fos = new FileOutputStream(errorLogFile);
			this.m_ErrLogger = new PrintStream(fos, true);
		} catch (Exception exc) {
			System.err.println("Unable to open EZgen Error log file named \"" + errorLogFile);
			this.m_ErrLogger = null;
		}
	}

	
	//Function-09 syste Connection Log File
	public void setLogConnect(int logType, String ConnLogFile)
	{
		if (logType == 0)
		{
			this.m_ConnLogger = null;
			return;
		}
			
		if (logType != 1 && ConnLogFile != null)
		{
			try
			{
				FileOutputStream fos = new FileOutputStream(ConnLogFile);
				this.m_ConnLogger = new PrintStream(fos, true);
			}
			catch (Exception exc)
			{
				System.err.println("Unable to open EZgen log file named \"" + ConnLogFile
						+ "\" using System.out instead");
				this.m_ConnLogger = new PrintStream(System.out);
			}
		}
		else
		{
			this.m_ConnLogger = new PrintStream(System.out);
		}
	}

	
	
	//Function-10 Secure DNS Filter Add
	public void addDNSFilter(String hostname) {
		// Matching is exact and case-insensitive (see isDnsAllowed); there is no way to remove a
		// name or turn filtering off.
		dnsFilters.addElement(hostname);
		dnsFilterEnabled = true;
	}


	//Function-100 Transmission JDBC request[EZGen]
	public void RunQuery(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		Packet iPack = new Packet();
		iPack.statementIndex=0;
		ServletOutputStream out = resp.getOutputStream();
		
		if (driverClass == null)
		{
			ErrCodeSendClient(1, out, iPack);
			out.close();
			return;
		}
		
		// On failure, readRequestBody has already written the error reply.
		if (!readRequestBody(req, out, iPack))
		{
			out.close();
			return;
		}
		
		
		PoolEntry pooled_conn = null;
		String sessionId = null;
		boolean isPooled = false;
	
		if (iPack.queryState >= 0) {
			isPooled = true;
			// getSession(true) creates a session when none exists, so later requests from the same
			// client find their connection under the same id.
			HttpSession session = req.getSession(true);
			if (session != null) {
				sessionId = session.getId();
			}
			
			if (session == null || sessionId == null) {
				ErrCodeSendClient(2, out, iPack);				
				return;
			}
			pooled_conn = getSessionConnection(sessionId, out, iPack);
			if (pooled_conn == null || iPack.queryState == 0)
			{
				if (iPack.queryState == 0)
				{
					int recordCount = 1;
					if (pooled_conn != null)
						recordCount = 0;
					iPack.writeInt(out, recordCount);
					iPack.writeEnd(out);
				}
				return;
			}
		} else {
			 // With a negative queryState the shared idle pool is used. acquireConnection has
			 // already written an error reply whenever it returns null.
			 pooled_conn = acquireConnection(out, iPack);
		}
		
		if (pooled_conn == null) {
			return;
		}
			
	
		// Start time used by logQueryTime to compute the elapsed milliseconds.
		long requestTime = System.currentTimeMillis();
		Calendar	startCUTime = null;
		if (m_ConnLogger != null) {
			startCUTime =  Calendar.getInstance();
		}
		
		try
		{
			dispatchQuery(req, pooled_conn.connection, out, iPack);
		}
		catch (SQLException e)
		{
			// Every failure reaches the client as error text. flogger true adds the packet
			// description to the error log.
			handleSqlError(e, out, iPack, true);
		}
		catch (ServletException s)
		{
			String  msg = "ServletException From elsjdbc.ExecuteQuery():";
			handleThrowable(s, msg, out, iPack, true);
		}
		catch (IOException ex)
		{
			String  msg = "IOException From elsjdbc.ExecuteQuery():";
			handleThrowable(ex, msg, out, iPack, true);
		}
		catch (Exception ex)
		{
			String  msg = "Exception From elsjdbc.ExecuteQuery():";
			handleThrowable(ex, msg, out, iPack, true);
		}
		catch (InternalError ioe)
		{
			String  msg = "InternalError From elsjdbc.ExecuteQuery():";
			handleThrowable(ioe, msg, out, iPack, true);
		}
		finally
		{

			// Release these resources when done
			if (m_ConnLogger != null) {
				String funcName = "RunQuery";
				logConnectMessage(startCUTime, funcName);
			}
			
			// The connection is returned before the stream is flushed and closed, so an
			// IOException from those calls cannot leave it checked out.
			if (pooled_conn != null)
			{
				// With isPooled true the entry goes back under sessionId; otherwise it goes to the
				// idle Vector.
				freeConnection(pooled_conn, isPooled, sessionId);
				pooled_conn = null;
			}
			
			iPack.writeEnd(out);
			out.flush();
			out.close();	
			
			// Logged after close, so the elapsed time includes writing the whole reply.
			logQueryTime(requestTime, iPack.sql);
		}
		

		return;
	}

	//Function-200 Transmission JDBC request[Local]
	public void RunQuery(HttpServletRequest req, HttpServletResponse resp, Connection localConnection) throws IOException
	{
		Packet iPack = new Packet();
		iPack.statementIndex=0;
	
		ServletOutputStream out = resp.getOutputStream();
		
		if (!readRequestBody(req, out, iPack))
		{
			out.close();
			return;
		}
		
		PoolEntry pooled_conn = null;
		String sessionId = null;
		boolean isPooled = false;		
	
		if (iPack.queryState >= 0) {
			isPooled = true;

			if (driverClass == null) {
				ErrCodeSendClient(1, out, iPack);				
				return;
			}

			HttpSession session = req.getSession(true);
			if (session != null) {
				sessionId = session.getId();
			}
			
			if (session == null || sessionId == null) {
				ErrCodeSendClient(2, out, iPack);				
				return;
			}

			pooled_conn = getSessionConnection(sessionId, out, iPack);
			if (pooled_conn == null || iPack.queryState == 0)
			{
				if (iPack.queryState == 0)
				{
					int recordCount = 1;
					// Here the reply for queryState 0 depends on localConnection: 0 when a
					// connection was passed, 1 when none was.
					if (localConnection != null)
						recordCount = 0;
					iPack.writeInt(out, recordCount);
					iPack.writeEnd(out);
				}
				return;
			}
		} else {
			 if (localConnection == null) {
					ErrCodeSendClient(10, out, iPack);				
					return;
			 }
		}

		long requestTime = System.currentTimeMillis();
				
		try
		{
			if (isPooled) {
				dispatchQuery(req, pooled_conn.connection, out, iPack);
			} else {
				dispatchQuery(req, localConnection, out, iPack);
			}
			
			
		}
		catch (SQLException e)
		{
			handleSqlError(e, out, iPack, true);
		}
		catch (ServletException s)
		{
			String  msg = "ServletException From elsjdbc.ExecuteQuery():";
			handleThrowable(s, msg, out, iPack, true);
		}
		catch (IOException ex)
		{
			String  msg = "IOException From elsjdbc.ExecuteQuery():";
			handleThrowable(ex, msg, out, iPack, true);
		}
		catch (InternalError ioe)
		{
			String  msg = "InternalError From elsjdbc.ExecuteQuery():";
			handleThrowable(ioe, msg, out, iPack, true);
		}
		catch (Exception ex)
		{
			String  msg = "Exception From elsjdbc.ExecuteQuery():";
			handleThrowable(ex, msg, out, iPack, true);
		}
		finally
		{

			// Release these resources when done
			if (isPooled && pooled_conn != null)
			{
				freeConnection(pooled_conn, isPooled, sessionId);
				pooled_conn = null;
			}
			
			iPack.writeEnd(out);
			out.flush();
			out.close();	
			
			logQueryTime(requestTime, iPack.sql);
		}
		
		return;
	}

	//----------------------- Private Functions ------------------------------//
	
	//Function1000: Connect Assignment
	private PoolEntry acquireConnection(ServletOutputStream out, Packet iPack)
	{
		PoolEntry conn = null;
		boolean fSuccess = true;
		
		try
		{			
			Calendar	startCUTime = null;
			if (m_ConnLogger != null) {
				startCUTime =  Calendar.getInstance();
			}
			conn = waitForConnection(timeoutSeconds * 1000);

			if (m_ConnLogger != null) {
				String funcName = "getConnection";
				logConnectMessage(startCUTime, funcName);
			}
		}
		catch (ClassNotFoundException cnfe)
		{
			String  msg = "ClassNotFoundException From elsjdbc.getConnection():" + driverClass;
			handleThrowable(cnfe, msg, out, iPack, false);
			fSuccess = false;
		}
		catch (SQLException sqle)
		{
			handleSqlError(sqle, out, iPack, false);
			fSuccess = false;
		}
		catch (Exception e1)
		{
			String  msg = "Exception From elsjdbc.getConnection():";
			handleThrowable(e1, msg, out, iPack, false);	
			fSuccess = false;
		}
		finally
		{
			// Because the return is inside finally, the result is null whenever the connection is
			// missing or a step failed. A connection already taken in a failed call goes back to
			// the idle pool.
			if (conn == null || !fSuccess)
			{
				if (conn != null)
				{
					// Passing false sends it to the idle Vector and lowers activeCount, balancing
					// the rise in waitForConnection.
					freeConnection(conn, false, "");
					conn = null;
				}
				return null;
			}
		}
		
		return conn;
	}

	//Function1000_1: Get Session Connection Assignment
	private PoolEntry getSessionConnection(String sessionId, ServletOutputStream out, Packet iPack)
	{
		PoolEntry conn = null;
		boolean fSuccess = true;
		
		try
		{			
			conn = waitForSessionConnection(sessionId, iPack.queryState, timeoutSeconds * 1000);
		}
		catch (ClassNotFoundException cnfe)
		{
			String  msg = "ClassNotFoundException From elsjdbc.getSessionConnection():" + driverClass;
			handleThrowable(cnfe, msg, out, iPack, false);
			fSuccess = false;
		}
		catch (SQLException sqle)
		{
			handleSqlError(sqle, out, iPack, false);
			fSuccess = false;
		}
		catch (Exception e1)
		{
			String  msg = "Exception From elsjdbc.getSessionConnection():";
			handleThrowable(e1, msg, out, iPack, false);	
			fSuccess = false;
		}
		finally
		{
			if (conn == null || !fSuccess)
			{
				// The session's connection is not freed for queryState 0, because
				// acquireSessionConnection has already closed it.
				if (conn != null && iPack.queryState != 0)
				{
					freeConnection(conn, true, sessionId);
					conn = null;
				}
				return null;
			}
		}
		
		return conn;
	}
	
	
	//Function2000: SQL Exception
	private void handleSqlError(SQLException sqle, ServletOutputStream out, Packet iPack, boolean flogger)
	{
		String errMsg  = "SQLError:";
		String errInfo = sqle.getMessage();
		
		if (errInfo != null)
		{
	    	errMsg = errMsg + errInfo;
	    }

	    errInfo = sqle.getSQLState();
	    if (errInfo != null)
	    {
	    	errMsg = errMsg + "\nState:" + errInfo;
	    }
		iPack.writeError(errMsg, out);
		
		if (m_ErrLogger != null) {
			logErrorMessage(errMsg, iPack, flogger);
		}
	}
	//Function3000: Exception
	private void handleThrowable(Throwable tw, String errMessage, ServletOutputStream out, Packet iPack, boolean flogger)
	{	    	
		String errInfo = tw.getMessage();
		
		if (errInfo != null)
		{
			errMessage = errMessage + errInfo;	    	
	    }
		CharArrayWriter   cOut=new CharArrayWriter();
		PrintWriter       pOut=new PrintWriter(cOut);
		pOut.println(errMessage);
		tw.printStackTrace(pOut);
		errMessage = cOut.toString();
	    iPack.writeError(errMessage, out);

		if (m_ErrLogger != null) {
			logErrorMessage(errMessage, iPack, flogger);
		}
	}

	//Function4000: Client send Error Message
	public void ErrCodeSendClient(int ErrCode, ServletOutputStream out, Packet iPack)
	{
		String  msg=null;

		if (ErrCode == 1)
		{
			msg = "Can't Define DriverClass Name";
		} 
		else if (ErrCode == 2)
		{ 
			msg = "Can't getSession()";
		}
		else if (ErrCode == 3)
		{ 
			msg = "Can't Connection JDBC driver";
		}
		else if (ErrCode == 4)
		{ 
			msg = "The current Package does not support .\nPlease els_oracle_jdbc.zip";
		}
		else if (ErrCode == 5)
		{ 
			msg = "Error getContentLength is less than 13";
		}
		else if (ErrCode == 6)
		{ 
			msg = "Error Secure DNSFilter";
		}		
		else if (ErrCode == 7)
		{ 
			msg = "Error Secure Filtere";
		}	
		else if (ErrCode == 8)
		{ 
			msg = "Error InputStream Read";
		}			
		else if (ErrCode == 9)
		{ 
			msg = "Can't find SQL statement for the InputStream";
		}		
		else if (ErrCode == 10)
		{ 
			msg = "Connection null";
		}
		else {
			return;
		}

		iPack.writeError(msg, out);
		
		if (m_ErrLogger != null) {
			logErrorMessage(msg, iPack, false);
		}
	}
	
	/**
	 * Each entry is a timestamp line and a tab-indented message. When flogger is true, a
	 * tab-indented iPack.describe() line follows.
	 */
	private void logErrorMessage(String errMessage, Packet iPack, boolean flogger)
	{
		if (m_ErrLogger == null)
			return;
		//ends the specified timer.
		long rTime = System.currentTimeMillis();
		
	    String log = new Timestamp(rTime).toString();
		m_ErrLogger.println(log);
		log  = "\t" + errMessage;
	    m_ErrLogger.println(log);
		if (flogger) {
			log  = "\t" + iPack.describe();
			m_ErrLogger.println(log);
		}
	}
	
	//Function5000-1: return value final result of writing
	private void dispatchQuery(HttpServletRequest req, Connection conn, ServletOutputStream out, Packet iPack)
			throws SQLException, ServletException, IOException
	{
		
		if (iPack.queryType == 0 || iPack.queryType == 1)
		{
			//RunQuery
			executeQuery(conn, out, iPack);
		} 
		else if (iPack.queryType == 2)
		{
			//RunProcdure
			executeCallable(conn, out, iPack);
		} 
		else if (iPack.queryType == 3)
		{
			//ExecuteUpdate
			executeUpdate(conn, out, iPack);
		} 
		else if (iPack.queryType == 4)
		{
			executeOracleCursor(conn, out, iPack);
		}	
		else if (iPack.queryType == 5)
		{
			executeStoredUpdate(conn, out, iPack);
		}
	
		else if (iPack.queryType == 64)
		{
			//RunMemorySql
			executeBatch(conn, out, iPack);
		} 
		
		iPack.statementIndex ++;

	}
	
	//---------------------------------------------
	//Function6000:  replace String
	private String replaceSql(String sql) {
		if (sqlSearch == null)
			return sql;
		
		String sql_param = sql;
		int size = sql_param.length();
		int curstart = 0;
		String searchIn = null;
		String searchFor = null;
	
		if (sqlReplaceIgnoreCase) {
			searchIn = sql_param.toLowerCase();
			searchFor = sqlSearch.toLowerCase();
			sql_param = sql;
		} else {
			searchIn = sql_param;
			searchFor = sqlSearch;
		}
		
		int strSize = sqlSearch.length();
		sql_param = "";
		int curstart_prev = 0;
		
		while (true) {
			if (sqlReplaceIgnoreCase) {
				curstart = searchIn.indexOf(searchFor,curstart);
			} else {
				// Without case folding, searchFor equals sqlSearch, so both branches search for
				// the same text.
				curstart = searchIn.indexOf(sqlSearch,curstart);
			}
	
			if (curstart < 0)
				break;
	
			sql_param = sql_param + sql.substring(curstart_prev,curstart);
			if (sqlReplacement != null) {
				sql_param = sql_param + sqlReplacement;
			}
			curstart += strSize;		
			curstart_prev = curstart;
		}

		// Adds whatever follows the last match; when nothing matched this is the whole string.
		if (size > curstart_prev) {
			sql_param = sql_param+
			sql.substring(curstart_prev);
		}

		return sql_param;
	}
	
	//Function6001:  log. 
	private void logQueryTime(long rTime, String sqlStr) {
		if (m_Logger == null)
			return;
		
		long sTime = System.currentTimeMillis();
		String startTime = new Timestamp(sTime).toString();
		startTime += "(" + Integer.toString((int)(sTime - rTime)) + ")";
		m_Logger.println("EZgen=>"+startTime+": "+sqlStr);
	}
	
	
	/**
	 * Does nothing when startCUTime is null, which happens when the connection logger was off at
	 * the start of the timed step.
	 */
	private void logConnectMessage(Calendar startCUTime, String functionName)
	{
		if (m_ConnLogger == null || startCUTime == null)
			return;
		
		Calendar endCUTime = Calendar.getInstance();

		String startTimeStr = formatCalendar(startCUTime);	
		String endTimeStr = formatCalendar(endCUTime);

		String log = "<CheckCount>"+checkCount+"<Message>"+functionName+"\r\n";
		log = log+"<StartTime>"+startTimeStr+"<EndTime>"+endTimeStr+"\r\n";
		m_ConnLogger.println(log);
		checkCount ++;
	}

	/**
	 * Produces "year-MM-dd HH:mm:ss mmm" with a space before the milliseconds. Calendar.MONTH
	 * counts from zero, hence the +1.
	 */
	private String formatCalendar(Calendar calendar) {
		int yearRL = calendar.get(Calendar.YEAR);
		int monthRL = calendar.get(Calendar.MONTH) + 1;
		int dayRL = calendar.get(Calendar.DAY_OF_MONTH);
		int hourRL = calendar.get(Calendar.HOUR_OF_DAY);
		int minuteRL = calendar.get(Calendar.MINUTE);
		int secondRL = calendar.get(Calendar.SECOND);
		int millisRL = calendar.get(Calendar.MILLISECOND);
		
		String yearS = ""+yearRL;		
		String monthS = padNumber(monthRL,2);
		String dayS = padNumber(dayRL,2);
		String hourS = padNumber(hourRL,2);
		String minS = padNumber(minuteRL,2);
		String secS = padNumber(secondRL,2);		
		String msS = padNumber(millisRL,3);
		
		String resultS = yearS+"-"+monthS+"-"+dayS+" "+hourS+":"+minS+":"+secS+" "+msS;

		return resultS;
	}

	/**
	 * Adds one "0" for each power of ten from 10 up to 10^(pad_size-1) that is larger than num.
	 * For example, 7 with size 3 gets two zeros ("007"), and 45 with size 3 gets one ("045").
	 */
	private String padNumber(int num, int pad_size) {
		String pad = "";
		int base = 10;
		for (int i=1;i<pad_size;i++) {
			if (base > num)
	 			pad = pad + "0";
			base *= 10;
		}

		return pad+num;
	}
	

	/**
	 * Checks the first bytes of the body in this order: a 3-byte probe answered with the int 2,
	 * then a body shorter than 13 bytes (error 5), then which reader parses it, then the DNS
	 * filter. It returns true only when all steps pass. Every false path flushes and closes the
	 * stream in finally, which also runs on the early returns.
	 */
	private boolean readRequestBody(HttpServletRequest req, ServletOutputStream out, Packet iPack) throws IOException
	{
		int ErrCode = 0;
		ServletInputStream in = null;
		// Configuration happens first, before any reply can be written.
		iPack.configure(encodingIn, encodingOut, charsetName, usesEncoding);

		boolean rb =false;
		
		try
		{
			in = req.getInputStream();
			// only what arrives is held, not what the header claims
			byte[] bt = in.readNBytes(req.getContentLength());
			int cnt = bt.length;
			// copyOf fills the padding with zero bytes, so the array is at least 14 long and the
			// fixed index checks below cannot run past it. The readers receive the real length as
			// cnt.
			bt = Arrays.copyOf(bt, Math.max(cnt, 13) + 1);

			if (cnt >= 3 && bt[0] == 0x16 && bt[1] == 0x05 && bt[2] == 0x12)
			{
				// Keep-alive probe: answer with code 2
				iPack.writeInt(out, 2);
				iPack.writeEnd(out);
				return false;
			}
			else if (cnt < 13)
			{ 
				ErrCode = 5;
				ErrCodeSendClient(ErrCode, out, iPack);
				return false;
			}		
			
			
			if (bt[0] == 0x05 && bt[1] == 0x1a && bt[2] >= 0x01 && bt[2] <= 0x04)
			{
				try
				{
					iPack.readData(bt, cnt);
				}
				catch (Exception exerp)
				{
					String  msg = "Exception From elsjdbc.ReadData():";
					handleThrowable(exerp, msg, out, iPack, false);
					return false;
				}
			}
			
			else if (bt[0] == 0x06 && bt[1] == 0x1a)
			{
				try
				{
					iPack.readLongData(bt, cnt);
				}
				catch (Exception exerp)
				{
					String  msg = "Exception From elsjdbc.ReadLongData():";
					handleThrowable(exerp, msg, out, iPack, false);
					return false;
				}
			}
			else
			{
				// A nonzero result from readInput is sent to the client as an error code.
				int parseError = iPack.readInput(bt, cnt, out);
				if (parseError != 0)
				{
					ErrCodeSendClient(parseError, out, iPack);
					return false;
				}
				
			}
			
			// The host check runs after parsing, so a rejected host's body has already been read
			// before error 6 is sent.
			if (!isDnsAllowed(req.getRemoteHost())) {
				ErrCode = 6;
				ErrCodeSendClient(ErrCode, out, iPack);
				return false;			
			}
			rb = true;
			
		}
		catch (IOException ioex)
		{
			String  msg = "IOException From elsjdbc.GetInPutString():";
			handleThrowable(ioex, msg, out, iPack, false);
		}
		catch (Exception gex)
		{
			String  msg = "Exception From elsjdbc.GetInPutString():";
			handleThrowable(gex, msg, out, iPack, false);
		}
		finally {
			
			if (!rb) {
				out.flush();
				out.close();				
				return false;
			}
		}

		// Runs only after a successful parse. The rewritten iPack.sql is what the handlers execute
		// and what logQueryTime prints.
		if (sqlSearch != null)
		{
			iPack.sql = replaceSql(iPack.sql);
		}

		return true;
	}
		
	/**
	 * Accepts only an exact, case-insensitive match. There are no wildcards, and a null host is
	 * refused while filtering is on.
	 */
	private boolean isDnsAllowed(String DnsName) {
	    if (!dnsFilterEnabled)
			return true;
			
		if (DnsName == null)
			return false;
		
	    Enumeration en = dnsFilters.elements();
		while (en.hasMoreElements()) {
			String pattern = (String) en.nextElement();
			if (DnsName.equalsIgnoreCase(pattern)) {
				return true;
			}
	    }
	    return false;
	}
	
	/**
	 * Closes the result set before its statement and ignores SQLExceptions from either.
	 */
	private static void closeQuietly(Statement sql, ResultSet rs)
	{
		closeResultSet(rs);
		closeStatement(sql);
	}

	private static void closeStatement(Statement sql)
	{
		try { if (sql != null) sql.close(); } catch (SQLException se) {}
		
	}

	private static void closeResultSet(ResultSet rs)
	{
	    try { if (rs != null) rs.close(); } catch (SQLException se) {}
	}
	
	/**
	 * Runs iPack.rangeSql. A single row has its first column parsed as the count; two or more rows
	 * make the row count itself the result. For example, one row holding "250" gives 250, and
	 * three rows give 3. No rows, a non-numeric value or any exception give 0.
	 */
	private int executeCount(Connection conn, Packet iPack)
	{
		Statement count_sql = null;
		ResultSet count_rs = null;
		int counter = 0;
		boolean fSuccess = false;
		
		try
		{
			int size =0;
			count_sql = conn.createStatement();
			count_rs = count_sql.executeQuery(iPack.rangeSql);
            
			while (count_rs.next())
			{
				if (size == 0)
					counter = Integer.valueOf(count_rs.getString(1)).intValue();
				size++;
			}
			if (size > 1)
				counter = size;
			fSuccess = true;
		}
		catch (SQLException sqle)
		{
			// This is a failure and will result in counter == 0
		}
		catch (Exception jee)
		{
			// This is a failure and will result in counter == 0
		}
		finally
		{
	        // Release these resources when done
			closeQuietly(count_sql, count_rs);
			count_sql = null;
			count_rs = null;

			// An error case returns a 0 row count
			if (!fSuccess)
				counter = 0;
		}
		    
		return counter;
	}

	/**
	 * Needs a scrollable result set. getRow on the last row is the total number of rows, and 0
	 * when the set is empty. beforeFirst rewinds so writeResultSet still starts at the first row.
	 */
	private void readRowCount(ResultSet rs, Packet iPack) throws SQLException
	{
		int count = 0;
		
		rs.last();
		count = rs.getRow();
		iPack.maxRows = count;
		rs.beforeFirst();
	}
	
	/**
	 * rangeType 2 counts rows with a separate query first. Paging (hasSpInfo) and rangeType 1 need
	 * a scroll-insensitive statement for absolute, last and beforeFirst. The ok flag lets an
	 * SQLException pass through unchanged, while any other exception is replaced by a generic
	 * SQLException after closing.
	 */
	private void executeQuery(Connection conn, ServletOutputStream out, Packet iPack) throws SQLException
	{
		boolean ok = false;
		Statement sql = null;
		ResultSet rs = null;
		
		// Range type 2: get the row count with the range query first
		if (iPack.rangeType == 2)
			iPack.maxRows = executeCount(conn, iPack);
		
		if (!iPack.hasSpInfo && iPack.rangeType != 1)
		{
			sql = conn.createStatement();
		}
		else
		{
			// Paging and row counting need a scrollable result set
			sql = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
									   ResultSet.CONCUR_READ_ONLY);
		}

		try
		{		
			rs = sql.executeQuery(iPack.sql);
			writeResultSet(rs, out, iPack);
			ok = true;
		}
		catch (SQLException epr)
		{
			ok = true;
			throw epr;
		}
		finally 
		{
	        // Release these resources when done
			closeQuietly(sql, rs);
			sql = null;
			rs = null;
			
			if (!ok)
			{
				throw new SQLException("An unexpected error occurred while RunQuery");
			}
		}

		return;
	}

	/**
	 * iPack.sql must be a call whose first parameter is an output REF CURSOR. Both
	 * OracleTypes.CURSOR and the cast to OracleCallableStatement need the Oracle driver.
	 * Exceptions are handled the same way as in executeQuery.
	 */
	private void executeOracleCursor(Connection conn, ServletOutputStream out, Packet iPack) throws SQLException
	{
		boolean ok = false;
		CallableStatement cstmt = null;
		ResultSet rs = null;

		try
		{
			cstmt =  conn.prepareCall(iPack.sql);
			cstmt.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
			cstmt.execute();
			rs = ((OracleCallableStatement)cstmt).getCursor(1);

			writeResultSet(rs, out, iPack);
			ok = true;
		}
		catch (SQLException epr)
		{
			ok = true;
			throw epr;
		}
		finally 
		{
	        // Release these resources when done
			closeQuietly(cstmt, rs);
			cstmt = null;
			rs = null;
			
			if (!ok)
			{
				throw new SQLException("An unexpected error occurred while ExecuteOraRefCursor");
			}
		}

		return;
	}

	/**
	 * Writes in this order: the optional encryption key, the fetch header, one header per column
	 * from TypeMapper, and a packet; then one packet per row. With paging, spSize * (spPageOffset
	 * - 1) rows are skipped. For example, size 20 and page 3 give absolute(40), and rows 41 to 60
	 * follow. A positive rowLimit also stops the loop.
	 */
	private void writeResultSet(ResultSet rs, ServletOutputStream out, Packet iPack) throws SQLException
	{
		ResultSetMetaData rsmd;
		int i, ncols, maxLoop = 0;
		Enumeration en;
		ColumnWriter colWriter;

        // Get the row count for the rangeType
		if (iPack.rangeType == 1)
			readRowCount(rs, iPack);

		rsmd = rs.getMetaData();
		ncols = rsmd.getColumnCount();

		// Writers are stored in column order, and a fresh Enumeration is taken for each row so
		// column i always uses writer i.
		Vector vt = new Vector();
		TypeMapper mapper = new TypeMapper();
		
		for (i=1; i<=ncols; i++)
		{
			colWriter = mapper.forSqlType(rsmd.getColumnType(i));
			vt.addElement(colWriter);	
		}

		if (iPack.encrypted)
		{
			iPack.writeEncryptionKey(out);
		}

		iPack.writeFetch(out);

		en = vt.elements();
		for (i=1; i<=ncols; i++)
		{
			colWriter = (ColumnWriter) en.nextElement();
			colWriter.writeHeader(iPack);
		}

		iPack.writePacket(out, false);

		if (iPack.hasSpInfo)
		{
			   // Skip to the requested page
			   maxLoop = iPack.spSize * (iPack.spPageOffset-1);
			   // Page 1 skips nothing. If the skip target is past the last row, only the column
			   // headers are sent.
			   if (maxLoop > 0 && !rs.absolute(maxLoop))
			  {  
				   return;
			   }
		}

		maxLoop = 0;
		while(rs.next())
		{
			en = vt.elements();

			for (i=1; i<=ncols; i++)
			{
				colWriter = (ColumnWriter) en.nextElement();
				colWriter.writeValue(i, rs,iPack);
			}
			
			iPack.writePacket(out, false);
			maxLoop++;
			
			if ((iPack.hasSpInfo == true && iPack.spSize <= maxLoop) ||
			    (iPack.rowLimit > 0 && maxLoop >= iPack.rowLimit))
				break;
		}
	}

	/**
	 * Replies with the affected row count. On failure it writes -1 and rethrows, so RunQuery then
	 * adds the error text.
	 */
	private void executeUpdate(Connection conn, ServletOutputStream out, Packet iPack) throws SQLException
	{		
		Statement sql = null;

		try
		{
			sql = conn.createStatement();

			int rowsChanged = sql.executeUpdate(iPack.sql);
			iPack.writeInt(out, rowsChanged);
		}
		catch (SQLException epr)
		{
			iPack.writeInt(out, -1);
			throw epr;
		}
		finally
		{
			closeStatement(sql);
			sql = null;
		}
	}

	/**
	 * A nonzero resultInfo.kind takes the path that writes LOBs through a follow-up select; zero
	 * binds the values as parameters.
	 */
	private void executeStoredUpdate(Connection conn, ServletOutputStream out, Packet iPack) throws SQLException, IOException
	{	
		if (iPack.resultInfo.kind != 0) {
			executeLobUpdate(conn, out, iPack);
		} else {
			executeParamUpdate(conn, out, iPack);
		}
	}

	/**
	 * Runs two statements in one transaction. iPack.sql runs first; then resultInfo.sql selects
	 * the row whose column i+1 receives params[i]. Type 1 goes to a BLOB stream and any other type
	 * to a CLOB stream. The reply pair is (1,0) when a row was found and (0,0) when none was, and
	 * both cases commit. A failure closes the open stream, rolls back, replies (-1,0) and
	 * rethrows. finally restores auto-commit on every path.
	 */
	private void executeLobUpdate(Connection conn, ServletOutputStream out, Packet iPack) throws SQLException, IOException {
		boolean ok = false;
		OutputStream os = null;
		Writer ws = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			conn.setAutoCommit(false);
            
			/// init blob, clob value
			stmt = conn.prepareStatement(iPack.sql);
            stmt.execute();

			// The first statement is closed before stmt is reused for the select, so it is not
			// left open.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ig) {
				}
			}

			stmt = conn.prepareStatement(iPack.resultInfo.sql);
			rs = stmt.executeQuery();

			if (rs.next()) {

				for (int i = 0; i < iPack.resultInfo.paramCount; i++) {
					LobParam param = iPack.resultInfo.params[i];

					if (param.type == 1) { // blob type
						os = ((OracleResultSet) rs).getBLOB(i + 1)
								.getBinaryOutputStream();
						os.write(param.bytes, 0, param.length);
						os.close();
					} else { // clob type
						ws = ((OracleResultSet) rs).getCLOB(i + 1)
								.getCharacterOutputStream();
						ws.write(param.text);
						ws.close();
					}
				}
				ok = true;
			}
            conn.commit();
			iPack.writeIntPair(out, ok ? 1 : 0, 0);

		} catch (SQLException | IOException epr) {
			// let go of the LOB streams and rollback the updates
			try {
				if (os != null) os.close();
				if (ws != null) ws.close();
			} catch (IOException ig) {
			}
			conn.rollback();
			iPack.writeIntPair(out, -1, 0);
			throw epr;

		} finally {
			conn.setAutoCommit(true);
			closeQuietly(stmt, rs);
			stmt = null;
			rs = null;
		}
		return;
	}
	
	/**
	 * Binds each parameter at position i+1 as a binary stream (type 1) or a character stream, with
	 * param.length as the length. It then runs one update and commits, replying (rowsChanged,0),
	 * or on failure rolls back and replies (-1,0).
	 */
	private void executeParamUpdate(Connection conn, ServletOutputStream out, Packet iPack) throws SQLException {
		PreparedStatement stmt = null;
		ResultInfo prms = iPack.resultInfo;
		int rowsChanged = 0;

		try {
			conn.setAutoCommit(false);

			stmt = conn.prepareStatement(iPack.sql);

			for (int i = 0; i < prms.paramCount; i++) {
				LobParam param = prms.params[i];
				
				if (param.type == 1) {
					ByteArrayInputStream bls = new ByteArrayInputStream(param.bytes, 0, param.length);
					stmt.setBinaryStream(i + 1, bls, param.length);
				} else {
					StringReader srd = new StringReader(param.text);
					stmt.setCharacterStream(i + 1, srd, param.length);
				}
			}

			rowsChanged = stmt.executeUpdate();
			conn.commit();
			iPack.writeIntPair(out, rowsChanged, 0);

		} catch (SQLException epr) {
			// rollback the row
			conn.rollback();
			iPack.writeIntPair(out, -1, 0);
			throw epr;

		} finally {
			conn.setAutoCommit(true);
			closeStatement(stmt);
			stmt = null;
		}
	}
		
	/**
	 * For each keyed statement, every connectionInfo row whose first value equals the key
	 * (compareTo == 0) is filled in by SqlBuilder and executed, all in one transaction. Rows with
	 * a null key or a null first value are skipped. For example, statements keyed A and B with
	 * rows A, A, B run the first statement twice and the second once. Success replies (total rows,
	 * -1). A failure rolls back and replies -1 with the index of the row being processed.
	 */
	private void executeBatch(Connection conn, ServletOutputStream out, Packet iPack) throws SQLException
	{		
		Statement sql = null;
		int rowsChanged = 0;
		int err_index = -1, err_key = 0;
		
		try
		{
			conn.setAutoCommit(false);
			sql = conn.createStatement();
			SqlBuilder builder = new SqlBuilder();
			builder.init(iPack.connectionInfo ,iPack.sessionId);
			// With the SQL log on, iPack.sql is rebuilt as the generated statements joined by
			// newlines, so logQueryTime prints what actually ran.
			if(m_Logger != null) {
				iPack.sql = "";
			}

			for (int j = 0; j < iPack.queryInfo.count; j++) {
				
				KeyedStatement keyedSql = iPack.queryInfo.statements[j];
				
				for (int i=0; i < iPack.connectionInfo.count; i++ )
				{
					err_key = i;
					ResultRow row = iPack.connectionInfo.rows[i];
					if (keyedSql.key == null || row.values[0] == null ||
						keyedSql.key.compareTo(row.values[0]) != 0 )
						continue;

					builder.apply(keyedSql,row);
					String query = builder.build(keyedSql.text);
					if (m_Logger != null) {
						iPack.sql = iPack.sql + "\n";
						iPack.sql = iPack.sql + query;
					}
					rowsChanged += sql.executeUpdate(query);
				}
			}
			conn.commit();
			iPack.writeIntPair(out,rowsChanged, err_index);
		}
		catch (SQLException epr)
		{
			err_index = err_key;
			// rollback the updates
			conn.rollback();
			iPack.writeIntPair(out, -1,err_index);		
			throw epr;
		}
		finally
		{
			conn.setAutoCommit(true);
			if (sql != null) {
				closeStatement(sql);
				sql = null;
			}
		}
	}

	/**
	 * Builds a JDBC escape call from the signature decoded out of iPack.sql. Only the first
	 * direction 5 parameter adds "?=", because callSql is still "{" only until then. Directions 1,
	 * 2 and 4 add placeholders. For example, directions 5, 1, 2 with name "PKG.P" give "{?=call
	 * PKG.P(?,?)}". Parameters are bound at positions 1, 2, ... in list order.
	 */
	private void executeCallable(Connection conn, ServletOutputStream out, Packet iPack) throws SQLException
	{
		ProcedureSignature  csd;
		ProcedureParam	  	param;
		String			  	callSql = "{", args = "";
		ResultSet		  	rs = null;
		CallableStatement 	cs = null;
		Enumeration			en = null;

		csd = parseProcedure(iPack.sql);
		if (csd == null) {
			throw new SQLException("CreatProcedure() is NULL");
		}
			
		Vector pInParm = new Vector();
        TypeMapper mapper = new TypeMapper();
			
		// Direction 5 is the return value, 1, 2 and 4 are call parameters
		en = csd.params.elements();
		while (en.hasMoreElements())
		{
			param = (ProcedureParam) en.nextElement();
			if (callSql.length() < 2 && param.direction == 5)
			{
				callSql += "?=";
			} 
			else if (param.direction == 1 || 
					 param.direction == 2 || 
					 param.direction == 4)
			{
				if (args.length() < 1)
					args += "(?";
				else
					args += ",?";
			}

			// All four directions are kept for binding and reading back, each with a TypeMapper
			// writer for its SQL type.
			if (param.direction == 4 || 
				param.direction == 2 ||
				param.direction == 5 ||
				param.direction == 1)
			{
				param.writer = mapper.forSqlType(param.sqlType);
				pInParm.addElement(param);
			}
		}
		// A procedure with no call parameters still gets "()".
		if (args.length() < 1)
			args += "()"; 
		else {
			args += ')'; 
		}

		callSql += "call ";
		if (csd.owner != null) {
			callSql = callSql + csd.owner + ".";
		}
		// Names with blanks are wrapped in the quote character
		boolean quoted = csd.name.indexOf(' ') != -1;
		// The name is wrapped in quoteChar only when it contains a blank and quoteChar is not
		// itself a blank.
		if (quoted && csd.quoteChar != ' ') {
			callSql += csd.quoteChar;
		}
		callSql += csd.name;
		if (quoted && csd.quoteChar != ' ') {
			callSql += csd.quoteChar;
		}
		callSql += args;
		
		callSql += '}'; 
		
		try
		{
			cs = conn.prepareCall(callSql);

			// The reply order is: the optional key, one header per parameter, a packet after
			// execute, then the output values read back through readOut and a second packet. The
			// result set follows only when the flag is 'Y'.
			if (iPack.encrypted)
			{ 
				iPack.writeEncryptionKey(out);
			}

			int i = 1;
			en = pInParm.elements();
			while (en.hasMoreElements()) {
				param = (ProcedureParam) en.nextElement();
				param.bind(i++, cs);
				param.writer.writeHeader(iPack);
			}
			
			cs.execute();

			iPack.writePacket(out, false);
	
			i=1;
			en = pInParm.elements();
			while (en.hasMoreElements()) {
				param = (ProcedureParam) en.nextElement();
				param.readOut(i++, cs, iPack);
			}
			iPack.writePacket(out, false);
			if (csd.hasResultSet == 'Y')
			{
				try
				{
					rs = cs.getResultSet();
					if (rs != null)
						writeResultSet(rs, out, iPack);
				}
				catch (SQLException epr)
				{
					throw epr;
				}
				finally
				{
					closeResultSet(rs);
					rs=null;
				}
			}
		}
		catch (SQLException epr)
		{
			throw epr;
		}
		finally
		{
			closeStatement(cs);
			cs = null;
		}

		return;
	}
	
	/**
	 * Layout: char 0 is the quote character, char 1 the result-set flag, then the name up to the
	 * first "@,". Each parameter follows as a section ending in "@,": 1 digit direction, 2 digits
	 * SQL type, 2 flags, 2 scale, 4 size, then the name and an optional "@=value". For example,
	 * "\"NS.P@,10400000010X@=7@," gives owner S, name P, and one parameter with direction 1, type
	 * 4, size 10, name X and value 7.
	 */
	private ProcedureSignature parseProcedure(String InStr)
	{
		 int        q_index = 0;
		 ProcedureSignature CPrm = null;
		
		 q_index = InStr.indexOf("@,");
		 if (q_index == -1)
		 {
			 return null;
		 }
		 CPrm = new ProcedureSignature();
		 CPrm.quoteChar = InStr.charAt(0);
		 CPrm.hasResultSet = InStr.charAt(1); //Return Type
		 
		 String name = InStr.substring(2, q_index);
		 int dot = name.indexOf('.');
		 if (dot > 0) {
			 CPrm.owner = name.substring(0, dot);
			 CPrm.name = name.substring(dot+1);
		 } else {
			 CPrm.name = name;
		 }
		 
		
		 // ProcedureParamter Parameters
		 int oldIn = q_index+2;
		 while ((q_index = InStr.indexOf("@,", oldIn)) != -1)
		 {
			 String param = InStr.substring(oldIn, q_index);
		
			 oldIn = q_index + 2;
			 if (param == null)
				 return CPrm;
			 
			 // A section shorter than 11 characters ends parsing. Text after the last "@," is
			 // ignored, and non-digit fields throw NumberFormatException.
			 if (param.length() < 11)
				 break;
			 
			 ProcedureParam  CParam  = new ProcedureParam();	
			 CParam.direction  = Integer.valueOf(param.substring(0,1)).intValue();
			 CParam.sqlType	   = Integer.valueOf(param.substring(1,3)).intValue();
			 CParam.flags      = Integer.valueOf(param.substring(3,5)).intValue();
			 CParam.scale      = (byte)Integer.valueOf(param.substring(5,7)).intValue();
			 CParam.size       = Integer.valueOf(param.substring(7,11)).intValue();

			 int index = param.indexOf("@=",11);
			 if (index != -1) {				
				 CParam.name = param.substring(11,index);
				 CParam.value = param.substring(index+2);
			 } else {
				 CParam.name = param.substring(11);
			 }
			 CPrm.addParam(CParam);
		 }
		 
		 return CPrm;
	}
	//--- Connect Pooling ---------------------------
	private synchronized PoolEntry waitForConnection(long timeout)
	throws ClassNotFoundException, IllegalAccessException, 
			InstantiationException, SQLException
    {
		long startTime = System.currentTimeMillis();
		PoolEntry poolEntry = null;

		while ((poolEntry = takeIdleConnection()) == null)
		{
			try { wait(3000); } catch (InterruptedException e) {}
				
			if (timeout - (System.currentTimeMillis() - startTime) <= 0)
			{
				poolEntry = null;
			    throw new SQLException("getConnection() timed-out");
			}
		}

		activeCount++;
		return poolEntry;
    }
    
	/**
	 * Called only from synchronized waitForConnection. Idle entries are preferred, and a new
	 * connection is opened only when none is idle and the cap allows it. A closed idle entry is
	 * dropped and counts as a miss.
	 */
	private PoolEntry takeIdleConnection()
	throws ClassNotFoundException, IllegalAccessException,
           InstantiationException, SQLException
    {
		PoolEntry poolEntry = null;

		if (idleConnections.size() > 0)
		{
			poolEntry = (PoolEntry) idleConnections.firstElement();
			idleConnections.removeElementAt(0);

			if (poolEntry.connection != null)
			{
				if (poolEntry.connection.isClosed()) 
				poolEntry = null;
			}
		}
		else if ((maxConnections == 0) || (activeCount < maxConnections))
		{
			poolEntry = createPooledConnection();
		}

		return poolEntry;
    }    

	/**
	 * With queryState 0 the loop ends on its first pass and never waits. activeCount rises only
	 * when an entry is handed out.
	 */
	private synchronized PoolEntry waitForSessionConnection(String sessionId, int queryState, long timeout)
	throws ClassNotFoundException, IllegalAccessException, 
 			InstantiationException, SQLException
	 {
		long startTime = System.currentTimeMillis();
		PoolEntry poolEntry = null;
 
		while ((poolEntry = acquireSessionConnection(sessionId, queryState)) == null && queryState != 0)
		{
			 try { wait(3000); } catch (InterruptedException e) {}
				 
			 if (timeout - (System.currentTimeMillis() - startTime) <= 0)
			 {
				 poolEntry = null;
				 throw new SQLException("getConnection() timed-out");
			 }
		}
		if (poolEntry != null)
			activeCount++;
		return poolEntry;
	 }
	 
	/**
	 * The session's entry is removed while in use, so a second concurrent request from the same
	 * session opens its own connection when the cap allows. freeConnection later keeps one and
	 * closes the other. For queryState 0, the session's connection is closed, null is returned,
	 * and every other session entry idle for more than 3600000 ms (60 minutes) is closed and
	 * removed.
	 */
	private PoolEntry acquireSessionConnection(String sessionId, int queryState)
	throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, SQLException
	 {
		 PoolEntry poolEntry = null;
 
		 if (sessionConnections.size() > 0)
		 {
			 poolEntry = (PoolEntry) sessionConnections.get(sessionId);
			if (poolEntry != null)
			 	sessionConnections.remove(sessionId);		 
				
		 }
		 
		if (poolEntry == null && queryState != 0) 
		{
			if ((maxConnections == 0) || (activeCount < maxConnections))
			{

				poolEntry = new PoolEntry();
				poolEntry.connection = openConnection();
				if (poolEntry.connection == null)
					poolEntry = null;
				else
					poolEntry.lastUsed = System.currentTimeMillis();
			}
		}

		if (queryState == 0) {
			if (poolEntry != null && poolEntry.connection != null) {
				if (!poolEntry.connection.isClosed()) 
				 	poolEntry.connection.close();
			}
			poolEntry = null;

			if (sessionConnections.size() > 0) 
			{
				PoolEntry candidate;
				long      now;
				long      expiration;
				Enumeration timeout_en;
				String sessionKey = null;
		
				Vector freeVector = new Vector();
				now = System.currentTimeMillis();
					
				// Find all timed-out connections.
				timeout_en = sessionConnections.keys();
			
				while (timeout_en.hasMoreElements()) {
					sessionKey = (String) timeout_en.nextElement();
					candidate = (PoolEntry) sessionConnections.get(sessionKey);
		
					expiration = (now - candidate.lastUsed);
					if (expiration > 3600000) { // expire 60min
						freeVector.addElement(sessionKey);
						try {
							if (candidate.connection != null) {
								if (!candidate.connection.isClosed())
									candidate.connection.close();
							}
						} catch (SQLException sqle) {
						}					
					}
				}
				
				if (freeVector.size() > 0)
				{
					Enumeration en = freeVector.elements();
					while (en.hasMoreElements())
					{
						sessionKey = (String) en.nextElement();
						sessionConnections.remove(sessionKey);
					}
				    freeVector.removeAllElements();
				}		
			}		
		}

		return poolEntry;
	 }

	/**
	 * Records lastUsed at creation and writes a "newPoolConnect" log entry only when a connection
	 * was actually opened.
	 */
	private PoolEntry createPooledConnection()
	throws ClassNotFoundException, IllegalAccessException, 
			InstantiationException, SQLException
    {
		PoolEntry poolEntry = new PoolEntry();
		Calendar	startCUTime = null;
		if (m_ConnLogger != null) {
			startCUTime =  Calendar.getInstance();
		}
		poolEntry.connection = openConnection();

		if (poolEntry.connection == null)
		{
			poolEntry = null;
		}
		else
		{
			poolEntry.lastUsed = System.currentTimeMillis();
		}

		if (poolEntry != null) {
			if (m_ConnLogger != null) {
				String logStr = "newPoolConnect";
				logConnectMessage(startCUTime, logStr);
			}
		}

		return poolEntry;
    }

	/**
	 * Loads and instantiates the driver class on every call and connects through it directly, with
	 * user and password as properties. Under the JDBC Driver contract, connect returns null for a
	 * URL the driver does not accept, and callers treat that as no connection.
	 */
	private Connection openConnection()
	throws ClassNotFoundException, IllegalAccessException, 
			InstantiationException, SQLException
    {
		Connection conn = null;
		try
		{	
			Class driverClass = Class.forName(this.driverClass);
			Driver driver = (Driver) driverClass.newInstance();
			Properties properties = new Properties();
			properties.put("user", user);
			properties.put("password", password);
			conn = driver.connect(url, properties);
		}
		catch (Exception e)
		{
			throw e;
		}
		return conn;
    }

	//Function7000: free Connection 
	public synchronized void freeConnection(PoolEntry pooled_conn, boolean isPooled, String sessionId)
    {
		pooled_conn.lastUsed = System.currentTimeMillis();
		if (isPooled)
		{
			// a second request of the same session replaces the connection: close the one it held
			PoolEntry replaced = (PoolEntry) sessionConnections.put(sessionId, pooled_conn);
			if (replaced != null && replaced.connection != null)
				try { replaced.connection.close(); } catch (SQLException sqle) {}
		}
		else
			idleConnections.addElement(pooled_conn);

		activeCount--;
		notifyAll();
    }
   
	//Function8000: remove All Connection 
	public synchronized void release()
	{		
		PoolEntry conn;
		Calendar	startCUTime = null;
	
		if (m_ConnLogger != null) {
			startCUTime =  Calendar.getInstance();
		}
		
		Enumeration allConnections = idleConnections.elements();
		while (allConnections.hasMoreElements())
		{
			conn = (PoolEntry) allConnections.nextElement();
			try { 
				if (conn != null && conn.connection != null) {
					if (!conn.connection.isClosed()) 
						conn.connection.close();
				}			
			}
			catch (SQLException sqle) {}
		}
		idleConnections.removeAllElements();
		
		if (m_ConnLogger != null) {
			String logStr = "removeAllConnection";
			logConnectMessage(startCUTime, logStr);
		}

		
		if (sessionConnections.size() > 0) {
			Enumeration timeout_en;
			String sessionKey = null;
			
			// Close all session connections.
			timeout_en = sessionConnections.keys();
				
			while (timeout_en.hasMoreElements()) {
				PoolEntry candidate;				
				sessionKey = (String) timeout_en.nextElement();
				candidate = (PoolEntry) sessionConnections.get(sessionKey);
				try {
					if (candidate != null && candidate.connection != null) {
						if (!candidate.connection.isClosed()) 
							candidate.connection.close();
					}
				} catch (SQLException sqle) {
				}					
			}
			sessionConnections.clear();
		}
	}
	
	/**
	 * Calls release() first when init=all is sent with uid and pwd equal, ignoring case, to the
	 * configured user and password. It then prints an HTML table whose flag cells cast 89 or 78 to
	 * char, giving 'Y' or 'N'. "Total connections" is the idle count plus activeCount.
	 */
	public void getStatus(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
		int drv_check = 78;  

		String initType = req.getParameter("init");
		String idStr = req.getParameter("uid");
		String pwStr = req.getParameter("pwd");
		if (initType != null && initType.equalsIgnoreCase("all") &&
			idStr != null && idStr.equalsIgnoreCase(user) &&
			pwStr != null && pwStr.equalsIgnoreCase(password)) {
				this.release();
		}

		int els_check = 78;
		int cpool_check = 78;
		int sql_logfile_check = 78;
		int poolLog_check = 78;

		// "Uses connect pooling" reads 'Y' only while at least one idle connection is held.
		if (idleConnections.size()> 0) {  //Connect Meke Check
			cpool_check = 89;
		}

		if (this.m_Logger != null) { //SQL Log for ok -check
			sql_logfile_check = 89;
		}
		
		if (this.m_ConnLogger != null) { //Pool Log for ok -check
			poolLog_check = 89;
		}

		if (driverClass != null) {
			drv_check = 89; 
		}
		// Formats the encodings as "in:out"; for example, 1 and 2 give "1:2".
		String encStr = Integer.toString(encodingIn);
		String encTmp = encStr+":";
		encStr = Integer.toString(encodingOut);
		encStr = encTmp+encStr;

		PrintWriter w = null;
		w = res.getWriter();
		w.println("<html>");
		w.println("<head>");
		w.println("<title>ELSJDBC Status</title>");
		w.println("</head>");
		w.println("<body bgcolor=\"white\" text=\"black\" link=\"blue\" vlink=\"purple\" alink=\"red\" align=\"center\" td=\"width=150; height=40\">");
		w.println("<table border cellpadding=\"2\" cellspacing=\"0\" width=\"600\" bgcolor=\"#D9EDFF\" bordercolor=\"#8181B9\">");
		w.println("<tr>");
		w.println("<td width=\"600\" height=\"40\" colspan=\"6\" bgcolor=\"blue\"><p><font face=\"\uad74\ub9bc\"");
		w.println("size=\"5\" color=\"yellow\"><b>&nbsp;ELSJDBC Status Version 7.0.0.3</b></font></td>");
		w.println("</tr>");
		w.println("<tr>");
		w.println("<td><p align=\"center\"><b>Total connections</b></td>");
		w.println("<td><p align=\"center\"><b>Available</b></td>");
		w.println("<td><p align=\"center\"><b>Checked-out</b></td>");		 
		w.println("<td><p align=\"center\"><b>Define driver</b></td>");
		w.println("<td><p align=\"center\"><b>MonitorInterval</b></td>");
		w.println("<td><p align=\"center\"><b>PoolTimeout</b></td>");
		w.println("</tr>");
		w.println("<tr>");
		w.println("<td bgcolor=\"#FFCCCC\"><p align=\"center\">"+(idleConnections.size()+activeCount)+"</td>");
		w.println("<td bgcolor=\"#FFCCCC\"><p align=\"center\">"+idleConnections.size()+"</td>");
		w.println("<td bgcolor=\"#FFCCCC\"><p align=\"center\">"+activeCount+"</td>");
		w.println("<td bgcolor=\"#FFCCCC\"><p align=\"center\">"+(char)drv_check+"</td>");
		w.println("<td bgcolor=\"#FFCCCC\"><p align=\"center\">"+(monitorIntervalMs/1000)+"</td>");
		w.println("<td bgcolor=\"#FFCCCC\"><p align=\"center\">"+(timeoutMs/1000)+"</td>");
		w.println("</tr>");
		w.println("<tr>");
		w.println("<td><p align=\"center\"><b>Uses connect pooling</b></td>");
		w.println("<td><p align=\"center\"><b>MaxThreads</b></td>");
		w.println("<td><p align=\"center\"><b>Time-out</b></td>");
		w.println("<td><p align=\"center\"><b>Uses encoding(In:Out)</b></td>");
		w.println("<td><p align=\"center\"><b>SQL Log</b></td>");
		w.println("<td><p align=\"center\"><b>Pool Log</b></td>");
		w.println("</tr>");
		w.println("<tr>");
		w.println("<td bgcolor=\"#FFCCCC\"><p align=\"center\">"+(char)cpool_check+"</td>");
		w.println("<td bgcolor=\"#FFCCCC\"><p align=\"center\">"+maxConnections+"</td>");
		w.println("<td bgcolor=\"#FFCCCC\"><p align=\"center\">"+timeoutSeconds+"</td>");
		w.println("<td bgcolor=\"#FFCCCC\"><p align=\"center\">"+encStr+"</td>");
		w.println("<td bgcolor=\"#FFCCCC\"><p align=\"center\">"+(char)sql_logfile_check+"</td>");
		w.println("<td bgcolor=\"#FFCCCC\"><p align=\"center\">"+(char)poolLog_check+"</td>");
		w.println("</tr>");
		w.println("</table>");
		w.println("</body>");
		w.println("</html>");
    }

	/**
	 * Writes the given message as an error through a new Packet and closes the stream. Unlike
	 * readRequestBody, it calls no configure first.
	 */
	public void SendClientErrorMsg(HttpServletRequest req,HttpServletResponse resp,String ErrMessage) throws IOException
    {
		Packet iPack=new Packet();
		ServletOutputStream out = resp.getOutputStream();
		iPack.writeError(ErrMessage, out);
		out.flush();
		out.close();
	 } 	 
}
