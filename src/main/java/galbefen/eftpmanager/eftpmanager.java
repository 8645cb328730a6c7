/*
 * Serves a file protocol over POST, one request at a time: each call builds a new EzpopProtocol
 * from the stored paths and encoding, lets it parse the request, and then sends a file time, a
 * list of file times or a file, according to the protocol's typeCode. Errors are written back
 * through the protocol, and the reply is ended and closed in every case after a successful parse.
 */
package galbefen.eftpmanager;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class eftpmanager
{
    /**
     * These defaults stay until setPaths or UseEncoding is called; they are copied into each new
     * protocol, so a change affects only later requests.
     */
    private String basePath = "";
    private String pathSeparator = "/";
    private int readMode = 0;
    private int writeMode = 0;
    private String charset = "KSC5601";

    public void setPaths( String basePath, String pathSeparator )
    {
        this.basePath = basePath;
        this.pathSeparator = pathSeparator;
    }

    public void UseEncoding( int readMode, int writeMode, String charset )
    {
        this.readMode = readMode;
        this.writeMode = writeMode;
        this.charset = charset;
    }

    public void doPost( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        EzpopProtocol protocol = new EzpopProtocol();
        protocol.setPaths( basePath, pathSeparator );
        protocol.setCharset( readMode, writeMode, charset );

        // When parsing fails, the method returns at once, skipping the writeEnd and close in the
        // finally block below.
        if ( !protocol.handleRequest( request, response.getOutputStream() ) )
            return;

        try
        {
            if ( protocol.typeCode == 1 )
                protocol.sendFileTime();
            else if ( protocol.typeCode == 2 )
                protocol.sendFileTimes();
            else if ( protocol.typeCode == 3 )
                protocol.sendFile();
            else
                protocol.writeError( "Unknown request type:" + protocol.typeCode );
        }
        catch ( IOException e )
        {
            protocol.writeError( "IOException:\n" + e.getMessage() );
        }
        catch ( Exception e )
        {
            // Other exceptions send their full stack trace as the error text.
            CharArrayWriter  caw    = new CharArrayWriter();
            PrintWriter      errout = new PrintWriter( caw );
            errout.println( "Exception:\n" );
            e.printStackTrace( errout );
            protocol.writeError( caw.toString() );
        }
        finally
        {
            // Runs after any reply or error, so the client always gets an end marker before the
            // stream is closed.
            protocol.writeEnd();
            protocol.close();
        }
    }
}
