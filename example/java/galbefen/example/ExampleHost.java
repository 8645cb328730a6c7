package galbefen.example;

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
    private final galbefen.serverinfo.serverinfo serverInfo = new galbefen.serverinfo.serverinfo();
    private final galbefen.unicode.serverinfo.serverinfo unicodeServerInfo = new galbefen.unicode.serverinfo.serverinfo();

    static String setting(String pName, String pDefault)
    {
        return System.getProperty(pName, pDefault);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String vPath = req.getPathInfo();

        if("/serverinfo".equals(vPath))
            new galbefen.serverinfo.serverinfo().doPost(req, resp);
        else if("/unicode/serverinfo".equals(vPath))
            new galbefen.unicode.serverinfo.serverinfo().doPost(req, resp);
        else
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String vPath = req.getPathInfo();

        if("/serverinfo/status".equals(vPath))
            serverInfo.getStatus(req, resp);
        else if("/unicode/serverinfo/status".equals(vPath))
            unicodeServerInfo.getStatus(req, resp);
        else
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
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
