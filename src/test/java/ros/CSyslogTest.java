/*
 * Sends syslog lines over UDP to the receiver and checks what each kind of saved parser makes of
 * them: flows in the netflow_0_5_ tables, ipaddresses and usertoip rows, a Syslog trigger for an
 * event script, and syslogexceptions rows for lines that no parser takes. Parsers are saved with
 * the Syslog Save Pattern action, and the first line of the reply gives the parser id. The
 * receiver handles lines in the background, so every check polls through waitFor. startReceiver
 * runs once, before any test, and sets the ros, cookie and port state that all the tests share.
 */
package ros;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Syslog lines sent over UDP to the receiver that Save Syslog Settings starts, parsed by the parsers saved and
 * ordered through the web settings.
 */
public class CSyslogTest {
    static String cookie;
    static ROS ros;
    /** In every line, so parsers and exceptions saved by earlier runs in the same database take none of them. */
    static final String run = Long.toString(System.nanoTime(), 36).replaceAll("\\d", "x");

    @BeforeAll
    static void startReceiver() throws Exception {
        ros = CTestServer.get();
        cookie = CTestServer.login("admin@test", "secret");
        // Port 0 lets the receiver bind any free port, which is then read back from
        // syslogForensicsServer.port.
        CTestServer.action(cookie, "action", "Save Syslog Settings", "syslogPort", "0");
        String port = "" + ROS.syslogForensicsServer.port;
        for (int i = 0; i < 2; i++) {
            // saved again with the same port, the receiver is bound there again
            CTestServer.action(cookie, "action", "Save Syslog Settings", "syslogPort", port);
            assertEquals(port, "" + ROS.syslogForensicsServer.port);
        }
    }

    /**
     * Each call opens its own socket and sends one datagram holding the UTF-8 line to the receiver
     * on loopback.
     */
    static void send(String line) throws Exception {
        byte[] b = line.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), ROS.syslogForensicsServer.port));
        }
    }

    /**
     * Puts the action name first and the caller's name-value pairs after it; the parser id is read
     * from the first line of the reply, which must be JSON holding parserid.
     */
    static int savePattern(String... kv) throws Exception {
        String[] form = new String[kv.length + 2];
        form[0] = "action";
        form[1] = "Syslog Save Pattern";
        System.arraycopy(kv, 0, form, 2, kv.length);
        return new JSONObject(CTestServer.action(cookie, form).split("\n")[0]).getInt("parserid");
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, then asserts once more, so a timeout fails the
     * test instead of passing silently.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static long count(String sql, Object... params) {
        return ros.databaseManager.getLongFromDB(sql, params, -1);
    }

    /**
     * Reads the match counter kept by the in-memory parser for that id.
     */
    static long matches(int parserid) {
        return ROS.customerData.syslogParsers.get(parserid).matches;
    }

    /**
     * The flows stored for this user from syslog devices (type 5), ordered by source port.
     */
    static Vector<Object[]> flows(String user) {
        // Joins every syslog flow table with union all, because the test does not know which
        // per-device table got the rows; the user name is pasted into the SQL text.
        StringBuilder sql = new StringBuilder();
        for (Object[] t : ros.databaseManager.getVectorFromDB("select tablename from pg_tables where tablename like 'netflow\\_0\\_5\\_%'")) {
            sql.append(sql.length() == 0 ? "" : " union all ").append("select host(srcadd),srcport,host(dstadd),dstport,proto,bytes from ")
                    .append(t[0]).append(" where username='").append(user).append("'");
        }
        // When no such table exists yet, the method returns an empty vector instead of running an
        // empty query; order by 2 sorts the rows by source port.
        return sql.length() == 0 ? new Vector<>() : ros.databaseManager.getVectorFromDB(sql + " order by 2");
    }

    @Test
    public void flowPatternMakesForwardAndReverseFlows() throws Exception {
        // The eight groups map, in order, to source ip and port, destination ip and port, protocol
        // name, sent and received bytes, and user.
        savePattern("name", "fw", "type", "0", "pattern", run + " (\\S+):(\\d+) -> (\\S+):(\\d+) proto=(\\w+) sent=(\\d+) rcvd=(\\d+) user=(\\w+)",
                "syslog_srcip", "1", "syslog_srcport", "2", "syslog_dstip", "3", "syslog_dstport", "4", "syslog_protoname", "5",
                "syslog_srcbytes", "6", "syslog_dstbytes", "7", "syslog_user", "8");
        send("<134>fw: " + run + " 10.1.1.1:40000 -> 10.2.2.2:443 proto=tcp sent=500 rcvd=7000 user=Alice" + run);
        // The user is stored in lower case, so the lookup lowers the tag.
        String user = "alice" + run.toLowerCase();
        // One line gives two flows, the one as sent and its reverse.
        waitFor(() -> flows(user).size() == 2);
        Vector<Object[]> rows = flows(user);
        // Sorted by source port, the reverse flow from 443 comes first with the rcvd 7000 bytes;
        // tcp is stored as protocol 6, and the forward flow carries the sent 500.
        assertArrayEquals(new Object[]{"10.2.2.2", 443, "10.1.1.1", 40000, 6, 7000L}, rows.get(0));
        assertArrayEquals(new Object[]{"10.1.1.1", 40000, "10.2.2.2", 443, 6, 500L}, rows.get(1));
    }

    @Test
    public void sourceAddressIsRegisteredWithItsInterfaceAndUser() throws Exception {
        savePattern("name", "fwif", "type", "0", "pattern", run + " if=(\\w+) (\\S+) -> (\\S+) user=(\\w+)@(\\w+)",
                "syslog_srcint", "1", "syslog_srcip", "2", "syslog_dstip", "3", "syslog_user", "4", "syslog_userdomain", "5");
        send("<134>fw: " + run + " if=eth7 10.31.3.1 -> 10.31.3.2 user=Fay@Corp");
        waitFor(() -> count("select count(*) from ipaddresses where ip='10.31.3.1'") == 1);
        // The interface is stored as the Java hashCode of its name, and the user and domain are
        // lowered, so Fay@Corp becomes fay and corp.
        assertEquals(1, count("select count(*) from ipaddresses where ip='10.31.3.1' and inif=? and username='fay' and domain='corp'", "eth7".hashCode()));
    }

    @Test
    public void droppedFlowTableIsMadeAgain() throws Exception {
        savePattern("name", "fw2", "type", "0", "pattern", run + " again (\\S+) -> (\\S+) user=(\\w+)", "syslog_srcip", "1", "syslog_dstip", "2", "syslog_user", "3");
        send("<134>fw: " + run + " again 10.31.4.1 -> 10.31.4.2 user=dan" + run);
        waitFor(() -> flows("dan" + run.toLowerCase()).size() == 2);
        // Finds which syslog flow table holds dan's rows, so that this one table can be dropped.
        Object table = ros.databaseManager.getVectorFromDB("select tablename from pg_tables where tablename like 'netflow\\_0\\_5\\_%'").stream()
                .filter(t -> count("select count(*) from " + t[0] + " where username=?", "dan" + run.toLowerCase()) > 0).findFirst().get()[0];
        ros.databaseManager.executePrepared("drop table " + table, null);
        // the device made that table before; the saver makes it again, and the flows are kept
        send("<134>fw: " + run + " again 10.31.4.1 -> 10.31.4.2 user=erin" + run);
        waitFor(() -> count("select count(*) from pg_tables where tablename=?", table) == 1);
        send("<134>fw: " + run + " again 10.31.4.1 -> 10.31.4.2 user=erin" + run);
        // Four flows, two from each erin line, show that the line sent just after the drop was
        // kept as well.
        waitFor(() -> flows("erin" + run.toLowerCase()).size() == 4);
    }

    @Test
    public void eventPatternFiresSyslogTrigger() throws Exception {
        // The script copies fields.srcip from the trigger into the script manager's memory under a
        // key tagged with run, which the wait below reads.
        CTestServer.action(cookie, "action", "addEventRunnerScript", "name", "syslog" + run, "triggertype", "" + ROS.triggertypesByName.get("Syslog"),
                "script", "memory.put('syslog" + run + "', trigger.getJSONObject('fields').getString('srcip'));");
        // Type 2 makes an event parser; the flow tests use type 0.
        savePattern("name", "denied", "type", "2", "pattern", run + " denied (\\S+)", "syslog_srcip", "1");
        send("<4>fw: " + run + " denied 192.0.2.99");
        waitFor(() -> "192.0.2.99".equals(ROS.customerData.eventRunnerManager.scriptManagerMemory.get("syslog" + run)));
    }

    @Test
    public void userPatternBindsUserToAddress() throws Exception {
        savePattern("name", "logins", "type", "1", "pattern", run + " login user=(\\w+) from (\\S+)", "syslog_user", "1", "syslog_ip", "2");
        send("<38>Jan  1 00:00:00 auth: " + run + " login user=Bob" + run + " from 10.9.9.9");
        // The user pattern stores Bob with its capital letter, unlike the lowered names in the
        // flow tests.
        waitFor(() -> count("select count(*) from usertoip where username=? and ip='10.9.9.9'", "Bob" + run) == 1);
    }

    @Test
    public void unmatchedLineBecomesExceptionThatMakesAParser() throws Exception {
        String line = "<13>sshd[99]: Failed password for " + run + " from 192.0.2.7 port 2222";
        String unmatched = "select count(*) from syslogexceptions where line like '%" + run + "%'";
        send(line);
        send("<13>other: " + run);
        // Both tagged lines fit no parser saved so far, so each becomes an exception row.
        waitFor(() -> count(unmatched) == 2);
        // count serves to read the id, because the query returns one number.
        long other = count("select id from syslogexceptions where line=?", "<13>other: " + run);
        CTestServer.action(cookie, "action", "Syslog Remove Exception", "exceptionid", "" + other);
        assertEquals(1, count(unmatched));

        long id = count("select id from syslogexceptions where line=?", line);
        // The pattern is built from the exception line: the priority, pid, address and port become
        // groups and the rest stays literal, as the expected string below shows.
        String reply = CTestServer.action(cookie, "action", "New Pattern From Exceptions", "exceptionid", "" + id, "name", "ssh");
        JSONObject parser = new JSONObject(reply.split("\n")[0]);
        assertEquals("<(\\d+)>sshd\\[(\\d+)\\]: Failed password for " + run + " from (\\d{1,3}(?:\\.\\d{1,3}){3}) port (\\d+)", parser.getString("pattern"));
        // Making the parser also removed the exception it was built from, which was the last one
        // left.
        assertEquals(0, count(unmatched));

        send(line.replace("192.0.2.7", "192.0.2.8"));
        // A line that differs only in its address now counts as a match for the new parser, not as
        // an exception.
        waitFor(() -> matches(parser.getInt("parserid")) == 1);
        send("<13>still: " + run);
        waitFor(() -> count(unmatched) == 1);
        CTestServer.action(cookie, "action", "Syslog Remove All Exceptions");
        assertEquals(0, count("select count(*) from syslogexceptions"));
    }

    @Test
    public void orderActionsChangeWhichParserTakesALine() throws Exception {
        // Neither parser is given a type; a's literal text and b's (\w+) both take the line, so
        // their order decides which one counts it, and a, saved first, takes it.
        int a = savePattern("name", "a", "pattern", "order-test-" + run);
        int b = savePattern("name", "b", "pattern", "order-(\\w+)-" + run);
        send("order-test-" + run);
        waitFor(() -> matches(a) == 1);

        // Promoting b moves it ahead of a, and a lower position means it is tried first.
        CTestServer.action(cookie, "action", "Promote Default Syslog Parser", "parserid", "" + b);
        send("order-test-" + run);
        waitFor(() -> matches(b) == 1);
        assertTrue(count("select position from syslogparsers where id=?", b) < count("select position from syslogparsers where id=?", a));

        // b goes to the bottom, and a leaves the default order, so b alone takes the next line.
        CTestServer.action(cookie, "action", "Demote Bottom Default Syslog Parser", "parserid", "" + b);
        CTestServer.action(cookie, "action", "Remove Default Syslog Parser", "parserid", "" + a);
        send("order-test-" + run);
        waitFor(() -> matches(b) == 2);
        assertEquals(-1, count("select position from syslogparsers where id=?", a));

        CTestServer.action(cookie, "action", "Add Default Syslog Parser", "parserid", "" + a);
        CTestServer.action(cookie, "action", "Promote Top Default Syslog Parser", "parserid", "" + a);
        // a is put back and moved to the top, and clearing the counters lets both parsers count
        // from zero, so only a's count rises.
        CTestServer.action(cookie, "action", "Clear Syslog Parser Counters");
        send("order-test-" + run);
        waitFor(() -> matches(a) == 1 && matches(b) == 0);

        // Removing a from all usage deletes its row, so b takes the line again.
        CTestServer.action(cookie, "action", "Remove Syslog Parser From All Usage", "parserid", "" + a);
        assertEquals(0, count("select count(*) from syslogparsers where id=?", a));
        send("order-test-" + run);
        waitFor(() -> matches(b) == 1);
    }
}
