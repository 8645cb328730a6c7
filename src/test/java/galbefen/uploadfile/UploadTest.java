/*
 * Tests both variants of the upload manager, the byte one and the UTF-16 one in galbefen.unicode,
 * through one Manager helper that builds a request body with Wire.Out, posts it and parses the
 * reply with Wire.In. Each test runs once per variant, each run with a fresh temporary folder as
 * the alias path. Opcode 0 is a whole upload in one part; the multi-part test starts with 1, which
 * returns an id, sends parts with 2 under that id, and ends with 3. Errors come back as reply
 * text, and a refused upload must leave the folder empty.
 */
package galbefen.uploadfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galbefen.Wire;

public class UploadTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Both variants behind one call. */
    private static class Manager
    {
        /**
         * Exactly one of bytes and utf16 is non-null, chosen by this flag, and every method below
         * branches on it.
         */
        final boolean unicode;
        final HttpUploadFileMng bytes;
        final galbefen.unicode.uploadfile.HttpUploadFileMng utf16;
        /** The length the request's header claims; 0 for the body's own. */
        int claimed;

        Manager(boolean pUnicode, int pLifetime)
        {
            unicode = pUnicode;
            // A lifetime of 0 or less selects the no-argument constructor, so the tests can run a
            // manager with and without its own lifetime.
            bytes = pUnicode ? null : pLifetime > 0 ? new HttpUploadFileMng(pLifetime) : new HttpUploadFileMng();
            utf16 = !pUnicode ? null : pLifetime > 0 ? new galbefen.unicode.uploadfile.HttpUploadFileMng(pLifetime)
                : new galbefen.unicode.uploadfile.HttpUploadFileMng();
        }

        void addAlias(String pName, String pKey, String pPath, String pMode)
        {
            if(unicode)
                utf16.addAlias(pName, pKey, pPath, pMode);
            else
                bytes.addAlias(pName, pKey, pPath, pMode);
        }

        /** Posts one part; returns the reply. */
        Wire.In upload(int pOpcode, int pId, String pAlias, String pKey, String pPath, String pData) throws Exception
        {
            byte[] vData = pData.getBytes();
            // The body is a fixed header with the opcode, then id, alias, key, path, and the data
            // as a length-prefixed block; Wire.Out writes strings in the variant's encoding.
            byte[] vBody = new Wire.Out(unicode).b(5, 26, 1, pOpcode, 0).i32(pId).str(pAlias).str(pKey).str(pPath)
                .i32(vData.length).raw(vData).bytes();
            Wire.Response vResp = new Wire.Response();
            // When claimed is set, the request's header reports that length instead of the body's
            // real size.
            javax.servlet.http.HttpServletRequest vReq = claimed == 0 ? Wire.post(vBody) : Wire.claiming(vBody, claimed);
            if(unicode)
                utf16.UploadFile(vReq, vResp);
            else
                bytes.UploadFile(vReq, vResp);
            // Every reply, errors included, must close the response.
            assertTrue(vResp.closed);
            return vResp.reply();
        }

        void release()
        {
            if(unicode)
                utf16.release();
            else
                bytes.release();
        }
    }

    private String folder() throws Exception
    {
        return tmp.newFolder().getPath() + File.separator;
    }

    @Test
    public void singleUploadsLandInTheAliasFolder() throws Exception
    {
        for(boolean vUnicode : new boolean[] {false, true})
        {
            String vDir = folder();
            Manager vMng = new Manager(vUnicode, 0);
            vMng.addAlias("docs", "s3cret", vDir, null);
            for(String vName : new String[] {"a.txt", "a_1.txt"})
            {
                // The same path is sent twice; the first round must save a.txt and the second
                // a_1.txt, so an existing file is never overwritten.
                Wire.In vIn = vMng.upload(0, 0, "docs", "s3cret", "a.txt", "hello");
                assertEquals(0, vIn.packet());
                assertEquals(0, vIn.i32());
                assertEquals(vName, vIn.str(vUnicode, 0));
                assertEquals(vDir + vName, vIn.str(vUnicode, 0));
                assertEquals("hello", new String(Files.readAllBytes(new File(vDir, vName).toPath())));
                // The second round claims a length near Integer.MAX_VALUE yet must still save the
                // five bytes sent.
                vMng.claimed = Integer.MAX_VALUE - 1;
            }
        }
    }

    /** Parts 0.6 s apart, over twice the 1 s lifetime in all: each part keeps the upload alive. */
    @Test
    public void partsJoinWhileTheyKeepComingWithTheKey() throws Exception
    {
        for(boolean vUnicode : new boolean[] {false, true})
        {
            String vDir = folder();
            Manager vMng = new Manager(vUnicode, 1);
            vMng.addAlias("docs", "k", vDir, null);
            Wire.In vIn = vMng.upload(1, 0, "docs", "k", "big.bin", "one,");
            vIn.packet();
            int vId = vIn.i32();
            assertEquals(0, vIn.u8());
            // Three parts 0.6 s apart, then 0.6 s more before the end, span 2.4 s against the 1 s
            // lifetime, so each part must renew the upload.
            for(int i = 0; i < 3; i++)
            {
                Thread.sleep(600);
                vMng.upload(2, vId, "docs", "k", null, "two,").packet();
            }
            // A part with the wrong key is refused, and its "x" must not reach the file, as the
            // content check below shows.
            assertEquals("Error:\nSecurity key is dismatch", vMng.upload(2, vId, "docs", "guess", null, "x").error(vUnicode));
            Thread.sleep(600);
            vIn = vMng.upload(3, vId, "docs", "k", null, "three");
            vIn.packet();
            assertEquals(vId, vIn.i32());
            assertEquals("big.bin", vIn.str(vUnicode, 0));
            assertEquals("one,two,two,two,three", new String(Files.readAllBytes(new File(vDir, "big.bin").toPath())));
        }
    }

    @Test
    public void dateStyleAliasUsesTheDatedFolder() throws Exception
    {
        Calendar vNow = Calendar.getInstance();
        // Calendar months start at 0, hence the +1; the folder name is a four-digit year,
        // two-digit month and two-digit day.
        String vDay = String.format("%04d%02d%02d", vNow.get(Calendar.YEAR), vNow.get(Calendar.MONTH) + 1,
            vNow.get(Calendar.DAY_OF_MONTH));
        for(boolean vUnicode : new boolean[] {false, true})
        {
            String vDir = folder();
            Manager vMng = new Manager(vUnicode, 0);
            vMng.addAlias("daily", null, vDir, "date");
            Wire.In vIn = vMng.upload(0, 0, "daily", null, "d.txt", "x");
            vIn.packet();
            vIn.i32();
            assertEquals(vDay + File.separator + "d.txt", vIn.str(vUnicode, 0));
            assertTrue(new File(vDir + vDay, "d.txt").exists());
        }
    }

    @Test
    public void refusedUploadsGetTheirErrors() throws Exception
    {
        for(boolean vUnicode : new boolean[] {false, true})
        {
            String vDir = folder();
            Manager vMng = new Manager(vUnicode, 0);
            vMng.addAlias("docs", "s3cret", vDir, null);
            assertEquals("Error:\nSecurity key is dismatch", vMng.upload(0, 0, "docs", "wrong", "a.txt", "x").error(vUnicode));
            assertEquals("Error:\nCannot find alias:nope", vMng.upload(0, 0, "nope", "s3cret", "a.txt", "x").error(vUnicode));
            assertEquals("Error:\nCannot InPutFile string:../a.txt",
                vMng.upload(0, 0, "docs", "s3cret", "../a.txt", "x").error(vUnicode));
            // Id 4242 was never issued, so a continuing part gets the timed-out error.
            assertEquals("Error:\nTimed-out connection", vMng.upload(2, 4242, null, null, null, "x").error(vUnicode));
            // None of the refused uploads may leave a file behind.
            assertArrayEquals(new String[0], new File(vDir).list());
        }
    }

    @Test
    public void unfinishedUploadsAreDeleted() throws Exception
    {
        for(boolean vUnicode : new boolean[] {false, true})
        {
            for(int vLifetime : new int[] {0, 1})
            {
                String vDir = folder();
                Manager vMng = new Manager(vUnicode, vLifetime);
                vMng.addAlias("docs", null, vDir, null);
                vMng.upload(1, 0, "docs", null, "part.bin", "half");
                File vFile = new File(vDir, "part.bin");
                assertTrue(vFile.exists());
                // With no lifetime nothing expires, so release() is what must delete the
                // half-written file; with 1 s the expiry must do it.
                if(vLifetime == 0)
                    vMng.release();
                // Polls every 100 ms for up to 50 rounds, about 5 s, to give the deletion time.
                for(int i = 0; i < 50 && vFile.exists(); i++)
                    Thread.sleep(100);
                assertFalse(vFile.exists());
                // Once the file is gone, a part under an id is answered as timed out.
                assertEquals("Error:\nTimed-out connection", vMng.upload(2, 100, null, null, null, "x").error(vUnicode));
            }
        }
    }
}
