/*
 * Runs both elsjdbc classes, the byte one and galbefen.unicode.jdbc.elsjdbc, the way a servlet
 * calls them, mostly against an in-memory HSQLDB loaded with the example schema and sometimes
 * against H2 or the standin.OracleStandIn driver. The Parameterized runner runs every test twice,
 * with unicode false and then true. Els holds whichever variant matches and forwards init,
 * queries, status, SQL replacement and DNS filtering to it. Bodies are built with Wire.Out, mostly
 * through text(), which ciphers a bracketed header with KEY, and replies are read packet by packet
 * with Wire.In, often through result(). Each test gets a fresh database URL from database(), and
 * select() reads the tables directly to check what a request changed.
 */
package galbefen.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import galbefen.Wire;
import galbefen.example.ExampleHost;

/** Both elsjdbc variants, as a servlet calls them, on the example's schema in HSQLDB. */
@RunWith(Parameterized.class)
public class ElsJdbcTest
{
    /**
     * The two values of unicode; the name pattern puts the value in each run's display name.
     */
    @Parameters(name = "unicode={0}")
    public static Object[] variants()
    {
        return new Object[] {false, true};
    }

    @Parameter
    public boolean unicode;

    /**
     * Static because JUnit builds a new instance for every test; database() and the H2 tests
     * post-increment it, so URLs run els0, els1, … and no two tests share a database.
     */
    private static int databases;
    /**
     * The amount subtracted from each header byte in text().
     */
    private static final int KEY = 5;
    private static final String HSQLDB = "org.hsqldb.jdbc.JDBCDriver";
    /**
     * Thirteen columns in a fixed order; queryReadsEachTypeAndNull expects exactly thirteen type
     * codes in that same order.
     */
    private static final String ALL = "SELECT id, name, tiny, flag, small, price, amount, born, wakes, seen, data, notes, pic"
        + " FROM item ORDER BY id";
    /**
     * Set by database() before each test; els() and select() both use it.
     */
    private String url;

    /** One variant's elsjdbc behind one set of calls. */
    class Els
    {
        /**
         * Only the field matching unicode is set and the other stays null; every method below
         * branches on unicode first, so it never touches the null one.
         */
        final elsjdbc bytes;
        final galbefen.unicode.jdbc.elsjdbc utf16;

        Els(int pMonitor, int pTimeout)
        {
            // A positive pMonitor picks the two-argument constructor, which the timeout tests use
            // with (1, 1); els() passes (0, 0) and gets the no-argument constructor.
            bytes = unicode ? null : pMonitor > 0 ? new elsjdbc(pMonitor, pTimeout) : new elsjdbc();
            utf16 = !unicode ? null : pMonitor > 0 ? new galbefen.unicode.jdbc.elsjdbc(pMonitor, pTimeout)
                : new galbefen.unicode.jdbc.elsjdbc();
        }

        /**
         * Passes the driver, the numbers 3 and 5, the URL, user SA and an empty password;
         * returning this lets construction and init chain in one expression.
         */
        Els init(String pDriver, String pUrl)
        {
            if(unicode)
                utf16.init(pDriver, 3, 5, pUrl, "SA", "");
            else
                bytes.init(pDriver, 3, 5, pUrl, "SA", "");
            return this;
        }

        /**
         * A non-null pLocal picks the RunQuery overload that takes the caller's connection;
         * otherwise the variant supplies its own. An IOException becomes an AssertionError, so the
         * test fails with its cause and callers need no throws clause.
         */
        Wire.Response run(MockHttpServletRequest pReq, Connection pLocal)
        {
            Wire.Response vResp = new Wire.Response();
            try
            {
                if(unicode && pLocal != null)
                    utf16.RunQuery(pReq, vResp, pLocal);
                else if(unicode)
                    utf16.RunQuery(pReq, vResp);
                else if(pLocal != null)
                    bytes.RunQuery(pReq, vResp, pLocal);
                else
                    bytes.RunQuery(pReq, vResp);
            }
            catch(java.io.IOException e)
            {
                throw new AssertionError(e);
            }
            return vResp;
        }

        Wire.In run(byte[] pBody)
        {
            // Posts pBody with no caller connection and hands back a reader over the reply.
            return run(Wire.post(pBody), null).reply();
        }

        /** The twelve cells of the status page. */
        List<String> status(MockHttpServletRequest pReq) throws Exception
        {
            Wire.Response vResp = new Wire.Response();
            if(unicode)
                utf16.getStatus(pReq, vResp);
            else
                bytes.getStatus(pReq, vResp);
            // Tests read these cells by position (0 to 3, 1, 2 and 6), so the order of matches in
            // the page matters.
            List<String> vCells = new ArrayList<>();
            // Each cell is the text inside a centered paragraph of an FFCCCC cell; the lazy (.*?)
            // stops at the first </td>, so one match never spans two cells.
            Matcher vMatch = Pattern.compile("FFCCCC\"><p align=\"center\">(.*?)</td>").matcher(vResp.getContentAsString());
            while(vMatch.find())
                vCells.add(vMatch.group(1));
            return vCells;
        }

        void sqlReplace(String pFrom, String pTo)
        {
            if(unicode)
                utf16.SQLReplace(pFrom, pTo, true);
            else
                bytes.SQLReplace(pFrom, pTo, true);
        }

        void dnsFilter(String pHost)
        {
            if(unicode)
                utf16.addDNSFilter(pHost);
            else
                bytes.addDNSFilter(pHost);
        }
    }

    @Before
    public void database() throws Exception
    {
        // Post-increment: the first test gets els0, the next els1.
        url = "jdbc:hsqldb:mem:els" + databases++;
        try(Connection vConn = DriverManager.getConnection(url, "SA", ""))
        {
            // The connection closes after loading, but the in-memory database keeps the schema and
            // rows for the engine's own connections and for select().
            ExampleHost.loadSchema(vConn);
        }
    }

    private Els els()
    {
        return new Els(0, 0).init(HSQLDB, url);
    }

    /** A text request: the header ciphered with KEY; a cipher reply when asked. */
    private byte[] text(String pHeader, boolean pCipher)
    {
        // The unicode variant's body opens with 1, 0x1a, the cipher flag and KEY; the byte
        // variant's with 1 for a ciphered reply or 2 for a plain one, then KEY.
        Wire.Out vOut = new Wire.Out(false);
        if(unicode)
            vOut.b(1, 0x1a, pCipher ? 1 : 0, KEY);
        else
            vOut.b(pCipher ? 1 : 2, KEY);
        // Each header byte goes out minus KEY, so '[' (0x5B) becomes 0x56. UTF-16LE gives two
        // bytes per character, and the zero high byte of an ASCII character becomes 0 − 5 = −5;
        // the byte variant uses the platform charset.
        for(byte v : unicode ? pHeader.getBytes(StandardCharsets.UTF_16LE) : pHeader.getBytes())
            vOut.b(v - KEY);
        return vOut.bytes();
    }

    private byte[] query(String pSql)
    {
        // A plain QT=000 query whose reply is not ciphered.
        return text("[QT=000][SQL=" + pSql + "]", false);
    }

    /** Reads a result: its opening packet (returns the row count it names), its type codes, its rows. */
    private List<Object[]> result(Wire.In pIn, int pKey, int[] pCount, byte... pCodes)
    {
        // Expects an opening packet() of 0, then 1, then the row count, which goes into pCount[0]
        // because the return value carries the rows.
        assertEquals(0, pIn.packet());
        assertEquals(1, pIn.i32());
        pCount[0] = pIn.i32();
        pIn.packet();
        // The next packet holds one type code per column and must match pCodes in length and
        // order.
        assertArrayEquals(pCodes, pIn.take(pIn.len));
        List<Object[]> vRows = new ArrayList<>();
        // A row packet starts with a zero byte followed by a non-zero one; the loop stops at
        // anything else and leaves the reader there for end() or further reads.
        while(pIn.data[pIn.pos] == 0 && pIn.data[pIn.pos + 1] != 0)
        {
            pIn.packet();
            Object[] vRow = new Object[pCodes.length];
            for(int i = 0; i < pCodes.length; i++)
                vRow[i] = pIn.value(pCodes[i], unicode, pKey);
            vRows.add(vRow);
        }
        return vRows;
    }

    private List<Object[]> result(Wire.In pIn, byte... pCodes)
    {
        // Key 0 and a throwaway count array for tests that need neither.
        return result(pIn, 0, new int[1], pCodes);
    }

    private static List<Integer> firsts(List<Object[]> pRows)
    {
        List<Integer> vIds = new ArrayList<>();
        for(Object[] vRow : pRows)
            vIds.add((Integer)vRow[0]);
        return vIds;
    }

    private Object select(String pSql) throws Exception
    {
        try(Connection vConn = DriverManager.getConnection(url, "SA", "");
            ResultSet vRs = vConn.createStatement().executeQuery(pSql))
        {
            // "no row" lets tests tell a missing row (id 20 after a rollback) from a row whose
            // cell is null (id 11).
            return vRs.next() ? vRs.getObject(1) : "no row";
        }
    }

    @Test
    public void queryReadsEachTypeAndNull() throws Exception
    {
        Wire.In vIn = els().run(query(ALL));
        List<Object[]> vRows = result(vIn, (byte)5, (byte)1, (byte)2, (byte)3, (byte)4, (byte)6, (byte)1, (byte)9,
            (byte)10, (byte)11, (byte)12, (byte)1, (byte)12);
        vIn.end();
        assertEquals(3, vRows.size());
        Object[] vFull = vRows.get(0);
        // Dates and times come back as unpadded strings, e.g. 2001-2-3 and 4:5:6; price comes back
        // as the string "12.34".
        assertArrayEquals(new Object[] {1, "kim", (byte)7, true, (short)300, 2.5, "12.34", "2001-2-3", "4:5:6",
            "2001-2-3 4:5:6"}, Arrays.copyOf(vFull, 10));
        assertArrayEquals(new byte[] {1, 2, -1}, (byte[])vFull[10]);
        assertEquals("long text", vFull[11]);
        assertArrayEquals(new byte[] {(byte)0xca, (byte)0xfe}, (byte[])vFull[12]);
        assertEquals(false, vRows.get(1)[3]);
        // In the third row every column after id is null.
        assertArrayEquals(new Object[12], Arrays.copyOfRange(vRows.get(2), 1, 13));
    }

    @Test
    public void cipherReplyTakesTheKeyOffStrings() throws Exception
    {
        // QT=001 with the cipher flag set: the reply opens with 3 and then the key, three bytes
        // are skipped, and its strings decode only with that key.
        Wire.In vIn = els().run(text("[QT=001][SQL=SELECT name FROM item WHERE id = 1]", true));
        assertEquals(3, vIn.u8());
        int vKey = vIn.u8();
        vIn.take(3);
        assertEquals("kim", result(vIn, vKey, new int[1], (byte)1).get(0)[0]);
        vIn.end();
    }

    @Test
    public void rowLimitPageAndRangeModes() throws Exception
    {
        Els vEls = els();
        int[] vCount = new int[1];
        // RLIMIT=2 keeps ids 1 and 2; SPSIZE=1 with SPPO=2 gives the second one-row page, id 2;
        // PRANGE=1; returns all rows and reports a count of 3.
        assertEquals(Arrays.asList(1, 2), firsts(result(vEls.run(text("[QT=000][RLIMIT=2][SQL=SELECT id FROM item ORDER BY id]",
            false)), (byte)5)));
        assertEquals(Arrays.asList(2), firsts(result(vEls.run(text("[QT=000][SPSIZE=1][SPPO=2][SQL=SELECT id FROM item ORDER BY id]",
            false)), (byte)5)));
        assertEquals(Arrays.asList(1, 2, 3), firsts(result(vEls.run(text("[QT=000][PRANGE=1;][SQL=SELECT id FROM item ORDER BY id]",
            false)), 0, vCount, (byte)5)));
        assertEquals(3, vCount[0]);
        assertEquals(Arrays.asList(2, 3), firsts(result(vEls.run(text("[QT=000][PRANGE=2;/*R*/;COUNT(*)]"
            + "[SQL=SELECT /*R*/id/*R*/ FROM item WHERE id > 1]", false)), 0, vCount, (byte)5)));
        assertEquals(2, vCount[0]);
        // a start marker with no second one: no count, the query as sent
        assertEquals(Arrays.asList(2, 3), firsts(result(vEls.run(text("[QT=000][PRANGE=2;/*R*/;COUNT(*)]"
            + "[SQL=SELECT /*R*/id FROM item WHERE id > 1]", false)), 0, vCount, (byte)5)));
        assertEquals(0, vCount[0]);
    }

    @Test
    public void procedureBindsInAndReadsBackOutParameters() throws Exception
    {
        // in p_id 1, in BIT p_flag "0", in-out p_qty 5, out p_name; then its result set
        Wire.In vIn = els().run(text("[QT=002][SQL= Yadjust@,10400000000p_id@=1@,1-700000000p_flag@=0@,"
            + "20400000000p_qty@=5@,41200000040p_name@,]", false));
        // The first reply packet lists the output parameters' type codes in order; the in-out
        // p_qty, sent as 5, comes back as 6.
        vIn.packet();
        assertArrayEquals(new byte[] {5, 3, 5, 1}, vIn.take(vIn.len));
        vIn.packet();
        assertEquals(1, vIn.value(5, unicode, 0));
        assertEquals(false, vIn.value(3, unicode, 0));
        assertEquals(6, vIn.value(5, unicode, 0));
        assertEquals("kim", vIn.value(1, unicode, 0));
        assertEquals(Arrays.asList(1, 2, 3), firsts(result(vIn, (byte)5, (byte)1)));
        vIn.end();
    }

    @Test
    public void procedureTakesATimestampWithAOneDigitDay() throws Exception
    {
        try(Connection vConn = DriverManager.getConnection(url, "SA", ""))
        {
            vConn.createStatement().execute("CREATE PROCEDURE stamp(IN p TIMESTAMP) MODIFIES SQL DATA"
                + " UPDATE item SET seen = p WHERE id = 1");
        }
        Wire.In vIn = els().run(text("[QT=002][SQL= Nstamp@,11100000000p@=2001-2-3 4:05:06@,]", false));
        vIn.packet();
        assertArrayEquals(new byte[] {11}, vIn.take(vIn.len));
        vIn.packet();
        assertEquals("2001-2-3 4:5:6", vIn.value(11, unicode, 0));
        vIn.end();
        assertEquals(java.sql.Timestamp.valueOf("2001-02-03 04:05:06"), select("SELECT seen FROM item WHERE id = 1"));
    }

    @Test
    public void procedureReturnValueOnH2() throws Exception
    {
        // DB_CLOSE_DELAY=-1 keeps the H2 database alive after the setup connection closes. BITS
        // maps to Integer.bitCount, so the return value r is bitCount(7) = 3, since 7 is binary
        // 111, and the input v comes back as 7.
        String vUrl = "jdbc:h2:mem:ret" + databases++ + ";DB_CLOSE_DELAY=-1";
        try(Connection vConn = DriverManager.getConnection(vUrl, "SA", ""))
        {
            vConn.createStatement().execute("CREATE ALIAS BITS FOR 'java.lang.Integer.bitCount'");
        }
        Wire.In vIn = new Els(0, 0).init("org.h2.Driver", vUrl).run(text("[QT=002][SQL= NBITS@,50400000000r@,10400000000v@=7@,]", false));
        vIn.packet();
        assertArrayEquals(new byte[] {5, 5}, vIn.take(vIn.len));
        vIn.packet();
        assertEquals(3, vIn.value(5, unicode, 0));
        assertEquals(7, vIn.value(5, unicode, 0));
        vIn.end();
    }

    @Test
    public void updateOnPooledAndLocalConnections() throws Exception
    {
        Els vEls = els();
        // Two rows have id > 1, so the pooled update reports 2; the DELETE then goes through the
        // caller's own connection and removes those same two rows.
        Wire.In vIn = vEls.run(text("[QT=003][SQL=UPDATE item SET name = 'park' WHERE id > 1]", false));
        vIn.packet();
        assertEquals(2, vIn.i32());
        vIn.end();
        try(Connection vConn = DriverManager.getConnection(url, "SA", ""))
        {
            vIn = vEls.run(Wire.post(text("[QT=003][SQL=DELETE FROM item WHERE name = 'park']", false)), vConn).reply();
        }
        vIn.packet();
        assertEquals(2, vIn.i32());
        vIn.end();
    }

    @Test
    public void streamUpdateBindsBinaryAndText() throws Exception
    {
        Wire.Out vOut = new Wire.Out(unicode).b(6, 0x1a, 3, 0, 0);
        vOut.key = 3;
        // Two parameters follow the statement: a three-byte binary value for data and a string for
        // notes. The reply holds 1 and then 0.
        vOut.str("UPDATE item SET data = ?, notes = ? WHERE id = 2").b(0).i32(2).b(1).i32(3).b(1, 2, 3).b(2).str("clob text");
        Wire.In vIn = els().run(vOut.bytes());
        vIn.packet();
        assertEquals(1, vIn.i32());
        assertEquals(0, vIn.i32());
        vIn.end();
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[])select("SELECT data FROM item WHERE id = 2"));
        // The notes column is cast to VARCHAR so getObject returns a String.
        assertEquals("clob text", select("SELECT CAST(notes AS VARCHAR(20)) FROM item WHERE id = 2"));
    }

    @Test
    public void refCursorThroughTheOracleStandIn() throws Exception
    {
        // QT=004 calls item_cursor through the standin.OracleStandIn driver, which wraps the
        // HSQLDB URL; the cursor's three rows are read like an ordinary result.
        Els vEls = new Els(0, 0).init("standin.OracleStandIn", "jdbc:oracle-standin:" + url);
        List<Object[]> vRows = result(vEls.run(text("[QT=004][SQL={call item_cursor(?)}]", false)), (byte)5, (byte)1);
        assertEquals(Arrays.asList(1, 2, 3), firsts(vRows));
        assertEquals("lee", vRows.get(1)[1]);
    }

    @Test
    public void lobUpdateThroughTheOracleStandIn() throws Exception
    {
        // The body inserts row 7, then names the query that selects its body and text columns,
        // then a four-byte binary value and a string to write into them.
        Wire.Out vOut = new Wire.Out(unicode).b(6, 0x1a, 0, 0, 0).str("INSERT INTO doc (id) VALUES (7)").b(1)
            .str("SELECT body, text FROM doc WHERE id = 7").i32(2).b(1).i32(4).b(9, 8, 7, 6).b(2).str("lob text");
        Wire.In vIn = new Els(0, 0).init("standin.OracleStandIn", "jdbc:oracle-standin:" + url).run(vOut.bytes());
        vIn.packet();
        assertEquals(1, vIn.i32());
        assertEquals(0, vIn.i32());
        vIn.end();
        assertArrayEquals(new byte[] {9, 8, 7, 6}, (byte[])select("SELECT CAST(body AS VARBINARY(10)) FROM doc WHERE id = 7"));
        assertEquals("lob text", select("SELECT CAST(text AS VARCHAR(20)) FROM doc WHERE id = 7"));
    }

    private byte[] batch(String[]... pRows)
    {
        // Defines statements a (insert) and b (update), then the row count; each row's first
        // string names its statement and the rest are that statement's parameters, so {"b", "x",
        // "1"} sets name x where id is 1.
        Wire.Out vOut = new Wire.Out(unicode).b(5, 0x1a, 1, 3).i32(2)
            .str("a").str("INSERT INTO item (id, name) VALUES (?, ?)")
            .str("b").str("UPDATE item SET name = ? WHERE id = ?").i32(pRows.length);
        for(String[] vRow : pRows)
            for(String v : vRow)
                vOut.str(v);
        return vOut.bytes();
    }

    @Test
    public void batchRunsEachStatementOverItsRows() throws Exception
    {
        // The third row's null name is stored as SQL NULL, and o'neil keeps its quote; the reply
        // holds 3 and then −1.
        Wire.In vIn = els().run(batch(new String[] {"a", "10", "o'neil"}, new String[] {"b", "x", "1"},
            new String[] {"a", "11", null}));
        vIn.packet();
        assertEquals(3, vIn.i32());
        assertEquals(-1, vIn.i32());
        vIn.end();
        assertEquals("o'neil", select("SELECT name FROM item WHERE id = 10"));
        assertEquals("x", select("SELECT name FROM item WHERE id = 1"));
        assertNull(select("SELECT name FROM item WHERE id = 11"));
    }

    @Test
    public void failingBatchRowIsRolledBackAndNamed() throws Exception
    {
        // The second row reuses id 1, which already exists; the reply holds −1 and then 1, that
        // row's zero-based position, followed by an SQLError message.
        Wire.In vIn = els().run(batch(new String[] {"a", "20", "ok"}, new String[] {"a", "1", "dup"}));
        vIn.packet();
        assertEquals(-1, vIn.i32());
        assertEquals(1, vIn.i32());
        assertTrue(vIn.error(unicode).startsWith("SQLError:"));
        vIn.end();
        // The first row (id 20) is absent too, so the whole batch was undone.
        assertEquals("no row", select("SELECT name FROM item WHERE id = 20"));
    }

    @Test
    public void sessionConnectionIsKeptUntilQst0() throws Exception
    {
        // QST=1 keeps a connection in the HTTP session, so iterations 0 and 1 see the same
        // SESSION_ID(). Before iteration 2 a QST=0 request with no SQL releases it and is answered
        // with 1, so iteration 2 gets a new connection and status cell 2 reads 0.
        Els vEls = els();
        MockHttpSession vSession = new MockHttpSession();
        Object[] vIds = new Object[3];
        for(int i = 0; i < 3; i++)
        {
            if(i == 2)
            {
                MockHttpServletRequest vReq = Wire.post(text("[QT=000][QST=0]", false));
                vReq.setSession(vSession);
                Wire.In vIn = vEls.run(vReq, null).reply();
                vIn.packet();
                assertEquals(1, vIn.i32());
                vIn.end();
            }
            MockHttpServletRequest vReq = Wire.post(text("[QT=000][QST=1][SQL=VALUES (SESSION_ID())]", false));
            vReq.setSession(vSession);
            Wire.In vIn = vEls.run(vReq, null).reply();
            vIds[i] = result(vIn, (byte)1).get(0)[0];
        }
        assertEquals(vIds[0], vIds[1]);
        assertNotEquals(vIds[1], vIds[2]);
        assertEquals("0", vEls.status(new MockHttpServletRequest()).get(2));
    }

    /** A second request of a session while the first still runs: the connection it leaves behind is closed. */
    @Test
    public void overlappingSessionRequestsLeaveOneConnection() throws Exception
    {
        // H2 with PAUSE mapped to Thread.sleep: the first thread's procedure holds the session for
        // 800 ms, and 200 ms in, a second request of the same session runs. Afterwards H2 must
        // count exactly two sessions, so no extra connection was left open.
        String vUrl = "jdbc:h2:mem:pause" + databases++ + ";DB_CLOSE_DELAY=-1";
        try(Connection vConn = DriverManager.getConnection(vUrl, "SA", ""))
        {
            vConn.createStatement().execute("CREATE ALIAS PAUSE FOR 'java.lang.Thread.sleep'");
        }
        Els vEls = new Els(0, 0).init("org.h2.Driver", vUrl);
        MockHttpSession vSession = new MockHttpSession();
        MockHttpServletRequest vSlow = Wire.post(text("[QT=002][QST=1][SQL= NPAUSE@,10400000000ms@=800@,]", false));
        vSlow.setSession(vSession);
        Thread vFirst = new Thread(() -> vEls.run(vSlow, null));
        vFirst.start();
        Thread.sleep(200);
        MockHttpServletRequest vReq = Wire.post(text("[QT=000][QST=1][SQL=VALUES 1]", false));
        vReq.setSession(vSession);
        vEls.run(vReq, null);
        vFirst.join();
        // the session's one connection and this count's own
        try(Connection vConn = DriverManager.getConnection(vUrl, "SA", "");
            ResultSet vRs = vConn.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"))
        {
            vRs.next();
            assertEquals(2, vRs.getInt(1));
        }
    }

    @Test
    public void keepAliveProbeAnswersTwo() throws Exception
    {
        // The same three-byte probe is sent twice, once with its true length and once claiming
        // Integer.MAX_VALUE - 1 bytes; both get 2.
        byte[] vBody = {0x16, 0x05, 0x12};
        for(MockHttpServletRequest vReq : new MockHttpServletRequest[] {Wire.post(vBody), Wire.claiming(vBody, Integer.MAX_VALUE - 1)})
        {
            Wire.In vIn = els().run(vReq, null).reply();
            vIn.packet();
            assertEquals(2, vIn.i32());
            vIn.end();
        }
    }

    @Test
    public void requestErrorsGetTheirCodes() throws Exception
    {
        // Each case names an Els, a body and its expected error: no init, a body cut to 12 bytes,
        // a first byte changed to 7, a header without SQL, and a remote host that fails the
        // filter. Every reply must end right after the message.
        Els vFiltered = els();
        vFiltered.dnsFilter("good.host");
        byte[] vBadHeader = text("[QT=000][SQL=SELECT id FROM item]", false);
        vBadHeader[0] = 7;
        Object[][] vCases = {
            {new Els(0, 0), query("SELECT id FROM item"), "Can't Define DriverClass Name"},
            {els(), Arrays.copyOf(query("SELECT id FROM item"), 12), "Error getContentLength is less than 13"},
            {els(), vBadHeader, "Error Secure Filtere"},
            {els(), text("[QT=000][RLIMIT=5]", false), "Can't find SQL statement for the InputStream"},
            {vFiltered, text("[QT=000][SFDNS=good.host][SQL=SELECT id FROM item]", false), "Error Secure DNSFilter"}};
        for(Object[] vCase : vCases)
        {
            Wire.In vIn = ((Els)vCase[0]).run((byte[])vCase[1]);
            assertEquals(vCase[2], vIn.error(unicode));
            assertTrue(vIn.atEnd());
        }
        // the filter names the host the request came from, whatever SFDNS says
        MockHttpServletRequest vGood = Wire.post(text("[QT=000][SQL=SELECT name FROM item WHERE id = 1]", false));
        // The filter passes GOOD.host although it was added as good.host, so the host match
        // ignores case.
        vGood.setRemoteHost("GOOD.host");
        assertEquals("kim", result(vFiltered.run(vGood, null).reply(), (byte)1).get(0)[0]);
        // A stream update whose parameters stop right after a type byte; it gets an error, and row
        // 3's name stays null.
        byte[] vCut = new Wire.Out(unicode).b(6, 0x1a, 0, 0, 0).str("UPDATE item SET name = 'zz' WHERE id = 3").b(0).i32(1)
            .b(2).bytes();
        Wire.In vIn = els().run(vCut);
        vIn.error(unicode);
        assertTrue(vIn.atEnd());
        assertNull(select("SELECT name FROM item WHERE id = 3"));
    }

    @Test
    public void sqlReplaceRewritesTheStatement() throws Exception
    {
        Els vEls = els();
        // The query says "from THINGS" yet still reaches item, so the replacement ignores case;
        // the batch after it checks that statements with nothing to replace still run.
        vEls.sqlReplace("FROM things", "FROM item");
        assertEquals("kim", result(vEls.run(query("SELECT name from THINGS WHERE id = 1")), (byte)1).get(0)[0]);
        Wire.In vIn = vEls.run(batch(new String[] {"a", "30", "new"}));
        vIn.packet();
        assertEquals(1, vIn.i32());
        assertEquals("new", select("SELECT name FROM item WHERE id = 30"));
    }

    @Test
    public void setTrimTrimsStrings() throws Exception
    {
        // Only the UTF-16 variant is called with SetTrim, so the byte run is skipped; spaces on
        // both sides of '  pad  ' are removed.
        Assume.assumeTrue(unicode);
        Els vEls = els();
        vEls.utf16.SetTrim(true);
        assertEquals("pad", result(vEls.run(query("VALUES ('  pad  ')")), (byte)1).get(0)[0]);
    }

    @Test
    public void statusBeforeAndAfterInitAll() throws Exception
    {
        Els vEls = els();
        vEls.run(query("SELECT id FROM item"));
        List<String> vCells = vEls.status(new MockHttpServletRequest());
        // After one query cells 0 to 3 read 1, 1, 0, Y and cell 6 reads Y; init=all with uid sa
        // and an empty pwd turns them into 0, 0, 0, Y and N.
        assertEquals(Arrays.asList("1", "1", "0", "Y"), vCells.subList(0, 4));
        assertEquals("Y", vCells.get(6));
        MockHttpServletRequest vReq = new MockHttpServletRequest();
        vReq.setParameter("init", "all");
        vReq.setParameter("uid", "sa");
        vReq.setParameter("pwd", "");
        vCells = vEls.status(vReq);
        assertEquals(Arrays.asList("0", "0", "0", "Y"), vCells.subList(0, 4));
        assertEquals("N", vCells.get(6));
    }

    /** Queries 0.4 s apart over twice the 1 s pool timeout: the pooled connection stays open. */
    @Test
    public void timeoutThreadSparesAConnectionInSteadyUse() throws Exception
    {
        // Monitor 1 and timeout 1: six rounds of 400 ms make 2.4 s, yet SESSION_ID() never
        // changes.
        Els vEls = new Els(1, 1).init(HSQLDB, url);
        Object vFirst = result(vEls.run(query("VALUES (SESSION_ID())")), (byte)1).get(0)[0];
        for(int i = 0; i < 6; i++)
        {
            Thread.sleep(400);
            assertEquals(vFirst, result(vEls.run(query("VALUES (SESSION_ID())")), (byte)1).get(0)[0]);
        }
    }

    @Test
    public void timeoutThreadClosesIdlePooledConnections() throws Exception
    {
        Els vEls = new Els(1, 1).init(HSQLDB, url);
        vEls.run(query("SELECT id FROM item"));
        // Polls status cell 1 every 100 ms, up to 50 times (about 5 s), until it reads 0; the
        // final assert fails if it never does.
        for(int i = 0; i < 50 && !vEls.status(new MockHttpServletRequest()).get(1).equals("0"); i++)
            Thread.sleep(100);
        assertEquals("0", vEls.status(new MockHttpServletRequest()).get(1));
    }
}
