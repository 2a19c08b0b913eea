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

public class CROSUtils {
    public static Map<String,Integer> protocolNumbers = new ConcurrentHashMap<>();
    public static long[] windowPanes;
    public static com.sun.management.OperatingSystemMXBean os;
    public static long minute5MS;
    public static long getModTime(long arg0, long arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public static String getDate(long arg0) {
        throw new UnsupportedOperationException("1. Start");
    }
    public static JSONArray getParamsRequest(Hashtable arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public static String getParamValue(Hashtable arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("1. Start");
    }
    public static int getParamValueInt(Hashtable arg0, String arg1, int arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public static long getParamValueLong(Hashtable arg0, String arg1, long arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public static String[] getParams(Hashtable arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public static boolean hashtableHasKeys(Hashtable arg0, String[] arg1) {
        throw new UnsupportedOperationException("1. Start");
    }
    public static String arrayToString(String[] arg0) {
        throw new UnsupportedOperationException("1. Start");
    }
    public static boolean isMACAddress(String arg0) {
        throw new UnsupportedOperationException("1. Start");
    }
    public static String getDateLong(long arg0) {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public static String inet_btoa(BigInteger arg0) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public static BigInteger inet_atob(String arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public static Hashtable getmodifiablemap(Map arg0) {
        throw new UnsupportedOperationException("2. REST");
    }
    public static void populateJSONRequest(JSONObject arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("2. REST");
    }
    public static String getDateForSelector(long arg0) {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public static long getTimeValueAsLong(long arg0, String arg1, long arg2) {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public static long getParamValueLongTime(Hashtable arg0, String arg1, long arg2) {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public static String getTimeDiff(long arg0) {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public static String toHexString(byte[] arg0) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public static long memoryUsed(Runtime arg0) {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public static String getOsName() {
        throw new UnsupportedOperationException("12. Stress test");
    }
    public static int inet_atoi(String arg0) {
        throw new UnsupportedOperationException("12. Stress test");
    }
    public static String inet_itoa(int arg0) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public static long toUInt(byte[] arg0, int arg1) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public static int toUShort(byte[] arg0, int arg1) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public static int unsignedByteToInt(byte arg0) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public static long toLong(byte[] arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public static long toLong(byte[] arg0, int arg1) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public static int toInt(byte[] arg0, int arg1) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public static long TextToSpeed(String arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public static boolean getTruth(String arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public static boolean isIP(String arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
}
