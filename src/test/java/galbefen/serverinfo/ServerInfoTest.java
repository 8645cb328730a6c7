package galbefen.serverinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import galbefen.Wire;

public class ServerInfoTest
{
    private static Wire.In ask(boolean pUnicode, byte[] pBody) throws Exception
    {
        MockHttpServletRequest vReq = Wire.post(pBody);
        vReq.setRemoteAddr("10.1.2.3");
        vReq.setServerName("db.example");
        vReq.setServerPort(8443);
        Wire.Response vResp = new Wire.Response();
        if(pUnicode)
            new galbefen.unicode.serverinfo.serverinfo().doPost(vReq, vResp);
        else
            new serverinfo().doPost(vReq, vResp);
        return vResp.reply();
    }

    private static void fieldsInBitOrder(boolean pUnicode) throws Exception
    {
        int vKey = 3;
        // remote address, server name and port: bits 1, 8 and 16
        Wire.In vIn = ask(pUnicode, new Wire.Out(false).b(5, 26, 1, vKey).i32(0x19).bytes());
        assertEquals(0, vIn.packet());
        assertEquals(vKey, vIn.u8());
        assertEquals(3, vIn.i32());
        assertEquals("10.1.2.3", vIn.str(pUnicode, vKey));
        assertEquals("db.example", vIn.str(pUnicode, vKey));
        assertEquals("8443", vIn.str(pUnicode, vKey));
        vIn.end();
    }

    @Test
    public void fieldsComeBackInBitOrder() throws Exception
    {
        fieldsInBitOrder(false);
        fieldsInBitOrder(true);
    }

    @Test
    public void badRequestsGetAnErrorAndAClosedStream() throws Exception
    {
        for(boolean vUnicode : new boolean[] {false, true})
        {
            for(byte[] vBody : new byte[][] {{5, 26, 2, 0, 1, 0, 0, 0}, {5, 26, 1}})
            {
                Wire.Response vResp = new Wire.Response();
                if(vUnicode)
                    new galbefen.unicode.serverinfo.serverinfo().doPost(Wire.post(vBody), vResp);
                else
                    new serverinfo().doPost(Wire.post(vBody), vResp);
                Wire.In vIn = vResp.reply();
                String vMsg = vIn.error(vUnicode);
                assertTrue(vMsg, vMsg.contains(vBody.length < 6 ? "getContentLength" : "Invalid serverinfo"));
                assertTrue(vIn.atEnd());
                assertTrue(vResp.closed);
            }
        }
    }
}
