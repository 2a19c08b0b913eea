/*
 * Holds one customer's profiling state in memory and mirrors each change to the database. load
 * fills the object map and the ordered profiler list from stored rows, and the add, remove and
 * move methods change both memory and the rows. profile walks the profilers in list order for each
 * flow, and saveProfilingStats periodically drains their pass and exception counters into stats
 * rows. Defined and standard applications live only in the database. Concurrent collections let
 * flows be profiled while web actions edit the objects and profilers.
 */
package ros.profiler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ros.CCustomerData;
import ros.CDatabaseManager;
import ros.CProfiler;
import ros.CROSUtils;
import ros.CUser;
import ros.servers.CFlowRecord;

/**
 * A customer's profiling state behind the CCustomerData profiling members: profile objects, profilers in
 * evaluation order, defined applications and standard application names, all kept in the database.
 */
public class CProfiling {
    private static final Logger log = Logger.getLogger("CProfiling");
    /**
     * Keyed by object id; profilers and OR/AND objects look their objects up here.
     */
    public Map<Integer, CProfileBase> objects = new ConcurrentHashMap<>();
    /**
     * List order is evaluation order, and each profiler's order field mirrors its index.
     */
    public List<CProfiler> profilers = new CopyOnWriteArrayList<>();
    private final CCustomerData customer;

    public CProfiling(CCustomerData customer) {
        this.customer = customer;
    }

    private CDatabaseManager db() {
        return CCustomerData.ros.databaseManager;
    }

    /**
     * Profilers are read sorted by the stored ordering and renumbered 0..n-1 by list position, so
     * gaps in the stored values collapse.
     */
    public void load() {
        for (Object[] r : db().getVectorFromDB("select id,name,descr,type,value from profileobjects where customerid=?", customer.customerid)) {
            objects.put((Integer) r[0], new CProfileBase((Integer) r[0], (String) r[1], (String) r[2], (String) r[3], (String) r[4]));
        }
        for (Object[] r : db().getVectorFromDB("select id,name,descr,alertexit,entry,allowed from profilers where customerid=? order by ordering", customer.customerid)) {
            CProfiler p = newProfiler((Integer) r[0]);
            p.name = (String) r[1];
            p.descr = (String) r[2];
            p.alertExit = (Boolean) r[3];
            // entry and allowed are stored as comma lists of object ids.
            p.entry.addAll(ids((String) r[4]));
            p.allowed.addAll(ids((String) r[5]));
            p.order = profilers.size();
            profilers.add(p);
        }
    }

    /**
     * Keeps only purely numeric parts; for example "4, x,12" gives [4, 12], and empty text gives
     * an empty list.
     */
    private static List<Integer> ids(String text) {
        List<Integer> ret = new ArrayList<>();
        for (String s : text.split(",")) {
            if (s.trim().matches("\\d+")) {
                ret.add(Integer.parseInt(s.trim()));
            }
        }
        return ret;
    }

    /**
     * Sets only id and customerid; the caller fills in the rest.
     */
    private CProfiler newProfiler(int id) {
        CProfiler p = new CProfiler();
        p.id = id;
        p.customerid = customer.customerid;
        return p;
    }

    /**
     * The object made from the first profileObject key present, or null when the params hold none.
     */
    public CProfileBase addProfileObject(CUser user, Hashtable params) {
        // The array order decides which type wins when params hold several type keys; only the
        // first is used.
        for (String type : new String[]{"profileObjectAppID", "profileObjectAddSrc", "profileObjectAddDst", "profileObjectMACSrc", "profileObjectMACDst",
                "profileObjectSubObjectOR", "profileObjectSubObjectAND"}) {
            if (params.containsKey(type)) {
                CProfileBase p = new CProfileBase(db().getNewUniqueID(), CROSUtils.getParamValue(params, "profileObjectName", ""),
                        CROSUtils.getParamValue(params, "profileObjectDescr", ""), type, CROSUtils.arrayToString(CROSUtils.getParams(params, type)));
                db().executePrepared("insert into profileobjects (id,customerid,name,descr,type,value,creator,created) values (?,?,?,?,?,?,?,?)",
                        new Object[]{p.id, customer.customerid, p.name, p.descr, p.type, p.value, user == null ? "" : user.getEmail(), System.currentTimeMillis()});
                objects.put(p.id, p);
                return p;
            }
        }
        log.warn("No profile object type in " + params.keySet());
        return null;
    }

    public void removeProfileObject(Hashtable params) {
        // A missing id gives -1. Profilers or OR/AND objects that still name the removed id then
        // see an unknown id, which never matches.
        int id = CROSUtils.getParamValueInt(params, "profileObjectID", -1);
        objects.remove(id);
        db().executePrepared("delete from profileobjects where id=?", new Object[]{id});
    }

    /**
     * Linear search; returns null for an unknown id, including the -1 default.
     */
    public CProfiler getProfiler(int id) {
        for (CProfiler p : profilers) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    /**
     * Creates a profiler, or saves the one named by profilerid, from profilername, profilerdescription, alertExit,
     * profilerentry and profilerallowed (object ids); both sides must name objects.
     */
    public void addProfiler(Hashtable params) {
        List<Integer> entry = ids(CROSUtils.arrayToString(CROSUtils.getParams(params, "profilerentry")));
        List<Integer> allowed = ids(CROSUtils.arrayToString(CROSUtils.getParams(params, "profilerallowed")));
        // Thrown before anything changes, so a rejected request leaves an existing profiler
        // untouched.
        if (entry.isEmpty() || allowed.isEmpty()) {
            throw new IllegalArgumentException("entry " + entry + " allowed " + allowed);
        }
        // A missing or unknown profilerid creates a new profiler, appended at the end of the
        // evaluation order.
        CProfiler p = getProfiler(CROSUtils.getParamValueInt(params, "profilerid", -1));
        if (p == null) {
            p = newProfiler(db().getNewUniqueID());
            p.order = profilers.size();
            profilers.add(p);
        }
        // name and descr keep their previous values when the param is absent, while alertExit is
        // read from a default of "0".
        p.name = CROSUtils.getParamValue(params, "profilername", p.name);
        p.descr = CROSUtils.getParamValue(params, "profilerdescription", p.descr);
        p.alertExit = CROSUtils.getTruth(CROSUtils.getParamValue(params, "alertExit", "0"));
        p.entry.clear();
        p.entry.addAll(entry);
        p.allowed.clear();
        p.allowed.addAll(allowed);
        p.save();
    }

    public void removeProfiler(Hashtable params) {
        CProfiler p = getProfiler(CROSUtils.getParamValueInt(params, "profilerid", -1));
        if (p != null) {
            // Also deletes its exception rows; the remaining profilers keep their order values
            // until the next move or load.
            profilers.remove(p);
            db().executePrepared("delete from profilers where id=?", new Object[]{p.id});
            db().executePrepared("delete from profilerexceptions where profilerid=?", new Object[]{p.id});
        }
    }

    public void clearExceptions(Hashtable params) {
        CProfiler p = getProfiler(CROSUtils.getParamValueInt(params, "profilerid", -1));
        if (p != null) {
            // Resets the in-memory exception count together with the stored exceptions.
            p.exceptions.set(0);
            db().executePrepared("delete from profilerexceptions where profilerid=?", new Object[]{p.id});
        }
    }

    /**
     * Moves the profiler to position index(current position) and saves the new order of all.
     */
    public synchronized void move(int id, java.util.function.IntUnaryOperator index) {
        CProfiler p = getProfiler(id);
        if (p == null) {
            return;
        }
        List<CProfiler> l = new ArrayList<>(profilers);
        // The current index is taken before the profiler is removed from the copy.
        int to = Math.max(0, Math.min(l.size() - 1, index.applyAsInt(l.indexOf(p))));
        l.remove(p);
        l.add(to, p);
        profilers.clear();
        profilers.addAll(l);
        for (int i = 0; i < l.size(); i++) {
            l.get(i).order = i;
            db().executePrepared("update profilers set ordering=? where id=?", new Object[]{i, l.get(i).id});
        }
    }

    /**
     * The first profiler (in order) whose entry side the flow matches decides: allowed, or its exception.
     */
    public void profile(CFlowRecord flow) {
        // A flow that no profiler decides on leaves no trace here.
        for (CProfiler p : profilers) {
            if (p.check(flow, objects)) {
                return;
            }
        }
    }

    public void saveProfilingStats(long t) {
        for (CProfiler p : profilers) {
            // getAndSet(0) drains the counters, so each row holds only the counts since the
            // previous call; profilers with nothing counted write no row.
            long passed = p.passed.getAndSet(0), failed = p.failed.getAndSet(0);
            if (passed + failed > 0) {
                db().executePrepared("insert into profilingstats (profilerid,firstseen,passed,exceptions) values (?,?,?,?)", new Object[]{p.id, t, passed, failed});
            }
        }
    }

    public void addDefinedApplication(CUser user, Hashtable params) {
        // A missing flow object gives -1, and unlike addProfileObject, user must not be null here.
        db().executePrepared("insert into definedapplications (id,customerid,name,descr,flowobject,creator) values (?,?,?,?,?,?)",
                new Object[]{db().getNewUniqueID(), customer.customerid, CROSUtils.getParamValue(params, "definedApplicationName", ""),
                        CROSUtils.getParamValue(params, "definedApplicationDescr", ""), CROSUtils.getParamValueInt(params, "definedApplicationFlowObject", -1), user.getEmail()});
    }

    public void removeDefinedApplication(Hashtable params) {
        db().executePrepared("delete from definedapplications where id=?", new Object[]{CROSUtils.getParamValueInt(params, "definedApplicationID", -1)});
    }

    /**
     * Standard application names are kept only in the database; nothing in memory changes.
     */
    public void addStdApplicationName(int protocol, int port, String name) {
        db().executePrepared("insert into stdapplications (id,customerid,protocol,port,name) values (?,?,?,?,?)",
                new Object[]{db().getNewUniqueID(), customer.customerid, protocol, port, name});
    }

    public void saveStdApplicationName(int id, String name) {
        db().executePrepared("update stdapplications set name=? where id=?", new Object[]{name, id});
    }

    public void removeStdApplicationName(int id) {
        db().executePrepared("delete from stdapplications where id=?", new Object[]{id});
    }
}
