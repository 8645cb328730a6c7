/*
 * Runs an HTTP server that hands each request path to one of the galbefen handlers, each in a
 * plain and a unicode variant. main starts Jetty on a configurable host and port with one instance
 * of this servlet mapped to every path. init builds the two upload managers, the two file managers
 * and the two connection pools from system properties, and loads schema.sql when no database URL
 * is given; destroy releases the upload managers and the pools. doPost and doGet choose a handler
 * from the path info and send 404 for anything unmatched. Settings are read once, into static
 * finals when the class loads or into fields in init.
 */
package galbefen.example;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The example host: does a servlet container's part and hands each path to the call a servlet
 * writer would make. Settings are system properties; see the README.
 */
public class ExampleHost extends HttpServlet
{
    /**
     * Ends with a separator, so init can append "upload" and a separator to build the default
     * upload folder.
     */
    static final String FOLDER = setting("example.folder",
        System.getProperty("java.io.tmpdir") + File.separator + "backend-example" + File.separator);

    /**
     * Set in init; the two managers get the same alias, key, folder and date style, so both serve
     * the same files.
     */
    private galbefen.uploadfile.HttpUploadFileMng upload;
    private galbefen.unicode.uploadfile.HttpUploadFileMng unicodeUpload;
    /**
     * Created with the servlet but given a base folder only in init; destroy does not release
     * them.
     */
    private galbefen.eftpmanager.eftpmanager eftp = new galbefen.eftpmanager.eftpmanager();
    private galbefen.unicode.eftpmanager.eftpmanager unicodeEftp = new galbefen.unicode.eftpmanager.eftpmanager();

    /** With jdbc.standin=true, both elsjdbc run on the Oracle stand-in over the database's URL. */
    static final boolean STANDIN = Boolean.parseBoolean(setting("jdbc.standin", "false"));
    /**
     * When jdbc.standin is true, the jdbc.driver setting is ignored and this fixed class name is
     * loaded instead.
     */
    static final String DRIVER = STANDIN ? "standin.OracleStandIn" : setting("jdbc.driver", "org.hsqldb.jdbc.JDBCDriver");
    /**
     * The fixed scheme goes in front of the configured URL, so the driver chosen above is the one
     * that accepts it.
     */
    static final String URL = (STANDIN ? "jdbc:oracle-standin:" : "") + setting("jdbc.url", "jdbc:hsqldb:mem:example");
    static final String USER = setting("jdbc.user", "SA");
    static final String PASSWORD = setting("jdbc.password", "");

    /**
     * Built in init by newJdbc and newUnicodeJdbc; both pools use the same driver, URL and
     * credentials.
     */
    private galbefen.jdbc.elsjdbc jdbc;
    private galbefen.unicode.jdbc.elsjdbc unicodeJdbc;

    static String setting(String pName, String pDefault)
    {
        // Every setting is a system property, so it must be set with -D before the class loads or
        // before init runs.
        return System.getProperty(pName, pDefault);
    }

    /** A comma-separated setting, or null when it is not set. */
    static String[] list(String pName)
    {
        String vVal = System.getProperty(pName);
        // The limit of -1 keeps trailing empty fields: "a,," gives three values, "a", "" and "".
        // An empty property gives one empty value, not null.
        return vVal == null ? null : vVal.split(",", -1);
    }

    /** Runs the schema file beside this class: statements apart by blank lines, "--" paragraphs skipped. */
    public static void loadSchema(Connection pConn) throws IOException, SQLException
    {
        // The resource is looked up beside this class. If schema.sql is absent the stream is null
        // and this line throws, which init turns into an IllegalStateException.
        String vText = new String(ExampleHost.class.getResourceAsStream("schema.sql").readAllBytes(), StandardCharsets.UTF_8);
        try(Statement vStmt = pConn.createStatement())
        {
            // A line holding only whitespace also counts as blank, and \s* can take in several
            // newlines, so a run of blank lines makes a single break.
            for(String vSql : vText.split("\\n\\s*\\n"))
            {
                // A chunk that begins with "--" is skipped whole, including any SQL on its later
                // lines. Statements run one by one on a single Statement, and the first failure
                // ends the load.
                if(!vSql.isBlank() && !vSql.trim().startsWith("--"))
                    vStmt.execute(vSql);
            }
        }
    }

    /**
     * Opens a new connection on every call, and the caller must close it.
     */
    static Connection connect() throws SQLException
    {
        try
        {
            Class.forName(DRIVER);
        }
        catch(ClassNotFoundException e)
        {
            // Wrapping the missing-driver error lets callers catch a single SQLException type.
            throw new SQLException(e);
        }
        return DriverManager.getConnection(URL, USER, PASSWORD);
    }

    /** The monitor constructor, init and the optional settings. */
    static galbefen.jdbc.elsjdbc newJdbc()
    {
        // Bad numbers in these settings throw NumberFormatException, which is not caught and so
        // leaves init without pools.
        galbefen.jdbc.elsjdbc vJdbc = new galbefen.jdbc.elsjdbc(Integer.parseInt(setting("jdbc.monitor", "600")),
            Integer.parseInt(setting("jdbc.poolTimeout", "3000")));
        vJdbc.init(DRIVER, Integer.parseInt(setting("jdbc.maxConnections", "3")),
            Integer.parseInt(setting("jdbc.timeout", "60")), URL, USER, PASSWORD);
        String[] v;
        // jdbc.encoding needs four fields: two ints, a charset name and a boolean, in that order.
        // Fewer fields throw ArrayIndexOutOfBoundsException.
        if((v = list("jdbc.encoding")) != null)
            vJdbc.UseEncoding(Integer.parseInt(v[0]), Integer.parseInt(v[1]), v[2], Boolean.parseBoolean(v[3]));
        if((v = list("jdbc.sqlReplace")) != null)
            vJdbc.SQLReplace(v[0], v[1], Boolean.parseBoolean(v[2]));
        // Each comma-separated host is added on its own; empty entries are passed as empty strings
        // because list keeps them.
        if((v = list("jdbc.dnsFilter")) != null)
            for(String vHost : v)
                vJdbc.addDNSFilter(vHost);
        // The first field is an int and the file name is optional: "2" alone passes null as the
        // name.
        if((v = list("jdbc.logFile")) != null)
            vJdbc.setLogFile(Integer.parseInt(v[0]), v.length > 1 ? v[1] : null);
        if((v = list("jdbc.errorLogFile")) != null)
            vJdbc.setErrorLogFile(v[0]);
        if((v = list("jdbc.logConnect")) != null)
            vJdbc.setLogConnect(Integer.parseInt(v[0]), v.length > 1 ? v[1] : null);
        return vJdbc;
    }

    static galbefen.unicode.jdbc.elsjdbc newUnicodeJdbc()
    {
        // Reads the same settings as newJdbc except jdbc.encoding, and adds jdbc.trim.
        galbefen.unicode.jdbc.elsjdbc vJdbc = new galbefen.unicode.jdbc.elsjdbc(
            Integer.parseInt(setting("jdbc.monitor", "600")), Integer.parseInt(setting("jdbc.poolTimeout", "3000")));
        vJdbc.init(DRIVER, Integer.parseInt(setting("jdbc.maxConnections", "3")),
            Integer.parseInt(setting("jdbc.timeout", "60")), URL, USER, PASSWORD);
        vJdbc.SetTrim(Boolean.parseBoolean(setting("jdbc.trim", "false")));
        String[] v;
        if((v = list("jdbc.sqlReplace")) != null)
            vJdbc.SQLReplace(v[0], v[1], Boolean.parseBoolean(v[2]));
        if((v = list("jdbc.dnsFilter")) != null)
            for(String vHost : v)
                vJdbc.addDNSFilter(vHost);
        if((v = list("jdbc.logFile")) != null)
            vJdbc.setLogFile(Integer.parseInt(v[0]), v.length > 1 ? v[1] + ".unicode" : null);
        if((v = list("jdbc.errorLogFile")) != null)
            vJdbc.setErrorLogFile(v[0] + ".unicode");
        if((v = list("jdbc.logConnect")) != null)
            vJdbc.setLogConnect(Integer.parseInt(v[0]), v.length > 1 ? v[1] + ".unicode" : null);
        return vJdbc;
    }

    /**
     * The container calls this before the first request. The folder is created before the aliases
     * point at it.
     */
    public void init()
    {
        int vLifetime = Integer.parseInt(setting("upload.lifetime", "600"));
        String vFolder = setting("upload.folder", FOLDER + "upload" + File.separator);
        new File(vFolder).mkdirs();
        upload = new galbefen.uploadfile.HttpUploadFileMng(vLifetime);
        unicodeUpload = new galbefen.unicode.uploadfile.HttpUploadFileMng(vLifetime);
        upload.addAlias(setting("upload.alias", "files"), setting("upload.key", ""), vFolder, setting("upload.dateStyle", ""));
        unicodeUpload.addAlias(setting("upload.alias", "files"), setting("upload.key", ""), vFolder, setting("upload.dateStyle", ""));
        eftp.setPaths(setting("eftp.folder", FOLDER), "/");
        unicodeEftp.setPaths(setting("eftp.folder", FOLDER), "/");
        jdbc = newJdbc();
        unicodeJdbc = newUnicodeJdbc();
        // The schema is loaded only when jdbc.url is unset, that is, into the default in-memory
        // database. It uses its own connection, opened after both pools are set up.
        if(System.getProperty("jdbc.url") == null)
        {
            try(Connection vConn = connect())
            {
                loadSchema(vConn);
            }
            catch(Exception e)
            {
                // A schema failure stops startup, so the example never serves with tables missing.
                throw new IllegalStateException("Cannot load the example schema", e);
            }
        }
    }

    public void destroy()
    {
        // Releases the two upload managers and the two pools in that order.
        upload.release();
        unicodeUpload.release();
        jdbc.release();
        unicodeJdbc.release();
    }

    /** The elsjdbc paths, GET and POST alike. */
    private void jdbcPath(String pPath, HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // "/elsjdbc" runs the query on a connection from the pool built in init.
        if("/elsjdbc".equals(pPath))
            jdbc.RunQuery(req, resp);
        else if("/elsjdbc/local".equals(pPath))
        {
            // "/local" opens a connection for this one request; try-with-resources closes it after
            // RunQuery returns.
            try(Connection vConn = connect())
            {
                jdbc.RunQuery(req, resp, vConn);
            }
            catch(SQLException e)
            {
                // An SQLException from opening or closing the connection goes back as a client
                // error message rather than an HTTP error status.
                jdbc.SendClientErrorMsg(req, resp, "Cannot connect: " + e.getMessage());
            }
        }
        else if("/elsjdbc/status".equals(pPath))
            jdbc.getStatus(req, resp);
        else
            jdbc.SendClientErrorMsg(req, resp, "Unknown path: " + pPath);
    }

    private void unicodeJdbcPath(String pPath, HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // Same routing as jdbcPath, with the unicode pool and the /unicode prefix.
        if("/unicode/elsjdbc".equals(pPath))
            unicodeJdbc.RunQuery(req, resp);
        else if("/unicode/elsjdbc/local".equals(pPath))
        {
            try(Connection vConn = connect())
            {
                unicodeJdbc.RunQuery(req, resp, vConn);
            }
            catch(SQLException e)
            {
                unicodeJdbc.SendClientErrorMsg(req, resp, "Cannot connect: " + e.getMessage());
            }
        }
        else if("/unicode/elsjdbc/status".equals(pPath))
            unicodeJdbc.getStatus(req, resp);
        else
            unicodeJdbc.SendClientErrorMsg(req, resp, "Unknown path: " + pPath);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String vPath = req.getPathInfo();

        // Adding "/" makes "/elsjdbc" and "/elsjdbc/status" both match, while "/elsjdbcx" does
        // not. The null check is needed here because the other branches compare against literals,
        // which accept null.
        if(vPath != null && (vPath + "/").startsWith("/elsjdbc/"))
            jdbcPath(vPath, req, resp);
        else if(vPath != null && (vPath + "/").startsWith("/unicode/elsjdbc/"))
            unicodeJdbcPath(vPath, req, resp);
        else if("/serverinfo".equals(vPath))
            new galbefen.serverinfo.serverinfo().doPost(req, resp);
        else if("/unicode/serverinfo".equals(vPath))
            new galbefen.unicode.serverinfo.serverinfo().doPost(req, resp);
        else if("/extquery".equals(vPath))
            echoTable(req, resp);
        else if("/unicode/extquery".equals(vPath))
            echoUnicodeTable(req, resp);
        else if("/upload".equals(vPath))
            upload.UploadFile(req, resp);
        else if("/unicode/upload".equals(vPath))
            unicodeUpload.UploadFile(req, resp);
        else if("/eftp".equals(vPath))
            eftp.doPost(req, resp);
        else if("/unicode/eftp".equals(vPath))
            unicodeEftp.doPost(req, resp);
        else
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * GET serves only the elsjdbc paths and the serverinfo status pages; upload, eftp and extquery
     * answer 404 here.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String vPath = req.getPathInfo();

        if(vPath != null && (vPath + "/").startsWith("/elsjdbc/"))
            jdbcPath(vPath, req, resp);
        else if(vPath != null && (vPath + "/").startsWith("/unicode/elsjdbc/"))
            unicodeJdbcPath(vPath, req, resp);
        else if("/serverinfo/status".equals(vPath))
            new galbefen.serverinfo.serverinfo().getStatus(req, resp);
        else if("/unicode/serverinfo/status".equals(vPath))
            new galbefen.unicode.serverinfo.serverinfo().getStatus(req, resp);
        else
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /** Reads the posted table and sends it back as records. */
    private static void echoTable(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // Calls must come in this order: read, then check, then optional SetSecure, then fields,
        // then rows, then EndData. End runs on both the error and success branches.
        galbefen.extquery.extquery vQuery = new galbefen.extquery.extquery();
        vQuery.read_request(req);
        if(!vQuery.is_readok())
            vQuery.SendErrorMsg("Error:\nCannot read the table", resp);
        else
        {
            // Only the exact value "1" turns secure mode on.
            if("1".equals(req.getParameter("secure")))
                vQuery.SetSecure(resp);
            for(int c = 0; c < vQuery.get_column_cnt(); c++)
                vQuery.AddField(vQuery.getColumns() != null ? vQuery.getColumns()[c] : Integer.toString(c));
            vQuery.SendField(resp);
            for(int r = 0; r < vQuery.get_row_cnt(); r++)
            {
                for(int c = 0; c < vQuery.get_column_cnt(); c++)
                    vQuery.AddData(vQuery.get_value(r, c));
                // Each row is sent as soon as its values have been added.
                vQuery.SendData(resp);
            }
            vQuery.EndData(resp);
        }
        vQuery.End(resp);
    }

    private static void echoUnicodeTable(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // Same sequence as echoTable, on the unicode extquery class.
        galbefen.unicode.extquery.extquery vQuery = new galbefen.unicode.extquery.extquery();
        vQuery.read_request(req);
        if(!vQuery.is_readok())
            vQuery.SendErrorMsg("Error:\nCannot read the table", resp);
        else
        {
            if("1".equals(req.getParameter("secure")))
                vQuery.SetSecure(resp);
            for(int c = 0; c < vQuery.get_column_cnt(); c++)
                vQuery.AddField(vQuery.getColumns() != null ? vQuery.getColumns()[c] : Integer.toString(c));
            vQuery.SendField(resp);
            for(int r = 0; r < vQuery.get_row_cnt(); r++)
            {
                for(int c = 0; c < vQuery.get_column_cnt(); c++)
                    vQuery.AddData(vQuery.get_value(r, c));
                vQuery.SendData(resp);
            }
            vQuery.EndData(resp);
        }
        vQuery.End(resp);
    }

    public static void main(String[] args) throws Exception
    {
        Server vServer = new Server();
        ServerConnector vConnector = new ServerConnector(vServer);
        vConnector.setHost(setting("example.host", "127.0.0.1"));
        vConnector.setPort(Integer.parseInt(setting("example.port", "8080")));
        vServer.addConnector(vConnector);

        ServletContextHandler vContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
        vContext.addServlet(new ServletHolder(new ExampleHost()), "/*");
        vServer.setHandler(vContext);
        // Stops the server when the JVM shuts down, so the servlet's destroy runs.
        vServer.setStopAtShutdown(true);
        vServer.start();
        System.out.println("Example host on http://" + vConnector.getHost() + ":" + vConnector.getPort() + "/");
        // Blocks the main thread until the server stops.
        vServer.join();
    }
}
