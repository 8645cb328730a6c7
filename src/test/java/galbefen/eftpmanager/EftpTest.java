/*
 * Drives both manager variants through mock POSTs against a temporary base folder and checks the
 * replies packet by packet. It covers file times and a chunked file transfer, plus error replies
 * for a missing file, a path leaving the base and an unknown type. ask wraps each body in the
 * request header and can fake the claimed length through the claimed field.
 */
package galbefen.eftpmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galbefen.Wire;

public class EftpTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final boolean[] VARIANTS = {false, true};

    /** The length the request's header claims; 0 for the body's own. */
    private int claimed;

    /** Posts a request of the type byte, then its body, to a manager on the base folder. */
    private Wire.In ask(boolean pUnicode, int pType, Wire.Out pBody) throws Exception
    {
        // The six header bytes are written as plain bytes, the fourth being the request type, and
        // the body follows unchanged.
        byte[] vBody = new Wire.Out(false).b(5, 0x1a, 3, pType, 0, 0).raw(pBody.bytes()).bytes();
        String vBase = tmp.getRoot().getPath() + File.separator + "base" + File.separator;
        Wire.Response vResp = new Wire.Response();
        javax.servlet.http.HttpServletRequest vReq = claimed == 0 ? Wire.post(vBody) : Wire.claiming(vBody, claimed);
        if(pUnicode)
        {
            galbefen.unicode.eftpmanager.eftpmanager vMng = new galbefen.unicode.eftpmanager.eftpmanager();
            vMng.setPaths(vBase, "/");
            vMng.doPost(vReq, vResp);
        }
        else
        {
            eftpmanager vMng = new eftpmanager();
            vMng.setPaths(vBase, "/");
            vMng.doPost(vReq, vResp);
        }
        // Every call, success or error, must leave the response stream closed.
        assertTrue(vResp.closed);
        return vResp.reply();
    }

    private File file(String pName, byte[] pData) throws Exception
    {
        File vFile = new File(tmp.getRoot(), pName);
        vFile.getParentFile().mkdirs();
        Files.write(vFile.toPath(), pData);
        return vFile;
    }

    @Test
    public void sendsFileTimes() throws Exception
    {
        // The expected time is the modification time in milliseconds times 10000, so 1000 ms gives
        // 10000000.
        long vTime = file("base/a.txt", new byte[] {1}).lastModified() * 10000;
        for(boolean vUnicode : VARIANTS)
        {
            Wire.In vIn = ask(vUnicode, 1, new Wire.Out(vUnicode).str("/a.txt"));
            assertEquals(0, vIn.packet());
            assertEquals(vTime, vIn.i64());
            vIn.end();

            // Type 2 takes a count and names. The missing name answers 0, and the name without a
            // leading slash resolves under the base just like /a.txt above.
            vIn = ask(vUnicode, 2, new Wire.Out(vUnicode).i32(2).str("/missing.txt").str("a.txt"));
            vIn.packet();
            assertEquals(2, vIn.i32());
            assertEquals(0L, vIn.i64());
            assertEquals(vTime, vIn.i64());
            vIn.end();
        }
    }

    @Test
    public void aClaimedLengthBeyondTheBodyTakesOnlyTheBody() throws Exception
    {
        // The header claims nearly Integer.MAX_VALUE bytes, and the same exchanges must still
        // succeed on the bytes the body holds.
        claimed = Integer.MAX_VALUE - 1;
        sendsFileTimes();
    }

    @Test
    public void sendsAFileInChunks() throws Exception
    {
        byte[] vData = new byte[2500];
        for(int i = 0; i < vData.length; i++)
            vData[i] = (byte)(i * 7);
        file("base/sub/data.bin", vData);
        for(boolean vUnicode : VARIANTS)
        {
            Wire.In vIn = ask(vUnicode, 3, new Wire.Out(vUnicode).str("sub/data.bin"));
            vIn.packet();
            // The first packet carries the file size. Chunks of at most 1024 bytes follow, so 2500
            // bytes arrive as 1024, 1024 and 452.
            assertEquals(vData.length, vIn.i32());
            ByteArrayOutputStream vJoined = new ByteArrayOutputStream();
            int vChunks = 0;
            while(vJoined.size() < vData.length)
            {
                assertEquals(0, vIn.packet());
                assertTrue(vIn.len <= 1024);
                vJoined.write(vIn.take(vIn.len));
                vChunks++;
            }
            assertEquals(3, vChunks);
            assertArrayEquals(vData, vJoined.toByteArray());
            vIn.end();
        }
    }

    @Test
    public void refusesMissingFilesOutsidePathsAndUnknownTypes() throws Exception
    {
        file("secret.txt", new byte[] {1});
        for(boolean vUnicode : VARIANTS)
        {
            Wire.In vIn = ask(vUnicode, 3, new Wire.Out(vUnicode).str("none.bin"));
            assertTrue(vIn.error(vUnicode).startsWith("File not found"));
            vIn.end();

            // secret.txt lies one level above base, so this path leaves it; the reply is an
            // IOException text naming the file.
            vIn = ask(vUnicode, 3, new Wire.Out(vUnicode).str("../secret.txt"));
            String vMsg = vIn.error(vUnicode);
            assertTrue(vMsg, vMsg.startsWith("IOException:") && vMsg.contains("secret.txt"));
            vIn.end();

            // Type 9 has no handler and carries no body.
            vIn = ask(vUnicode, 9, new Wire.Out(vUnicode));
            assertEquals("Unknown request type:9", vIn.error(vUnicode));
            vIn.end();
        }
    }
}
