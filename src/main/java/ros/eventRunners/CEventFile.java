/*
 * Tracks one .js file from the event-script folder and the CEventRunnerScript that runs it. The
 * manager constructs it and calls update once, which reads the file and starts the runner thread.
 * After that it calls check on every folder scan. check re-runs update when the file's
 * modification time changes, and queues a one-off trigger once runPeriod milliseconds have passed
 * since lastRun. A leading block of "//" lines holding a JSON object replaces settings and may
 * pause the runner; destroy stops it when the file disappears.
 */
package ros.eventRunners;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CROSUtils;
import ros.ROS;

public class CEventFile {

    private long size;
    public String path, filename;
    public long lastSeen, lastModified;
    public String getPath(){
        return path;
    }
    public String getFilename(){
        return filename;
    }
    public long getLastSeen(){
        return lastSeen;
    }
    public long getLastModified(){
        return lastModified;
    }
    public long getLastRun(){
        return lastRun;
    }
    public long lastRun = 0;

    private static final Logger log = Logger.getLogger("CEventFile");
    CEventRunnerManager runnerManager;

    public long getSize() {
        return size;
    }
    public JSONObject toJSON() {
        return (new JSONObject()).put("path", path).put("filename", filename).put("lastSeen", lastSeen).put("lastModified", lastModified).
                put("size", size).put("lastRun", lastRun).put("running",runner.isRunning()).put("runs", runner.getTotalRuns()).put("avg", runner.avgRunTime()).put("todo", runner.triggerEvents.size()).put("errors", runner.getErrorMessage()).put("drops", runner.getDroppedTriggers()).put("settings", settings).put("paused", runner.isPaused());
    }
    /**
     * Records only file metadata. runner stays null until update is called, so check must not run
     * before update.
     */
    public CEventFile(CEventRunnerManager runnerManager, File f) {
        this.runnerManager = runnerManager;
        size = f.length();
        path = f.getPath();
        filename = f.getName();
        lastSeen = System.currentTimeMillis();
        lastModified = f.lastModified();
        log.warn("New "+this);
    }
    public String toString(){
        return path+" "+filename+" size:"+size+" lastSeen:"+CROSUtils.getDateLong(lastSeen)+" lastRun:"+CROSUtils.getDateLong(lastRun)+" lastModified:"+CROSUtils.getDateLong(lastModified);
    }
    public CEventRunnerScript getRunner() {
        return runner;
    }
    public CEventRunnerScript runner = null;
    

    /**
     * The first call obtains a new database id and builds a runner with the "File System" trigger
     * type. Settings are applied before the thread starts, so a "paused" header takes effect
     * before any run. Later calls reset the counters and recompile only when the text differs.
     */
    public void update(File f,long now) {
        lastSeen = now;
        size = f.length();
        log.warn("update "+this);
        String script = getFileContents(f);
        if (runner == null) {
            int scriptid = runnerManager.ros.databaseManager.getNewUniqueID();
            runner = new CEventRunnerScript(runnerManager, scriptid, filename, path, script, "FileSystem", now, ROS.triggertypesByName.get("File System"));
            log.warn("Starting script:" + scriptid );
            runner.thread = new Thread(runner);
            runner.thread.setName("script:" + scriptid + " " + filename);
            setScriptSettings();
            runner.thread.start();
        }else{
            if (!runner.runnerScript.equals(script)) {
                runner.runnerScript = script;
                runner.totalRuns = 0;
                runner.totalRunTime = 0;
                runner.droppedTriggers = 0;
                runner.errorMessage = "";
                setScriptSettings();
                runner.compileScript();
            }
            // Pending triggers are dropped on every later update, even when the script text did
            // not change.
            runner.triggerEvents.clear();
        }
    }
    /**
     * Example: a script starting "//{\"runPeriod\":30000," then "//\"paused\":true}" gives the
     * trimmed lines with their first two characters removed, joined until a line ends in "}". That
     * yields {"runPeriod":30000,"paused":true}. The header counts only when "//{" starts the very
     * first character of the file, and any exception is logged with the file name.
     */
    private void setScriptSettings() {
        try{
            if(runner.runnerScript.startsWith("//{")){
                String[] d = runner.runnerScript.split("\n");
                StringBuilder sb = new StringBuilder();
                if(d.length>0){
                    for(String s:d){
                        // The first two characters are removed whatever they are, so each header
                        // line is expected to begin with "//". A line shorter than two characters
                        // after trimming throws and ends the parse.
                        s = s.trim().substring(2);
                        sb.append(s);
                        if(s.endsWith("}")){
                            setSettings(sb.toString());
                            break;
                        }
                    }
                }
            }
        }catch(Exception e){
            log.warn(e+" "+getFilename(),e);
        }
    }
    /**
     * Every line gets a trailing "\n", so CRLF files compare equal to LF files in update. On a
     * read error the text read so far (possibly empty) is returned, not null.
     */
    private String getFileContents(final File f) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f.getPath()), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        return sb.toString();
    }

    /**
     * "paused" is applied only if present. A JSON parse failure is logged and leaves both the old
     * settings and the paused state unchanged.
     */
    private void setSettings(String json) {
        log.warn("setSettings:"+json);
        try{
            JSONObject jso = new JSONObject(json);
            if(jso.has("paused")){
                runner.paused = jso.getBoolean("paused");
            }
            // This replaces the whole object; a header without runPeriod leaves check() at the
            // default of 60000 ms.
            settings = jso;
            log.warn("Settings:"+settings);
        }catch(Exception e){
            log.warn(e, e);
        }
    }
    /**
     * Default used until a header replaces it; check also falls back to 60000 when the key is
     * absent.
     */
    JSONObject settings = new JSONObject().put("runPeriod", 60000);
    /**
     * lastSeen is set to the scan time first; that value is what keeps the manager's cleanup pass
     * from destroying this file.
     */
    public void check(File f,long now) {
        lastSeen = now;
        if ( f.lastModified() != lastModified) {
            log.warn("modified " + CROSUtils.getDateLong(f.lastModified()) + " " + this);
            lastModified = f.lastModified();
            update(f,now);
        }
        // The comparison is strict: with lastRun 0 the first check always fires, and later checks
        // fire once more than runPeriod ms has elapsed. lastRun advances even when no trigger is
        // queued, because the runner was busy or already had work, so that period is skipped
        // rather than retried.
        if(now-lastRun>settings.optInt("runPeriod", 60000)){
            if(!runner.running){
                if(runner.triggerEvents.isEmpty())
                runner.addTrigger((new JSONObject()).put("oneoff", true).put("time", now).put("timeH",CROSUtils.getDate(now)));
                else
                    log.debug("Already Has Triggers:"+this);
            }
            lastRun = now;
        }
    }

    /**
     * Clearing runner after stop means a later check would fail, so the manager removes the entry
     * from its map right after calling this.
     */
    public void destroy() {
        log.warn("destroy "+this);
        if (runner != null) {
            runner.stop();
            runner = null;
        }
    }
    
}
