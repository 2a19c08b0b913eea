/*
 * Runs one user event script on its own thread, fed through a bounded trigger queue. addTrigger
 * queues each incoming trigger, or counts it as dropped when the script is paused or the queue is
 * full. The run loop compiles the script when compileScript or update asks for it, then polls the
 * queue and evaluates the compiled script once for each trigger it takes. Run counts, run time,
 * dropped triggers and the last error are kept for display. stop, pause and stopRunning steer the
 * thread through volatile flags and Thread.stop, and save and remove write the script's row in the
 * eventrunners table.
 */
package ros.eventRunners;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CROSUtils;
import ros.ROS;

/**
 * One event script. Its own thread owns its own Nashorn engine (engines are not thread-safe), compiles
 * runnerScript there and evaluates it once per queued trigger with the bindings trigger (the trigger
 * JSONObject), globals (CEventRunnerManager.eventGlobals), memory (the manager's shared memory), ros and log.
 */
public class CEventRunnerScript implements Runnable {

    private static final Logger log = Logger.getLogger("CEventRunnerScript");
    /**
     * Capacity of triggerEvents; once it holds this many triggers, offer fails and addTrigger
     * counts a drop.
     */
    static final int maxQueuedTriggers = 1000;

    CEventRunnerManager manager;
    public int id;
    public String name = "";
    public String descr = "";
    public String runnerScript = "";
    public String creator = "";
    public long updated;
    public int triggerType;
    public LinkedBlockingQueue<JSONObject> triggerEvents = new LinkedBlockingQueue<>(maxQueuedTriggers);
    public Thread thread;
    /**
     * Written by the script thread after each run and read by the display getters from other
     * threads.
     */
    public volatile long totalRuns;
    public volatile long totalRunTime;
    /**
     * Counts triggers refused by addTrigger and triggers taken from the queue while the script
     * failed to compile.
     */
    public volatile long droppedTriggers;
    public volatile String errorMessage = "";
    public volatile boolean paused;
    public volatile boolean running;
    private volatile boolean stopped;
    /**
     * Starts true, so the first pass of run compiles the script before any trigger is evaluated.
     */
    private volatile boolean compileNeeded = true;
    private ScriptEngine engine;
    private CompiledScript compiled;

    public CEventRunnerScript(CEventRunnerManager manager, int id, String name, String descr, String script, String creator, long updated, int triggerType) {
        this.manager = manager;
        this.id = id;
        this.name = name;
        this.descr = descr;
        this.runnerScript = script;
        this.creator = creator;
        this.updated = updated;
        this.triggerType = triggerType;
    }

    @Override
    public void run() {
        // The engine is made here, on the script thread, so it is only ever used by that thread.
        engine = new ScriptEngineManager().getEngineByName("nashorn");
        // Each pass is bounded by the 250 ms sleep or poll, so a stop or server shutdown is seen
        // within about that time.
        while (!stopped && ROS.keepRunning) {
            try {
                if (compileNeeded) {
                    // The flag is cleared before compiling, so a compileScript call that arrives
                    // during compilation sets it again and causes another compile on the next
                    // pass.
                    compileNeeded = false;
                    compile();
                }
                // While paused, triggers already queued stay in the queue and run after UnPause;
                // addTrigger refuses new ones.
                if (paused) {
                    Thread.sleep(250);
                    continue;
                }
                // A timed poll instead of take lets the loop recheck stopped, paused and
                // compileNeeded even when no triggers arrive.
                JSONObject trigger = triggerEvents.poll(250, TimeUnit.MILLISECONDS);
                if (trigger != null) {
                    execute(trigger);
                }
            } catch (InterruptedException | ThreadDeath e) {
                running = false;
            }
        }
        log.warn("Script thread ended:" + id + " " + name);
    }

    private void compile() {
        try {
            compiled = ((Compilable) engine).compile(runnerScript);
        } catch (Exception e) {
            // With compiled null, execute drops every trigger until a later compile succeeds.
            compiled = null;
            errorMessage = CROSUtils.getDate(System.currentTimeMillis()) + " " + e.getMessage();
            log.warn("Script " + id + " " + name + " does not compile: " + e.getMessage());
        }
    }

    private void execute(JSONObject trigger) {
        // A trigger taken while the script does not compile is counted as dropped, not as a run.
        if (compiled == null) {
            droppedTriggers++;
            return;
        }
        long start = System.currentTimeMillis();
        running = true;
        try {
            // Fresh bindings for each run, so names the script defines at top level do not carry
            // over; state that must last between runs goes in memory or globals.
            Bindings b = engine.createBindings();
            b.put("trigger", trigger);
            b.put("globals", CEventRunnerManager.eventGlobals);
            b.put("memory", manager.scriptManagerMemory);
            b.put("ros", manager.ros);
            b.put("log", log);
            compiled.eval(b);
        } catch (ThreadDeath td) {
            errorMessage = CROSUtils.getDate(System.currentTimeMillis()) + " run stopped";
        } catch (Exception e) {
            errorMessage = CROSUtils.getDate(System.currentTimeMillis()) + " " + e.getMessage();
            log.warn("Script " + id + " " + name + ": " + e.getMessage());
        } finally {
            // The finally block counts failed and aborted runs too, so avgRunTime includes them.
            running = false;
            totalRuns++;
            totalRunTime += System.currentTimeMillis() - start;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public long getTotalRuns() {
        return totalRuns;
    }

    public long avgRunTime() {
        // Integer division, guarded for zero runs; for example 3 runs totalling 1000 ms gives 333.
        return totalRuns == 0 ? 0 : totalRunTime / totalRuns;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public long getDroppedTriggers() {
        return droppedTriggers;
    }

    public boolean isPaused() {
        return paused;
    }

    /** The script thread compiles runnerScript again before its next trigger. */
    public void compileScript() {
        // Only sets the flag; the script thread compiles within one loop pass.
        compileNeeded = true;
    }

    /**
     * Clearing the queue discards pending triggers; the thread ends at its next loop check, after
     * any current run is aborted.
     */
    public void stop() {
        stopped = true;
        triggerEvents.clear();
        stopRunning();
    }

    /**
     * Returns a status text for the caller; a stopped script is reported before a paused one, and
     * only a paused or full queue counts as a drop.
     */
    public String addTrigger(JSONObject jso) {
        if (stopped) {
            return "Script stopped";
        }
        if (paused) {
            droppedTriggers++;
            return "Script paused, trigger dropped";
        }
        if (!triggerEvents.offer(jso)) {
            droppedTriggers++;
            return "Trigger queue full, trigger dropped";
        }
        return "Trigger queued";
    }

    public void pause() {
        paused = true;
    }

    public void UnPause() {
        paused = false;
    }

    /** Aborts the run in progress (Nashorn does not watch interrupts); the thread goes on with the next trigger. */
    @SuppressWarnings("removal")
    public void stopRunning() {
        // Does nothing when no run is in progress or thread was never set.
        if (running && thread != null) {
            thread.stop();
        }
    }

    /**
     * Returns true when name, descr, script or triggerType differ; creator and updated are stored
     * but do not count as a change. Only a new script text clears the counters and requests a
     * recompile.
     */
    public boolean update(String name, String descr, String script, String creator, long updated, int triggerType) {
        boolean scriptChanged = !Objects.equals(script, runnerScript);
        boolean changed = scriptChanged || !Objects.equals(name, this.name) || !Objects.equals(descr, this.descr) || triggerType != this.triggerType;
        this.name = name;
        this.descr = descr;
        this.creator = creator;
        this.updated = updated;
        this.triggerType = triggerType;
        if (scriptChanged) {
            runnerScript = script;
            clearErrorsAndCounters();
            compileScript();
        }
        return changed;
    }

    public void save() {
        // Deletes any row with this id and then inserts the current values, so the same call
        // serves for new and for existing scripts.
        manager.ros.databaseManager.executePrepared("delete from eventrunners where id=?", new Object[]{id});
        manager.ros.databaseManager.executePrepared("insert into eventrunners (id,name,descr,script,userid,created,triggertype,customerid) values (?,?,?,?,?,?,?,?)",
                new Object[]{id, name, descr, runnerScript, creator, updated, triggerType, manager.customerData.customerid});
    }

    public void clearErrorsAndCounters() {
        errorMessage = "";
        totalRuns = 0;
        totalRunTime = 0;
        droppedTriggers = 0;
    }

    public void remove() {
        manager.ros.databaseManager.executePrepared("delete from eventrunners where id=?", new Object[]{id});
    }

    @Override
    public String toString() {
        return id + " " + name + " trigger:" + triggerType + " runs:" + totalRuns;
    }
}
