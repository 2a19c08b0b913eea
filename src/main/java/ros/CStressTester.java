package ros;

import org.apache.log4j.Logger;
import org.json.JSONArray;

/**
 * Starts and stops stress tests. A test is a CStressTestRunner running in its own thread that feeds
 * the NetFlow v9 packets below to a receiver of its own; the runner clears runner when it ends.
 */
public class CStressTester {

    private static final Logger log = Logger.getLogger("CStressTester");

    /**
     * Fields of the template, {type, length}. Each record is 44 bytes; the offsets the runner
     * rewrites are: 8 the high byte of INPUT_SNMP, 20-23 IPV4_SRC_ADDR, 24-27 IPV4_DST_ADDR, 28
     * PROTOCOL, 29 SRC_TOS, 30-31 L4_SRC_PORT, 32-33 L4_DST_PORT.
     */
    static final int[][] FIELDS = {{1, 4}, {2, 4}, {10, 2}, {14, 2}, {22, 4}, {21, 4}, {8, 4}, {12, 4}, {4, 1}, {5, 1},
        {7, 2}, {11, 2}, {6, 1}, {15, 4}, {16, 2}, {17, 2}, {61, 1}};
    static final int TEMPLATEID = 256;
    static final int RECORDS = 32;
    static final int RECORDLEN = 44;
    static final long UPTIME = 36000000L;

    public static byte[] templateV9_1B = template();
    public static byte[][] V9_1B = new byte[10][];

    static {
        for (int p = 0; p < V9_1B.length; p++) {
            V9_1B[p] = dataPacket(p);
        }
    }

    public CStressTestRunner runner;
    public boolean keepRunning;
    public JSONArray results = new JSONArray();
    public String jsonrunnererror = "";
    ROS ros;

    /**
     * Also makes ready what the results' details name: the build (ROS.defaultProps) and the running parameter
     * installtime, kept from the first start on.
     */
    public CStressTester(ROS ros) {
        this.ros = ros;
        try (java.io.InputStream in = ROS.class.getResourceAsStream("/build.properties")) {
            if (in != null) {
                ROS.defaultProps.load(in);
            }
        } catch (java.io.IOException e) {
            log.warn("build.properties " + e);
        }
        if (!ros.runningargs.containsKey("installtime")) {
            ros.addRunningParam("installtime", "" + System.currentTimeMillis());
        }
    }

    public void start(int devices, int devicesteps, int flows, int flowsteps, long testduration, String startingIP, String description, int iterations, boolean randomize) {
        run(new CStressTestRunner(ros, this, devices, devicesteps, flows, flowsteps, testduration, startingIP, description, iterations, randomize));
    }

    /**
     * Throws on text that is not a JSON array of entries with the keys the runner reads.
     */
    public void startFromJSON(String json) {
        jsonrunnererror = "";
        run(new CStressTestRunner(ros, this, new JSONArray(json)));
    }

    private synchronized void run(CStressTestRunner r) {
        if (runner != null) {
            log.warn("A stress test is already running");
            return;
        }
        keepRunning = true;
        runner = r;
        new Thread(r, "CStressTestRunner").start();
    }

    public void stop() {
        keepRunning = false;
    }

    private static byte[] header(int length, int count) {
        byte[] b = new byte[length];
        put(b, 0, 9, 2);
        put(b, 2, count, 2);
        put(b, 4, UPTIME, 4);
        put(b, 8, System.currentTimeMillis() / 1000, 4);
        put(b, 12, 1, 4);
        put(b, 16, 0, 4);
        return b;
    }

    private static byte[] template() {
        byte[] b = header(28 + FIELDS.length * 4, 1);
        put(b, 20, 0, 2);
        put(b, 22, 8 + FIELDS.length * 4, 2);
        put(b, 24, TEMPLATEID, 2);
        put(b, 26, FIELDS.length, 2);
        for (int i = 0; i < FIELDS.length; i++) {
            put(b, 28 + i * 4, FIELDS[i][0], 2);
            put(b, 30 + i * 4, FIELDS[i][1], 2);
        }
        return b;
    }

    private static byte[] dataPacket(int p) {
        byte[] b = header(24 + RECORDS * RECORDLEN, RECORDS);
        put(b, 20, TEMPLATEID, 2);
        put(b, 22, 4 + RECORDS * RECORDLEN, 2);
        for (int i = 0; i < RECORDS; i++) {
            int o = 24 + i * RECORDLEN;
            put(b, o, 1000 + i * 10, 4);
            put(b, o + 4, 1 + i % 10, 4);
            put(b, o + 8, 1, 2);
            put(b, o + 10, 2, 2);
            put(b, o + 12, UPTIME - 1000, 4);
            put(b, o + 16, UPTIME, 4);
            put(b, o + 20, (10L << 24) + (p << 16) + (i << 8) + 1, 4);
            put(b, o + 24, (10L << 24) + ((p + 1) << 16) + (i << 8) + 2, 4);
            b[o + 28] = (byte) (i % 2 == 0 ? 6 : 17);
            put(b, o + 30, 1024 + i, 2);
            put(b, o + 32, 80, 2);
        }
        return b;
    }

    private static void put(byte[] b, int pos, long val, int len) {
        for (int i = len - 1; i >= 0; i--) {
            b[pos + i] = (byte) (val & 0xFF);
            val >>= 8;
        }
    }
}
