package ros;

import java.io.*;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.servers.*;

public class ROS {
    private static final Logger log = Logger.getLogger("ROS");
    public static long ZEROMQExpireMessagePeriod = 60000;
    public static boolean keepRunning = true;
    public static long ZEROMQExpireMessageDuration = 1000;
    public static long ZEROMQExpireDuration = 300000;
    public static long flowGracePeriod = 120000;
    public String ZEROMQExpireMessageLocation = "";
    public Hashtable<String,String> runningargs = new Hashtable<>();
    public static String ZEROMQ_BROKERS = "";
    public static long ZEROMQWindowAllowedDuration = 60000;
    public static CCustomerData customerData;
    public static int compressionLevel = 1;
    public static CPENManager penmanager;
    public static CSyslogServer syslogForensicsServer;
    public static CTrafficGroups masterTrafficGroups;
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
    public static String[] triggertypes;
    public static int allowPostFlowValues;
    public static boolean populateAppIDFromFWEvent;
    public static long eventsWindow = 3600000;
    public static Map<Integer,String> postureToString = new ConcurrentHashMap<>();
    public Hashtable<String,CUser> userHash = new Hashtable<>();
    public CPermissionsManager permissionsManager;
    public CNCIIMSManager nciimsmanager;
    public CLDAPServer ldapServer;
    public Map<String,CGigastor> gigastors = new ConcurrentHashMap<>();
    public CWebManager webManager;
    public CAuditManager auditManager;
    public CAWSManager awsmanager;
    public int ZEROMQExpireMessageFlows;
    public CClusterManager clusterManager;
    public Map<Integer,CInterfaceAlarmSetting> interfaceAlarmSettings = new ConcurrentHashMap<>();
    public CGeoIPManager geoipmanager;
    public Map<String,CWhitelistEntry> whitelist = new ConcurrentHashMap<>();
    public Map<BigInteger,Object> allBlacklists = new ConcurrentHashMap<>();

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
     * web server. Each job adds what it starts at the marked place.
     */
    public void start() throws Exception {
        keepRunning = true;
        new File(runningargs.get("resourceLocation"), "prepos").mkdirs();
        databaseManager = new CDatabaseManager(this);
        for (Object[] o : databaseManager.getVectorFromDB("select key,value from serverparams where key not like 'eventGlobal-%'")) {
            if (!givenArgs.contains((String) o[0])) {
                runningargs.put((String) o[0], (String) o[1]);
            }
        }
        customerData = new CCustomerData(this, 0);
        customerData.load();
        databaseManager.createFirstAdministrator(runningargs.get("adminEmail"), runningargs.get("adminPassword"));
        for (int i = 0; i < CDatabaseManager.namedTablesToSave.length; i++) {
            Thread t = new Thread(new CSaveNamedTablesThread(this, i), "saveNamedTables_" + i);
            t.setDaemon(true);
            t.start();
        }
        // started by each job
        webManager = new CWebManager(this);
        webManager.start();
        loading = false;
        log.warn("Started, web port " + webManager.getPort());
    }

    public CCustomerData getCustomer(int customerid) {
        return customerData;
    }

    public String getRunningArg(String key, String def) {
        return runningargs.getOrDefault(key, def);
    }

    /**
     * Sets a running parameter and keeps it in serverparams, so a later start reads it back.
     */
    public void addRunningParam(String key, String value) {
        runningargs.put(key, value);
        databaseManager.executePrepared("delete from serverparams where key=?", new Object[]{key});
        databaseManager.executePrepared("insert into serverparams (key,value) values (?,?)", new Object[]{key, value});
    }

    public void addRunningParam(String key, String value, boolean unused) {
        addRunningParam(key, value);
    }

    public CUser getUser(String email, String password) {
        CUser u = databaseManager.getUser(email, password);
        if (u != null) {
            userHash.put(u.getEmail(), u);
        }
        return u;
    }

    public CUser getLocalUser(String email) {
        return databaseManager.getUser(email, null);
    }
    public CUser getUserOTP(String arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("2. REST");
    }
    public void getTraceFileOutput(HttpServletResponse arg0, JSONObject arg1, CTimeWindow arg2, CUser arg3) {
        throw new UnsupportedOperationException("2. REST");
    }
    public void processJSONAPI(PrintWriter arg0, JSONObject arg1, CUser arg2, CTimeWindow arg3, Hashtable arg4, HttpServletRequest arg5) {
        throw new UnsupportedOperationException("2. REST");
    }
    public JSONObject healthJSON(ROS arg0, boolean arg1) {
        throw new UnsupportedOperationException("12. Stress test");
    }
    public int getFlowDevices() {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public Object getFlowsPSHourly() {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public void saveServerSettings(Hashtable arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void unSubscribeBlacklist(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void subscribeBlacklist(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void subscribeLocalBlacklistEntries(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addWhiteList(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeWhiteList(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void flushWhiteList(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeIntegration(CUser arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateIntegration(CUser arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addIntegration(CUser arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void saveDataAccessGroupMembers(int arg0, String arg1, String arg2, String[] arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addDataAccessGroup(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeDataAccessGroup(int arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addGigastor(String arg0, String arg1, String arg2, String arg3, boolean arg4) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addLDAP(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11, String arg12) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removePortSettings(String arg0, String arg1, CUser arg2, boolean arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void stopPort(String arg0, String arg1, CUser arg2, boolean arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void startPort(String arg0, String arg1, CUser arg2, boolean arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addInterfaceAlarmProfile(String arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addLicense(CUser arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addLicense(CUser arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void queryDistributer(CUser arg0, String arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeTrafficGroup(int arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addInterfaceAlertingProfileToDif(int arg0, String arg1, int arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeInterfaceAlertingProfileToDif(int arg0, String arg1, int arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addTrafficGroupBulk(CUser arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addDevicetoTrafficGroup(CUser arg0, int arg1, String arg2, int arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public CPortalUser getPortalUser(String arg0, String arg1) {
        throw new UnsupportedOperationException("2. REST");
    }
    public void addPortSettings(String arg0, String arg1, String arg2, int arg3, CUser arg4, boolean arg5) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addTrafficGroupFromUI(long arg0, String arg1, String arg2, String arg3, BigInteger arg4, BigInteger arg5, boolean arg6, String[] arg7, boolean arg8) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeTrafficGroupEntryFromUI(long arg0, String arg1, int arg2, BigInteger arg3, BigInteger arg4) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeTrafficGroupInterface(long arg0, String arg1, int arg2, String arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addIPRangetoSite(long arg0, String arg1, int arg2, String arg3, String arg4) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateTrafficGroupDescription(long arg0, String arg1, int arg2, String arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateTrafficGroupNatted(long arg0, String arg1, int arg2, boolean arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public long getZEROMQExpireMessageFlows() {
        throw new UnsupportedOperationException("10. ZeroMQ");
    }
}
