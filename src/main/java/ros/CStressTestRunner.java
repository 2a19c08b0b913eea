/*
 * Stress-tests an in-process netflow service by feeding it prebuilt NetFlow v9 packets for a grid
 * of device counts and flow rates, then recording measurements and cleaning up. The grid comes
 * either from the scalar constructor arguments or from a JSON array of test specs. Both
 * constructors precompute teststotal and totalduration. run() walks the nested loops (iterations,
 * then flow steps, then device steps) and calls doTests for each cell, which builds the device
 * list, pumps packets until the test's end time, then calls addResults and tearDown.
 * tester.keepRunning and ROS.keepRunning let a run stop early.
 */
package ros;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.servers.CServiceNetflow;

/**
 * Runnable whose public fields and getters expose the progress of the test in flight (current
 * device count, flow rate, iteration, start and end times) while run() executes.
 */
public class CStressTestRunner implements Runnable {

    private static Logger log = Logger.getLogger("CStressTestRunner");
    ROS ros;
    public long packets = 0;
    long endTime;
    /**
     * Device count and flow rate of the test in progress; run's loops advance them and addResults
     * reports them.
     */
    public int currentDeviceRun = 0;
    public int currentFlowRun = 0;
    /**
     * Upper bound and step size for device counts: counts tested are devicesteps, 2*devicesteps
     * and so on up to devices, e.g. devices 10 with devicesteps 5 tests 5 and 10.
     */
    public int devices;
    public int devicesteps;


    /**
     * Same stepping for flow rates: flowsteps, 2*flowsteps, ... up to flows.
     */
    public int flows;
    public int flowsteps;

    /**
     * Milliseconds each test runs, measured from startTime in doTests; the 5-second teardown pause
     * comes on top of it.
     */
    public long durationpertest;

    public int getFlowsteps() {
        return flowsteps;
    }

    public long getDurationpertest() {
        return durationpertest;
    }

    /**
     * doTests gives the simulated devices consecutive integer addresses starting at the numeric
     * value of this address.
     */
    public String startingIP = "1.0.0.1";
    CStressTester tester;
    public String description;

    public int iterations;

    public int getIterations() {
        return iterations;
    }

    public String getDescription() {
        return description;
    }
    /**
     * When true, doTests rewrites several bytes of every record in the packet buffer on each loop
     * pass.
     */
    public boolean randomize = false;

    public boolean getRandomize() {
        return randomize;
    }
    /**
     * When non-null, run takes its test grid from these objects instead of the scalar fields; each
     * object must hold iterations, flows, flowsSteps, devices, devicesSteps, durationMsec,
     * description and randomized.
     */
    JSONArray jsonrunner = null;
    /**
     * Sum of durationpertest over all planned tests; it excludes the teardown pauses.
     */
    public long totalduration = 0;

    public long getTotalduration() {
        return totalduration;
    }

    /**
     * Counts tests by stepping through the same loops run() will use. Example: iterations 2, flows
     * 100 with flowsSteps 50, devices 10 with devicesSteps 5 gives 2*2*2 = 8 tests and
     * totalduration 8*durationMsec. Scalar fields such as devices stay unset until run copies each
     * spec into them.
     */
    public CStressTestRunner(ROS ros, CStressTester tester, JSONArray jsonrunner) {
        this.jsonrunner = jsonrunner;
        this.tester = tester;
        this.ros = ros;
        teststotal = 0;

        for (int i = 0; i < jsonrunner.length(); i++) {
            JSONObject jso = jsonrunner.getJSONObject(i);
            // currentIteration is borrowed as the loop counter here; run resets it before testing.
            currentIteration = 1;
            while (currentIteration <= jso.getInt("iterations")) {
                currentFlowRun = jso.getInt("flowsSteps");
                while (currentFlowRun <= jso.getInt("flows")) {
                    currentDeviceRun = jso.getInt("devicesSteps");
                    while (currentDeviceRun <= jso.getInt("devices")) {
                        teststotal++;
                        totalduration += jso.getLong("durationMsec");
                        currentDeviceRun += jso.getInt("devicesSteps");
                    }
                    currentFlowRun += jso.getInt("flowsSteps");
                }
                currentIteration++;
            }

        }
        log.warn("Starting " + this.jsonrunner);
    }
    int teststotal = 0;

    public int getTeststotal() {
        return teststotal;
    }

    /**
     * Scalar constructor. Because it uses integer division, teststotal matches the loop count in
     * run; flows 100 with flowsteps 30 gives 3 rates (30, 60, 90), devices 10 with devicesteps 4
     * gives 2 counts, so 1 iteration yields 6 tests. A zero step throws ArithmeticException here.
     */
    public CStressTestRunner(ROS ros, CStressTester tester, int devices, int devicesteps, int flows, int flowsteps,
            long durationpertest, String startingIP, String description, int iterations, boolean randomize) {
        this.iterations = iterations;
        this.description = description;
        this.tester = tester;
        this.ros = ros;
        this.startingIP = startingIP;
        this.devices = devices;
        this.devicesteps = devicesteps;

        this.flows = flows;
        this.flowsteps = flowsteps;
        this.durationpertest = durationpertest;
        this.randomize = randomize;
        currentDeviceRun = devicesteps;
        currentFlowRun = flowsteps;
        teststotal = (flows / flowsteps) * (devices / devicesteps) * iterations;
        // int times long, so the product is computed as a long.
        totalduration = teststotal * durationpertest;

    }
    /**
     * Throttle values set in doTests' rate limiter; kept as fields so their last values persist
     * between calls.
     */
    float div;
    float sleeper;
    /**
     * Fixed when the runner is built; tearDown deletes only rows with firstseen after it, and
     * addResults stores it and the elapsed time since it.
     */
    final long thisStart = System.currentTimeMillis();
    public int currentIteration = 1;

    public int getCurrentIteration() {
        return currentIteration;
    }

    /**
     * Writes the low 16 bits of val into two bytes; e.g. 1030 (0x0406) becomes 0x04 at pos and
     * 0x06 at pos+1, and bits above 16 are dropped.
     */
    public void setShort(int val, byte[] buffer, int pos) {
        buffer[pos] = (byte) ((val >> 8) & 0xFF); // big endian, store most significant byte first
        buffer[pos + 1] = (byte) (val & 0xFF); // then the least significant byte
    }
     /**
      * Created anew by each run; doTests pushes packets straight into it through processPacket
      * rather than over the network.
      */
     public CServiceNetflow thisNetflowServer;
    @Override
    public void run() {
        startup();
        thisNetflowServer = new CServiceNetflow(ros, "60035", "Netflow/IPFix/JFlow/Sflow", "{}", 0);
        thisNetflowServer.start();


        try {
        if (jsonrunner == null) {
            currentIteration = 1;
            while (currentIteration <= iterations) {
                currentFlowRun = flowsteps;
                while (currentFlowRun <= flows) {
                    currentDeviceRun = devicesteps;
                    // keepRunning is checked only in the innermost loop, so after a stop the outer
                    // loops still finish counting but start no more tests.
                    while (tester.keepRunning && currentDeviceRun <= devices) {
                        doTests(description, currentFlowRun, currentDeviceRun, randomize, durationpertest);
                        currentDeviceRun += devicesteps;
                    }
                    currentFlowRun += flowsteps;
                }
                currentIteration += 1;
            }
        } else {
            for (int i = 0; i < jsonrunner.length(); i++) {
                JSONObject jso = jsonrunner.getJSONObject(i);
                currentIteration = 1;
                while (currentIteration <= jso.getInt("iterations")) {
                    currentFlowRun = jso.getInt("flowsSteps");
                    while (currentFlowRun <= jso.getInt("flows")) {
                        currentDeviceRun = jso.getInt("devicesSteps");
                        while (tester.keepRunning && currentDeviceRun <= jso.getInt("devices")) {
                            // Copies the current spec into the scalar fields so getters and
                            // addResults report the spec being run.
                            devicesteps = jso.getInt("devicesSteps");
                            devices = jso.getInt("devices");
                            flows = jso.getInt("flows");
                            flowsteps = jso.getInt("flowsSteps");
                            iterations = jso.getInt("iterations");
                            description = jso.getString("description");
                            // An exception from one test is logged and the loop moves on to the
                            // next device count.
                            try {
                                durationpertest = jso.getLong("durationMsec");
                                randomize = jso.getBoolean("randomized");
                                doTests(jso.getString("description"), currentFlowRun, currentDeviceRun, jso.getBoolean("randomized"), jso.getLong("durationMsec"));
                            } catch (Exception e) {
                                log.warn(e, e.fillInStackTrace());
                            }
                            currentDeviceRun += jso.getInt("devicesSteps");
                        }
                        currentFlowRun += jso.getInt("flowsSteps");
                    }
                    currentIteration += 1;
                }

            }
        }
        } finally {
        // Runs even if a test throws, so the service is always stopped and the tester's runner
        // reference cleared.
        thisNetflowServer.stop(false);
        tester.runner = null;
        }
    }

    private void doTests(String thisdescription, int currentFlowRun, int currentDeviceRun, boolean randomize, long thisduration) {
        long pkts = 0;
        // Fixed seed, so every randomized test draws the same sequence of values.
        Random rn = new Random(1000);
        generateTestsEntries(currentDeviceRun, currentFlowRun);
        startTime = System.currentTimeMillis();
        // endTime is set before the 2-second pause below, so the pause counts toward thisduration.
        endTime = startTime + thisduration;
        iteration += 1;
        if (ros.zeromqEndpoint != null) {
            CZeromqEndpoint.drops = 0;
        }
        log.debug("Running devices:"+currentDeviceRun+" flows:"+currentFlowRun+" iteration:"+iteration+" of:"+iterations+" randomize:"+randomize);
        int run = 0;
        int pos = 0;
        long startpktcount = System.currentTimeMillis();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // Baselines for the peak memory and CPU values; the loop resamples them every 1000 passes
        // and keeps the maxima.
        maxMemoryUsed = CROSUtils.memoryUsed(Runtime.getRuntime());
        maxProcessorTime = CROSUtils.os.getSystemCpuLoad();
        maxJavaTime = CROSUtils.os.getProcessCpuLoad();
        long thismaxMemoryUsed = CROSUtils.memoryUsed(Runtime.getRuntime());
        double thismaxProcessorTime = CROSUtils.os.getSystemCpuLoad();
        double thismaxJavaTime = CROSUtils.os.getProcessCpuLoad();
        while (tester.keepRunning && ROS.keepRunning && System.currentTimeMillis() < endTime) {

            long n = System.currentTimeMillis();
            // Cycles through the 10 prebuilt packet buffers V9_1B[0..9], one per pass.
            pos = run % 10;
            if (run % 1000 == 0) {
                thismaxMemoryUsed = CROSUtils.memoryUsed(Runtime.getRuntime());
                thismaxProcessorTime = CROSUtils.os.getSystemCpuLoad();
                thismaxJavaTime = CROSUtils.os.getProcessCpuLoad();
                if (thismaxMemoryUsed > maxMemoryUsed) {
                    maxMemoryUsed = thismaxMemoryUsed;
                }
                if (thismaxProcessorTime > maxProcessorTime) {
                    maxProcessorTime = thismaxProcessorTime;
                }
                if (thismaxJavaTime > maxJavaTime) {
                    maxJavaTime = thismaxJavaTime;
                }
            }
            if (randomize) {
                for (int i = 0; i < CStressTester.RECORDS; i++) {
                    // Record i starts at byte 24 + i*RECORDLEN of the buffer.
                    int offs = 24 + i * CStressTester.RECORDLEN;
                    CStressTester.V9_1B[pos][offs + 8] = 0;
                    CStressTester.V9_1B[pos][offs + 20] = 10;
                    // Values follow the pass counter; e.g. run 5 writes bytes 21..23 as 5, 6, 1.
                    CStressTester.V9_1B[pos][offs + 21] = (byte) (run % 16);
                    CStressTester.V9_1B[pos][offs + 22] = (byte) (((run + 1) % 8));
                    CStressTester.V9_1B[pos][offs + 23] = (byte) (run % 4);

                    CStressTester.V9_1B[pos][offs + 24] = 10;
                    CStressTester.V9_1B[pos][offs + 25] = (byte) (((run + 2) % 15));
                    CStressTester.V9_1B[pos][offs + 26] = (byte) (((run + 3) % 7));
                    CStressTester.V9_1B[pos][offs + 27] = (byte) (run % 4);
                    CStressTester.V9_1B[pos][offs + 28] = (byte) (i % 2 == 0 ? 6 : 17);
                    CStressTester.V9_1B[pos][offs + 29] = (byte) (run % 3);
                    // Draws from 1024..1024+run (and 1025..1025+run below); once run grows past 16
                    // bits' range, setShort keeps only the low 16 bits.
                    setShort(rn.nextInt(run + 1) + 1024, CStressTester.V9_1B[pos], offs + 30);
                    setShort(rn.nextInt(run + 1) + 1025, CStressTester.V9_1B[pos], offs + 32);

                }
            }
            // Each device sends one data packet per pass, counted as RECORDS in pkts; on passes
            // where run % 1000 is 10 it also sends the template packet, counted as 1.
            for (CStressIP t : ips) {
                if (run % 1000 == 10) {
                    thisNetflowServer.processPacket(t.ip, 1024, CStressTester.templateV9_1B, n);
                    t.packets++;
                    pkts++;
                }
                pkts += CStressTester.RECORDS;
                t.packets++;
                thisNetflowServer.processPacket(t.ip, 1024, CStressTester.V9_1B[pos], n);
            }

            // Rate limiter: once more than 1000 records are sent, it sleeps out the rest of the
            // second if the batch took under a second. sleeper is (1000 - diff) * pkts /
            // currentFlowRun; e.g. currentFlowRun 1000, pkts 1200 and diff 400 give a 720 ms
            // sleep.
            if (pkts > 1000) {
                long diff = System.currentTimeMillis() - startpktcount;

                if (diff > 1000) {
                    log.debug("Not Sleeping  currentFlowRun:" + currentFlowRun + " pkts:" + pkts);
                } else {
                    div = currentFlowRun / (float) pkts;
                    try {
                        sleeper = ((1000.0F - diff) / div);
                        Thread.sleep((long) sleeper);
                    } catch (InterruptedException ex) {
                        java.util.logging.Logger.getLogger(CStressTester.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
                pkts = 0;
                // Starts a new counting window after each check.
                startpktcount = System.currentTimeMillis();
            }
            run += 1;

        }
        // Results are only stored while the whole server keeps running. Cleanup runs in any case,
        // even when storing the results fails.
        try {
        if (ROS.keepRunning) {
            addResults(thisdescription);
        }
        } finally {
        tearDown();
        }

    }

    public CServiceNetflow getThisNetflowServer() {
        return thisNetflowServer;
    }

    public int getCurrentDeviceRun() {
        return currentDeviceRun;
    }
    public int iteration = 0;

    public int getCurrentFlowRun() {
        return currentFlowRun;
    }

    public String getStartingIP() {
        return startingIP;
    }

    public long getEndTime() {
        return endTime;
    }
    public long startTime = 0;

    public long getStartTime() {
        return startTime;
    }

    public int getIteration() {
        return iteration;
    }

    public int getDevices() {
        return devices;
    }

    public int getDevicesteps() {
        return devicesteps;
    }

    public int getFlows() {
        return flows;
    }

    /**
     * Pauses 5 seconds, then removes the test devices and their data. On Postgres it deletes
     * per-device rows newer than thisStart and drops matching netflow tables; otherwise it
     * truncates whole tables, clearing rows of every device.
     */
    private void tearDown() {
        log.debug("Teardown");
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            java.util.logging.Logger.getLogger(CStressTestRunner.class.getName()).log(Level.SEVERE, null, ex);
        }
        long start = System.currentTimeMillis();
        if (ROS.isPostgres) {
            // delete the test devices' rows and drop their netflow tables
            HashSet<Integer> ids = new HashSet<>();
            for (CStressIP t : ips) {
                // The device map key comes from turning the integer address into text and passing
                // it through inet_atob, the same lookup addResults uses.
                if (ROS.customerData.devices.containsKey(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)))) {
                    CDevice dev = ROS.customerData.devices.get(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)));
                    ids.add(dev.uniquedeviceid);
                    ros.deviceManager.removeDevice(dev);
                    ros.databaseManager.executePrepared("delete from searchips where firstseen >? and device=? ", new Object[]{thisStart, dev.ip}, true);
                    ros.databaseManager.executePrepared("delete from summarydscp where firstseen >? and device=? ", new Object[]{thisStart, dev.ip}, true);
                    ros.databaseManager.executePrepared("delete from summaryfpr where firstseen >? and device=? ", new Object[]{thisStart, dev.ip}, true);
                    ros.databaseManager.executePrepared("delete from summaryinterfaces where firstseen >? and device=? ", new Object[]{thisStart, dev.ip}, true);
                    ros.databaseManager.executePrepared("delete from summarytraffic where firstseen >? and device=? ", new Object[]{thisStart, dev.ip}, true);
                    ros.databaseManager.executePrepared("delete from summaryinterfaces where firstseen >? and device=? ", new Object[]{thisStart, dev.ip}, true);
                    ros.databaseManager.executePrepared("delete from events where firstseen >? and device=? ", new Object[]{thisStart, dev.ip}, true);
                }
            }

            // Underscores are escaped so the LIKE matches them literally; e.g. a table named
            // netflowx0_5_3_42 splits into four parts and d[3] is "42", which is compared with the
            // removed devices' uniquedeviceid values.
            Vector<Object[]> v = ros.databaseManager.getVectorFromDB("SELECT table_name FROM information_schema.tables where table_name like 'netflow%0\\_5\\_%\\_%' ORDER BY table_schema,table_name;");

            for (int i = 0; i < v.size(); i++) {
                Object[] o = v.elementAt(i);
                String name = (String) o[0];
                String[] d = name.split("_");
                // Integer.parseInt throws NumberFormatException if that fourth part is not
                // numeric.
                if (ids.contains(Integer.parseInt(d[3]))) {
                    ros.databaseManager.executePrepared("drop table " + name, (Object[][]) null, true);
                }

            }
        } else {
            // remove the test devices, then truncate the tables
            for (CStressIP t : ips) {
                if (ROS.customerData.devices.containsKey(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)))) {

                    CDevice dev = ROS.customerData.devices.get(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)));
                    ros.deviceManager.removeDevice(dev);
                }
            }
            ros.databaseManager.executePrepared("truncate table netflow;", (Object[][]) null, true);
            ros.databaseManager.executePrepared("truncate table  searchips", (Object[][]) null, true);
            ros.databaseManager.executePrepared("truncate table summarydscp", (Object[][]) null, true);
            ros.databaseManager.executePrepared("truncate table summaryfpr", (Object[][]) null, true);
            ros.databaseManager.executePrepared("truncate table summaryinterfaces", (Object[][]) null, true);
            ros.databaseManager.executePrepared("truncate table summarytraffic", (Object[][]) null, true);
            ros.databaseManager.executePrepared("truncate table summaryinterfaces", (Object[][]) null, true);
            ros.databaseManager.executePrepared("truncate table events", (Object[][]) null, true);

        }
        log.debug("Teardown done in " + (System.currentTimeMillis() - start));
    }
    /**
     * Peaks sampled during the current test; doTests resets them at its start.
     */
    long maxMemoryUsed = 0;
    double maxProcessorTime = 0;
    double maxJavaTime = 0;
    /**
     * Rebuilt for every test; tearDown and addResults read it to find the test devices.
     */
    public ArrayList<CStressIP> ips;

    /**
     * Builds one result object for the test just run, appends it to tester.results, stores it with
     * details as a row in stresstestresults, then calls cleanNamedTables.
     */
    private void addResults(String description) {

        log.warn("addResults");
        JSONObject res = new JSONObject();

        JSONObject serverstats = new JSONObject();
        serverstats.put("totalPhysicalMemorySize", CROSUtils.os.getTotalPhysicalMemorySize());
        serverstats.put("memoryUsed", maxMemoryUsed);
        serverstats.put("committedVirtualMemorySize", CROSUtils.os.getCommittedVirtualMemorySize());
        serverstats.put("freePhysicalMemorySize", CROSUtils.os.getFreePhysicalMemorySize());
        serverstats.put("freeSwapSpaceSize", CROSUtils.os.getFreeSwapSpaceSize());
        serverstats.put("processCpuLoad", maxJavaTime);
        serverstats.put("processCpuTime", CROSUtils.os.getProcessCpuTime());
        serverstats.put("systemCpuLoad", maxProcessorTime);
        serverstats.put("totalSwapSpaceSize", CROSUtils.os.getTotalSwapSpaceSize());

        res.put("currentIteration", currentIteration);
        res.put("iteration", iteration);
        res.put("iterations", iterations);
        res.put("durationpertest", durationpertest);
        res.put("serverstats", serverstats);
        res.put("starttime", startTime);
        res.put("endtime", endTime);
        res.put("devices", currentDeviceRun);
        res.put("description", description);
        res.put("flows", currentFlowRun);
        res.put("zmqdrops", CZeromqEndpoint.drops);
  // Accumulates getDroppedReceiver over all non-null v9 processors below.
  long drops = 0;
        JSONObject tableStata = ros.databaseManager.getNamedTableStatsNetflow();
        res.put("saving", tableStata);

        JSONArray devicesstats = new JSONArray();
        long totalscore = 0;
        for (CStressIP t : ips) {
            if (ROS.customerData.devices.containsKey(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)))) {
                CDevice dev = ROS.customerData.devices.get(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)));

                JSONObject j = dev.getStatsJSON();
                // getLong throws JSONException if a device's stats lack "total".
                totalscore += j.getLong("total");
                devicesstats.put(new JSONObject().put("ip", CROSUtils.inet_itoa(t.ip)).put("stats", j));

            }
        }
        res.put("total", totalscore);
        res.put("devicesstats", devicesstats);

        JSONArray receivers = new JSONArray();
        if (thisNetflowServer != null) {
            for (int i = 0; i < thisNetflowServer.processorssv9.length; i++) {
                if (thisNetflowServer.processorssv9[i] != null) {
                    JSONObject receiver = new JSONObject();
                    // Each receiver object has an empty object under its index as key, plus the
                    // same index under "id".
                    receiver.put("" + i, new JSONObject());

                    drops += thisNetflowServer.processorssv9[i].getDroppedReceiver();
                    receiver.put("dropped", thisNetflowServer.processorssv9[i].getDroppedReceiver());

                    receiver.put("received", thisNetflowServer.processorssv9[i].getReceived());
                    receiver.put("max", thisNetflowServer.processorssv9[i].getMax());
                    receiver.put("id", i);
                    receivers.put(receiver);

                }
            }
        }
        res.put("drops",drops);

        res.put("receivers", receivers);
        res.put("id", System.currentTimeMillis());
        res.put("health", ros.healthJSON(ros, true));

        // details is not put into res; it is only logged and stored in its own column.
        JSONObject details = new JSONObject();
        details.put("random", randomize);
        details.put("buildNumber", ROS.defaultProps.getProperty("BUILD"));
        details.put("buildDate", ROS.defaultProps.getProperty("DATE"));
        details.put("VERSION", ROS.defaultProps.getProperty("VERSION"));
        details.put("product", "anuview flow");
        // Long.parseLong throws NumberFormatException if installtime is absent or not numeric,
        // which aborts addResults; tearDown still runs via doTests' finally.
        details.put("installTime", Long.parseLong(ros.runningargs.get("installtime")));
        // Measured from this test's startTime, not from thisStart.
        details.put("upTime", System.currentTimeMillis() - startTime);
        details.put("os", CROSUtils.getOsName());

        tester.results.put(res);

log.debug(this.description);
log.debug(thisStart);
log.debug(System.currentTimeMillis() - thisStart);
log.debug(currentDeviceRun);
log.debug(currentFlowRun);
log.debug(currentIteration);
log.debug(durationpertest);
log.debug(tableStata.get("flowTabledrops"));
log.debug(drops);
log.debug(res.toString());
log.debug(details.toString());


// duration is the time since the runner was built (thisStart), iterations receives
// currentIteration, and runperiod receives durationpertest.
ros.databaseManager.executePrepared("insert into stresstestresults (description,firstseen,duration,devices,flows,iterations,runperiod,dbdrops,receiverdrops,results,details) values (?,?,?,?,?,?,?,?,?,?,?)", new Object[]
{
    this.description,
    thisStart,
    System.currentTimeMillis() - thisStart,
    currentDeviceRun,
    currentFlowRun,
    currentIteration,
    durationpertest,
    tableStata.get("flowTabledrops"),
    drops,
    res.toString(),
    details.toString()
}
);
ros.databaseManager.cleanNamedTables(System.currentTimeMillis());

log.warn("addResults done");



    }

    public ArrayList<CStressIP> getIps() {
         return ips;
    }

    private void startup() {
      }

    private void generateTestsEntries(int thdevices, int thflows) {
        if (ips != null) {
            ips.clear();
        } else {
            ips = new ArrayList<CStressIP>();
        }
        int start = CROSUtils.inet_atoi(startingIP);
        for (int i = 0; i < thdevices; i++) {
            ips.add(new CStressIP(ros, start + i));
        }
    }

}
