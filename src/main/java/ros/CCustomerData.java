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
import ros.eventRunners.*;
import ros.profiler.*;
import java.security.KeyStore;

public class CCustomerData {
    public static ROS ros_2;
    public int customerid;
    public static ROS ros;
    public Map<BigInteger,CDevice> devices = new ConcurrentHashMap<>();
    public Map allMACs = new ConcurrentHashMap<>();
    public Map allIPs = new ConcurrentHashMap<>();
    public int maxAllowedSeenIPs;
    public CDNSCache dnsCache;
    public Map allUsers = new ConcurrentHashMap<>();
    public Map usersToIP = new ConcurrentHashMap<>();
    public Map fwEventCodes = new ConcurrentHashMap<>();
    public Map fwExitCodes = new ConcurrentHashMap<>();
    public CEventRunnerManager eventRunnerManager;
    public Map<Integer,String> dscpNames = new ConcurrentHashMap<>();
    private static final Logger log = Logger.getLogger("CCustomerData");
    public Map<String,String> settings = new ConcurrentHashMap<>();

    public CCustomerData(ROS ros, int customerid) {
        CCustomerData.ros = ros;
        CCustomerData.ros_2 = ros;
        this.customerid = customerid;
    }

    /**
     * Reads this customer's saved state at start.
     */
    public void load() {
        for (Object[] o : ros.databaseManager.getVectorFromDB("select name,value from settings where customerid=?", customerid)) {
            settings.put((String) o[0], (String) o[1]);
        }
        // loaded by each job
    }

    public String getSettingSingle(String key, String def) {
        return settings.getOrDefault(key, def);
    }

    public void addSettingSingle(String key, String value, boolean unused) {
        settings.put(key, value);
        ros.databaseManager.executePrepared("delete from settings where customerid=? and name=?", new Object[]{customerid, key});
        ros.databaseManager.executePrepared("insert into settings (customerid,name,value) values (?,?,?)", new Object[]{customerid, key, value});
    }
    public CDevice getDevice(BigInteger arg0, int arg1, long arg2) {
        throw new UnsupportedOperationException("8. Syslog over UDP");
    }
    public int addFWEvent(String arg0) {
        throw new UnsupportedOperationException("8. Syslog over UDP");
    }
    public int addFWExit(String arg0) {
        throw new UnsupportedOperationException("6. Winflow v2 over UDP");
    }
    public void getSeenUser(CFlowRecord arg0) {
        throw new UnsupportedOperationException("8. Syslog over UDP");
    }
    public void addEvent(int arg0, CFlowRecord arg1) {
        throw new UnsupportedOperationException("8. Syslog over UDP");
    }
    public void profile(CFlowRecord arg0) {
        throw new UnsupportedOperationException("8. Syslog over UDP");
    }
    public void processMail() {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public void saveProfilingStats(long arg0) {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public void addEventRunnerScript(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeEventRunnerScript(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void clearEventRunnerScript(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void runEventRunnerScript(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void pauseEventRunnerScript(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void unPauseEventRunnerScript(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void stopEventRunnerScript(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addCategory(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void saveStorageSettings(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void saveMailSettings(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void testMailSettings(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void saveProxySettings(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void saveKineticaSettings(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void saveKafkaSettings(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void startKafka() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void saveZEROSettings(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void startZeroMQ() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void saveSyslogSettings(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void startSyslog() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void testProxySettings(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void saveLogSettings(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void clearTimedStats() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeCertificateAlias(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void syslogRemoveExcpetion(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void syslogRemoveAllExcpetion(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void syslogSavePattern(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void syslogNewPatternFromExcpetion(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addDefaultSyslogParser(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void promoteDefaultSyslogParser(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void demoteDefaultSyslogParser(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void promoteTopDefaultSyslogParser(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void demoteBottomDefaultSyslogParser(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeDefaultSyslogParser(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void clearSyslogParserCounters(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeAllSyslogParser(PrintWriter arg0, Hashtable arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void ignoreDeviceFromProcessingThread(CUser arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void unignoreDeviceFromProcessingThread(CUser arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void resetDeviceProcessingThread(CUser arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public CProfileBase addProfileObject(CUser arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("1. Start");
    }
    public void addEventSyslog(Integer arg0, CSyslogMatcherUser arg1) {
        throw new UnsupportedOperationException("8. Syslog over UDP");
    }
    public long flowsPerSecondAll() {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public int getInterfaceCount() {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public int addFWEventToAppid(String arg0) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public CProfiler getProfiler(int arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void setEventGlobal(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeEventGlobal(String arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public java.security.KeyStore getKeyStore() {
        throw new UnsupportedOperationException("1. Start");
    }
    public void saveKeyStore(KeyStore arg0) {
        throw new UnsupportedOperationException("1. Start");
    }
    public void systemAlert(String arg0) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public void addIPAttribute(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addMACAttribute(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addDeviceAttribute(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addInterfaceAttribute(String arg0, String arg1, int arg2, String arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addUserAttribute(String arg0, String arg1, int arg2, String arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeIPAttribute(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeMACAttribute(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeDeviceAttribute(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeInterfaceAttribute(String arg0, String arg1, int arg2, String arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeUserAttribute(String arg0, String arg1, int arg2, String arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addSetting(String arg0, String arg1, boolean arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addForensicsReports(JSONObject arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addForensicsReports(Hashtable arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeForensicsReports(Hashtable arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void doHourly(long arg0, long arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void emptyDNSCache() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void emptyFlowTotals() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeSetting(String arg0, int arg1, boolean arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateInterfaceListAddSite(int arg0, int arg1, boolean arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateInterfaceListAdd(int arg0, String arg1, boolean arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateInterfaceListRemove(int arg0, String arg1, boolean arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateInterfaceListRemoveSite(int arg0, String arg1, boolean arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void saveStdApplicationName(int arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addInterfaceList(String arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeInterfaceList(int arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeStdApplicationName(int arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addStdApplicationName(int arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeProfileObject(CUser arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addDefinedApplication(CUser arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addProfiler(Hashtable arg0) {
        throw new UnsupportedOperationException("1. Start");
    }
    public void removeProfiler(Hashtable arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void clearExceptions(Hashtable arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void raiseProfile(int arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void lowerProfile(int arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void raiseProfileToTop(int arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void lowerProfileToBottom(int arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeDefinedApplication(CUser arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public CIPAddress addIPAddress(BigInteger arg0, int arg1, BigInteger arg2, long arg3) {
        throw new UnsupportedOperationException("8. Syslog over UDP");
    }
    public void addUserToIP(CDevice arg0, BigInteger arg1, String arg2, String arg3, long arg4, boolean arg5) {
        throw new UnsupportedOperationException("8. Syslog over UDP");
    }
    public CDevice getDevice(String arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public CDevice getDevice(int arg0) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public static final int syslog_device = 0;
    public static final int syslog_duration = 1;
    public static final int syslog_nexthop = 2;
    public static final int syslog_srcas = 3;
    public static final int syslog_dstas = 4;
    public static final int syslog_fpr = 5;
    public static final int syslog_srcbytes = 6;
    public static final int syslog_bytes = 7;
    public static final int syslog_srcip = 8;
    public static final int syslog_srcport = 9;
    public static final int syslog_dstip = 10;
    public static final int syslog_dstport = 11;
    public static final int syslog_protonum = 12;
    public static final int syslog_protoname = 13;
    public static final int syslog_appname = 14;
    public static final int syslog_srcint = 15;
    public static final int syslog_dstint = 16;
    public static final int syslog_eventtype = 17;
    public static final int syslog_exittype = 18;
    public static final int syslog_url = 19;
    public static final int syslog_user = 20;
    public static final int syslog_userdomain = 21;
    public static final int syslog_srcpkts = 22;
    public static final int syslog_pkts = 23;
    public static final int syslog_dstbytes = 24;
    public static final int syslog_dstpkts = 25;
    public static final int syslog_srcip_nat = 26;
    public static final int syslog_dstip_nat = 27;
    public static final int syslog_srcport_nat = 28;
    public static final int syslog_dstport_nat = 29;
    public static final int syslog_session_id = 30;
    public static final int syslog_ip = 31;
}
