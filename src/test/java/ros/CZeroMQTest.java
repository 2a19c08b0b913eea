/*
 * Checks ZeroMQ flow storage end to end. A settings action on the shared test server turns storage
 * on with a free port and a temporary folder. Flows sent over UDP are awaited as a .compressed
 * file, decoded with CZMQFileanalyzer, and then fetched back through a CURVE-secured REQ socket
 * using JSON requests. The second test works directly on the running CZeromqEndpoint and a
 * CZMQFileBuffer to check old-data deletion, size eviction and the final write. Each test ends by
 * saving the settings with no fields, which the first test shows makes the endpoint stop
 * answering.
 */
package ros;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Flows received over UDP are stored as compressed FlatBuffers files that a CURVE client fetches from the endpoint
 * that Save ZeroMQ Settings starts.
 */
public class CZeroMQTest {

    /**
     * Binding port 0 lets the system choose a port; the socket is closed before returning, so the
     * number is only free until something else binds it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Decompresses zlib data in one call into a 1,000,000 byte buffer and decodes only the bytes
     * produced as UTF-8; a reply inflating to more than that would be cut short.
     */
    static String inflate(byte[] b) throws Exception {
        Inflater i = new Inflater();
        i.setInput(b);
        byte[] out = new byte[1000000];
        return new String(out, 0, i.inflate(out), StandardCharsets.UTF_8);
    }

    /**
     * A REQ socket must alternate send and receive, so each request waits for its reply; recv
     * returns null once the receive timeout passes with no reply.
     */
    static byte[] ask(ZMQ.Socket s, String request) {
        s.send(request);
        return s.recv();
    }

    @Test
    public void flowsBecomeFilesServedOverCurve() throws Exception {
        String cookie = CTestServer.login("admin@test", "secret");
        File dir = Files.createTempDirectory("zmq").toFile();
        int port = freePort();
        // The broker address carries the free port the endpoint listens on, and the storage
        // location is the temporary folder polled below.
        CTestServer.action(cookie, "action", "Save ZeroMQ Settings", "ZEROMQEnabled", "on", "ZEROMQ_BROKERS", "127.0.0.1:" + port,
                "ZEROMQExpireMessageFlows", "2", "ZEROMQWindowAllowedDuration", "1000", "ZEROMQExpireMessageLocation", dir.getPath());
        // The two records asserted after decoding come from this call, and its addresses, port,
        // byte and packet counts and interfaces 7 and 9 are read back field by field.
        CFlowsOverUDP.send(2, "192.0.2.10", "198.51.100.20", 443, 1234, 3, 7, 9);

        File[] files = null;
        // Polls every 100 ms, up to 100 times (about 10 s), until a file ending in .compressed
        // exists; exactly one is then expected.
        for (int i = 0; i < 100 && (files == null || files.length == 0); i++) {
            Thread.sleep(100);
            files = dir.listFiles((d, n) -> n.endsWith(".compressed"));
        }
        assertEquals(1, files.length);
        byte[] file = Files.readAllBytes(files[0].toPath());
        JSONArray records = new JSONArray();
        CZMQFileanalyzer.decode(records, file);
        assertEquals(2, records.length());
        JSONObject r = records.getJSONObject(0);
        assertEquals("127.0.0.1", r.getString("device"));
        assertEquals("192.0.2.10", r.getString("client"));
        assertEquals("198.51.100.20", r.getString("server"));
        assertEquals(443, r.getInt("port"));
        assertEquals(1234, r.getLong("bytes1to2"));
        assertEquals(3, r.getLong("packets1to2"));
        assertEquals(7, r.getInt("inif"));
        assertEquals(9, r.getInt("outif"));

        // The server's public key is read as text with surrounding whitespace trimmed and passed
        // as UTF-8 bytes; the client uses a fresh key pair each run.
        String serverKey = Files.readString(new File(dir, "curve_public.key").toPath()).trim();
        ZMQ.Curve.KeyPair mine = ZMQ.Curve.generateKeyPair();
        try (ZContext ctx = new ZContext()) {
            ZMQ.Socket s = ctx.createSocket(ZMQ.REQ);
            s.setCurveServerKey(serverKey.getBytes(StandardCharsets.UTF_8));
            s.setCurvePublicKey(mine.publicKey.getBytes(StandardCharsets.UTF_8));
            s.setCurveSecretKey(mine.secretKey.getBytes(StandardCharsets.UTF_8));
            // With a 10 s receive timeout a missing reply fails an assertion instead of blocking
            // the test.
            s.setReceiveTimeOut(10000);
            // JeroMQ 0.6.0 now and then drops a connecting client's socket from its poller, leaving the handshake
            // stalled; a handshake timeout makes the client reconnect and send the request again
            s.setHandshakeIvl(2000);
            s.connect("tcp://127.0.0.1:" + port);
            // The second underscore-separated part of the file name is parsed as a millisecond
            // time stamp, and the loop waits until more than 1000 ms have passed since it: with
            // created 5000 it sleeps until the clock is past 6000.
            long created = Long.parseLong(files[0].getName().split("_")[1]);
            while (System.currentTimeMillis() - 1000 <= created) {
                Thread.sleep(100);
            }
            // lastseen 0 returns the stored file byte for byte, while lastseen equal to the file's
            // own time stamp returns an empty reply.
            assertArrayEquals(file, ask(s, "{\"type\":\"forensics\",\"lastseen\":0}"));
            assertEquals(0, ask(s, "{\"type\":\"forensics\",\"lastseen\":" + created + "}").length);
            // Devices and interfaces replies are compressed JSON; interface 9 is the outif of the
            // flow sent above, checked only in the entry whose ip is 127.0.0.1.
            assertTrue(inflate(ask(s, "{\"type\":\"devices\"}")).contains("\"ip\":\"127.0.0.1\""));
            JSONArray devices = new JSONObject(inflate(ask(s, "{\"type\":\"interfaces\"}"))).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                if (devices.getJSONObject(i).getString("ip").equals("127.0.0.1")) {
                    assertTrue(devices.getJSONObject(i).getJSONArray("interfaces").toString().contains("\"ifindex\":9"));
                }
            }
            // Each of these requests still gets a reply, an empty one, which lets the REQ socket
            // send the next request.
            assertEquals(0, ask(s, "{\"type\":\"unknown\"}").length);
            // a body that is not JSON, or a forensics request without lastseen, gets an empty reply and serving goes on
            assertEquals(0, ask(s, "hello").length);
            assertEquals(0, ask(s, "{\"type\":\"forensics\"}").length);

            // Saving again with only the enabled flag leaves the same file served on the same
            // port.
            CTestServer.action(cookie, "action", "Save ZeroMQ Settings", "ZEROMQEnabled", "on");
            assertArrayEquals(file, ask(s, "{\"type\":\"forensics\",\"lastseen\":0}"));

            // Saving with no fields turns ZeroMQ off; the timeout is cut to 1 s so the unanswered
            // request returns null quickly.
            CTestServer.action(cookie, "action", "Save ZeroMQ Settings");
            s.setReceiveTimeOut(1000);
            assertNull(ask(s, "{\"type\":\"devices\"}"));
        }
    }

    @Test
    public void storageKeepsGoingWhenFilesAreMissing() throws Exception {
        String cookie = CTestServer.login("admin@test", "secret");
        File dir = Files.createTempDirectory("zmq").toFile();
        // Turns storage on with a fresh port and folder so the endpoint used below works on this
        // folder.
        CTestServer.action(cookie, "action", "Save ZeroMQ Settings", "ZEROMQEnabled", "on", "ZEROMQ_BROKERS", "127.0.0.1:" + freePort(),
                "ZEROMQExpireMessageLocation", dir.getPath());
        CZeromqEndpoint ep = CCustomerData.ros.zeromqEndpoint;
        // a storage folder that does not exist yet has no old .tmp files to delete
        CCustomerData.ros.ZEROMQExpireMessageLocation = new File(dir, "missing").getPath();
        // deleteOldData is private, so it is called through reflection while the location points
        // at a folder that was never created; the call only has to return without an exception,
        // and the real folder is then put back.
        Method deleteOldData = CZeromqEndpoint.class.getDeclaredMethod("deleteOldData");
        deleteOldData.setAccessible(true);
        deleteOldData.invoke(ep);
        CCustomerData.ros.ZEROMQExpireMessageLocation = dir.getPath();

        // a stored file removed by hand still leaves the size total when the cap evicts it
        ep.availablefiles.add(0, new CZMQStorageBuffer(1, 1, 1L << 50, 0));
        // The entry's 2^50 bytes (about 1.1e15) push the total far above any cap; the loop waits
        // up to 5 s for eviction to bring the total back below 2^50, which needs the size of the
        // entry with no file behind it to be subtracted.
        ep.totalStoredSize += 1L << 50;
        for (int i = 0; i < 50 && ep.totalStoredSize >= 1L << 50; i++) {
            Thread.sleep(100);
        }
        assertTrue(ep.totalStoredSize < 1L << 50);

        // records still queued when the buffer is told to stop are written
        CZMQFileBuffer buffer = new CZMQFileBuffer(ep, 1000);
        buffer.addLimited(new byte[][]{{1, 2, 3}}, System.currentTimeMillis());
        // keepRunning is cleared before run is called on this thread, so run has to write the
        // queued record and return rather than loop.
        buffer.keepRunning = false;
        buffer.run();
        File[] files = null;
        for (int i = 0; i < 50 && (files == null || files.length == 0); i++) {
            Thread.sleep(100);
            files = dir.listFiles((d, n) -> n.startsWith("zeromq_1000_"));
        }
        assertEquals(1, files.length);
        // Turns ZeroMQ off again so the endpoint does not stay up for later tests.
        CTestServer.action(cookie, "action", "Save ZeroMQ Settings");
    }
}
