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

public class CDevice {
    public BigInteger ip;
    public Map<Integer,CInterface> interfaces = new ConcurrentHashMap<>();
    public boolean syslog;
    public long flowCount;
    public long firstFlow;
    public int uniquedeviceid;
    public int sampleRate;
    public long systStart;
    public Map<Long,Integer> fweventidtoappid = new ConcurrentHashMap<>();
    public Map nbarappids = new ConcurrentHashMap<>();
    public int storeForensics;
    public Map<Long,CNetFlowTemplate> v10decoders = new ConcurrentHashMap<>();
    public Map<Long,CNetFlowTemplate> nseldecoders = new ConcurrentHashMap<>();
    public boolean useNSEL;
    public long resetflows;
    public long V9sysStartTime;
    public long lastTemplateUpdatedTime;
    public Map<Long,CNetFlowTemplate> v9decoders = new ConcurrentHashMap<>();
    public boolean hashNBAROptions;
    public boolean netflowV5;
    public CCustomerData customerData;
    public long droppedReceiver;
    public int getAppID(CFlowRecord arg0) {
        throw new UnsupportedOperationException("8. Syslog over UDP");
    }
    public CInterface getInterface(int arg0) {
        throw new UnsupportedOperationException("8. Syslog over UDP");
    }
    public CInterface getInterfaceFromSyslog(int arg0, String arg1) {
        throw new UnsupportedOperationException("8. Syslog over UDP");
    }
    public void store(CFlowRecord arg0, boolean arg1) {
        throw new UnsupportedOperationException("8. Syslog over UDP");
    }
    public JSONObject getStatsJSON() {
        throw new UnsupportedOperationException("12. Stress test");
    }
    public Object addNatID() {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public void process(CFlowRecord arg0) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public long getDeviceForensicsWindow() {
        throw new UnsupportedOperationException("5. IPFIX over UDP");
    }
    public String getIP() {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public void addNBARAppIDForFWEvent(long arg0, String arg1) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public int getAppIDNBAROptions(long arg0) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public JSONObject toJSON() {
        throw new UnsupportedOperationException("10. ZeroMQ");
    }
}
