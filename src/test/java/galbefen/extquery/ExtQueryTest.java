/*
 * Checks both extquery variants in two directions. On the reading side it parses a posted table,
 * plain or ciphered, and tries good, truncated and malformed bodies and a faked content length. On
 * the writing side it builds a secure reply whose bytes are decoded with Wire. Reading goes
 * through read_request, is_readok, findColumn and get_value. Writing follows SetSecure, AddField,
 * SendField, AddData, SendData, EndData and End, and the last test checks that a changed value
 * type or more values than fields is refused.
 */
package galbefen.extquery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import galbefen.Wire;

public class ExtQueryTest
{
    /** A table of two columns and two rows; with a key, it is ciphered. */
    private static byte[] table(boolean pUnicode, int pKey)
    {
        // The four leading bytes are a fixed signature. The next byte is '1' followed by the key
        // byte when ciphered, else '0'.
        Wire.Out vOut = new Wire.Out(pUnicode).b(5, 0x1A, 0x27, '%');
        if(pKey != 0)
            vOut.b('1', pKey);
        else
            vOut.b('0');
        // Out takes the key off the bytes of each later str call, as a ciphering client would; the
        // plain header bytes are never touched.
        vOut.key = pKey;
        return vOut.b(2).i32(2).str("id").str("name").i32(2).i32(2)
            .str("1").str("kim").str("2").str("lee").bytes();
    }

    /** Reads a body through the variant's read_request; returns the table, or null when not read ok. */
    private static String[][] read(boolean pUnicode, byte[] pBody) throws Exception
    {
        return read(pUnicode, Wire.post(pBody));
    }

    private static String[][] read(boolean pUnicode, MockHttpServletRequest vReq) throws Exception
    {
        String[][] vCells;
        if(pUnicode)
        {
            galbefen.unicode.extquery.extquery vQuery = new galbefen.unicode.extquery.extquery();
            vQuery.read_request(vReq);
            if(!vQuery.is_readok())
                return null;
            // Column lookup is by name and zero-based, so name is the second column.
            assertEquals(1, vQuery.findColumn("name"));
            vCells = new String[][] {vQuery.getColumns(), {vQuery.get_value(0, 0), vQuery.get_value(0, 1)},
                {vQuery.get_value(1, 0), vQuery.get_value(1, 1)}};
        }
        else
        {
            extquery vQuery = new extquery();
            vQuery.read_request(vReq);
            if(!vQuery.is_readok())
                return null;
            assertEquals(1, vQuery.findColumn("name"));
            vCells = new String[][] {vQuery.getColumns(), {vQuery.get_value(0, 0), vQuery.get_value(0, 1)},
                {vQuery.get_value(1, 0), vQuery.get_value(1, 1)}};
        }
        return vCells;
    }

    @Test
    public void readsPlainAndCipheredTables() throws Exception
    {
        String[][] vWant = {{"id", "name"}, {"1", "kim"}, {"2", "lee"}};
        for(boolean vUnicode : new boolean[] {false, true})
        {
            assertArrayEquals(vWant, read(vUnicode, table(vUnicode, 0)));
            assertArrayEquals(vWant, read(vUnicode, table(vUnicode, 7)));
            // A header claiming nearly Integer.MAX_VALUE bytes must still parse from the actual
            // body.
            assertArrayEquals(vWant, read(vUnicode, Wire.claiming(table(vUnicode, 0), Integer.MAX_VALUE - 1)));
        }
    }

    @Test
    public void readsInTheCharsetOfUseEncoding() throws Exception
    {
        extquery vQuery = new extquery();
        // The non-unicode reader, set to UTF-16LE, decodes a body written in unicode mode.
        vQuery.UseEncoding("UTF-16LE");
        vQuery.read_request(Wire.post(table(true, 0)));
        assertEquals("kim", vQuery.get_value(0, 1));
    }

    @Test
    public void shortOrMalformedBodiesAreNotReadOk() throws Exception
    {
        for(boolean vUnicode : new boolean[] {false, true})
        {
            byte[] vGood = table(vUnicode, 0);
            byte[] vBadSignature = vGood.clone();
            // Changing the signature's third byte from 0x27 to 0x28 must make the body unreadable.
            vBadSignature[2] = 0x28;
            assertEquals(null, read(vUnicode, vBadSignature));
            // A body cut after 14 bytes, and one short by its last 2 bytes, must both fail rather
            // than return partial cells.
            assertEquals(null, read(vUnicode, java.util.Arrays.copyOf(vGood, 14)));
            assertEquals(null, read(vUnicode, java.util.Arrays.copyOf(vGood, vGood.length - 2)));
            // a negative name count, then more rows than the body holds
            byte[] vHead = {5, 0x1A, 0x27, '%', '0', 2, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0};
            assertEquals(null, read(vUnicode, vHead));
            // Here an Integer.MAX_VALUE count is followed by a single string, far less than it
            // announces.
            assertEquals(null, read(vUnicode, new Wire.Out(vUnicode).b(5, 0x1A, 0x27, '%', '2', 2)
                .i32(Integer.MAX_VALUE).i32(1).str("1").bytes()));
        }
    }

    @Test
    public void sendsSecureRecords() throws Exception
    {
        for(boolean vUnicode : new boolean[] {false, true})
        {
            Wire.Response vResp = new Wire.Response();
            if(vUnicode)
            {
                galbefen.unicode.extquery.extquery vQuery = new galbefen.unicode.extquery.extquery();
                vQuery.SetSecure(vResp);
                vQuery.AddField("name");
                vQuery.SendField(vResp);
                vQuery.AddData("kim");
                vQuery.AddData(7L);
                vQuery.SendData(vResp);
                vQuery.EndData(vResp);
                vQuery.End(vResp);
            }
            else
            {
                extquery vQuery = new extquery();
                vQuery.SetSecure(vResp);
                vQuery.AddField("name");
                vQuery.SendField(vResp);
                vQuery.AddData("kim");
                vQuery.AddData(7L);
                vQuery.SendData(vResp);
                vQuery.EndData(vResp);
                vQuery.End(vResp);
            }
            Wire.In vIn = vResp.reply();
            // SetSecure first writes a five-byte key packet: type 3, the key byte and three zero
            // bytes; the key is at least 32 here.
            assertEquals(3, vIn.u8());
            int vKey = vIn.u8();
            assertTrue(vKey >= 32);
            assertArrayEquals(new byte[3], vIn.take(3));
            assertEquals(0, vIn.packet());
            assertEquals(1, vIn.i32());
            // The field packet holds the count 1 and the name, read with the key added back.
            assertEquals("name", vIn.str(vUnicode, vKey));
            // the types of the first row
            assertEquals(0, vIn.packet());
            // The types packet holds code 1 for the string and code 5 for the long, which is sent
            // as a four-byte integer.
            assertArrayEquals(new byte[] {1, 5}, vIn.take(vIn.len));
            assertEquals(0, vIn.packet());
            assertEquals("kim", vIn.str(vUnicode, vKey));
            // 7L arrives as a size byte 4 and then the value, low byte first.
            assertArrayEquals(new byte[] {4, 7, 0, 0, 0}, vIn.take(5));
            vIn.end();
            // End finishes with an empty packet and closes the stream.
            assertTrue(vResp.closed);
        }
    }

    @Test
    public void refusesAnotherTypeAndMoreDataThanFields() throws Exception
    {
        for(boolean vUnicode : new boolean[] {false, true})
        {
            for(boolean vExtra : new boolean[] {false, true})
            {
                Wire.Response vResp = new Wire.Response();
                try
                {
                    if(vUnicode)
                    {
                        galbefen.unicode.extquery.extquery vQuery = new galbefen.unicode.extquery.extquery();
                        vQuery.AddField("a");
                        vQuery.AddData("x");
                        // After the first row is sent, a double in the string column is refused
                        // with Parameter type error. A second value for the single field is
                        // refused with the AddField() < AddData() error.
                        vQuery.SendData(vResp);
                        if(vExtra)
                        {
                            vQuery.AddData("y");
                            vQuery.AddData("z");
                        }
                        else
                            vQuery.AddData(1.5);
                    }
                    else
                    {
                        extquery vQuery = new extquery();
                        vQuery.AddField("a");
                        vQuery.AddData("x");
                        vQuery.SendData(vResp);
                        if(vExtra)
                        {
                            vQuery.AddData("y");
                            vQuery.AddData("z");
                        }
                        else
                            vQuery.AddData(1.5);
                    }
                    // fail throws AssertionError, an Error, so the catch (Exception) below does
                    // not swallow it.
                    fail("accepted");
                }
                catch(Exception e)
                {
                    // Each message must start with the expected text, and it doubles as the
                    // assertion's failure text.
                    assertTrue(e.getMessage(), e.getMessage().startsWith(vExtra ? "Error:AddField() < AddData()" : "Parameter type error"));
                }
            }
        }
    }
}
