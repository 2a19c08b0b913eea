/*
 * Checks profilers built through the settings actions. Profile objects are created first, then
 * profilers that use them as entry and allowed sets; flows are fed either as NetFlow v9 over UDP
 * with sendV9 or straight into a device with flow. The tests read each profiler's exceptions
 * counter, the profilerexceptions and events tables, ordering, wizard-built profilers, and the
 * removal of objects and applications. BeforeAll deletes every profiler left from earlier runs,
 * and the run prefix keeps object and profiler names unique in a shared database, so only this
 * run's profilers can match the flows.
 */
package ros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ros.servers.CFlowRecord;

/**
 * Profile objects and profilers made through the web settings, judged on flows received over UDP or processed
 * by a device.
 */
public class CProfilingTest {
    static ROS ros;
    static String cookie;
    static int port;
    /**
     * A base-36 nanoTime string added before every name so that repeated runs against the same
     * database do not collide.
     */
    static final String run = Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void start() throws Exception {
        ros = CTestServer.get();
        cookie = CTestServer.login("admin@test", "secret");
        for (CProfiler p : ROS.customerData.profiling.profilers) {
            CTestServer.action(cookie, "action", "Remove Profiler", "profilerid", "" + p.id);
        }
    }

    /**
     * One NetFlow v9 packet from 127.0.0.1 with a template and a flow per (source, destination) pair, to a receiver
     * saved on first use.
     */
    static synchronized void sendV9(String... pairs) throws Exception {
        // Registers its own receiver port, separate from the one in CFlowsOverUDP, the first time
        // it is called.
        if (port == 0) {
            try (DatagramSocket s = new DatagramSocket(0)) {
                port = s.getLocalPort();
            }
            CTestServer.action(CTestServer.login("admin@test", "secret"), "action", "savePortNew", "port", "" + port, "porttype", "Netflow/IPFix/JFlow/Sflow");
        }
        // v9 header: version 9, 2 flowsets, system uptime 1000000 ms, Unix seconds, sequence 1 and
        // source id 9.
        ByteBuffer b = ByteBuffer.allocate(1500).putShort((short) 9).putShort((short) 2).putInt(1000000)
                .putInt((int) (System.currentTimeMillis() / 1000)).putInt(1).putInt(9);
        // Field type and length pairs: source and destination IPv4 (4 each), source and
        // destination port (2 each), protocol (1), bytes and packets (4 each), first and last
        // switched (4 each); 29 bytes per record.
        int[] fields = {8, 4, 12, 4, 7, 2, 11, 2, 4, 1, 1, 4, 2, 4, 22, 4, 21, 4};
        // Template flowset id 0, length 8 + 18 × 2 = 44, template 256 with 9 fields.
        b.putShort((short) 0).putShort((short) (8 + fields.length * 2)).putShort((short) 256).putShort((short) (fields.length / 2));
        for (int f : fields) {
            b.putShort((short) f);
        }
        // Data flowset 256, whose length counts the 4-byte header, 29 bytes per pair and 3 padding
        // bytes; three pairs give 4 + 87 + 3 = 94.
        b.putShort((short) 256).putShort((short) (4 + pairs.length / 2 * 29 + 3));
        for (int i = 0; i < pairs.length; i += 2) {
            b.put(InetAddress.getByName(pairs[i]).getAddress()).put(InetAddress.getByName(pairs[i + 1]).getAddress())
                    .putShort((short) 1234).putShort((short) 80).put((byte) 6).putInt(100).putInt(1).putInt(998000).putInt(999000);
        }
        b.put(new byte[3]);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b.array(), b.position(), InetAddress.getLoopbackAddress(), port));
        }
    }

    /**
     * Polls for at most 200 × 50 ms = 10 s until the count reaches atLeast, and returns the last
     * count read, which can be lower.
     */
    static long waitCount(long atLeast, String sql, Object... params) throws Exception {
        long n = 0;
        for (int i = 0; i < 200 && (n = ros.databaseManager.getLongFromDB(sql, params, 0)) < atLeast; i++) {
            Thread.sleep(50);
        }
        return n;
    }

    /**
     * type is the form field that names the kind of object; the id is looked up by the prefixed
     * name and is -1 if nothing was saved.
     */
    static int object(String name, String type, String value) throws Exception {
        CTestServer.action(cookie, "action", "addProfileObject", "profileObjectName", run + name, "profileObjectDescr", "", type, value);
        return (int) ros.databaseManager.getLongFromDB("select id from profileobjects where name=?", new Object[]{run + name}, -1);
    }

    /**
     * Creates a profiler with alertExit on and returns the in-memory profiler found by the id
     * stored for its name.
     */
    static CProfiler profiler(String name, int entry, int allowed) throws Exception {
        CTestServer.action(cookie, "action", "Add Profiler", "profilername", run + name, "profilerdescription", "", "alertExit", "true",
                "profilerentry", "" + entry, "profilerallowed", "" + allowed);
        return ROS.customerData.getProfiler((int) ros.databaseManager.getLongFromDB("select id from profilers where name=?", new Object[]{run + name}, -1));
    }

    static void flow(String src, String dst, long macsrc, int appid) {
        CDevice d = ros.deviceManager.getDevice(0, CROSUtils.inet_atob("10.250.0.1"), 5, System.currentTimeMillis());
        CFlowRecord r = new CFlowRecord();
        r.now = r.starttime = r.endtime = System.currentTimeMillis();
        r.srcadd = CROSUtils.inet_atob(src);
        r.dstadd = CROSUtils.inet_atob(dst);
        r.macsrc = macsrc;
        r.appid = appid;
        d.process(r);
    }

    @Test
    public void profilerFlagsDisallowedFlowsReceivedOverUDP() throws Exception {
        CProfiler p = profiler("udp", object("src", "profileObjectAddSrc", "192.168.20.0/24"), object("dst", "profileObjectAddDst", "192.168.21.1-192.168.21.9"));
        sendV9("192.168.20.5", "192.168.21.2", "10.30.0.1", "192.168.29.9", "192.168.20.6", "192.168.29.9");

        String sql = "select count(*) from profilerexceptions where profilerid=?";
        assertEquals(1, waitCount(1, sql, p.id));
        assertEquals(1, ros.databaseManager.getLongFromDB(sql + " and srcadd='192.168.20.6'", new Object[]{p.id}, 0));
        assertEquals(1, waitCount(1, "select count(*) from events where eventtype=-13 and eventsrc='192.168.20.6' and data like ?", "%\"profilerid\":" + p.id + "%"));

        CTestServer.action(cookie, "action", "Clear Exceptions", "profilerid", "" + p.id);
        assertEquals(0, ros.databaseManager.getLongFromDB(sql, new Object[]{p.id}, -1));
        // Clearing empties both the table and the in-memory counter.
        assertEquals(0, p.exceptions.get());
    }

    @Test
    public void orderDecidesWhichProfilerWins() throws Exception {
        int entry = object("oe", "profileObjectAddSrc", "10.21.0.1");
        CProfiler allows = profiler("oa", entry, object("oa", "profileObjectAddDst", "10.21.0.2"));
        CProfiler refuses = profiler("ob", entry, object("ob", "profileObjectAddDst", "10.21.0.3"));
        flow("10.21.0.1", "10.21.0.2", 0, 0);
        assertEquals(0, allows.exceptions.get() + refuses.exceptions.get());

        // Moved to the top, refuses now judges the flow first and flags it, and its ordering
        // becomes 0.
        CTestServer.action(cookie, "action", "Raise Profiler Order To Top", "profilerid", "" + refuses.id);
        flow("10.21.0.1", "10.21.0.2", 0, 0);
        assertEquals(1, refuses.exceptions.get());
        assertEquals(0, ros.databaseManager.getLongFromDB("select ordering from profilers where id=?", new Object[]{refuses.id}, -1));

        CTestServer.action(cookie, "action", "Lower Profiler Order To Bottom", "profilerid", "" + refuses.id);
        flow("10.21.0.1", "10.21.0.2", 0, 0);
        // Back at the bottom, the same flow adds nothing, so the count stays 1.
        assertEquals(1, refuses.exceptions.get());

        CTestServer.action(cookie, "action", "addnewobjecttoprofile", "profilerid", "" + refuses.id, "profileObjectName", run + "oc", "profileObjectAddDst", "10.21.0.2");
        CTestServer.action(cookie, "action", "Raise Profiler Order To Top", "profilerid", "" + refuses.id);
        flow("10.21.0.1", "10.21.0.2", 0, 0);
        assertEquals(1, refuses.exceptions.get());
        assertEquals(2, ros.databaseManager.getStringFromDB("select allowed from profilers where id=?", new Object[]{refuses.id}, "").split(",").length);

        CTestServer.action(cookie, "action", "Remove Profiler", "profilerid", "" + refuses.id);
        assertNull(ROS.customerData.getProfiler(refuses.id));
        // A profiler sent without allowed objects is not created, and the removed one is gone from
        // the table too.
        CTestServer.action(cookie, "action", "Add Profiler", "profilername", run + "empty", "profilerentry", "" + entry);
        assertEquals(0, ros.databaseManager.getLongFromDB("select count(*) from profilers where id=? or name=?", new Object[]{refuses.id, run + "empty"}, -1));
    }

    @Test
    public void objectsAndApplicationsKeptInDatabase() throws Exception {
        int object = object("app", "profileObjectAppID", "80");
        CTestServer.action(cookie, "action", "addDefinedApplication", "definedApplicationName", run, "definedApplicationDescr", "web", "definedApplicationFlowObject", "" + object);
        CTestServer.action(cookie, "action", "addStdApplicationName", "stdApplicationProtocol", "6", "stdApplicationPort", "8080", "stdApplicationName", run);
        int defined = (int) ros.databaseManager.getLongFromDB("select id from definedapplications where name=? and flowobject=?", new Object[]{run, object}, -1);
        int std = (int) ros.databaseManager.getLongFromDB("select id from stdapplications where name=? and protocol=6 and port=8080", new Object[]{run}, -1);
        CTestServer.action(cookie, "action", "saveStdApplicationName", "stdApplicationID", "" + std, "stdApplicationName", run + "x");
        assertEquals(run + "x", ros.databaseManager.getStringFromDB("select name from stdapplications where id=?", new Object[]{std}, null));

        CTestServer.action(cookie, "action", "removeDefinedApplication", "definedApplicationID", "" + defined);
        CTestServer.action(cookie, "action", "Remove Std Application", "stdApplicationID", "" + std);
        CTestServer.action(cookie, "action", "removeProfileObject", "profileObjectID", "" + object);
        assertEquals(0, ros.databaseManager.getLongFromDB("select (select count(*) from definedapplications where id=?)+(select count(*) from stdapplications where id=?)"
                + "+(select count(*) from profileobjects where id=?)", new Object[]{defined, std, object}, -1));
        // Removing the object also drops it from the in-memory profiling objects.
        assertNull(ROS.customerData.profiling.objects.get(object));
    }

    @Test
    public void wizardsBuildObjectsAndProfiler() throws Exception {
        // The wizard takes an IP and a MAC as two client entries and allows apps 80 and 443; the
        // profiler it builds is named with the given name followed by an underscore.
        CTestServer.action(cookie, "action", "wizardProfilerHost", "profilerName", run + "host", "profilerDescription", "",
                "clientEntries", "10.22.0.1", "clientEntries", "aa:bb:cc:dd:ee:01", "appidAllowed", "80", "appidAllowed", "443");
        CProfiler host = ROS.customerData.profiling.profilers.stream().filter(p -> p.name.startsWith(run + "host_")).findFirst().get();
        assertEquals(2, host.entry.size());
        flow("10.22.0.1", "10.0.0.1", 0, 443);
        flow("10.22.0.2", "10.0.0.1", 0xaabbccddee01L, 80);
        flow("10.22.0.1", "10.0.0.1", 0, 25);
        flow("10.22.0.2", "10.0.0.1", 0xaabbccddee01L, 25);
        flow("10.22.0.2", "10.0.0.1", 0xaabbccddee02L, 25);
        // The IP and MAC clients on allowed apps pass, each of them on app 25 is flagged, and the
        // unknown MAC is not an entry, so 2 exceptions.
        assertEquals(2, host.exceptions.get());

        CTestServer.action(cookie, "action", "wizardProfilerService", "profilerName", run + "svc", "profilerDescription", "",
                "clientEntries", "10.23.0.1", "appidEntries", "53", "serverAllowed", "10.23.0.53");
        CProfiler svc = ROS.customerData.profiling.profilers.stream().filter(p -> p.name.startsWith(run + "svc_")).findFirst().get();
        flow("10.23.0.1", "10.23.0.53", 0, 53);
        flow("10.23.0.1", "10.23.0.54", 0, 80);
        flow("10.23.0.2", "10.23.0.54", 0, 53);
        assertEquals(0, svc.exceptions.get());
        flow("10.23.0.1", "10.23.0.54", 0, 53);
        // The entry client on app 53 to a server that is not allowed is flagged, and the wizard
        // turns alertExit on.
        assertEquals(1, svc.exceptions.get());
        assertTrue(svc.alertExit);
    }
}
