package galbefen.example;

import java.io.File;
import java.io.IOException;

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
    static final String FOLDER = setting("example.folder",
        System.getProperty("java.io.tmpdir") + File.separator + "backend-example" + File.separator);

    private galbefen.uploadfile.HttpUploadFileMng upload;
    private galbefen.unicode.uploadfile.HttpUploadFileMng unicodeUpload;
    private galbefen.eftpmanager.eftpmanager eftp = new galbefen.eftpmanager.eftpmanager();
    private galbefen.unicode.eftpmanager.eftpmanager unicodeEftp = new galbefen.unicode.eftpmanager.eftpmanager();

    static String setting(String pName, String pDefault)
    {
        return System.getProperty(pName, pDefault);
    }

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
    }

    public void destroy()
    {
        upload.release();
        unicodeUpload.release();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String vPath = req.getPathInfo();

        if("/serverinfo".equals(vPath))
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

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String vPath = req.getPathInfo();

        if("/serverinfo/status".equals(vPath))
            new galbefen.serverinfo.serverinfo().getStatus(req, resp);
        else if("/unicode/serverinfo/status".equals(vPath))
            new galbefen.unicode.serverinfo.serverinfo().getStatus(req, resp);
        else
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /** Reads the posted table and sends it back as records. */
    private static void echoTable(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        galbefen.extquery.extquery vQuery = new galbefen.extquery.extquery();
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

    private static void echoUnicodeTable(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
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
        vServer.start();
        System.out.println("Example host on http://" + vConnector.getHost() + ":" + vConnector.getPort() + "/");
        vServer.join();
    }
}
