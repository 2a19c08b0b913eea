package ros;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import ros.servers.CFlowRecord;
import ros.servers.CNetFlowTemplate;

/**
 * One flow exporter. Its flows go to one table per forensics window; see CDatabaseManager.createTimedForensics for
 * the table name and column order.
 */
public class CDevice {
    public BigInteger ip;
    public Map<Integer,CInterface> interfaces = new ConcurrentHashMap<>();
    public boolean syslog;
    public long flowCount;
    public long firstFlow;
    public int uniquedeviceid;
    public int sampleRate = 1;
    public long systStart;
    public Map<Long,Integer> fweventidtoappid = new ConcurrentHashMap<>();
    public Map<Long,String> nbarappids = new ConcurrentHashMap<>();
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
    public int type;
    long forensicsWindow = 3600000;
    long lastFlow;
    long bytes;
    long packets;
    long droppedRows;
    private final long natBase = System.currentTimeMillis();
    private final AtomicLong natIDs = new AtomicLong();
    private final Set<Long> tablesMade = ConcurrentHashMap.newKeySet();

    CDevice(CCustomerData customerData, BigInteger ip, int uniquedeviceid, int type) {
        this.customerData = customerData;
        this.ip = ip;
        this.uniquedeviceid = uniquedeviceid;
        this.type = type;
    }

    /**
     * The service port of the flow: the lower of its two ports.
     */
    public int getAppID(CFlowRecord flowRecord) {
        return Math.min(flowRecord.srcport, flowRecord.dstport);
    }

    public CInterface getInterface(int ifindex) {
        return interfaces.computeIfAbsent(ifindex, k -> new CInterface(this, k));
    }

    /**
     * The interface a syslog line names, found by the hash of its name; it takes that name unless named by hand.
     */
    public CInterface getInterfaceFromSyslog(int hashIndex, String name) {
        CInterface i = getInterface(hashIndex);
        if (!i.manualname) {
            i.ifName = name;
        }
        return i;
    }

    /**
     * Appends the flow as one tab-separated row to the table of its window, creating that table on the window's
     * first flow.
     */
    public void store(CFlowRecord f, boolean unused) {
        long window = getDeviceForensicsWindow();
        long start = f.starttime - f.starttime % window;
        if (tablesMade.add(start)) {
            CCustomerData.ros.databaseManager.createTimedForensics(start, start + window, customerData.customerid, uniquedeviceid, ip, type);
        }
        String table = flowTable(start);
        String row = f.starttime + "\t" + (f.endtime != 0 ? f.endtime : f.starttime + f.duration) + "\t" + f.duration + "\t" + addr(f.srcadd) + "\t" + addr(f.dstadd)
                + "\t" + f.srcport + "\t" + f.dstport + "\t" + f.proto + "\t" + f.bytes + "\t" + f.packets + "\t" + f.inif + "\t" + f.outif + "\t" + f.tos
                + "\t" + f.flags + "\t" + f.srcas + "\t" + f.dstas + "\t" + addr(f.nexthop) + "\t" + text(f.user) + "\t" + text(f.domain) + "\t" + f.appid
                + "\t" + f.fwevent + "\t" + f.fwextcode + "\t" + text(f.url) + "\t" + text(f.sessionid) + "\t" + f.macsrc + "\t" + f.macdst + "\t" + f.egress
                + "\t" + f.samplerate + "\t" + f.flowid + "\t" + f.bytes_reverse + "\t" + f.packets_reverse + "\t" + f.posture + "\t" + f.spare + "\n";
        if (!CCustomerData.ros.databaseManager.getSavedTable(table, null, false, window).myvector.addLimited(row.getBytes(StandardCharsets.UTF_8))) {
            droppedRows++;
            ROS.dbdrops++;
        }
        lastFlow = f.now;
        bytes += f.bytes;
        packets += f.packets;
        CZMQCompressorManager.addFlow(this, f);
        CFlowExporter.addFlow(this, f);
    }

    /**
     * The flow table of the window that starts at start: netflow_<customer>_<type>_<device id>_<start>_<end>.
     */
    public String flowTable(long start) {
        return "netflow_" + customerData.customerid + "_" + type + "_" + uniquedeviceid + "_" + start + "_" + (start + getDeviceForensicsWindow());
    }

    private static String addr(BigInteger a) {
        return a == null ? "0.0.0.0" : CROSUtils.inet_btoa(a);
    }

    /**
     * Text for COPY: backslash, tab and line breaks escaped, NULs dropped.
     */
    private static String text(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r").replace("\u0000", "");
    }

    public JSONObject getStatsJSON() {
        return new JSONObject().put("total", flowCount).put("flows", flowCount).put("bytes", bytes).put("packets", packets).put("resetflows", resetflows)
                .put("droppedReceiver", droppedReceiver).put("droppedRows", droppedRows).put("firstFlow", firstFlow).put("lastFlow", lastFlow)
                .put("interfaces", interfaces.size());
    }

    public Object addNatID() {
        return Long.toHexString(natBase) + "-" + natIDs.incrementAndGet();
    }

    /**
     * A decoded flow: counted, its interfaces noted (and saved when new, as devices are), then stored. The decoders
     * reuse the record afterwards.
     */
    public void process(CFlowRecord flowRecord) {
        flowRecord.device = this;
        flowCount++;
        if (firstFlow == 0) {
            firstFlow = flowRecord.now;
        }
        if (flowRecord.inif > 0 && !interfaces.containsKey(flowRecord.inif)) {
            getInterface(flowRecord.inif).save(0);
        }
        if (flowRecord.outif > 0 && !interfaces.containsKey(flowRecord.outif)) {
            getInterface(flowRecord.outif).save(0);
        }
        CCustomerData.ros.checkBlacklists(this, flowRecord);
        customerData.profile(flowRecord);
        store(flowRecord, false);
    }

    public long getDeviceForensicsWindow() {
        return forensicsWindow;
    }

    public String getIP() {
        return CROSUtils.inet_btoa(ip);
    }

    /**
     * NBAR application id to name (from options data or field 96), and to the customer's application code.
     */
    public void addNBARAppIDForFWEvent(long appid, String name) {
        nbarappids.put(appid, name);
        fweventidtoappid.put(appid, customerData.addFWEventToAppid(name));
    }

    /**
     * The firewall-event code kept for an NBAR application id: the id itself (its low 32 bits).
     */
    public int getAppIDNBAROptions(long appid) {
        return (int) appid;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("ip", getIP()).put("id", uniquedeviceid).put("type", type).put("customerid", customerData.customerid)
                .put("sampleRate", sampleRate).put("firstFlow", firstFlow).put("lastFlow", lastFlow).put("flows", flowCount).put("interfaces", interfaces.size());
    }

    @Override
    public String toString() {
        return "device " + getIP() + " id " + uniquedeviceid;
    }
}
