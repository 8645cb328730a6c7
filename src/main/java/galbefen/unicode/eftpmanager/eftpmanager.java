/*
 * Answers one POST per call. A fresh session gets the stored root and separator and reads the
 * request. Its type code then picks file info (1), a file list (2) or a file (3). Any other code
 * or any thrown exception becomes an error reply, and the session is then ended and its output
 * closed.
 */
package galbefen.unicode.eftpmanager;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class eftpmanager
{
	private String rootDir = "";
	private String pathSeparator = "/";

	public void setPaths(String rootPath, String pathSep)
	{
		rootDir = rootPath;
		pathSeparator = pathSep;
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		EftpSession session = new EftpSession();
		session.setPaths(rootDir, pathSeparator);

		// When reading fails, the method returns before the try, so the finally steps are not run
		// here.
		if (session.readRequest(request, response.getOutputStream()) == false)
			return;

		try
		{
			if (session.typeCode == 1)
				session.sendFileInfo();
			else if (session.typeCode == 2)
				session.sendFileList();
			else if (session.typeCode == 3)
				session.sendFile();
			else
				session.writeError("Unknown request type:" + session.typeCode);
		}
		catch (IOException e)
		{
			session.writeError("IOException:\n" + e.getMessage());
		}
		catch (Exception e)
		{
			CharArrayWriter cw = new CharArrayWriter();
			PrintWriter pw = new PrintWriter(cw);
			pw.println("Exception:\n");
			e.printStackTrace(pw);
			session.writeError(cw.toString());
		}
		finally
		{
			session.endClient();
			session.closeOutput();
		}
	}
}
