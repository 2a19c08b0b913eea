/*
 * Runs one customer's event scripts: stored scripts are loaded from the database into scripts,
 * keyed by id, each on its own thread. Files under the customer's eventscripts folder are tracked
 * separately through CEventFile. run() wakes about every 500 ms. Once per second it rescans the
 * folder. When a 10-second, minute, 5-, 15-minute, hourly or daily boundary changes, it queues a
 * timer trigger for scripts of that trigger type, gated by hasTrigger. UI and REST entry points
 * queue one-off triggers, pause, resume or stop scripts by id, and init loads the global values
 * before the stored scripts.
 */
package ros.eventRunners;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CCustomerData;
import ros.CDeviceManager;
import ros.CROSUtils;
import ros.CUser;
import ros.ROS;

public class CEventRunnerManager implements Runnable {

    public ConcurrentHashMap<Integer, CEventRunnerScript> getScripts() {
        return scripts;
    }

    public HashMap getScriptManagerMemory() {
        return scriptManagerMemory;
    }

    private static final Logger log = Logger.getLogger("CEventRunnerManager");
    public ConcurrentHashMap<Integer, CEventRunnerScript> scripts = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, CEventFile> getFileSystemScripts() {
        return fileSystemScripts;
    }
    /**
     * Builds one JSON object per tracked file. Iteration over the concurrent map does not block
     * the scanning thread, and may or may not include files added meanwhile.
     */
    public JSONArray getFileSystemScriptsJSON() {
        JSONArray jsa = new JSONArray();
        Iterator<Map.Entry<String, CEventFile>> it = fileSystemScripts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CEventFile> entry = it.next();
            jsa.put(entry.getValue().toJSON());
        }
        return jsa;
    }

    public ConcurrentHashMap<String, CEventFile> fileSystemScripts = new ConcurrentHashMap<>();
    CCustomerData customerData;
    ROS ros;

    public CEventRunnerManager(CCustomerData customerData) {
        this.customerData = customerData;
        this.ros = customerData.ros;
        log.warn("Starting CEventRunnerManager");
    }
    /**
     * Every .js file anywhere below the folder is handled. A new one is updated before being put
     * in the map, so check never sees a null runner. Each file's exception is logged separately,
     * so one bad file does not stop the scan of the others.
     */
    private void checkFileSystemScripts(long now) {

        List l
                = listFolders(customerData.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "eventscripts" + File.separator);
        Iterator<File> it = l.iterator();
        while (it.hasNext()) {
            File f = it.next();
            if (f.isFile()) {
                if (f.getName().endsWith(".js")) {
                    try {
                        if (!fileSystemScripts.containsKey(f.getPath())) {
                            CEventFile ef = new CEventFile(this,f);
                            ef.update(f,now);
                            fileSystemScripts.put(f.getPath(),ef);
                        }
                        fileSystemScripts.get(f.getPath()).check(f,now);
                    } catch (Exception e) {
                        log.warn(e, e.fillInStackTrace());
                    }
                }
            }
        }
        // Runs after all checks so that every file still present already carries this scan's
        // timestamp.
        cleanFileSystemScripts(now);
    }

    /**
     * check sets lastSeen to the current now, so any entry left older was not found in this scan.
     * For example, a file deleted after the scan at time T keeps lastSeen T and is destroyed at
     * the scan at T+1000.
     */
    private void cleanFileSystemScripts(long now) {
        Iterator<Map.Entry<String, CEventFile>> it = fileSystemScripts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CEventFile> entry = it.next();
            if (entry.getValue().lastSeen < now) {
                entry.getValue().destroy();
                it.remove();
            }
        }
    }

    public HashMap scriptManagerMemory = new HashMap();
    /**
     * Each period marker starts from construction time, so run() queues a period's trigger only
     * after getModTime of the current time first differs from it, not at start-up.
     */
    public long thisDay = CROSUtils.getModTime(System.currentTimeMillis(), 86400000L);
    public long thisHour = CROSUtils.getModTime(System.currentTimeMillis(), (60 * 60 * 1000L));
    long this15min = CROSUtils.getModTime(System.currentTimeMillis(), (15 * 60 * 1000L));
    long this5min = CROSUtils.getModTime(System.currentTimeMillis(), CROSUtils.minute5MS);
    public long this1min = CROSUtils.getModTime(System.currentTimeMillis(), (60 * 1000L));
    long this10seconds = CROSUtils.getModTime(System.currentTimeMillis(), (10 * 1000L));
    long thissecond = CROSUtils.getModTime(System.currentTimeMillis(), 1000L);

    /**
     * Matches on the script's own id field over every entry rather than a map lookup. The queued
     * trigger carries only "oneoff", with no time fields.
     */
    public void runOneOff(int scriptid) {
        Enumeration<CEventRunnerScript> e = scripts.elements();
        while (e.hasMoreElements()) {
            CEventRunnerScript v = e.nextElement();
            if (v.id == scriptid) {
                v.addTrigger((new JSONObject()).put("oneoff", true));
            }
        }
    }
    public void pause(int scriptid) {
        Enumeration<CEventRunnerScript> e = scripts.elements();
        while (e.hasMoreElements()) {
            CEventRunnerScript v = e.nextElement();
            if (v.id == scriptid) {
                v.pause();
            }
        }
    }
    public void UnPause(int scriptid) {
        Enumeration<CEventRunnerScript> e = scripts.elements();
        while (e.hasMoreElements()) {
            CEventRunnerScript v = e.nextElement();
            if (v.id == scriptid) {
                v.UnPause();
            }
        }
    }

    public static final String eventGlobalPrefix = "eventGlobal-";

    /**
     * A missing "scriptid" parameter defaults to 1. Every request parameter is copied into the
     * trigger as a string, so a parameter named "oneoff" replaces the true value. An unknown id
     * returns an empty string; otherwise the script's addTrigger reply is returned.
     */
    public String processEventRunnerFromUI(CUser user, Hashtable params) {
        if (scripts.containsKey(CROSUtils.getParamValueInt(params, "scriptid", 1))) {
            CEventRunnerScript v = scripts.get(CROSUtils.getParamValueInt(params, "scriptid", 1));
            JSONObject jso = new JSONObject().put("oneoff", true);
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                jso.put(key, CROSUtils.getParamValue(params, key, ""));
            }
            return v.addTrigger(jso);
        }
        return "";
    }
    public void stopScript(int scriptid) {
        Enumeration<CEventRunnerScript> e = scripts.elements();
        while (e.hasMoreElements()) {
            CEventRunnerScript v = e.nextElement();
            if (v.id == scriptid) {
                v.stopRunning();
            }
        }
    }

    @Override
    public void run() {
        File theFolder = new File(customerData.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "eventscripts" + File.separator);

        while (ROS.keepRunning) {
            long now = System.currentTimeMillis();
            // The folder work happens at most once per whole second, although the loop wakes about
            // twice a second.
            if (thissecond != CROSUtils.getModTime(now, 1000L)) {
                thissecond = CROSUtils.getModTime(now, 1000L);
                try{
                // Any failure in folder creation or scanning is logged and the loop continues, so
                // the timer triggers below still fire.
                if (!theFolder.exists()) {
                    log.debug("creating  " + theFolder.getName());
                    try {
                        theFolder.mkdirs();
                    } catch (SecurityException se) {
                        log.warn(se + "\n " + theFolder.getName(), se.fillInStackTrace());
                    }
                }
                checkFileSystemScripts(now);
                }catch(Exception e){
                    log.warn(e,e.fillInStackTrace());
                }
            }
            if (this10seconds != CROSUtils.getModTime(now, (10 * 1000L))) {
                this10seconds = CROSUtils.getModTime(now, (10 * 1000L));
                if (hasTrigger[37]) {
                    addTrigger(now, ROS.triggertypesByName.get("10 Seconds"), (new JSONObject()).put("time", now).put("timeH", CROSUtils.getDate(this10seconds)));
                }
            }

            // The longer periods are examined only in a pass where the minute marker changed, and
            // each nests in the previous one. So on the pass that changes the hour marker, the 1-,
            // 5- and 15-minute triggers are queued first, in that order, and the hourly one after
            // them.
            if (CROSUtils.getModTime(now, (60 * 1000L)) != this1min) {
                String timeNow = CROSUtils.getDate(now);
                if (hasTrigger[5]) {
                    addTrigger(now, ROS.triggertypesByName.get("1 Minute"), (new JSONObject()).put("time", now).put("timeH", timeNow));
                }
                // Receives the new minute marker, computed before this1min is updated.
                launchPerminute(CROSUtils.getModTime(now, (60 * 1000L)));

                this1min = CROSUtils.getModTime(now, (60 * 1000L));
                if (CROSUtils.getModTime(now, CROSUtils.minute5MS) != this5min) {
                    if (hasTrigger[4]) {
                        addTrigger(now, ROS.triggertypesByName.get("5 Minute"), (new JSONObject()).put("time", now).put("timeH", timeNow));
                    }
                    this5min = CROSUtils.getModTime(now, (CROSUtils.minute5MS));

                    if (CROSUtils.getModTime(now, (15 * 60 * 1000L)) != this15min) {
                        if (hasTrigger[3]) {
                            addTrigger(now, ROS.triggertypesByName.get("15 Minute"), (new JSONObject()).put("time", now).put("timeH", timeNow));
                        }
                        this15min = CROSUtils.getModTime(now, (15 * 60 * 1000L));
                        if (CROSUtils.getModTime(now, (60 * 60 * 1000L)) != thisHour) {
                            if (hasTrigger[2]) {
                                addTrigger(now, ROS.triggertypesByName.get("Hourly"), (new JSONObject()).put("time", now).put("timeH", timeNow));
                            }
                            thisHour = CROSUtils.getModTime(now, (60 * 60 * 1000L));
                            if (CROSUtils.getModTime(now, 86400000L) != thisDay) {
                                if (hasTrigger[1]) {
                                    addTrigger(now, ROS.triggertypesByName.get("Daily"), (new JSONObject()).put("time", now).put("timeH", timeNow));
                                }
                                thisDay = CROSUtils.getModTime(now, 86400000L);
                            }
                        }
                    }
                }
            }
            // Called on every pass, about every 500 ms, independently of the timer boundaries.
            customerData.processMail();
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(CDeviceManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Recurses into subdirectories depth-first. The directories themselves are also returned,
     * which is why the caller tests isFile. Each folder's own entries come before the contents of
     * its subfolders.
     */
    public List<File> listFolders(String folder) {
        File directory = new File(folder);
        List<File> resultList = new ArrayList<>();

        File[] fList = directory.listFiles();
        resultList.addAll(Arrays.asList(fList));
        for (File file : fList) {
            if (!file.isFile()) {
                if (file.isDirectory()) {
                    resultList.addAll(listFolders(file.getAbsolutePath()));
                }
            }
        }
        return resultList;
    }

    /**
     * Globals are loaded first, and their failure is logged without stopping the script load.
     */
    public void init() {
        log.warn("init CEventRunnerManager");
        try {
            loadGlobals();
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        load();
        log.warn("init CEventRunnerManager done");
    }

    /**
     * An existing script is saved if this is not a load from the database or if update reports a
     * change. A new one is registered, started on its own named thread, and saved only outside
     * loading. hasTrigger is recomputed in every case, including the rejected id -1.
     */
    public void addScript(int scriptid, String name, String descr, String script, boolean loading, String creator, long updated, int triggerType) {
        if (scriptid == -1) {
            log.warn("Cannot add script with id-1" + this);
        } else {
            if (scripts.containsKey(scriptid)) {
                CEventRunnerScript scr = scripts.get(scriptid);
                boolean changed = scr.update(name, descr, script, creator, updated, triggerType);
                if (!loading || changed) {
                    scr.save();
                }
            } else {
                CEventRunnerScript scr = new CEventRunnerScript(this, scriptid, name, descr, script, creator, updated, triggerType);
                scripts.put(scr.id, scr);
                log.warn("Starting script:" + scriptid + "");
                scr.thread = new Thread(scr);
                scr.thread.setName("script:" + scriptid + " " + name);
                scr.thread.start();
                if (!loading) {
                    scr.save();
                }
            }
        }
        updateTriggerAvailability();
    }
    /**
     * The columns are read in the order of addScript's parameters. loading = true keeps unchanged
     * rows from being written back.
     */
    private void load() {
        Vector<Object[]> v = ros.databaseManager.getVectorFromDB("select id,name,descr,script,userid,created,triggertype from eventrunners where customerid=" + customerData.customerid);
        for (Object[] o : v) {
            addScript(((Number) o[0]).intValue(), (String) o[1], (String) o[2], (String) o[3], true, (String) o[4], (Long) o[5], ((Number) o[6]).intValue());
        }
    }
    /**
     * Static, so shared by every manager in the process. Keys are stored without the prefix; for
     * example, "eventGlobal-rate" becomes "rate".
     */
    public static ConcurrentHashMap<String, String> eventGlobals = new ConcurrentHashMap();
    private void loadGlobals() {
        Vector<Object[]> v = ros.databaseManager.getVectorFromDB("select key,value from serverparams where key like 'eventGlobal-%'");
        for (Object[] o : v) {
            eventGlobals.put(((String) o[0]).substring(eventGlobalPrefix.length()), (String) o[1]);
        }
    }

    public void clearEventRunnerScript(int scriptid, String email) {
        if (scripts.containsKey(scriptid)) {
            scripts.get(scriptid).clearErrorsAndCounters();
        }
    }

    /**
     * The script leaves the map before it is stopped, so later lookups and trigger fan-out no
     * longer reach it. An unknown id only logs, yet the flags are still recomputed.
     */
    public void removeEventRunnerScript(int scriptid, String creator) {
        if (scripts.containsKey(scriptid)) {
            CEventRunnerScript scr = scripts.get(scriptid);
            scripts.remove(scriptid);

            log.warn("Removing script:" + scriptid + " " + creator + " " + scr);
            scr.remove();
            scr.stop();
        } else {
            log.warn("Not Removing unknown script:" + scriptid + " " + creator);
        }
        updateTriggerAvailability();
    }
    /**
     * One per manager, so one customer's scripts never change another's. It is indexed by trigger
     * type and sized to ROS.triggertypes. run() and addTrigger use it to skip trigger types no
     * script uses.
     */
    public final boolean hasTrigger[] = new boolean[ROS.triggertypes.length];

    {
        for (int i = 0; i < hasTrigger.length; i++) {
            hasTrigger[i] = false;
        }
    }

    /**
     * Logs the flags before and after at debug level. Runners created by CEventFile are not in
     * scripts, so their trigger type never sets a flag here; check feeds those runners instead.
     */
    private void updateTriggerAvailability() {
        StringBuilder sbb = new StringBuilder("Before");
        for (int i = 0; i < hasTrigger.length; i++) {
            sbb.append(i + ":" + ROS.triggertypes[i] + " " + hasTrigger[i] + "\t");
        }
        log.debug(sbb.toString());
        // Rebuilt from scratch from this manager's scripts into found, then copied over, so the
        // run() loop never sees a flag cleared that stays set. A triggerType of -1 marks a script
        // with no trigger type.
        boolean[] found = new boolean[hasTrigger.length];
        Enumeration<CEventRunnerScript> e = scripts.elements();
        while (e.hasMoreElements()) {
            CEventRunnerScript v = e.nextElement();
            if (v.triggerType > -1) {
                found[v.triggerType] = true;
            }
        }
        System.arraycopy(found, 0, hasTrigger, 0, found.length);
        StringBuilder sb = new StringBuilder("After :");
        for (int i = 0; i < hasTrigger.length; i++) {
            sb.append(i + ":" + ROS.triggertypes[i] + " " + hasTrigger[i] + "\t");
        }
        log.debug(sb.toString());
    }

    /**
     * Each matching script gets its own copy, rebuilt from the JSON text, so one script changing
     * its trigger object cannot affect another's. When no script uses the type, nothing is
     * scanned.
     */
    public void addTrigger(long now, int triggerType, JSONObject jso) {
        if (hasTrigger[triggerType]) {
            Enumeration<CEventRunnerScript> e = scripts.elements();
            while (e.hasMoreElements()) {
                CEventRunnerScript v = e.nextElement();
                if (v.triggerType == triggerType) {
                    v.addTrigger(new JSONObject(jso.toString()));
                }
            }
        }
    }

    String functions() {
        return "";
    }

    /**
     * Called once per minute change with that minute's marker.
     */
    private void launchPerminute(long modTime) {
        customerData.saveProfilingStats(modTime);
    }

    public void processRest(PrintWriter p, JSONObject request) {
        log.debug(request);
        // scriptid takes precedence over scriptname. By name, only the first match gets the
        // trigger, and if no name matches an error is written to p. The request object itself is
        // queued, not a copy.
        if(request.has("scriptid")){
            if(scripts.containsKey(request.getInt("scriptid"))){
                scripts.get(request.getInt("scriptid")).addTrigger(request);
                // Replies are single-quoted JSON-like text written with println, one line per
                // request.
                p.println("{'returnCode':'success','message':'request submitted'}");
            }else{
                p.println("{'errors':'NoSuchScriptID','returnCode':'error','scriptid':"+request.getInt("scriptid") +"}");
            }
        }else
        if(request.has("scriptname")){
            Enumeration<CEventRunnerScript> e = scripts.elements();
            while (e.hasMoreElements()) {
                CEventRunnerScript v = e.nextElement();
                if(v.name.equals(request.getString("scriptname"))){
                     v.addTrigger(request);
                p.println("{'returnCode':'success','message':'request submitted'}");
                    return;
                }
            }
            p.println("{'errors':'NoSuchScriptName','returnCode':'error'}");
           }else{ p.println("{'errors':'NoScriptIDOrName','returnCode':'error'}");
                   
           }
    }
}
