/*
 * Posts request bodies to both serverinfo servlets, the byte one and
 * galbefen.unicode.serverinfo.serverinfo, and reads each reply with Wire.In. ask() fixes the
 * remote address, server name and port, so the expected field strings are known. fieldsInBitOrder
 * asks for three fields with a bit mask, with and without an overstated content length, and checks
 * they come back in bit order, ciphered with the request's key. Malformed bodies must get an error
 * message, nothing after it, and a closed output stream.
 */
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
        return ask(pUnicode, Wire.post(pBody));
    }

    private static Wire.In ask(boolean pUnicode, MockHttpServletRequest vReq) throws Exception
    {
        // These three values are what fieldsInBitOrder expects back.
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

    private static void fieldsInBitOrder(boolean pUnicode, int pClaimed) throws Exception
    {
        int vKey = 3;
        // remote address, server name and port: bits 1, 8 and 16
        byte[] vBody = new Wire.Out(false).b(5, 26, 1, vKey).i32(0x19).bytes();
        // pClaimed 0 sends the true length; otherwise the request claims pClaimed bytes. The reply
        // must give packet 0, echo the key, report 3 fields and then the three strings, decoded
        // with that key.
        Wire.In vIn = ask(pUnicode, pClaimed == 0 ? Wire.post(vBody) : Wire.claiming(vBody, pClaimed));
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
        fieldsInBitOrder(false, 0);
        fieldsInBitOrder(true, 0);
    }

    @Test
    public void aClaimedLengthBeyondTheBodyTakesOnlyTheBody() throws Exception
    {
        fieldsInBitOrder(false, Integer.MAX_VALUE - 1);
        fieldsInBitOrder(true, Integer.MAX_VALUE - 1);
    }

    @Test
    public void badRequestsGetAnErrorAndAClosedStream() throws Exception
    {
        for(boolean vUnicode : new boolean[] {false, true})
        {
            // The eight-byte body is long enough but must be rejected as an invalid serverinfo
            // request; the three-byte body is under 6 bytes and must fail on the content length.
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
