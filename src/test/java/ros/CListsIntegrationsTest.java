/*
 * Exercises settings actions that keep lists and integrations, checking each one against the
 * database or the server's in-memory maps. The actions cover AWS keys, GeoIP ranges, integrations,
 * gigastors, distributers and licences, cluster servers, a network audit against a loopback port,
 * PEN reload from a file, and blacklists fetched from a call-home stub process. Local blacklists
 * and whitelists are checked through events raised by syslog lines and by flows from
 * CFlowsOverUDP. The mail and syslog forwarding of blacklist events is checked with their flags on
 * and off. Most tests restore the settings they change in a finally block or at their end.
 */
package ros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Integrations, licence, network audit, PEN reload, and black and white lists through the web settings.
 */
public class CListsIntegrationsTest {

    /**
     * Returns the first column of the first row as a string, or null when the query finds no row.
     */
    static String one(ROS ros, String sql, Object... params) {
        return ros.databaseManager.getStringFromDB(sql, params, null);
    }

    @Test
    public void integrationsAreKept() throws Exception {
        ROS ros = CTestServer.get();
        String admin = CTestServer.login("admin@test", "secret");
        CTestServer.action(admin, "action", "Add AWS Setting", "awsAccessName", "prod", "awsAccessKey", "AK1", "awsAccessSecret", "s", "awsRegion", "eu-west-1");
        assertEquals("eu-west-1", one(ros, "select region from awsconnections where accesskey='AK1'"));
        CTestServer.action(admin, "action", "Remove AWS API", "awsAccessKey", "AK1");
        assertEquals(null, one(ros, "select region from awsconnections where accesskey='AK1'"));

        CTestServer.action(admin, "action", "Add GEO To IPs", "startip", "10.20.0.0", "endip", "10.20.255.255", "country", "NZ");
        // The GeoIP row is keyed by the start address in the form CROSUtils.inet_atob produces.
        assertEquals("NZ", one(ros, "select country from geoip where startip=?", CROSUtils.inet_atob("10.20.0.0")));

        CTestServer.action(admin, "action", "Add Integration", "integrationtype", "ticketing", "url", "http://t/");
        // Relies on the integration just added having the highest id.
        String id = one(ros, "select max(id) from integrations");
        CTestServer.action(admin, "action", "Update Integration", "integrationid", id, "integrationtype", "ticketing", "url", "http://u/");
        assertTrue(one(ros, "select settings from integrations where id=?", Integer.parseInt(id)).contains("http://u/"));
        CTestServer.action(admin, "action", "Remove Integration", "integrationid", id);
        // Once the integration is removed, no settings row remains for its id.
        assertEquals(null, one(ros, "select settings from integrations where id=?", Integer.parseInt(id)));

        CTestServer.action(admin, "action", "savenewgigastor", "gigastorURL", "https://g1", "gigastorDisplay", "G", "gigastorUser", "u", "gigastorPassword", "p");
        CTestServer.action(admin, "action", "save gigastor user", "gigastorURL", "https://g1", "gigastorUser", "v");
        assertEquals("v", one(ros, "select username from gigastors where url='https://g1'"));
        CTestServer.action(admin, "action", "Remove Gigastor", "gigastorURL", "https://g1");
        assertFalse(ros.gigastors.containsKey("https://g1"));

        CTestServer.action(admin, "action", "Add Distributer", "name", "d1", "serverurl", "http://d/", "additionalparams", "a=1");
        assertEquals("http://d/", one(ros, "select serverurl from distributers where name='d1'"));
        CTestServer.action(admin, "action", "Add License", "newLicense", "LICENCE-TEXT");
        CTestServer.action(admin, "action", "Add License", "newLicense", "OTHER", "serverid", "s2");
        // A licence added without serverid is stored under serverid local.
        assertEquals("LICENCE-TEXT", one(ros, "select license from licenses where serverid='local'"));
        assertEquals("OTHER", one(ros, "select license from licenses where serverid='s2'"));
    }

    @Test
    public void clusterAuditAndPens() throws Exception {
        ROS ros = CTestServer.get();
        String admin = CTestServer.login("admin@test", "secret");
        assertTrue(CTestServer.action(admin, "action", "Save Shared Secret", "sharedsecret", "k").contains("Shared secret saved."));
        assertTrue(CTestServer.action(admin, "action", "Add New Cluster Server", "clusterserver", "c1:8080").contains("c1:8080 added."));
        assertTrue(CTestServer.action(admin, "action", "Remove Cluster Server", "clusterserver", "c1:8080").contains("c1:8080 removed."));
        // Removing a server a second time, when it is no longer listed, returns a message carrying
        // "level":2 instead of the removed text.
        assertTrue(CTestServer.action(admin, "action", "Remove Cluster Server", "clusterserver", "c1:8080").contains("\"level\":2"));

        // The socket stays open for the whole audit so its port accepts connections; only that
        // port is expected in the results, not port 1.
        try (ServerSocket open = new ServerSocket(0)) {
            CTestServer.action(admin, "action", "Add Network Audit", "auditname", "lo", "audittarget", "127.0.0.1", "auditports", "1," + open.getLocalPort());
            String auditId = one(ros, "select max(id) from networkaudits where name='lo'");
            // Waits at most 100 × 50 ms = 5 s for the audit to set finished.
            for (int i = 0; i < 100 && one(ros, "select finished from networkaudits where id=?", Integer.parseInt(auditId)) == null; i++) {
                Thread.sleep(50);
            }
            assertEquals("" + open.getLocalPort(), one(ros, "select string_agg(port::text,',') from networkauditresults where auditid=?", Integer.parseInt(auditId)));
        }

        // pens.txt holds number,name lines; after reloadpens the map is keyed by the number as a
        // Long.
        Files.writeString(new File(ros.runningargs.get("resourceLocation"), "prepos/pens.txt").toPath(), "9,ciscoSystems\n");
        CTestServer.action(admin, "action", "reloadpens");
        assertEquals("ciscoSystems", ROS.penmanager.pens.get(9L));
    }

    @Test
    public void callHomeFetchesSubscribedLists() throws Exception {
        ROS ros = CTestServer.get();
        String admin = CTestServer.login("admin@test", "secret");
        File dir = Files.createTempDirectory("lists").toFile();
        Files.writeString(new File(dir, "bad hosts").toPath(), "# test\n198.51.100.7\n");
        Files.writeString(new File(dir, "more").toPath(), "198.51.100.8\n");
        // Runs stubs/BlacklistServer.java with the current JVM's executable, serving the list
        // files in dir; the first line on its stdout is its port, and readLine blocks until it is
        // printed.
        Process stub = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/BlacklistServer.java", dir.toString()).start();
        try {
            String port = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            CTestServer.action(admin, "action", "Save Server Setting", "settingname", "callHomeURL", "setting", "http://127.0.0.1:" + port);
            CTestServer.action(admin, "action", "Subscribe Blacklist", "blacklist", "bad hosts");
            // Subscribing to "bad hosts" loads only that file's address, not the one from "more".
            assertEquals("bad hosts", ros.allBlacklists.get(CROSUtils.inet_atob("198.51.100.7")));
            assertFalse(ros.allBlacklists.containsKey(CROSUtils.inet_atob("198.51.100.8")));

            CTestServer.action(admin, "action", "UnSubscribe Blacklist", "blacklist", "bad hosts");
            assertFalse(ros.allBlacklists.containsKey(CROSUtils.inet_atob("198.51.100.7")));
            // Autosubscribe loads every list the stub serves, so both addresses appear.
            CTestServer.action(admin, "action", "autosubscribe", "autosubscribeblacklist", "true");
            assertTrue(ros.allBlacklists.containsKey(CROSUtils.inet_atob("198.51.100.7")) && ros.allBlacklists.containsKey(CROSUtils.inet_atob("198.51.100.8")));
        } finally {
            // Turns autosubscribe off, deletes the subscriptions and clears callHomeURL before
            // stopping the stub, so later tests do not fetch from a dead port.
            CTestServer.action(admin, "action", "autosubscribe", "autosubscribeblacklist", "false");
            ros.databaseManager.executePrepared("delete from blacklistsubscriptions", null);
            CTestServer.action(admin, "action", "Save Server Setting", "settingname", "callHomeURL", "setting", "");
            stub.destroy();
        }
    }

    @Test
    public void listsRoleUnsubscribesABlacklist() throws Exception {
        ROS ros = CTestServer.get();
        ros.databaseManager.executePrepared("insert into blacklistsubscriptions (name,created,creator) values ('old list',1,'admin@test')", null);
        // A user whose only role is "Settings, Black/White Lists" can remove a subscription that
        // the admin made.
        CTestServer.action(CTestServer.userWithRole("lists@test", "Settings, Black/White Lists"), "action", "UnSubscribe Blacklist", "blacklist", "old list");
        assertEquals(null, one(ros, "select name from blacklistsubscriptions where name='old list'"));
    }

    @Test
    public void blacklistedFlowRaisesAnEventUnlessWhitelisted() throws Exception {
        ROS ros = CTestServer.get();
        String admin = CTestServer.login("admin@test", "secret");
        // Port 0 is saved; sendSyslog later reads the bound port from ROS.syslogForensicsServer.
        CTestServer.action(admin, "action", "Save Syslog Settings", "syslogPort", "0");
        // Group 1 of the pattern is the source IP and group 2 the destination; the first line of
        // the response is JSON whose parserid is used for removal at the end.
        String parser = CTestServer.action(admin, "action", "Syslog Save Pattern", "name", "bl", "type", "0", "pattern", "blflow (\\S+) > (\\S+)", "syslog_srcip", "1", "syslog_dstip", "2");
        CTestServer.action(admin, "action", "Save Local Blacklist", "localblacklist", "203.0.113.66, 203.0.113.67");
        CTestServer.action(admin, "action", "Add Whitelist", "whitelistentry", "192.0.2.0/28");
        // Clears events left by earlier runs, so the counts start at zero.
        ros.databaseManager.executePrepared("delete from events where eventsrc like '192.0.2.%' or target like '192.0.2.%'", null);
        String events = "select count(*) from events where eventtype=-11 and target=?";
        sendSyslog("blflow 203.0.113.66 > 192.0.2.5");
        sendSyslog("blflow 203.0.113.67 > 192.0.2.99");
        for (int i = 0; i < 100 && ros.databaseManager.getLongFromDB(events, new Object[]{"192.0.2.99"}, 0) == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertEquals(1, ros.databaseManager.getLongFromDB(events, new Object[]{"192.0.2.99"}, 0));
        assertEquals(0, ros.databaseManager.getLongFromDB(events, new Object[]{"192.0.2.5"}, 0));

        // CFlowsOverUDP dates flows 2 s in the past, so t marks their start; t - t % window rounds
        // it down to the start of its forensics window (with a 3600000 ms window, 7300000 becomes
        // 7200000), which selects the flow table.
        long t = System.currentTimeMillis() - 2000;
        CFlowsOverUDP.send(1, "192.0.2.98", "203.0.113.67", 80, 100, 1, 1, 2);
        CFlowsOverUDP.send(1, "192.0.2.6", "203.0.113.67", 80, 100, 1, 1, 2);
        String netflow = "select count(*) from events where eventtype=-12 and eventsrc=?";
        for (int i = 0; i < 100 && ros.databaseManager.getLongFromDB(netflow, new Object[]{"192.0.2.98"}, 0) == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertEquals(1, ros.databaseManager.getLongFromDB(netflow, new Object[]{"192.0.2.98"}, 0));
        assertEquals(0, ros.databaseManager.getLongFromDB(netflow, new Object[]{"192.0.2.6"}, 0));
        // the whitelisted flow, decoded after the blacklisted one into the same record, is stored with posture 0
        CDevice d = ROS.customerData.getDevice("127.0.0.1");
        assertEquals("192.0.2.6 0,192.0.2.98 -12", one(ros, "select string_agg(host(srcadd)||' '||posture, ',' order by srcadd) from "
                + d.flowTable(t - t % d.getDeviceForensicsWindow()) + " where srcadd in ('192.0.2.6','192.0.2.98')"));

        CTestServer.action(admin, "action", "Flush Whitelist");
        sendSyslog("blflow 203.0.113.66 > 192.0.2.5");
        for (int i = 0; i < 100 && ros.databaseManager.getLongFromDB(events, new Object[]{"192.0.2.5"}, 0) == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, ros.databaseManager.getLongFromDB(events, new Object[]{"192.0.2.5"}, 0));
        CTestServer.action(admin, "action", "Save Local Blacklist", "localblacklist", "");
        CTestServer.action(admin, "action", "Remove Syslog Parser From All Usage", "parserid", "" + new org.json.JSONObject(parser.split("\n")[0]).getInt("parserid"));
    }

    @Test
    public void blacklistEventIsMailedAndSentToSyslogOnlyWhileItsFlagsAreOn() throws Exception {
        ROS ros = CTestServer.get();
        String admin = CTestServer.login("admin@test", "secret");
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            CTestServer.action(admin, "action", "Save Mail Settings", "mailServer", "127.0.0.1", "mailPort", "" + mail.getSmtp().getPort(), "mailFrom", "ros@test", "mailTo", "ops@test");
            CTestServer.action(admin, "action", "Save Local Blacklist", "localblacklist", "203.0.113.70");
            // Both flags are switched together, first on and then off; each pass uses its own
            // source so the wait below looks for that pass's event.
            String[] flags = {"mailEnabledBlackListDst", "syslogEnabledBlackListDst"};
            for (String on : new String[]{"true", "false"}) {
                CTestServer.action(admin, "action", "Save Report Settings", flags[0], on, flags[1], on, "syslogServer", "127.0.0.1:" + syslog.getLocalPort());
                String src = on.equals("true") ? "192.0.2.200" : "192.0.2.201";
                CFlowsOverUDP.send(1, src, "203.0.113.70", 80, 100, 1, 1, 2);
                for (int i = 0; i < 100 && ros.databaseManager.getLongFromDB("select count(*) from events where eventtype=-12 and eventsrc=?", new Object[]{src}, 0) == 0; i++) {
                    Thread.sleep(50);
                }
                // Waits up to 2 s for a second message; only one must exist, so the off pass mails
                // nothing, and its one message is still the one from the on pass.
                mail.waitForIncomingEmail(2000, 2);
                assertEquals(1, mail.getReceivedMessages().length);
                DatagramPacket p = new DatagramPacket(new byte[1000], 1000);
                // A short timeout lets the off pass prove, through SocketTimeoutException, that no
                // syslog line was sent.
                syslog.setSoTimeout(200);
                if (on.equals("true")) {
                    assertTrue(mail.getReceivedMessages()[0].getContent().toString().contains("Blacklisted destination 203.0.113.70"));
                    syslog.receive(p);
                    assertTrue(new String(p.getData(), 0, p.getLength()).endsWith("Blacklisted destination 203.0.113.70"));
                } else {
                    assertThrows(SocketTimeoutException.class, () -> syslog.receive(p));
                }
            }
        } finally {
            CTestServer.action(admin, "action", "Save Local Blacklist", "localblacklist", "");
            CTestServer.action(admin, "action", "Save Mail Settings", "mailServer", "");
            mail.stop();
        }
    }

    /**
     * Sends a single line as a UDP datagram to the forensics syslog server's bound port on
     * loopback.
     */
    static void sendSyslog(String line) throws Exception {
        byte[] b = line.getBytes();
        try (java.net.DatagramSocket s = new java.net.DatagramSocket()) {
            s.send(new java.net.DatagramPacket(b, b.length, java.net.InetAddress.getLoopbackAddress(), ROS.syslogForensicsServer.port));
        }
    }
}
