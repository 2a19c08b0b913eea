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

public class CDatabaseManager {
    public static String defaultLicense = "";
    public static ConcurrentHashMap<String,CSavedTable>[] namedTablesToSave = new ConcurrentHashMap[4];
    public static int allowedSavedTableSize;
    public long deviceDiskSpaceDurationMaxLastCheck;
    public void addUserEvent(CUser arg0, String arg1, String arg2, String arg3, String arg4) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void changeNetflowEventHandling(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void changeInterfaceEventHandling(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public long getLongFromDB(String arg0, Object[] arg1, int arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void executePrepared(String arg0, Object[] arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public String getStringFromDB(String arg0, Object[] arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void executePrepared(String arg0, Object[][] arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void checkFreeSpace() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void callHome() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public int getNewUniqueID() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public java.sql.Connection getDBConnection(String arg0) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public void executePrepared(String arg0, Object[] arg1, boolean arg2) {
        throw new UnsupportedOperationException("12. Stress test");
    }
    public Vector<Object[]> getVectorFromDB(String arg0) {
        throw new UnsupportedOperationException("12. Stress test");
    }
    public void executePrepared(String arg0, Object[][] arg1, boolean arg2) {
        throw new UnsupportedOperationException("12. Stress test");
    }
    public JSONObject getNamedTableStatsNetflow() {
        throw new UnsupportedOperationException("12. Stress test");
    }
    public void cleanNamedTables(long arg0) {
        throw new UnsupportedOperationException("12. Stress test");
    }
    public Vector<Object[]> getVectorFromDBKW2(String arg0) {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public void updatePassword(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addUser(String arg0, String arg1, String arg2, CUser arg3, int arg4) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void saveMacVendor(String arg0, String arg1, int arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeMacVendor(String arg0, int arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void saveMultserverSettings(int arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void killQuery(long arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addPortalUser(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removePortalUser(int arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updatePermissions(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateUserName(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateUserTheme(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeMultiServerBackend(int arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateUserReport(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateGroupSettings(String arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addReportlink(String arg0, String arg1, boolean arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeReportlink(String arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public CSavedTable getSavedTable(String arg0, Object arg1, boolean arg2, long arg3) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public void addServerSubnet(int arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addLDAPGroup(String arg0, Object arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addLDAPNestedGroup(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeLDAPGroup(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeLDAPNestedGroup(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeServerSubnet(int arg0, long arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addServerSubnetPort(int arg0, long arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeServerSubnetPort(int arg0, long arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addMultiServerBackend(int arg0, String arg1, String arg2, String arg3, String arg4, String arg5, long arg6, String arg7, boolean arg8) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void createTimedForensics(long arg0, long arg1, int arg2, int arg3, BigInteger arg4, int arg5) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
}
