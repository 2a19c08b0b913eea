/*
 * Drives the shared test server's REST endpoint with flows sent over UDP and checks the replies:
 * forensics reads over time windows, server stats, a CSV trace file, one reply per type in an
 * array of types, and ZeroMQ types whose answers depend on the ZeroMQ settings. Flows are stored
 * asynchronously, so reads poll until enough rows appear or about ten seconds pass. Other tests
 * use the same server, so stats are checked only as lower bounds.
 */
package ros;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * REST reads (ROS.processJSONAPI, ROS.getTraceFileOutput) of flows received over UDP.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class CRestReadsTest {
    static final String LOGIN = "userName=admin@test&userPass=secret";

    /** The flows of device 127.0.0.1 in the window, once storing has caught up with count of them. */
    static JSONArray flows(String window, int count) throws Exception {
        JSONArray data = null;
        // Polls at most 100 times, 100 ms apart (about 10 s). If storing never catches up, the
        // last, shorter array is returned and the caller's length assertion fails.
        for (int i = 0; i < 100 && (data == null || data.length() < count); i++) {
            Thread.sleep(100);
            // The window text is spliced into the request JSON unchanged, so each caller chooses
            // how starttime and endtime are written.
            data = new JSONObject(CTestServer.rest(LOGIN, "{\"type\":\"forensics\",\"device\":\"127.0.0.1\"," + window + "}")).getJSONArray("data");
        }
        return data;
    }

    @Test
    void storedFlowsInTheWindowStatsAndTracefile() throws Exception {
        CTestServer.get();
        long t0 = System.currentTimeMillis();
        CFlowsOverUDP.send(3, "10.51.0.1", "10.51.0.2", 443, 1000, 2, 7, 8);
        // The 1.2 s pause puts mid after every flow of the first batch, so a time window can
        // separate the two batches.
        Thread.sleep(1200);
        long mid = System.currentTimeMillis();
        CFlowsOverUDP.send(2, "10.52.0.1", "10.52.0.2", 443, 1000, 2, 7, 8);
        // the sender dates each flow 2 s back: the first batch starts before mid-2000, the second after it
        JSONArray b = flows("\"starttime\":" + (mid - 2000) + ",\"endtime\":\"" + (System.currentTimeMillis() + 1000) + "\"", 2);
        // Window a gives its times as one-element arrays, while window b gives starttime as a
        // number and endtime as a string, so both request forms are exercised.
        JSONArray a = flows("\"starttime\":[" + (t0 - 2000) + "],\"endtime\":[" + (mid - 2000) + "]", 3);
        assertEquals(3, a.length());
        assertEquals(2, b.length());
        for (int i = 0; i < a.length(); i++) {
            assertEquals("10.51.0.1", a.getJSONObject(i).getString("srcadd"));
            assertEquals(8, a.getJSONObject(i).getInt("outif"));
        }
        assertEquals("10.52.0.1", b.getJSONObject(1).getString("srcadd"));

        JSONObject stats = new JSONObject(CTestServer.rest(LOGIN, "{\"type\":\"stats\"}"));
        assertTrue(stats.getInt("devicesWithFlows") >= 1);
        // Five flows were sent within the latest minute, so the rate is at least 5/60 ≈ 0.083
        // flows per second. Other tests' flows can only raise it.
        assertTrue(stats.getDouble("flowsPSLatestMinute") >= 5 / 60.0);
        assertTrue(stats.getInt("interfaces") >= 2);
        assertTrue(stats.getJSONArray("flowsPSHourly").getJSONObject(0).getDouble("flowsPS") > 0);

        // The request goes URL-encoded in a jsonRequest form field with an empty second argument.
        // Its window holds only the second batch, which gives a header plus two rows.
        String csv = CTestServer.rest(LOGIN + "&jsonRequest=" + java.net.URLEncoder.encode("{\"type\":\"tracefile\",\"device\":\"127.0.0.1\",\"starttime\":"
                + (mid - 2000) + ",\"endtime\":" + (System.currentTimeMillis() + 1000) + "}", "UTF-8"), "");
        String[] lines = csv.trim().split("\n");
        assertEquals(3, lines.length, csv);
        assertTrue(lines[0].startsWith("device,firstseen,"));
        assertTrue(lines[2].startsWith("127.0.0.1,") && lines[2].contains(",10.52.0.1,10.52.0.2,"), csv);
    }

    @Test
    void eachTypeOfAnArrayIsAnsweredAndAnUnknownTypeErrs() throws Exception {
        // Each type in the array gets its own reply line, in array order: the unknown type errs,
        // and eventscript rejects script id -5.
        String[] lines = CTestServer.rest(LOGIN, "{\"type\":[\"nosuch\",\"eventscript\"],\"scriptid\":-5}").trim().split("\n");
        assertEquals(2, lines.length);
        JSONObject unknown = new JSONObject(lines[0]);
        assertEquals("error", unknown.getString("returnCode"));
        assertEquals("unknownType", unknown.getString("errors"));
        assertEquals("NoSuchScriptID", new JSONObject(lines[1]).getString("errors"));
    }

    @Test
    void zeroMQTypesAnswerOnlyWhileZeroMQIsEnabled() throws Exception {
        String cookie = CTestServer.login("admin@test", "secret");
        File dir = Files.createTempDirectory("zmq").toFile();
        String[] on = {"action", "Save ZeroMQ Settings", "ZEROMQEnabled", "on", "ZEROMQ_BROKERS", "127.0.0.1:" + CZeroMQTest.freePort(),
                "ZEROMQExpireMessageFlows", "1", "ZEROMQExpireMessageLocation", dir.getPath()};
        CTestServer.action(cookie, on);
        CFlowsOverUDP.send(1, "10.53.0.1", "10.53.0.2", 443, 1000, 2, 7, 8);
        File[] files = null;
        for (int i = 0; i < 100 && (files == null || files.length == 0); i++) {
            Thread.sleep(100);
            files = dir.listFiles((d, n) -> n.endsWith(".compressed"));
        }
        // filetime is the second underscore-separated piece of the expired file's name.
        String request = "{\"type\":[\"zeromq\",\"zeromqfile\"],\"filetime\":\"" + files[0].getName().split("_")[1]
                + "\",\"datatype\":\"deviceinterfacesummary\",\"device\":\"127.0.0.1\",\"ifindex\":8,\"starttime\":" + System.currentTimeMillis() + "}";
        // The reply is two JSON objects back to back, one per type, so a tokener reads them in
        // turn.
        JSONTokener reply = new JSONTokener(CTestServer.rest(LOGIN, request));
        assertEquals(1, ((JSONObject) reply.nextValue()).getJSONArray("data").length());
        assertEquals(1, ((JSONObject) reply.nextValue()).getJSONArray("data").length());
        // Saving without ZEROMQEnabled turns ZeroMQ off. Both types then answer zeroMQNotRunning
        // until ZeroMQ is switched on again.
        CTestServer.action(cookie, "action", "Save ZeroMQ Settings");
        reply = new JSONTokener(CTestServer.rest(LOGIN, request));
        assertEquals("zeroMQNotRunning", ((JSONObject) reply.nextValue()).getString("errors"));
        assertEquals("zeroMQNotRunning", ((JSONObject) reply.nextValue()).getString("errors"));
        CTestServer.action(cookie, on);
        reply = new JSONTokener(CTestServer.rest(LOGIN, request));
        assertEquals(1, ((JSONObject) reply.nextValue()).getJSONArray("data").length());
        // Switches ZeroMQ off again so later tests on the shared server don't run with it.
        CTestServer.action(cookie, "action", "Save ZeroMQ Settings");
    }
}
