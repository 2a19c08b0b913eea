/*
 * Central server object. It holds the running parameters, taken from defaults, the command line
 * and the serverparams table, along with shared static configuration and the managers. start
 * brings them up in a fixed order and starts the web server last. Most other methods handle
 * web-settings or REST actions: each writes database tables and keeps an in-memory map (whitelist,
 * servers, gigastors, interfaceAlarmSettings) in step with them. Flow reads build union SQL over
 * the per-device, per-window flow tables, found by name in pg_class. checkBlacklists combines
 * allBlacklists with the whitelist entries.
 */
package ros;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.kinetica.CKineticaTarget;
import ros.servers.CFlowRecord;
import ros.servers.CGigastor;
import ros.servers.CNetflowV9_2;
import ros.servers.CServerBase;
import ros.servers.CServiceNetflow;
import ros.servers.CSyslogServer;

public class ROS {
    private static final Logger log = Logger.getLogger("ROS");
    public static long ZEROMQExpireMessagePeriod = 60000;
    public static boolean keepRunning = true;
    public static long ZEROMQExpireMessageDuration = 1000;
    public static long ZEROMQExpireDuration = 300000;
    public static long flowGracePeriod = 120000;
    public String ZEROMQExpireMessageLocation = "";
    /**
     * Running parameters by name: built-in defaults first, then command-line key=value pairs, then
     * serverparams rows for keys not given on the command line. It is read through getRunningArg.
     */
    public Hashtable<String,String> runningargs = new Hashtable<>();
    public static String ZEROMQ_BROKERS = "127.0.0.1:5555";
    public static long ZEROMQWindowAllowedDuration = 60000;
    public static CCustomerData customerData;
    public static int compressionLevel = 1;
    public static CPENManager penmanager = new CPENManager();
    public static CSyslogServer syslogForensicsServer;
    public static CTrafficGroups masterTrafficGroups;
    /**
     * Maps a trigger name to its index in triggertypes; the static block fills it, skipping empty
     * names.
     */
    public static Map<String,Integer> triggertypesByName = new ConcurrentHashMap<>();
    public boolean loading = true;
    public CDatabaseManager databaseManager;
    public static long ARPStoragePeriod = 3600000;
    public static long CAMStoragePeriod = 3600000;
    public static boolean isPostgres = true;
    public CZeromqEndpoint zeromqEndpoint;
    public CDeviceManager deviceManager;
    public static java.util.Properties defaultProps = new java.util.Properties();
    public CStressTester stressTester;
    public Map<String,CServerBase> servers = new ConcurrentHashMap<>();
    public static long dbdrops;
    /**
     * Trigger ids 0 to 37; the static block fills the slots.
     */
    public static String[] triggertypes = new String[38];
    public static int allowPostFlowValues;
    public static boolean populateAppIDFromFWEvent;
    public static long eventsWindow = 3600000;
    public static Map<Integer,String> postureToString = new ConcurrentHashMap<>();
    // Event-script trigger types by id; CEventRunnerManager uses the timed ids as literals (1 Daily .. 5 "1 Minute",
    // 37 "10 Seconds"). Placed after postureToString, which CNetflowV9_2's static block fills.
    static {
        // Every slot starts as "", so ids that get no name are skipped below without a null check.
        Arrays.fill(triggertypes, "");
        String[] named = {"", "Daily", "Hourly", "15 Minute", "5 Minute", "1 Minute", "File System", "Syslog"};
        System.arraycopy(named, 0, triggertypes, 0, named.length);
        // CNetflowV9_2.eventTypes fill the ids from 8 upward, right after the eight named slots,
        // where slot 0 is empty.
        System.arraycopy(CNetflowV9_2.eventTypes, 0, triggertypes, named.length, CNetflowV9_2.eventTypes.length);
        // Written after the copy, so id 37 is "10 Seconds" whatever the copy put there.
        triggertypes[37] = "10 Seconds";
        for (int i = 0; i < triggertypes.length; i++) {
            // Empty slots, slot 0 included, get no name entry; if a name repeats, the highest id
            // wins, because later puts overwrite earlier ones.
            if (!triggertypes[i].isEmpty()) {
                triggertypesByName.put(triggertypes[i], i);
            }
        }
    }
    public Hashtable<String,CUser> userHash = new Hashtable<>();
    public CPermissionsManager permissionsManager = new CPermissionsManager(this);
    public CNCIIMSManager nciimsmanager = new CNCIIMSManager(this);
    public CLDAPServer ldapServer;
    public Map<String,CGigastor> gigastors = new ConcurrentHashMap<>();
    public CWebManager webManager;
    public CAuditManager auditManager = new CAuditManager(this);
    public CAWSManager awsmanager = new CAWSManager(this);
    public int ZEROMQExpireMessageFlows = 100000;
    public CClusterManager clusterManager = new CClusterManager(this);
    public Map<Integer,CInterfaceAlarmSetting> interfaceAlarmSettings = new ConcurrentHashMap<>();
    public CGeoIPManager geoipmanager = new CGeoIPManager(this);
    public Map<String,CWhitelistEntry> whitelist = new ConcurrentHashMap<>();
    /**
     * Blacklisted addresses as BigInteger keys; this class only tests containsKey on them.
     */
    public Map<BigInteger,Object> allBlacklists = new ConcurrentHashMap<>();

    /**
     * Keys set on the command line; start skips serverparams rows with these keys, so the command
     * line keeps precedence.
     */
    private final Set<String> givenArgs = new HashSet<>();

    public ROS(String[] args) {
        runningargs.put("resourceLocation", "resources");
        runningargs.put("dbhost", "127.0.0.1");
        runningargs.put("dbport", "5432");
        runningargs.put("dbname", "ros");
        runningargs.put("dbuser", "ros");
        runningargs.put("dbpass", "");
        runningargs.put("webport", "8080");
        for (String a : args) {
            int i = a.indexOf('=');
            // i > 0 needs a non-empty key, so an argument without '=' or one starting with '=' is
            // ignored. The split is at the first '=': "a=b=c" gives key a and value "b=c".
            if (i > 0) {
                runningargs.put(a.substring(0, i), a.substring(i + 1));
                givenArgs.add(a.substring(0, i));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        new ROS(args).start();
    }

    /**
     * Database and schema, saved running parameters, customer data, users, table-saving threads, then the
     * web server.
     */
    public void start() throws Exception {
        keepRunning = true;
        // Makes the prepos folder, and resourceLocation itself if missing, before anything else
        // runs.
        new File(runningargs.get("resourceLocation"), "prepos").mkdirs();
        databaseManager = new CDatabaseManager(this);
        // The database connection was opened with the db* values already set, so stored rows can't
        // change them for this start; keys starting with eventGlobal- are never loaded as
        // parameters.
        for (Object[] o : databaseManager.getVectorFromDB("select key,value from serverparams where key not like 'eventGlobal-%'")) {
            if (!givenArgs.contains(o[0])) {
                runningargs.put((String) o[0], (String) o[1]);
            }
        }
        customerData = new CCustomerData(this, 0);
        customerData.load();
        // Both values are null unless the command line or serverparams set them.
        databaseManager.createFirstAdministrator(runningargs.get("adminEmail"), runningargs.get("adminPassword"));
        // One thread per namedTablesToSave entry, each given its index. As daemons, they don't
        // keep the JVM alive once other threads end.
        for (int i = 0; i < CDatabaseManager.namedTablesToSave.length; i++) {
            Thread t = new Thread(new CSaveNamedTablesThread(this, i), "saveNamedTables_" + i);
            t.setDaemon(true);
            t.start();
        }
        stressTester = new CStressTester(this);
        masterTrafficGroups = new CTrafficGroups(this);
        CInterfaceAlarmSetting.load(this);
        databaseManager.loadEventHandling();
        // The event runner gets the event handling loaded just above.
        new Thread(customerData.eventRunnerManager, "CEventRunnerManager").start();
        startReceivers();
        startIntegrations();
        startBlackAndWhiteLists();
        customerData.startSyslog();
        customerData.startZeroMQ();
        customerData.startKafka();
        if (CROSUtils.getTruth(customerData.getSettingSingle("kineticaEnabled", "false"))) CKineticaTarget.start();
        ldapServer = CLDAPServer.load(this);
        // The free-space check first runs one minute after start, then one minute after each run
        // ends, on a daemon thread.
        Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "checkFreeSpace"); t.setDaemon(true); return t; }).scheduleWithFixedDelay(databaseManager::checkFreeSpace, 1, 1, TimeUnit.MINUTES);
        webManager = new CWebManager(this);
        webManager.start();
        // loading stays true until the web server is up; healthJSON reports it.
        loading = false;
        log.warn("Started, web port " + webManager.getPort());
    }

    /**
     * The id is not used: every customer id gets the one customerData.
     */
    public CCustomerData getCustomer(int customerid) {
        return customerData;
    }

    public String getRunningArg(String key, String def) {
        // def applies only when the key is absent; a key stored with "" returns "".
        return runningargs.getOrDefault(key, def);
    }

    /**
     * Sets a running parameter and keeps it in serverparams, so a later start reads it back.
     */
    public void addRunningParam(String key, String value) {
        runningargs.put(key, value);
        // Delete then insert keeps at most one row per key; the two statements run separately.
        databaseManager.executePrepared("delete from serverparams where key=?", new Object[]{key});
        databaseManager.executePrepared("insert into serverparams (key,value) values (?,?)", new Object[]{key, value});
    }

    public void addRunningParam(String key, String value, boolean unused) {
        // Same as the two-argument form; the boolean is ignored.
        addRunningParam(key, value);
    }

    public CUser getUser(String email, String password) {
        CUser u = databaseManager.getUser(email, password);
        // A local account with type above 1 is refused locally, so only the LDAP server below can
        // sign it in.
        if (u != null && u.type > 1) {
            // an LDAP user's password is the directory's
            u = null;
        }
        if (u == null && ldapServer != null) {
            u = ldapServer.getUser(email, password);
        }
        if (u != null) {
            // Each successful login replaces the cached user for that email.
            userHash.put(u.getEmail(), u);
        }
        return u;
    }

    public CUser getLocalUser(String email) {
        return databaseManager.getUser(email, null);
    }
    /**
     * The last accepted 30-second step per email; a code is taken only for a later step, so the
     * same code can't be used twice.
     */
    Map<String, Long> otpLastStep = new ConcurrentHashMap<>();

    /**
     * RFC 6238 TOTP (HMAC-SHA1, 6 digits, 30 s steps, one step of clock drift either way) against the base32
     * secret in the user's settings ("otpsecret"); a code is accepted once.
     */
    public CUser getUserOTP(String otpUser, String otp, String clientIP) {
        CUser u = databaseManager.getUser(otpUser, null);
        String secret = u == null ? "" : u.settings.optString("otpsecret", "");
        if (secret.isEmpty()) {
            return null;
        }
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            // The secret is upper-cased before base32 decoding, so it can be stored in lower case.
            mac.init(new javax.crypto.spec.SecretKeySpec(new org.apache.commons.codec.binary.Base32().decode(secret.toUpperCase()), "HmacSHA1"));
            // Current TOTP step: milliseconds divided by 30000, rounded down.
            long now = System.currentTimeMillis() / 30000;
            for (long step = now - 1; step <= now + 1; step++) {
                // The step is hashed as an 8-byte big-endian counter, ByteBuffer's default order.
                byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
                // The low 4 bits of the last hash byte give an offset of 0 to 15, so reading
                // h[o+3] stays within the 20-byte SHA-1 output.
                int o = h[h.length - 1] & 0xf;
                // Masking the top bit gives a 31-bit positive number, and mod 1000000 keeps six
                // digits. For example, 4821 is compared as "004821".
                int code = (((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff)) % 1000000;
                // After a code for step now+1 is accepted, later codes for now or now-1 are
                // refused until the clock passes that step.
                if (String.format("%06d", code).equals(otp.trim()) && step > otpLastStep.getOrDefault(u.getEmail(), 0L)) {
                    otpLastStep.put(u.getEmail(), step);
                    userHash.put(u.getEmail(), u);
                    return u;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a secret that isn't base32 or a null otp, is logged and ends in
            // a refusal.
            log.warn("OTP check for " + otpUser + " from " + clientIP + ": " + e);
        }
        log.info("OTP refused for " + otpUser + " from " + clientIP);
        return null;
    }
    /**
     * The flows of the window (devices as for the REST type "forensics") as a CSV file, device address first.
     */
    public void getTraceFileOutput(HttpServletResponse response, JSONObject request, CTimeWindow tw, CUser user) throws IOException {
        response.setContentType("text/csv; charset=UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=\"trace_" + tw.getStarttime() + "_" + tw.getEndtime() + ".csv\"");
        PrintWriter p = response.getWriter();
        // The header row uses the same order as each row: device, then FLOWCOLUMNS.
        p.println("device," + String.join(",", FLOWCOLUMNS));
        try {
            eachFlow(user, request, tw, row -> {
                StringJoiner line = new StringJoiner(",");
                for (Object o : row) {
                    String v = o == null ? "" : o.toString();
                    // A value with a comma or a quote is wrapped in quotes, with inner quotes
                    // doubled: a"b,c becomes "a""b,c".
                    line.add(v.matches(".*[,\"\n].*") ? "\"" + v.replace("\"", "\"\"") + "\"" : v);
                }
                p.println(line);
            });
        } catch (java.sql.SQLException e) {
            // Rows written before a database error stay in the response; the error is only logged.
            log.warn("tracefile " + tw + " " + e);
        }
    }

    /**
     * Answers the request's "type", a string or an array whose values are each answered in turn, one JSON reply per
     * line: stats, forensics (stored flows of the window), zeromq and zeromqfile (ZeroMQ files), eventscript (a
     * script trigger). An unknown type gets an error reply.
     */
    public void processJSONAPI(PrintWriter p, JSONObject request, CUser user, CTimeWindow tw, Hashtable params, HttpServletRequest httpRequest) throws java.sql.SQLException {
        Object t = request.get("type");
        // A single type is wrapped in a one-element array, so both forms go through the same loop.
        JSONArray types = t instanceof JSONArray ? (JSONArray) t : new JSONArray().put(t);
        for (int i = 0; i < types.length(); i++) {
            String type = types.getString(i);
            switch (type) {
                case "stats":
                    p.println(CStatsGatherer.get(this, System.currentTimeMillis()));
                    break;
                case "forensics":
                    // The reply is written piece by piece, so each flow is printed as it is read,
                    // not collected in memory first.
                    p.print("{\"starttime\":" + tw.getStarttime() + ",\"endtime\":" + tw.getEndtime() + ",\"data\":[");
                    // A one-element array, because the lambda can't assign a local; it keeps the
                    // comma off the first row.
                    boolean[] first = {true};
                    eachFlow(user, request, tw, row -> {
                        JSONObject f = new JSONObject().put("device", row[0]);
                        for (int c = 0; c < FLOWCOLUMNS.length; c++) {
                            // row[0] is the device, so column c of FLOWCOLUMNS is row[c + 1].
                            f.put(FLOWCOLUMNS[c], row[c + 1]);
                        }
                        p.print((first[0] ? "" : ",") + f);
                        first[0] = false;
                    });
                    p.println("]}");
                    break;
                case "zeromq":
                case "zeromqfile":
                    // Both ZeroMQ types get the same error unless the endpoint exists and is
                    // running.
                    if (zeromqEndpoint == null || !zeromqEndpoint.isKeeprunning()) {
                        p.println(new JSONObject().put("returnCode", "error").put("errors", "zeroMQNotRunning"));
                    } else if (type.equals("zeromq")) {
                        zeromqEndpoint.getJSON(p, request, user);
                        p.println();
                    } else {
                        // The request must carry filetime for zeromqfile.
                        p.println(new JSONObject().put("data", zeromqEndpoint.getFile(request.getString("filetime"))));
                    }
                    break;
                case "eventscript":
                    getCustomer(user.getCustomerID()).eventRunnerManager.processRest(p, request);
                    break;
                default:
                    p.println(new JSONObject().put("returnCode", "error").put("errors", "unknownType").put("type", type));
            }
        }
    }

    /** Columns of the flow tables (CDatabaseManager.createTimedForensics) that REST reads and trace files give. */
    static final String[] FLOWCOLUMNS = {"firstseen", "lastseen", "duration", "srcadd", "dstadd", "srcport", "dstport", "proto", "bytes", "packets",
        "inif", "outif", "tos", "flags", "username", "appid"};

    /**
     * Hands each stored flow with firstseen in the window to out as {device address, FLOWCOLUMNS...}, in time order
     * per device. Devices: "device" in the request (an address or an array of them), else all of the user's customer.
     */
    private void eachFlow(CUser user, JSONObject request, CTimeWindow tw, java.util.function.Consumer<Object[]> out) throws java.sql.SQLException {
        CCustomerData c = getCustomer(user.getCustomerID());
        List<CDevice> devs = new ArrayList<>();
        Object d = request.opt("device");
        if (d == null) {
            devs.addAll(c.devices.values());
        } else {
            // Addresses that name no device of the customer are skipped without notice; an empty
            // array gives no devices and no rows.
            for (Object ip : d instanceof JSONArray ? (JSONArray) d : new JSONArray().put(d)) {
                if (c.getDevice(ip.toString()) != null) {
                    devs.add(c.getDevice(ip.toString()));
                }
            }
        }
        // Computed once for the whole window, then looked up per device by uniquedeviceid.
        Map<Integer, List<String>> tables = flowTables(c, tw.getStarttime(), tw.getEndtime());
        // srcadd and dstadd are selected through host(), so they come back as plain address text.
        String cols = String.join(",", FLOWCOLUMNS).replace("srcadd", "host(srcadd)").replace("dstadd", "host(dstadd)");
        java.sql.Connection con = databaseManager.getDBConnection("REST flows");
        try {
            // With autocommit off, the PostgreSQL driver uses a cursor for the fetch size set
            // below, so rows arrive 1000 at a time, not all at once.
            con.setAutoCommit(false);
            for (CDevice dev : devs) {
                // One query per device: each table's select is joined with union all, and a single
                // order by sorts the whole union.
                StringJoiner sql = new StringJoiner(" union all ", "", " order by firstseen");
                for (String table : tables.getOrDefault(dev.uniquedeviceid, List.of())) {
                    sql.add("select " + cols + " from " + table + " where " + tw.getTimeFilterSQL(0));
                }
                // When no table was added, the joiner holds only its suffix, so the device is
                // skipped and no bare "order by" is run.
                if (sql.length() == " order by firstseen".length()) {
                    continue;
                }
                try (java.sql.PreparedStatement ps = con.prepareStatement(sql.toString())) {
                    ps.setFetchSize(1000);
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            Object[] row = new Object[FLOWCOLUMNS.length + 1];
                            row[0] = dev.getIP();
                            for (int i = 1; i < row.length; i++) {
                                // JDBC columns start at 1, so column i goes to row[i], right after
                                // the device address in row[0].
                                row[i] = rs.getObject(i);
                            }
                            out.accept(row);
                        }
                    }
                }
            }
        } finally {
            // Also reached when a query or the consumer throws: the read transaction ends and
            // autocommit is restored before the connection is closed.
            con.rollback();
            con.setAutoCommit(true);
            con.close();
        }
    }

    /**
     * The customer's flow tables (netflow_customer_type_deviceid_start_end) by device id whose window meets [start, end).
     */
    Map<Integer, List<String>> flowTables(CCustomerData c, long start, long end) {
        Map<Integer, List<String>> ret = new HashMap<>();
        // The underscores are escaped so they match only themselves. With customer 1, the pattern
        // is netflow\_1\_%, which matches netflow_1_... but not netflow_12_....
        for (Object[] o : databaseManager.getVectorFromDB("select relname::text from pg_class where relkind='r' and relname like ?", "netflow\\_" + c.customerid + "\\_%")) {
            String[] d = ((String) o[0]).split("_");
            // Parts are netflow, customer, type, device id, start, end; names with another number
            // of parts are ignored. Only overlapping windows are kept: for [1000, 2000), a table
            // 1500_2500 is kept and a table 2000_3000 is not.
            if (d.length == 6 && Long.parseLong(d[4]) < end && Long.parseLong(d[5]) > start) {
                ret.computeIfAbsent(Integer.parseInt(d[3]), k -> new ArrayList<>()).add((String) o[0]);
            }
        }
        return ret;
    }

    /**
     * The customer's stored flows with firstseen in [start, end), counted by bucket (bucket start: count).
     */
    TreeMap<Long, Long> countFlows(CCustomerData c, long start, long end, long bucket) {
        StringJoiner sql = new StringJoiner(" union all ");
        // The two bucket values fill firstseen/?*? at the front of the final SQL; each table then
        // adds its start and end, in placeholder order.
        List<Object> params = new ArrayList<>(List.of(bucket, bucket));
        flowTables(c, start, end).values().forEach(l -> l.forEach(table -> {
            sql.add("select firstseen from " + table + " where firstseen>=? and firstseen<?");
            params.add(start);
            params.add(end);
        }));
        TreeMap<Long, Long> ret = new TreeMap<>();
        // Exactly two parameters means no table was found, so the query is skipped and the map
        // stays empty.
        if (params.size() > 2) {
            // Each firstseen is grouped at firstseen/bucket*bucket: with bucket 3600000, 7250000
            // becomes 7200000 under integer division. Buckets without flows get no key.
            for (Object[] o : databaseManager.getVectorFromDB("select firstseen/?*?, count(*) from (" + sql + ") f group by 1", params.toArray())) {
                ret.put(((Number) o[0]).longValue(), ((Number) o[1]).longValue());
            }
        }
        return ret;
    }

    /**
     * A snapshot of the server's state: memory and CPU, devices, receivers and saving drops; full adds the flow tables'
     * saving statistics.
     */
    public JSONObject healthJSON(ROS ros, boolean full) {
        // Device counts and dbdrops come from the static customerData and counter; the rest is
        // read through the ros argument.
        JSONObject h = new JSONObject().put("time", System.currentTimeMillis()).put("loading", ros.loading)
                .put("memoryUsed", CROSUtils.memoryUsed(Runtime.getRuntime())).put("maxMemory", Runtime.getRuntime().maxMemory())
                .put("systemCpuLoad", CROSUtils.os.getSystemCpuLoad()).put("processCpuLoad", CROSUtils.os.getProcessCpuLoad())
                .put("devices", customerData.devices.size()).put("devicesWithFlows", ros.getFlowDevices()).put("receivers", ros.servers.size())
                .put("dbDrops", dbdrops).put("zeroMQ", ros.zeromqEndpoint != null);
        if (full) {
            // Only full adds the per-table saving statistics, read from the database manager.
            h.put("saving", ros.databaseManager.getNamedTableStatsNetflow());
        }
        return h;
    }

    /**
     * Devices that stored a flow in the last five minutes.
     */
    public int getFlowDevices() {
        long since = System.currentTimeMillis() - CROSUtils.minute5MS;
        // Counts devices whose lastFlow is at least now minus minute5MS.
        return (int) customerData.devices.values().stream().filter(d -> d.lastFlow >= since).count();
    }

    /**
     * Flows per second of each hour of the last day that has flows: [{"time": hour start, "flowsPS": n}, ...].
     */
    public Object getFlowsPSHourly() {
        long now = System.currentTimeMillis();
        JSONArray ret = new JSONArray();
        // From the start of the hour 23 hours before the current hour's start up to now: at most
        // 24 buckets, in ascending order from the TreeMap, the last one partial. 7200 flows in an
        // hour give flowsPS 2.0. Hours without flows are left out.
        countFlows(customerData, CROSUtils.getModTime(now, 3600000L) - 23 * 3600000L, now, 3600000L)
                .forEach((t, n) -> ret.put(new JSONObject().put("time", t).put("flowsPS", n / 3600.0)));
        return ret;
    }
    /**
     * "Save Server Setting": the running parameter named settingname gets the value setting.
     */
    public void saveServerSettings(Hashtable params) {
        String name = CROSUtils.getParamValue(params, "settingname", "");
        // An empty settingname changes nothing.
        if (!name.isEmpty()) {
            addRunningParam(name, CROSUtils.getParamValue(params, "setting", ""));
        }
    }
    /**
     * Params blacklist: the name of a list of the call-home service; the next callHome drops its addresses.
     */
    public void unSubscribeBlacklist(PrintWriter out, Hashtable params, CUser user) {
        databaseManager.executePrepared("delete from blacklistsubscriptions where name=?", new Object[]{CROSUtils.getParamValue(params, "blacklist", "")});
    }
    /**
     * Params blacklist: the name of a list of the call-home service; the next callHome fetches it.
     */
    public void subscribeBlacklist(PrintWriter out, Hashtable params, CUser user) {
        // Removing first means a repeat subscription leaves one row.
        unSubscribeBlacklist(out, params, user);
        databaseManager.executePrepared("insert into blacklistsubscriptions (name,created,creator) values (?,?,?)",
                new Object[]{CROSUtils.getParamValue(params, "blacklist", ""), System.currentTimeMillis(), user.getEmail()});
    }
    /**
     * Params localblacklist: the whole local blacklist, addresses separated by white space or commas.
     */
    public void subscribeLocalBlacklistEntries(PrintWriter out, Hashtable params, CUser user) {
        // The parameter replaces the whole list: every old row is deleted before the new ones are
        // inserted.
        databaseManager.executePrepared("delete from localblacklist", null);
        // Splits on runs of white space or commas. A leading separator yields an empty first
        // token, which is skipped without a message; a repeated address is dropped by "on conflict
        // do nothing".
        for (String ip : CROSUtils.getParamValue(params, "localblacklist", "").split("[\\s,]+")) {
            if (CROSUtils.inet_atob(ip) != null) {
                databaseManager.executePrepared("insert into localblacklist (ip) values (?) on conflict do nothing", new Object[]{ip});
            } else if (!ip.isEmpty()) {
                out.println("Not an address: " + ip);
            }
        }
    }
    /**
     * Params whitelistentry (address, CIDR block or range) and whitelistdevice (exporter address, empty for all).
     */
    public void addWhiteList(PrintWriter out, Hashtable params, CUser user) {
        try {
            // The constructor validates before anything changes; on bad input its message goes to
            // out, and neither the table nor the map changes.
            CWhitelistEntry w = new CWhitelistEntry(CROSUtils.getParamValue(params, "whitelistentry", ""), CROSUtils.getParamValue(params, "whitelistdevice", ""));
            // Removing first with the same trimmed parameters makes re-adding an entry replace it.
            removeWhiteList(out, params, user);
            databaseManager.executePrepared("insert into whitelist (entry,device,created,creator) values (?,?,?,?)", new Object[]{w.entry, w.device, System.currentTimeMillis(), user.getEmail()});
            // The key, device + " " + entry, matches the one removeWhiteList builds.
            whitelist.put(w.getKey(), w);
        } catch (Exception e) {
            out.println(e.getMessage());
        }
    }
    public void removeWhiteList(PrintWriter out, Hashtable params, CUser user) {
        String entry = CROSUtils.getParamValue(params, "whitelistentry", "").trim();
        String device = CROSUtils.getParamValue(params, "whitelistdevice", "").trim();
        databaseManager.executePrepared("delete from whitelist where entry=? and device=?", new Object[]{entry, device});
        // The same key form as CWhitelistEntry.getKey, from the trimmed values.
        whitelist.remove(device + " " + entry);
    }
    public void flushWhiteList(PrintWriter out, Hashtable params, CUser user) {
        databaseManager.executePrepared("delete from whitelist", null);
        whitelist.clear();
    }

    /**
     * A flow of device d to or from a blacklisted address raises event -11 (source) or -12 (destination), unless a
     * whitelist entry matches either end: the rule the syslog parser applies to its flows. That code is the flow's
     * posture; every other flow gets posture 0.
     */
    public void checkBlacklists(CDevice d, CFlowRecord f) {
        // The source is tested first, so a flow with both ends listed gets -11.
        int code = allBlacklists.containsKey(f.srcadd) ? -11 : allBlacklists.containsKey(f.dstadd) ? -12 : 0;
        f.posture = 0;
        // The whitelist is checked only for a listed flow; a match on either end, for this device
        // or for all devices, stops the event.
        if (code != 0 && whitelist.values().stream().noneMatch(w -> w.match(d, f.srcadd) || w.match(d, f.dstadd))) {
            // The device is set on the record only when an event is raised.
            f.device = d;
            f.posture = code;
            d.customerData.addEvent(code, f);
        }
    }

    /**
     * The whitelist from the database, then callHome now and every minute.
     */
    private void startBlackAndWhiteLists() {
        for (Object[] o : databaseManager.getVectorFromDB("select entry,device from whitelist")) {
            // A stored row that no longer parses throws IllegalArgumentException out of start.
            CWhitelistEntry w = new CWhitelistEntry((String) o[0], (String) o[1]);
            whitelist.put(w.getKey(), w);
        }
        // callHome runs at once and then 60 seconds after each run ends, until keepRunning is
        // false or the thread is interrupted.
        Thread t = new Thread(() -> {
            while (keepRunning) {
                databaseManager.callHome();
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "callHome");
        t.setDaemon(true);
        t.start();
    }
    /**
     * Params integrationid.
     */
    public void removeIntegration(CUser user, Hashtable params) {
        // A missing integrationid becomes -1.
        databaseManager.executePrepared("delete from integrations where id=?", new Object[]{CROSUtils.getParamValueInt(params, "integrationid", -1)});
    }
    /**
     * Params integrationid; the integration's settings become the other params.
     */
    public void updateIntegration(CUser user, Hashtable params) {
        databaseManager.executePrepared("update integrations set settings=?,created=?,creator=? where id=?",
                new Object[]{integrationSettings(params), System.currentTimeMillis(), user.getEmail(), CROSUtils.getParamValueInt(params, "integrationid", -1)});
    }
    /**
     * An integration (its kind and settings are the params given) gets a new id.
     */
    public void addIntegration(CUser user, Hashtable params) {
        databaseManager.executePrepared("insert into integrations (id,settings,created,creator) values (?,?,?,?)",
                new Object[]{databaseManager.getNewUniqueID(), integrationSettings(params), System.currentTimeMillis(), user.getEmail()});
    }

    /**
     * Every parameter except action and integrationid becomes a string member of the JSON
     * settings.
     */
    private static String integrationSettings(Hashtable params) {
        JSONObject settings = new JSONObject();
        for (Object k : params.keySet()) {
            if (!k.equals("action") && !k.equals("integrationid")) {
                settings.put((String) k, CROSUtils.getParamValue(params, (String) k, ""));
            }
        }
        return settings.toString();
    }
    /**
     * A data access group (table dataaccessgroups) and the traffic groups it holds (dataaccessgroupmembers).
     */
    public void saveDataAccessGroupMembers(int dagid, String name, String descr, String[] tgids) {
        databaseManager.executePrepared("update dataaccessgroups set name=?,description=? where id=?", new Object[]{name, descr, dagid});
        // Members are replaced as a whole: the old rows are deleted, then each tgid is inserted.
        // Null tgids leave the group empty, and a tgid that isn't a number throws after the
        // earlier statements have run.
        databaseManager.executePrepared("delete from dataaccessgroupmembers where dagid=?", new Object[]{dagid});
        for (String tg : tgids == null ? new String[0] : tgids) {
            databaseManager.executePrepared("insert into dataaccessgroupmembers (dagid,tgid) values (?,?)", new Object[]{dagid, Integer.parseInt(tg.trim())});
        }
    }
    public void addDataAccessGroup(String name, String descr) {
        databaseManager.executePrepared("insert into dataaccessgroups (id,name,description) values (?,?,?)", new Object[]{databaseManager.getNewUniqueID(), name, descr});
    }
    public void removeDataAccessGroup(int dagid) {
        databaseManager.executePrepared("delete from dataaccessgroupmembers where dagid=?", new Object[]{dagid});
        databaseManager.executePrepared("delete from dataaccessgroups where id=?", new Object[]{dagid});
        // Users and LDAP groups that pointed at the removed group fall back to dagid 0.
        databaseManager.executePrepared("update users set dagid=0 where dagid=?", new Object[]{dagid});
        databaseManager.executePrepared("update ldapgroups set dagid=0 where dagid=?", new Object[]{dagid});
    }
    /**
     * Registers a Gigastor by URL; loading is true when it comes from the database at start (not saved again).
     */
    public void addGigastor(String url, String display, String username, String password, boolean loading) {
        CGigastor g = new CGigastor(url, display, username, password);
        // The URL is the key, so adding the same URL again replaces the earlier Gigastor in the
        // map.
        gigastors.put(url, g);
        if (!loading) {
            g.save(databaseManager);
        }
    }

    /**
     * PEN names and the Gigastors from the database.
     */
    private void startIntegrations() {
        penmanager.load(this);
        for (Object[] o : databaseManager.getVectorFromDB("select url,display,username,password from gigastors")) {
            // loading=true, so rows read from the table are not written back.
            addGigastor((String) o[0], (String) o[1], (String) o[2], (String) o[3], true);
        }
    }
    /**
     * Saves the LDAP settings (customer setting ldapSettings) and makes them the running ldapServer; no server
     * turns LDAP off.
     */
    public void addLDAP(String server, String user, String domain, String password, String userGroupMemberField, String userSearchFilter,
                        String groupField, String groupSearch, String groupSearchFilter, String userDN, String userDNField, String groupDN, String tls) {
        // The positions must follow CLDAPServer.KEYS, which supplies the JSON name for each value.
        String[] values = {server, user, domain, password, userGroupMemberField, userSearchFilter, groupField, groupSearch, groupSearchFilter, userDN, userDNField, groupDN, tls};
        JSONObject conf = new JSONObject();
        for (int i = 0; i < values.length; i++) {
            conf.put(CLDAPServer.KEYS[i], values[i]);
        }
        // The settings are saved even when server is empty, and the running server is then set to
        // null.
        getCustomer(0).addSettingSingle("ldapSettings", conf.toString(), false);
        ldapServer = server.isEmpty() ? null : new CLDAPServer(this, conf);
    }
    /**
     * Stops the receiver on that port and forgets it.
     */
    public void removePortSettings(String port, String porttype, CUser user, boolean unused) {
        // stopPort first marks the row not running, and the row is then deleted.
        stopPort(port, porttype, user, unused);
        servers.remove(port);
        databaseManager.executePrepared("delete from receivers where port=?", new Object[]{port});
    }

    /**
     * Stops the receiver on that port; it stays stopped after a restart until Start Port.
     */
    public void stopPort(String port, String porttype, CUser user, boolean unused) {
        // The flag is saved before stopping, so a restart reads running=false and leaves the port
        // stopped.
        databaseManager.executePrepared("update receivers set running=false where port=?", new Object[]{port});
        CServerBase s = servers.get(port);
        // Only a CServiceNetflow is stopped; other receiver kinds only get the flag.
        if (s instanceof CServiceNetflow) {
            ((CServiceNetflow) s).stop(false);
        }
    }

    public void startPort(String port, String porttype, CUser user, boolean unused) {
        databaseManager.executePrepared("update receivers set running=true where port=?", new Object[]{port});
        CServerBase s = servers.get(port);
        if (s instanceof CServiceNetflow) {
            ((CServiceNetflow) s).start();
        }
    }

    /**
     * Saved receivers (table receivers) are made again and the running ones started. Flow receivers (porttype
     * empty or naming Flow/IPFix) are CServiceNetflow; no other type has a receiver here.
     */
    private void startReceivers() {
        for (Object[] o : databaseManager.getVectorFromDB("select port,porttype,settings,customerid,running from receivers")) {
            startReceiver(o);
        }
    }

    /**
     * o: port, porttype, settings, customerid, running.
     */
    private void startReceiver(Object[] o) {
        // An empty porttype is treated as a flow receiver.
        String type = ((String) o[1]).isEmpty() ? "Netflow/IPFix/JFlow/Sflow" : (String) o[1];
        // The match ignores case and looks for "flow" or "ipfix" anywhere: "sFlow" gets a
        // receiver, "Syslog" does not.
        if (!type.toLowerCase().matches(".*(flow|ipfix).*")) {
            log.warn("No receiver for type " + type + " on port " + o[0]);
            return;
        }
        CServiceNetflow s = new CServiceNetflow(this, (String) o[0], type, (String) o[2], ((Number) o[3]).intValue());
        servers.put((String) o[0], s);
        // A null or false running value leaves the receiver registered but not started.
        if (Boolean.TRUE.equals(o[4])) {
            s.start();
        }
    }
    public void addInterfaceAlarmProfile(String name) {
        CInterfaceAlarmSetting ias = new CInterfaceAlarmSetting(this, databaseManager.getNewUniqueID());
        ias.settings.put("name", name);
        ias.save();
        // Stored under the id from getNewUniqueID, the same id save uses.
        interfaceAlarmSettings.put(ias.id, ias);
    }
    /**
     * Keeps the licence text given for a server (replacing its earlier one); nothing here checks or makes one.
     */
    public void addLicense(CUser user, String serverid, String license) {
        // At most one licence row per serverid is kept.
        databaseManager.executePrepared("delete from licenses where serverid=?", new Object[]{serverid});
        databaseManager.executePrepared("insert into licenses (serverid,license,created,creator) values (?,?,?,?)",
                new Object[]{serverid, license, System.currentTimeMillis(), user.getEmail()});
    }
    /**
     * The licence of this server (serverid "local").
     */
    public void addLicense(CUser user, String license) {
        addLicense(user, "local", license);
    }
    /**
     * Adds or replaces the distributer server of that name.
     */
    public void queryDistributer(CUser user, String name, String serverurl, String additionalparams) {
        // Replaces any earlier distributer of that name.
        databaseManager.executePrepared("delete from distributers where name=?", new Object[]{name});
        databaseManager.executePrepared("insert into distributers (name,serverurl,additionalparams,created,creator) values (?,?,?,?,?)",
                new Object[]{name, serverurl, additionalparams, System.currentTimeMillis(), user.getEmail()});
    }
    public void removeTrafficGroup(int tgid) {
        masterTrafficGroups.remove(tgid);
    }
    public void addInterfaceAlertingProfileToDif(int profileid, String device, int ifindex) {
        CInterfaceAlarmSetting ias = interfaceAlarmSettings.get(profileid);
        // The row is inserted only when difs.add reports a change, so an existing device_ifindex
        // pair is not inserted again.
        if (ias != null && ias.difs.add(device + "_" + ifindex)) {
            databaseManager.executePrepared("insert into interfacealarmprofiledifs (profileid,device,ifindex) values (?,?,?)", new Object[]{profileid, device, ifindex});
        }
    }
    public void removeInterfaceAlertingProfileToDif(int profileid, String device, int ifindex) {
        CInterfaceAlarmSetting ias = interfaceAlarmSettings.get(profileid);
        if (ias != null) {
            ias.difs.remove(device + "_" + ifindex);
        }
        // The database row is deleted even when the profile id isn't known in memory.
        databaseManager.executePrepared("delete from interfacealarmprofiledifs where profileid=? and device=? and ifindex=?", new Object[]{profileid, device, ifindex});
    }
    public void addTrafficGroupBulk(CUser user, String bulk) {
        // Lines split on LF or CRLF, each as name,description,startip,endip. Both addresses must
        // pass isIP; other non-blank lines are logged and skipped.
        for (String line : bulk.split("\\r?\\n")) {
            String[] f = line.split(",");
            if (f.length >= 4 && CROSUtils.isIP(f[2]) && CROSUtils.isIP(f[3])) {
                // Each line gets its own timestamp and no devices.
                addTrafficGroupFromUI(System.currentTimeMillis(), user.email, f[0].trim(), f[1].trim(), CROSUtils.inet_atob(f[2]), CROSUtils.inet_atob(f[3]), false, null, false);
            } else if (!line.isBlank()) {
                log.warn("Skipping traffic group line (name,description,startip,endip): " + line);
            }
        }
    }
    public void addDevicetoTrafficGroup(CUser user, int tgid, String device, int ifindex) {
        CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
        if (tg != null) {
            tg.addDevice(device, ifindex, this);
        }
    }
    /**
     * A portal login: some row of portalusers matches the client address (ipregex) and the name (userregex).
     */
    public CPortalUser getPortalUser(String clientIP, String name) {
        // The first row whose two patterns both match the whole client address and the whole name
        // wins; a row with a bad pattern is logged and skipped.
        for (Object[] o : databaseManager.getVectorFromDB("select ipregex,userregex from portalusers")) {
            try {
                if (clientIP.matches((String) o[0]) && name.matches((String) o[1])) {
                    CPortalUser p = new CPortalUser();
                    p.user = name;
                    return p;
                }
            } catch (java.util.regex.PatternSyntaxException e) {
                log.warn("Portal user pattern " + e.getMessage());
            }
        }
        return null;
    }
    /**
     * Saves a receiver on that UDP port (replacing one there) and starts it.
     */
    public void addPortSettings(String port, String porttype, String settings, int customerid, CUser user, boolean unused) {
        // Any receiver on the port is stopped and dropped from the map before its row is replaced.
        CServerBase old = servers.remove(port);
        if (old instanceof CServiceNetflow) {
            ((CServiceNetflow) old).stop(false);
        }
        databaseManager.executePrepared("delete from receivers where port=?", new Object[]{port});
        databaseManager.executePrepared("insert into receivers (port,porttype,settings,customerid,running,creator,created) values (?,?,?,?,true,?,?)",
                new Object[]{port, porttype, settings, customerid, user == null ? "" : user.getEmail(), System.currentTimeMillis()});
        // Built from the same values just saved, so it starts at once as running.
        startReceiver(new Object[]{port, porttype, settings, customerid, true});
    }
    public void addTrafficGroupFromUI(long now, String email, String name, String descr, BigInteger start, BigInteger end, boolean unused, String[] devices, boolean natted) {
        CTrafficGroup tg = masterTrafficGroups.getOrAdd(name, descr, natted, email, now);
        tg.addRange(start, end, this);
        for (String dif : devices == null ? new String[0] : devices) {
            // Device strings are "address_ifindex"; without "_" the ifindex is -1.
            String[] d = dif.split("_");
            tg.addDevice(d[0], d.length > 1 ? Integer.parseInt(d[1]) : -1, this);
        }
    }
    public void removeTrafficGroupEntryFromUI(long now, String email, int tgid, BigInteger start, BigInteger end) {
        CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
        if (tg != null) {
            tg.removeRange(start, end, this);
        }
    }
    public void removeTrafficGroupInterface(long now, String email, int tgid, String tgdevices) {
        CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
        // tgdevices is a comma-separated list in the same address_ifindex form; an unknown tgid
        // changes nothing.
        for (String dif : tg == null ? new String[0] : tgdevices.split(",")) {
            String[] d = dif.trim().split("_");
            tg.removeDevice(d[0], d.length > 1 ? Integer.parseInt(d[1]) : -1, this);
        }
    }
    public void addIPRangetoSite(long now, String email, int tgid, String startip, String endip) {
        CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
        // Both ends must pass isIP and the site must exist; otherwise the request is only logged.
        if (tg != null && CROSUtils.isIP(startip) && CROSUtils.isIP(endip)) {
            tg.addRange(CROSUtils.inet_atob(startip), CROSUtils.inet_atob(endip), this);
        } else {
            log.warn("Can't add range " + startip + "-" + endip + " to site " + tgid);
        }
    }
    public void updateTrafficGroupDescription(long now, String email, int tgid, String descr) {
        CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
        if (tg != null) {
            tg.descr = descr;
            tg.save(this);
        }
    }
    public void updateTrafficGroupNatted(long now, String email, int tgid, boolean natted) {
        CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
        if (tg != null) {
            tg.natted = natted;
            tg.save(this);
        }
    }
    public long getZEROMQExpireMessageFlows() {
        return ZEROMQExpireMessageFlows;
    }
}
