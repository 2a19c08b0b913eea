/*
 * Checks flows against a profiler's entry and allowed object ids, both resolved through a
 * caller-supplied map of profile objects. check asks first whether any entry object matches the
 * flow, and only then tests the allowed objects. A match there counts a pass; no match counts a
 * failure and queues a profilerexceptions row, plus an event row and a customer alert when
 * alertExit is set. save writes the profiler's fields with each id set joined into comma-separated
 * text.
 */
package ros;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import ros.profiler.CProfileBase;
import ros.servers.CFlowRecord;

/**
 * A profiler: flows that match one of its entry objects must match one of its allowed objects, or they are
 * recorded as its exceptions (and raise an event when alertExit is set).
 */
public class CProfiler {
    public int id;
    public int customerid;
    public String name = "";
    public String descr = "";
    public boolean alertExit;
    public int order;
    /**
     * Insertion-ordered sets keep the order ids were added, so join writes them in that order,
     * e.g. 4,9,2.
     */
    public Set<Integer> entry = new LinkedHashSet<>();
    public Set<Integer> allowed = new LinkedHashSet<>();
    /** Flows passed and exceptions since the last saveProfilingStats, and exceptions since the last clear. */
    public AtomicLong passed = new AtomicLong(), failed = new AtomicLong(), exceptions = new AtomicLong();

    public void addEntryProfile(CProfileBase p) {
        entry.add(p.id);
    }

    public void addAllowedProfile(CProfileBase p) {
        allowed.add(p.id);
    }

    public void save() {
        CCustomerData.ros.databaseManager.executePrepared("delete from profilers where id=?", new Object[]{id});
        CCustomerData.ros.databaseManager.executePrepared("insert into profilers (id,customerid,name,descr,alertexit,entry,allowed,ordering) values (?,?,?,?,?,?,?,?)",
                new Object[]{id, customerid, name, descr, alertExit, join(entry), join(allowed), order});
    }

    /**
     * An empty set gives an empty string.
     */
    static String join(Set<Integer> ids) {
        StringJoiner j = new StringJoiner(",");
        ids.forEach(i -> j.add(i.toString()));
        return j.toString();
    }

    /**
     * Ids missing from objects are skipped, so a removed object never matches. The first match
     * ends the search.
     */
    private static boolean any(Set<Integer> ids, CFlowRecord flow, Map<Integer, CProfileBase> objects) {
        for (Integer i : ids) {
            CProfileBase p = objects.get(i);
            if (p != null && p.matches(flow, objects)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when the flow doesn't match the entry side; otherwise the flow is counted as passed or recorded as an
     * exception, and true is returned.
     */
    public boolean check(CFlowRecord flow, Map<Integer, CProfileBase> objects) {
        // A flow outside the entry side is neither counted nor recorded, and false tells the
        // caller so.
        if (!any(entry, flow, objects)) {
            return false;
        }
        if (any(allowed, flow, objects)) {
            passed.incrementAndGet();
            return true;
        }
        failed.incrementAndGet();
        exceptions.incrementAndGet();
        String src = CROSUtils.inet_btoa(flow.srcadd), dst = CROSUtils.inet_btoa(flow.dstadd);
        String device = flow.device == null ? "" : CROSUtils.inet_btoa(flow.device.ip);
        // A flow without a timestamp is stamped with the current time.
        long now = flow.now > 0 ? flow.now : System.currentTimeMillis();
        // The row is tab-separated in the column order named in the table string and appended to
        // the saved table's buffer.
        CCustomerData.ros.databaseManager.getSavedTable("profilerexceptions (profilerid,firstseen,device,srcadd,dstadd,srcport,dstport,proto,appid,macsrc,macdst)", null, false, 0)
                .myvector.addLimited((id + "\t" + now + "\t" + device + "\t" + src + "\t" + dst + "\t" + flow.srcport + "\t" + flow.dstport + "\t" + flow.proto
                        + "\t" + flow.appid + "\t" + flow.macsrc + "\t" + flow.macdst + "\n").getBytes());
        if (alertExit) {
            JSONObject data = new JSONObject().put("profiler", name).put("profilerid", id).put("srcadd", src).put("dstadd", dst)
                    .put("srcport", flow.srcport).put("dstport", flow.dstport).put("proto", flow.proto).put("appid", flow.appid);
            String message = "Profiler " + name + " exception " + src + " to " + dst;
            // On Postgres the events table name carries the start of its time window. With
            // eventsWindow 3600000 and now 7250000, the suffix is _7200000.
            CCustomerData.ros.databaseManager.getSavedTable("events" + (ROS.isPostgres ? ("_" + (now - (now % ROS.eventsWindow))) : "")
                    + " (customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)", null, false,
                    ROS.eventsWindow).myvector.addLimited((customerid + "\t" + (flow.device == null ? "0" : flow.device.ip) + "\t" + now + "\t-13\t0\t" + src + "\t"
                    + message + "\t1\t" + data + "\t" + device + "\tProfiler\t100\t100\t" + dst + "\n").getBytes());
            // The alert goes to the profiler's own customer.
            CCustomerData.ros.getCustomer(customerid).alertEvent("Profile", message);
        }
        return true;
    }
}
