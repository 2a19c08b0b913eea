/*
 * Drives stress tests through web actions and checks what each finished test leaves: one
 * stresstestresults row, no simulated device left in customerData or the devices table, and no
 * flow table left for it. Runs go on in the background on the runner held in
 * ros.stressTester.runner, which is cleared at the end, so each test polls that field through
 * waitForEnd before it reads the database. Rows are picked by description and by a firstseen at or
 * after the test's start time, because every test in the JVM shares one database.
 */
package ros;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Stress tests started, stopped and recorded through the controller's actions.
 */
public class CStressTest {

    /**
     * Polls every 100 ms until the runner field is null or ms milliseconds pass, then fails if it
     * is still set; it returns the runner seen on entry, which is null when nothing was running.
     */
    static CStressTestRunner waitForEnd(ROS ros, long ms) throws Exception {
        CStressTestRunner r = ros.stressTester.runner;
        for (long end = System.currentTimeMillis() + ms; ros.stressTester.runner != null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertNull(ros.stressTester.runner, "still running");
        return r;
    }

    @Test
    void aShortTestStoresItsResultsAndRemovesItsDevicesAndTables() throws Exception {
        ROS ros = CTestServer.get();
        long start = System.currentTimeMillis();
        CTestServer.action(CTestServer.login("admin@test", "secret"), "action", "Start Stress Test", "devices", "2", "devicesteps", "2", "flows", "1000",
                "flowsteps", "1000", "testduration", "3000", "startingip", "1.0.9.1", "description", "short", "testiterations", "1");
        CDevice d1 = null, d2 = null;
        // Waits up to 100 × 100 ms = 10 s for both simulated devices to appear.
        for (int i = 0; i < 100 && (d1 == null || d2 == null); i++) {
            Thread.sleep(100);
            d1 = ROS.customerData.getDevice("1.0.9.1");
            d2 = ROS.customerData.getDevice("1.0.9.2");
        }
        assertNotNull(d2);
        waitForEnd(ros, 30000);

        Vector<Object[]> rows = ros.databaseManager.getVectorFromDB("select devices,flows,results from stresstestresults where description='short' and firstseen>=?", start);
        assertEquals(1, rows.size());
        // The devices column holds 2, the device count that was asked for.
        assertEquals(2, rows.get(0)[0]);
        JSONObject res = new JSONObject((String) rows.get(0)[2]);
        JSONArray stats = res.getJSONArray("devicesstats");
        assertEquals(2, stats.length());
        long total = 0;
        for (int i = 0; i < 2; i++) {
            long flows = stats.getJSONObject(i).getJSONObject("stats").getLong("total");
            // every data packet carries 32 flows
            assertTrue(flows > 0 && flows % 32 == 0, "" + flows);
            total += flows;
        }
        // The run's total must equal the sum of the per-device totals checked above.
        assertEquals(total, res.getLong("total"));

        assertNull(ROS.customerData.getDevice("1.0.9.1"));
        // The uniquedeviceid values were captured while the devices existed, so the rows can still
        // be counted after the devices are gone.
        assertEquals(0, ros.databaseManager.getLongFromDB("select count(*) from devices where id in (?,?)", new Object[]{d1.uniquedeviceid, d2.uniquedeviceid}, -1));
        // The flow tables are found by name as netflow_0_5_<id>_ followed by anything; each
        // underscore is escaped because _ matches any single character in LIKE.
        assertEquals(0, ros.databaseManager.getLongFromDB("select count(*) from pg_class where relname like ? or relname like ?",
                new Object[]{"netflow\\_0\\_5\\_" + d1.uniquedeviceid + "\\_%", "netflow\\_0\\_5\\_" + d2.uniquedeviceid + "\\_%"}, -1));
    }

    @Test
    void aStopEndsARunAfterTheRunningTest() throws Exception {
        ROS ros = CTestServer.get();
        long start = System.currentTimeMillis();
        // Each entry runs one device with 500 flows for 600000 ms, far longer than the test waits,
        // so only the stop action can end it.
        String entry = "{\"iterations\":1,\"flowsSteps\":500,\"flows\":500,\"devicesSteps\":1,\"devices\":1,\"durationMsec\":600000,\"randomized\":true,\"description\":\"%s\"}";
        String cookie = CTestServer.login("admin@test", "secret");
        CTestServer.action(cookie, "action", "Start Stress Test From JSON", "jsonstresstesters", "[" + String.format(entry, "json1") + "," + String.format(entry, "json2") + "]");
        // The action has already made the runner by the time it replies.
        assertNotNull(ros.stressTester.runner);
        Thread.sleep(3000);
        CTestServer.action(cookie, "action", "Stop Stress Test");
        waitForEnd(ros, 30000);
        Vector<Object[]> rows = ros.databaseManager.getVectorFromDB("select description from stresstestresults where firstseen>=? and description like 'json%' order by description", start);
        // Only json1 has a row: the stop records the test that was running, and json2 is never
        // started.
        assertEquals(1, rows.size());
        assertEquals("json1", rows.get(0)[0]);
        // No startingip is given here, and no device may be left at 1.0.0.1.
        assertNull(ROS.customerData.getDevice("1.0.0.1"));
        // a second start runs; a stop in its first of two tests ends it too
        CTestServer.action(cookie, "action", "Start Stress Test", "devices", "2", "devicesteps", "1", "flows", "500", "flowsteps", "500",
                "testduration", "600000", "description", "plain", "testiterations", "1");
        Thread.sleep(3000);
        CTestServer.action(cookie, "action", "Stop Stress Test");
        waitForEnd(ros, 30000);
        // The stop came during the first of the two device steps, yet exactly one plain row was
        // stored.
        assertEquals(1, ros.databaseManager.getLongFromDB("select count(*) from stresstestresults where description='plain' and firstseen>=?", new Object[]{start}, -1));
    }

    @Test
    void aFailingRunStillCleansUp() throws Exception {
        ROS ros = CTestServer.get();
        // Waits for any run left by an earlier test, so that the runner checked below belongs to
        // this test.
        waitForEnd(ros, 60000);
        String cookie = CTestServer.login("admin@test", "secret");
        // an entry without a description ends the run
        CTestServer.action(cookie, "action", "Start Stress Test From JSON", "jsonstresstesters",
                "[{\"iterations\":1,\"flowsSteps\":500,\"flows\":500,\"devicesSteps\":1,\"devices\":1,\"durationMsec\":1000,\"randomized\":false}]");
        waitForEnd(ros, 5000);
        // results that cannot be stored still leave no test device behind
        String installtime = ros.runningargs.remove("installtime");
        try {
            CTestServer.action(cookie, "action", "Start Stress Test", "devices", "1", "devicesteps", "1", "flows", "500", "flowsteps", "500",
                    "testduration", "3000", "startingip", "1.0.8.1", "description", "unstored", "testiterations", "1");
            for (int i = 0; i < 100 && ROS.customerData.getDevice("1.0.8.1") == null; i++) {
                Thread.sleep(100);
            }
            assertNotNull(ROS.customerData.getDevice("1.0.8.1"));
            waitForEnd(ros, 30000);
        } finally {
            ros.runningargs.put("installtime", installtime);
        }
        assertNull(ROS.customerData.getDevice("1.0.8.1"));
    }

    @Test
    void aMalformedJSONRunLeavesTheError() throws Exception {
        ROS ros = CTestServer.get();
        waitForEnd(ros, 60000);
        // The array is cut off after its first field, so parsing fails inside the action itself:
        // the error text is kept in jsonrunnererror and no runner is made.
        CTestServer.action(CTestServer.login("admin@test", "secret"), "action", "Start Stress Test From JSON", "jsonstresstesters", "[{\"iterations\":1");
        assertFalse(ros.stressTester.jsonrunnererror.isEmpty());
        assertNull(ros.stressTester.runner);
    }
}
