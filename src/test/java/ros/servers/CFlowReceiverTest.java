/*
 * Exercises the UDP flow receiver on the shared test server. A free port is saved as a receiver
 * once, and each test builds a NetFlow v2, v9 or IPFIX packet byte by byte in a ByteBuffer, sends
 * it to the loopback address and then polls for the result. Stored flows are read from the tables
 * named netflow_0_5_ plus the unique id of device 127.0.0.1. Other checks read the events table,
 * the device's maps, processor counters and CStatsGatherer output. Source addresses start with the
 * random NET prefix, so rows from earlier runs do not match.
 */
package ros.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ros.CDevice;
import ros.CStatsGatherer;
import ros.CTestServer;
import ros.ROS;

/**
 * Packets built here go over UDP to a receiver saved through savePortNew; the decoded flows are read back from the
 * device's flow tables.
 */
public class CFlowReceiverTest {
    static ROS ros;
    static String cookie;
    static int port;
    static DatagramSocket exporter;
    // source addresses new to the database on each run
    static final String NET = "10." + (1 + new java.util.Random().nextInt(250)) + "." + new java.util.Random().nextInt(256) + ".";

    @BeforeAll
    static void receiver() throws Exception {
        ros = CTestServer.get();
        cookie = CTestServer.login("admin@test", "secret");
        // The port is found by binding 0 and closing the socket, then handed to savePortNew so the
        // receiver binds it.
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        CTestServer.action(cookie, "action", "savePortNew", "port", "" + port, "porttype", "Netflow/IPFix/JFlow/Sflow");
        // One exporter socket is shared by the tests, so their packets come from the same source
        // port unless a test opens its own socket.
        exporter = new DatagramSocket();
    }

    static void send(DatagramSocket s, ByteBuffer b) throws Exception {
        // Sends only the bytes written so far: the backing array from 0 up to the buffer's
        // position.
        s.send(new DatagramPacket(b.array(), b.position(), InetAddress.getLoopbackAddress(), port));
    }

    static ByteBuffer ip(ByteBuffer b, String a) throws Exception {
        // Writes the 4 bytes of an IPv4 address and returns the buffer for chaining.
        return b.put(InetAddress.getByName(a).getAddress());
    }

    static ByteBuffer text(ByteBuffer b, String s, int len) {
        // Writes the string's bytes in the platform charset, cut or zero-padded to exactly len
        // bytes for fixed-width fields: Gi0/1 in 16 bytes is 5 bytes of text and 11 zeros.
        return b.put(Arrays.copyOf(s.getBytes(), len));
    }

    /**
     * srcport, dstport, bytes, packets, username, domain, fwevent, fwextcode, dstadd of the stored flow from srcadd.
     */
    static Object[] flow(String srcadd, long waitMs) throws Exception {
        // Polls every 100 ms until waitMs passes; the sleep is in the loop's update, so continue
        // still waits while the device does not exist yet. The first row found in any of the
        // device's flow tables is returned, and null when time runs out.
        for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end; Thread.sleep(100)) {
            CDevice d = ROS.customerData.getDevice("127.0.0.1");
            if (d == null) {
                continue;
            }
            // In LIKE, \_ matches a literal underscore, so only tables named netflow_0_5_, then
            // the device id, then an underscore, match, not names where _ stands for any
            // character.
            for (Object[] t : ros.databaseManager.getVectorFromDB("select table_name from information_schema.tables where table_name like ?",
                    "netflow\\_0\\_5\\_" + d.uniquedeviceid + "\\_%")) {
                // host() gives the destination as plain address text without a mask.
                for (Object[] r : ros.databaseManager.getVectorFromDB("select srcport,dstport,bytes,packets,username,domain,fwevent,fwextcode,host(dstadd) from "
                        + t[0] + " where srcadd=?::inet", srcadd)) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Writes the 20-byte v9 header: version 9, flowset count, system uptime of 1,000,000 ms,
     * current Unix seconds, sequence 1 and the source id, in a 1500-byte buffer.
     */
    static ByteBuffer v9Header(int flowsets, long sourceId) {
        return ByteBuffer.allocate(1500).putShort((short) 9).putShort((short) flowsets).putInt(1000000)
                .putInt((int) (System.currentTimeMillis() / 1000)).putInt(1).putInt((int) sourceId);
    }

    @Test
    public void v9FlowAndNbarName() throws Exception {
        // Four flowsets follow: the data template, the options template, the options record and
        // one data record.
        ByteBuffer b = v9Header(4, 1);
        // Pairs of field type and length for 12 fields; the record is 37 bytes, padded with 3 zero
        // bytes to 40.
        int[] fields = {8, 4, 12, 4, 7, 2, 11, 2, 4, 1, 1, 4, 2, 4, 22, 4, 21, 4, 10, 2, 14, 2, 95, 4};
        // Flowset id 0 marks a template flowset; its length is 8 plus 2 bytes per number, 8 + 24 ×
        // 2 = 56, for template 256 with 12 fields.
        b.putShort((short) 0).putShort((short) (8 + fields.length * 2)).putShort((short) 256).putShort((short) (fields.length / 2));
        for (int f : fields) {
            b.putShort((short) f);
        }
        // options template 257: scope system (4 bytes), options application id (95) and name (96)
        b.putShort((short) 1).putShort((short) 24).putShort((short) 257).putShort((short) 4).putShort((short) 8)
                .putShort((short) 1).putShort((short) 4).putShort((short) 95).putShort((short) 4).putShort((short) 96).putShort((short) 24).putShort((short) 0);
        // Options data for 257 is 36 bytes: 4 of flowset header, 4 of scope, the 4-byte
        // application id and the 24-byte name; 0x0D000050 is 218,103,888 in decimal.
        b.putShort((short) 257).putShort((short) 36).putInt(0).putInt(0x0D000050);
        text(b, "http-test", 24);
        // Data flowset 256 of 44 bytes: 4 bytes of header plus the padded 40-byte record.
        b.putShort((short) 256).putShort((short) 44);
        // Values follow the template order: ports 1234 and 80, protocol 6, 5000 bytes, 7 packets,
        // first and last switched at 998,000 and 999,000 ms of uptime, interfaces 3 and 4, the
        // same application id, then the padding.
        ip(ip(b, NET + 1), "10.9.0.2").putShort((short) 1234).putShort((short) 80).put((byte) 6).putInt(5000).putInt(7)
                .putInt(998000).putInt(999000).putShort((short) 3).putShort((short) 4).putInt(0x0D000050).put(new byte[3]);
        send(exporter, b);

        Object[] r = flow(NET + 1, 10000);
        assertNotNull(r);
        // The row has empty username and domain and carries the application id, 218103888, in
        // fwevent.
        assertEquals("[1234, 80, 5000, 7, , , 218103888, 0, 10.9.0.2]", Arrays.toString(r));
        // The name from the options record is kept on the device under the application id as a
        // long.
        assertEquals("http-test", ROS.customerData.getDevice("127.0.0.1").nbarappids.get(0x0D000050L));
        // the flow's interfaces are saved, so a restart reads them back
        assertEquals("3,4", ros.databaseManager.getStringFromDB("select string_agg(ifindex::text,',' order by ifindex) from interfaces where deviceid=? and ifindex in (3,4)",
                new Object[]{ROS.customerData.getDevice("127.0.0.1").uniquedeviceid}, null));
    }

    @Test
    public void v9DataBeforeTemplateIsIgnored() throws Exception {
        CTestServer.get();
        // Sums the ignored counters of the receiver's v9 processors before sending.
        long before = ignored();
        try (DatagramSocket other = new DatagramSocket()) {
            // Source id 77 from a second socket, with no template sent: a data flowset of id 300,
            // 12 bytes long, holding 8 bytes of values.
            ByteBuffer b = v9Header(1, 77).putShort((short) 300).putShort((short) 12).putInt(1).putInt(2);
            send(other, b);
        }
        // The loop body is empty: the update sleeps 50 ms until the ignored count changes or 5 s
        // pass, and exactly one more ignored flowset is then expected.
        for (long end = System.currentTimeMillis() + 5000; ignored() == before && System.currentTimeMillis() < end; Thread.sleep(50)) {
        }
        assertEquals(before + 1, ignored());
    }

    /**
     * saveNetflowEventAction store=true makes a v9 TCA event record a row in events; store=false writes nothing more.
     */
    @Test
    public void v9TcaEventStoredOnlyWhenSwitchedOn() throws Exception {
        // Turns storing on for the Netflow TCA event type without running a script.
        CTestServer.action(cookie, "action", "saveNetflowEventAction", "eventType", "Netflow TCA", "store", "true", "script", "false");
        send(exporter, tca(NET + 6));
        Object[] r = null;
        // Polls the events table for rows with this target for up to 10 s, keeping the last row
        // read.
        for (long end = System.currentTimeMillis() + 10000; r == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (Object[] e : ros.databaseManager.getVectorFromDB("select eventtype,eventsrc,message,data::json->>'FIELD_37021',data::json->>'IF_DESC' from events where target=?", NET + 6)) {
                r = e;
            }
        }
        assertEquals("[-301, " + NET + 5 + ", Netflow TCA 127.0.0.1 BR:10.0.0.9, 77, Gi0/1]", Arrays.toString(r));

        CTestServer.action(cookie, "action", "saveNetflowEventAction", "eventType", "Netflow TCA", "store", "false", "script", "false");
        send(exporter, tca(NET + 7));
        // With storing off, a one-second wait followed by no row for the new target shows nothing
        // was written in that time.
        Thread.sleep(1000);
        assertEquals(0, ros.databaseManager.getLongFromDB("select count(*) from events where target=?", new Object[]{NET + 7}, -1));
    }

    /** Template 260 with the TCA fields (ids and lengths) and one record for it, DESTINATION_SITE_ID target. */
    static ByteBuffer tca(String target) throws Exception {
        // Thirteen field type and length pairs totalling 61 bytes; with 3 bytes of padding the
        // record is 64, so its data flowset is 68 bytes.
        int[] fields = {37021, 4, 37081, 4, 37098, 4, 37099, 4, 37100, 4, 37103, 4, 39000, 4, 14, 4, 66, 4, 83, 16, 195, 1, 235, 4, 359, 4};
        // Template flowset length 8 + 26 × 2 = 60 for template 260 with 13 fields, behind a header
        // of two flowsets from source id 9.
        ByteBuffer b = v9Header(2, 9).putShort((short) 0).putShort((short) (8 + fields.length * 2)).putShort((short) 260).putShort((short) (fields.length / 2));
        for (int f : fields) {
            b.putShort((short) f);
        }
        b.putShort((short) 260).putShort((short) 68).putInt(77).putInt(1).putInt(2);
        ip(ip(b, NET + 5), target).putInt(3);
        ip(b, "10.0.0.9").putInt(4).putInt(5);
        return text(b, "Gi0/1", 16).put((byte) 46).putInt(0).putInt(6).put(new byte[3]);
    }

    static long ignored() {
        long n = 0;
        // Adds up getIgnored over every v9 processor of the receiver saved on this port.
        for (CNetflow p : ros.servers.get("" + port).getProcessorssv9()) {
            n += p.getIgnored();
        }
        return n;
    }

    @Test
    public void ipfixFlowWithEnterpriseFieldAndUser() throws Exception {
        long now = System.currentTimeMillis();
        // IPFIX message header: version 10, a length of 0 filled in once the message is complete,
        // export time in seconds, sequence 1 and observation domain 5.
        ByteBuffer b = ByteBuffer.allocate(1500).putShort((short) 10).putShort((short) 0).putInt((int) (now / 1000)).putInt(1).putInt(5);
        // Template set (id 2) of 56 bytes for template 300 with 11 fields: 8 bytes of set and
        // template header, 9 plain fields of 4 bytes each, the enterprise field's 8 and field
        // 371's 4.
        b.putShort((short) 2).putShort((short) 56).putShort((short) 300).putShort((short) 11);
        for (int f : new int[]{8, 4, 12, 4, 7, 2, 11, 2, 4, 1, 1, 8, 2, 8, 152, 8, 153, 8}) {
            b.putShort((short) f);
        }
        // The top bit of the field id marks an enterprise field, here 1000 of enterprise number
        // 12345, 4 bytes long; 371 follows with 16 bytes.
        b.putShort((short) (0x8000 | 1000)).putShort((short) 4).putInt(12345).putShort((short) 371).putShort((short) 16);
        // Data set of 69 bytes: 4 of header and a 65-byte record whose 8-byte times are now − 2000
        // and now − 1000 ms.
        b.putShort((short) 300).putShort((short) 69);
        ip(ip(b, NET + 2), "10.10.0.2").putShort((short) 5555).putShort((short) 443).put((byte) 6).putLong(123456).putLong(99)
                .putLong(now - 2000).putLong(now - 1000).putInt(42);
        // The text CORP\Alice comes back as username alice and domain corp.
        text(b, "CORP\\Alice", 16);
        // The total written so far is put at offset 2, the IPFIX length field.
        b.putShort(2, (short) b.position());
        send(exporter, b);

        Object[] r = flow(NET + 2, 10000);
        assertNotNull(r);
        // The enterprise field's value, 42, is not among the columns read.
        assertEquals("[5555, 443, 123456, 99, alice, corp, 0, 0, 10.10.0.2]", Arrays.toString(r));
    }

    /**
     * An options template (set 3) is not taken as a flow template, a data set of length 0 is stepped over, and a
     * two-minute flow is stored as one flow of 60 s with all its bytes.
     */
    @Test
    public void ipfixOptionsTemplateEmptySetAndTwoMinuteFlow() throws Exception {
        long now = System.currentTimeMillis();
        // Observation domain 14; an options template set (id 3) of 22 bytes defines template 401
        // with 3 fields, 1 of them scope, namely 149, 34 and 35 of 4, 4 and 1 bytes.
        ByteBuffer b = ByteBuffer.allocate(1500).putShort((short) 10).putShort((short) 0).putInt((int) (now / 1000)).putInt(1).putInt(14);
        b.putShort((short) 3).putShort((short) 22).putShort((short) 401).putShort((short) 3).putShort((short) 1)
                .putShort((short) 149).putShort((short) 4).putShort((short) 34).putShort((short) 4).putShort((short) 35).putShort((short) 1);
        // Template 402 in a 40-byte set with 8 fields: addresses and ports as before, then 8-byte
        // bytes, packets, start and end times.
        b.putShort((short) 2).putShort((short) 40).putShort((short) 402).putShort((short) 8);
        for (int f : new int[]{8, 4, 12, 4, 7, 2, 11, 2, 1, 8, 2, 8, 152, 8, 153, 8}) {
            b.putShort((short) f);
        }
        // A data set for 402 whose length is 0 ends the first message.
        send(exporter, b.putShort((short) 402).putShort((short) 0));
        // Second message, sequence 2: one 48-byte set with ports 1008 and 80, 12000 bytes, 12
        // packets, a start 125 s ago and an end 5 s ago, a span of 120 s.
        b = ByteBuffer.allocate(1500).putShort((short) 10).putShort((short) 0).putInt((int) (now / 1000)).putInt(2).putInt(14);
        ip(ip(b.putShort((short) 402).putShort((short) 48), NET + 8), "10.12.0.2").putShort((short) 1008).putShort((short) 80)
                .putLong(12000).putLong(12).putLong(now - 125000).putLong(now - 5000);
        send(exporter, b);

        Object[] r = flow(NET + 8, 10000);
        assertNotNull(r);
        assertEquals("[1008, 80, 12000, 12, , , 0, 0, 10.12.0.2]", Arrays.toString(r));
        // No decoder on the device has template id 401, so the options template was not kept among
        // the flow decoders.
        assertFalse(ROS.customerData.getDevice("127.0.0.1").v10decoders.values().stream().anyMatch(t -> t.templateid == 401));
    }

    /** An nvzFlow record of three minutes with reverse bytes: each minute one flow each way, from the record's start. */
    @Test
    public void nvzFlowOverThreeMinutes() throws Exception {
        // end is the current Unix second minus one, used as export time and as the record's end.
        long end = System.currentTimeMillis() / 1000 - 1;
        ByteBuffer b = ByteBuffer.allocate(1500).putShort((short) 10).putShort((short) 0).putInt((int) end).putInt(1).putInt(22);
        // Template 403 with 8 fields: addresses, ports, start and end seconds (150 and 151), and
        // two 8-byte enterprise fields, 12346 and 12347 of enterprise 9, carrying 3000 and 9000.
        b.putShort((short) 2).putShort((short) 48).putShort((short) 403).putShort((short) 8);
        for (int f : new int[]{8, 4, 12, 4, 7, 2, 11, 2, 150, 4, 151, 4}) {
            b.putShort((short) f);
        }
        b.putShort((short) (0x8000 | 12346)).putShort((short) 8).putInt(9).putShort((short) (0x8000 | 12347)).putShort((short) 8).putInt(9);
        // Data set of 40 bytes: 4 of header and a 36-byte record starting 180 s before end.
        ip(ip(b.putShort((short) 403).putShort((short) 40), NET + 9), "10.13.0.2").putShort((short) 1009).putShort((short) 443)
                .putInt((int) end - 180).putInt((int) end).putLong(3000).putLong(9000);
        send(exporter, b);

        java.util.List<String> want = new java.util.ArrayList<>(), got = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            want.add(NET + "9 1000 " + ((end - 180 + 60 * i) * 1000));
            want.add("10.13.0.2 3000 " + ((end - 180 + 60 * i) * 1000));
        }
        // Each pass rebuilds the list from scratch until six rows exist or 10 s pass; with no
        // device yet the id in the pattern is empty.
        for (long stop = System.currentTimeMillis() + 10000; got.size() < 6 && System.currentTimeMillis() < stop; Thread.sleep(100)) {
            got.clear();
            CDevice d = ROS.customerData.getDevice("127.0.0.1");
            for (Object[] t : ros.databaseManager.getVectorFromDB("select table_name from information_schema.tables where table_name like ?",
                    "netflow\\_0\\_5\\_" + (d == null ? "" : d.uniquedeviceid) + "\\_%")) {
                // Matching on either address also collects the flows in the reverse direction.
                for (Object[] r : ros.databaseManager.getVectorFromDB("select host(srcadd)||' '||bytes||' '||firstseen from " + t[0] + " where ?::inet in (srcadd,dstadd)", NET + 9)) {
                    got.add((String) r[0]);
                }
            }
        }
        // Both lists are sorted, so the order the rows come back in does not matter.
        want.sort(null);
        got.sort(null);
        assertEquals(want, got);
    }

    /** A v9 flowset of 101 records does not cut off the packet's next flowset. */
    @Test
    public void v9FlowsetAfterOneOfManyRecords() throws Exception {
        // Three flowsets from source id 33: template 258 with fields 8 and 1, 4 bytes each, so
        // each record is 8 bytes.
        ByteBuffer b = v9Header(3, 33).putShort((short) 0).putShort((short) 16).putShort((short) 258).putShort((short) 2)
                .putShort((short) 8).putShort((short) 4).putShort((short) 1).putShort((short) 4);
        // The first data flowset is 4 + 101 × 8 + 8 = 820 bytes: 101 records from NET + 11 and 8
        // zero bytes of padding at its end.
        b.putShort((short) 258).putShort((short) (4 + 101 * 8 + 8));
        for (int i = 0; i < 101; i++) {
            ip(b, NET + 11).putInt(1);
        }
        // After the padding comes a second 20-byte flowset for 258 holding one NET + 12 record and
        // 8 zero bytes; that flow being stored is what the test waits for.
        ip(b.put(new byte[8]).putShort((short) 258).putShort((short) 20), NET + 12).putInt(1).put(new byte[8]);
        send(exporter, b);
        assertNotNull(flow(NET + 12, 10000));
    }

    /**
     * Also Stop Port and Start Port: a packet sent while the port is stopped is lost, one sent after Start Port is stored.
     */
    @Test
    public void winflowV2FlowWithUserAndProcess() throws Exception {
        // Stop Port, a packet from NET + 4, Start Port, then a packet from NET + 3, all on the
        // same saved port.
        CTestServer.action(cookie, "action", "Stop Port", "port", "" + port, "porttype", "Netflow/IPFix/JFlow/Sflow");
        send(exporter, v2(NET + 4));
        CTestServer.action(cookie, "action", "Start Port", "port", "" + port, "porttype", "Netflow/IPFix/JFlow/Sflow");
        send(exporter, v2(NET + 3));

        Object[] r = flow(NET + 3, 10000);
        assertNotNull(r);
        // fwExitCodes gives the number stored for the process name ssh.exe, which appears in the
        // fwextcode column.
        int process = ROS.customerData.fwExitCodes.get("ssh.exe");
        // The domain keeps its case as CORP here, and fwevent is 0.
        assertEquals("[4444, 22, 777, 5, bob, CORP, 0, " + process + ", 10.11.0.2]", Arrays.toString(r));
        // NET + 4 is looked for only briefly, because NET + 3, sent after it, is already stored.
        assertNull(flow(NET + 4, 300));
    }

    /** A receiver saved as stopped is made at start but not started; stats then log no exception. */
    @Test
    public void statsWithAStoppedReceiver() throws Exception {
        // Collects everything logged by the CStatsGatherer logger in a StringWriter while stats
        // are gathered.
        StringWriter w = new StringWriter();
        WriterAppender a = new WriterAppender(new SimpleLayout(), w);
        Logger.getLogger("CStatsGatherer").addAppender(a);
        // A receiver named stopped is put into the server map without being started, and removed
        // after the stats call.
        ros.servers.put("stopped", new CServiceNetflow(ros, "stopped", "Netflow/IPFix/JFlow/Sflow", "{}", 0));
        CStatsGatherer.get(ros, System.currentTimeMillis());
        ros.servers.remove("stopped");
        Logger.getLogger("CStatsGatherer").removeAppender(a);
        assertFalse(w.toString().contains("Exception"), w.toString());
    }

    /** 127.0.0.1 goes to the last of the two v9 processors; a packet it drops counts in recDrops. */
    @Test
    public void dropOnTheLastProcessorCountsInStats() throws Exception {
        CServerBase sb = ros.servers.get("" + port);
        CNetflow last = sb.getProcessorssv9()[sb.getModder() - 1];
        long before = CStatsGatherer.get(ros, System.currentTimeMillis()).getLong("recDrops");
        long dropped = last.getDroppedReceiver();
        int limit = last.allowedReceivedPackets;
        // With an allowance of 0 the next packet, a bare header with no flowsets, is dropped; the
        // old limit is restored in finally even if the wait fails.
        last.allowedReceivedPackets = 0;
        try {
            send(exporter, v9Header(0, 1));
            for (long end = System.currentTimeMillis() + 5000; last.getDroppedReceiver() == dropped && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
        } finally {
            last.allowedReceivedPackets = limit;
        }
        // recDrops must grow by exactly one between the two stats calls.
        assertEquals(before + 1, CStatsGatherer.get(ros, System.currentTimeMillis()).getLong("recDrops"));
    }

    /**
     * Builds a version 2 packet with one record: addresses, times of now − 2000 and now − 1000 ms,
     * ports 4444 and 22, the 2-byte values 2 and 3, protocol 6, two single bytes, 777 bytes and 5
     * packets, then domain, user and process texts, each after a one-byte length equal to its size
     * (4 CORP, 3 bob, 7 ssh.exe).
     */
    static ByteBuffer v2(String src) throws Exception {
        long now = System.currentTimeMillis();
        ByteBuffer b = ByteBuffer.allocate(200).putShort((short) 2).putShort((short) 1);
        ip(ip(b, src), "10.11.0.2").putLong(now - 2000).putLong(now - 1000).putShort((short) 4444).putShort((short) 22)
                .putShort((short) 2).putShort((short) 3).put((byte) 6).put((byte) 0).put((byte) 0x18).putInt(777).putInt(5).putShort((short) 0);
        return text(text(text(b.put((byte) 4), "CORP", 4).put((byte) 3), "bob", 3).put((byte) 7), "ssh.exe", 7);
    }
}
