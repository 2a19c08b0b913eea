package ros.eventRunners;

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

import ros.*;
import ros.servers.*;
import ros.eventRunners.*;

public class CEventRunnerScript implements Runnable {
    public CEventRunnerScript(CEventRunnerManager arg0, int arg1, String arg2, String arg3, String arg4, String arg5, long arg6, int arg7) {
    }
    public ConcurrentLinkedQueue<JSONObject> triggerEvents = new ConcurrentLinkedQueue<>();
    public Thread thread;
    public String runnerScript = "";
    public long totalRuns;
    public long totalRunTime;
    public long droppedTriggers;
    public String errorMessage = "";
    public boolean paused;
    public boolean running;
    public int id;
    public int triggerType;
    public String name = "";
    public void run() {
        throw new UnsupportedOperationException("1. Start");
    }
    public boolean isRunning() {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public long getTotalRuns() {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public long avgRunTime() {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public String getErrorMessage() {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public long getDroppedTriggers() {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public boolean isPaused() {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public void compileScript() {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public void stop() {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public String addTrigger(JSONObject arg0) {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public void pause() {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public void UnPause() {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public void stopRunning() {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public boolean update(String arg0, String arg1, String arg2, String arg3, long arg4, int arg5) {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public void save() {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public void clearErrorsAndCounters() {
        throw new UnsupportedOperationException("13. Event scripts");
    }
    public void remove() {
        throw new UnsupportedOperationException("13. Event scripts");
    }
}
