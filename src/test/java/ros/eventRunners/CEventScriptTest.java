/*
 * Drives CEventRunnerManager on the shared test server. Scripts are added, run, paused, stopped
 * and removed through web actions, or dropped as .js files into the eventscripts folder. Their
 * effects are read from the manager's shared script memory, each script's run and drop counters
 * and error message, and database rows. Names, globals and memory keys carry the run suffix, so
 * results left by other runs in the same database are not mistaken for this run's.
 */
package ros.eventRunners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ros.CTestServer;
import ros.ROS;

/**
 * Event scripts added through the web settings and dropped into resourceLocation/prepos/eventscripts.
 */
public class CEventScriptTest {
    static String cookie;
    static ROS ros;
    static CEventRunnerManager manager;
    /**
     * Base-36 text of the start nanoTime, appended to names and keys to keep them unique per run.
     */
    static final String run = Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void start() throws Exception {
        ros = CTestServer.get();
        cookie = CTestServer.login("admin@test", "secret");
        manager = ROS.customerData.eventRunnerManager;
    }

    /**
     * Polls every 50 ms for up to 240 checks, about 12 s, then asserts the condition once more so
     * a timeout fails the test.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 240 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The added script is found again by its suffixed name among the manager's scripts; get throws
     * if the add did not register it.
     */
    static CEventRunnerScript add(String name, String script, String triggertype) throws Exception {
        CTestServer.action(cookie, "action", "addEventRunnerScript", "name", name + run, "descr", "test", "script", script, "triggertype", triggertype);
        return manager.scripts.values().stream().filter(s -> s.name.equals(name + run)).findFirst().get();
    }

    /**
     * Builds the form as action, name, scriptid, id followed by the extra pairs, so
     * action("runEventRunnerScript", s, "note", "one") posts six values and the script reads the
     * note through trigger.getString('note').
     */
    static void action(String action, CEventRunnerScript s, String... more) throws Exception {
        String[] form = new String[4 + more.length];
        System.arraycopy(new String[]{"action", action, "scriptid", "" + s.id}, 0, form, 0, 4);
        System.arraycopy(more, 0, form, 4, more.length);
        CTestServer.action(cookie, form);
    }

    @Test
    void controllerScriptRunsPausesAndUsesGlobals() throws Exception {
        // The trigger type number is looked up by its name, 10 Seconds; this script stores the
        // trigger's timeH under its own key.
        CEventRunnerScript timed = add("timed", "memory.put('timed" + run + "', trigger.getString('timeH'));", "" + ROS.triggertypesByName.get("10 Seconds"));
        // The global is stored in serverparams under eventGlobal- plus its key, as checked below,
        // and scripts read it through globals.get.
        CTestServer.action(cookie, "action", "saveEventRunnerGlobal", "eventGlobalKey", "g" + run, "eventGlobalValue", "!");
        // With triggertype -1 this script runs only when started by the run action in this test.
        CEventRunnerScript s = add("note", "memory.put('note" + run + "', trigger.getString('note') + globals.get('g" + run + "'));", "-1");
        assertEquals(1, ros.databaseManager.getLongFromDB("select count(*) from eventrunners where id=? and userid='admin@test'", new Object[]{s.id}, -1));
        assertEquals("!", ros.databaseManager.getStringFromDB("select value from serverparams where key=?", new Object[]{"eventGlobal-g" + run}, null));

        action("runEventRunnerScript", s, "note", "one");
        // The memory value is the note followed by the global: one plus ! gives one!.
        waitFor(() -> "one!".equals(manager.scriptManagerMemory.get("note" + run)) && s.getTotalRuns() == 1);

        action("pauseEventScript", s);
        action("runEventRunnerScript", s, "note", "two");
        // The 600 ms sleep leaves time for a run; memory still holding one! and a dropped count of
        // 1 show the trigger sent while paused was dropped rather than run.
        Thread.sleep(600);
        assertEquals("one!", manager.scriptManagerMemory.get("note" + run));
        assertEquals(1, s.getDroppedTriggers());

        action("unPauseEventScript", s);
        action("runEventRunnerScript", s, "note", "three");
        // Two total runs after unpausing show the dropped trigger was never run later.
        waitFor(() -> "three!".equals(manager.scriptManagerMemory.get("note" + run)) && s.getTotalRuns() == 2);

        // Removal takes the script out of the manager's map and deletes its eventrunners row.
        action("removeEventRunnerScript", s);
        assertFalse(manager.scripts.containsKey(s.id));
        assertEquals(0, ros.databaseManager.getLongFromDB("select count(*) from eventrunners where id=?", new Object[]{s.id}, -1));

        // fires on its own within one 10 second period
        waitFor(() -> manager.scriptManagerMemory.containsKey("timed" + run));
        // Removes the timed script so it stops firing after this test.
        action("removeEventRunnerScript", timed);
    }

    @Test
    void anotherManagerLeavesThisManagersTriggers() throws Exception {
        CEventRunnerScript timed = add("timed2", "", "" + ROS.triggertypesByName.get("10 Seconds"));
        // A second manager on the same customer data removes script id -1 for another user; the
        // first manager must still hold its flag for the 10 Seconds trigger type that the added
        // script uses.
        new CEventRunnerManager(ROS.customerData).removeEventRunnerScript(-1, "other");
        assertTrue(manager.hasTrigger[ROS.triggertypesByName.get("10 Seconds")]);
        action("removeEventRunnerScript", timed);
    }

    @Test
    void errorsAndStoppedRunsAreRecorded() throws Exception {
        CEventRunnerScript bad = add("bad", "function (", "-1");
        // A script that does not parse records an error message without any run being asked for.
        waitFor(() -> !bad.getErrorMessage().isEmpty());
        CEventRunnerScript thrower = add("thrower", "throw 'boom" + run + "';", "-1");
        action("runEventRunnerScript", thrower);
        // The thrown text appears in the error message, and the failed run still counts as one
        // run.
        waitFor(() -> thrower.getErrorMessage().contains("boom" + run) && thrower.getTotalRuns() == 1);
        action("removeEventRunnerScript", bad);
        action("removeEventRunnerScript", thrower);

        // The script stores the note first, then spins for as long as the note is spin, so it
        // keeps running until stopped.
        CEventRunnerScript loop = add("loop", "memory.put('loop" + run + "', trigger.getString('note')); while (trigger.getString('note') == 'spin') {}", "-1");
        action("runEventRunnerScript", loop, "note", "spin");
        waitFor(loop::isRunning);
        action("stopEventRunnerScript", loop);
        // Stopping ends the run and leaves an error message containing stopped; the next run, with
        // note after, completes, so the script stays usable.
        waitFor(() -> !loop.isRunning() && loop.getErrorMessage().contains("stopped"));
        action("runEventRunnerScript", loop, "note", "after");
        waitFor(() -> "after".equals(manager.scriptManagerMemory.get("loop" + run)));
        action("removeEventRunnerScript", loop);
    }

    @Test
    void folderScriptRunsWithItsHeaderUntilRemoved() throws Exception {
        // The folder under resourceLocation is made in case this is the first run to use it.
        File dir = new File(ros.runningargs.get("resourceLocation"), "prepos/eventscripts");
        dir.mkdirs();
        File f = new File(dir, "t" + run + ".js");
        // The header is the leading // lines joined into the JSON {"runPeriod":1000}, split over
        // two lines; at least two runs show the script repeats.
        Files.writeString(f.toPath(), "//{\"runPeriod\":\n//1000}\nmemory.put('file" + run + "', trigger.getLong('time'));\n");
        waitFor(() -> manager.fileSystemScripts.containsKey(f.getPath()) && manager.fileSystemScripts.get(f.getPath()).runner.getTotalRuns() >= 2);
        assertTrue(manager.scriptManagerMemory.containsKey("file" + run));
        CEventRunnerScript runner = manager.fileSystemScripts.get(f.getPath()).runner;
        // Deleting the file drops it from fileSystemScripts; the run count then staying the same
        // for 1500 ms, longer than the 1000 period, shows no further runs happen.
        f.delete();
        waitFor(() -> !manager.fileSystemScripts.containsKey(f.getPath()));
        long runs = runner.getTotalRuns();
        Thread.sleep(1500);
        assertEquals(runs, runner.getTotalRuns());
        // a header without runPeriod runs on the default period, at once the first time
        File p = new File(dir, "p" + run + ".js");
        Files.writeString(p.toPath(), "//{\"paused\":false}\nmemory.put('paused" + run + "', 1);\n");
        waitFor(() -> manager.scriptManagerMemory.containsKey("paused" + run));
        // Removes the second file so it does not keep running after the test.
        p.delete();
    }
}
