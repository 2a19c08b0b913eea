/*
 * Runs a background worker that repeatedly bulk-copies buffered rows of named tables into the
 * database, one worker per slot of CDatabaseManager.namedTablesToSave. The constructor binds the
 * worker to its slot's map. It also unwraps a pooled connection to the driver's native PostgreSQL
 * or Vertica connection, chosen by ROS.isPostgres. run loops while ROS.keepRunning, asks each
 * table whether it is due, calls saveNamedTable, and then sleeps 25 ms. saveNamedTable toggles the
 * table's MyVector, drains its processing list into a COPY, and records timing statistics on the
 * vector. Its working values live in instance fields, so one instance must not run saveNamedTable
 * from two threads at once.
 */
package ros;

import com.vertica.jdbc.VerticaConnection;
import com.vertica.jdbc.VerticaCopyStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolableConnection;
import org.apache.log4j.Logger;
import org.postgresql.PGConnection;
import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyManager;

public class CSaveNamedTablesThread implements Runnable {

    private static final Logger log = Logger.getLogger("CSaveNamedTablesThread");

    ROS ros;
    /**
     * The slot index selects both the map of tables this worker drains and the connection name
     * "saveNamedTables_" plus the index.
     */
    int namedTablepos = 0;
    long saveNamedTablesnow;
    ConcurrentHashMap<String, CSavedTable> thisnamedTablesToSave;
    Map.Entry<String, CSavedTable> entry;
    CSavedTable thetable;
    int savedRows;

    /**
     * The cast chain expects a DBCP DelegatingConnection wrapping a PoolableConnection;
     * getInnermostDelegate yields the driver connection that the copy APIs need, and any other
     * wrapping fails here with a ClassCastException.
     */
    CSaveNamedTablesThread(ROS ros, int namedTablepos) {
        this.namedTablepos = namedTablepos;
        this.ros = ros;
        thisnamedTablesToSave = CDatabaseManager.namedTablesToSave[namedTablepos];
        // Only the connection matching the database type is set; the other field stays null for
        // the life of the worker.
        if (ROS.isPostgres) {
            pgConnection = (PGConnection) ((PoolableConnection) ((DelegatingConnection) ros.databaseManager.getDBConnection("saveNamedTables_" + namedTablepos)).getDelegate()).getInnermostDelegate();
        } else {
            verticaConnection = (VerticaConnection) ((PoolableConnection) ((DelegatingConnection) ros.databaseManager.getDBConnection("saveNamedTables_" + namedTablepos)).getDelegate()).getInnermostDelegate();

        }
    }

    @Override
    public void run() {
        // keepRunning is checked once per full pass, so shutdown waits for the current pass and
        // its sleep to finish.
        while (ROS.keepRunning) {

            try {
                try {
                    // A ConcurrentHashMap iterator never throws ConcurrentModificationException,
                    // so tables added or removed by other threads during a pass may or may not be
                    // visited.
                    Iterator<Map.Entry<String, CSavedTable>> it = thisnamedTablesToSave.entrySet().iterator();
                    while (it.hasNext()) {
                        entry = it.next();
                        thetable = entry.getValue();

                        try {
                            saveNamedTablesnow = System.currentTimeMillis();
                            if (thetable.toSave(saveNamedTablesnow)) {
                                savedRows = saveNamedTable(namedTablepos, thetable.tablename, thetable.myvector);
                                // lastUsed moves only when the buffer held entries, because the
                                // returned count is the buffer size taken before the copy.
                                if (savedRows > 0) {
                                    thetable.lastUsed = System.currentTimeMillis();
                                }
                            }
                        } catch (Exception e) {
                            // A failure on one table is logged and the pass continues with the
                            // next table.
                            log.warn("Error saving table:" + entry.getKey() + " " + thetable.myvector + " " + e, e.fillInStackTrace());
                        }

                    }
                } catch (Exception ex) {
                    log.error(ex, ex.fillInStackTrace());
                }
                // An interrupt during the 25 ms pause is logged through java.util.logging and the
                // loop continues.
                Thread.sleep(25);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(CSaveNamedTablesThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Per-call working state kept in fields: the copy handles, the row being written and timing
     * values read again in the error path and finally block.
     */
    long saveNamedTablecountdiff = 0;
    int pos;
    int saveNamedTablecount;
    long saveNamedTablestart;
    long saveNamedTablediff = 0;
    byte[] saveNamedTablerow;
    CopyManager saveNamedTablecopyManager;
    CopyIn saveNamedTablecpin = null;
    PGConnection pgConnection;
    VerticaConnection verticaConnection;
    long start;
    int count;

    /**
     * A single reusable buffer for the Vertica path; it is reset before filling and again after a
     * commit.
     */
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    /**
     * Returns the number of entries in the processing list when the save started, even if the copy
     * then fails, or 0 when there was nothing to save or no PostgreSQL copy manager.
     */
    public int saveNamedTable(int namedTablepos, String tablename, MyVector vec) {
        count = 0;
        // With nothing buffered, the method returns before toggling, so none of the save
        // statistics in the finally block change.
        if (vec.current.isEmpty()) {
            return 0;
        }

        vec.toggle();
        start = System.currentTimeMillis();
        saveNamedTablecount = vec.processing.size();

        saveNamedTablestart = System.currentTimeMillis();
        // Clearing the copy handle stops the error path and the finally block from ending a copy
        // left over from an earlier call.
        saveNamedTablecpin = null;
        try {
            if (ROS.isPostgres) {
                saveNamedTablecopyManager = pgConnection.getCopyAPI();
                if (saveNamedTablecopyManager == null) {
                    log.debug("saveNamedTable for " + tablename + " failed, no copy manager");
                    return 0;
                }
                // Rows are written as raw bytes with nothing added between them, so each row must
                // already hold tab-separated fields and its own line ending.
                saveNamedTablecpin = saveNamedTablecopyManager.copyIn("COPY " + tablename + " from stdin with delimiter '\t'");

                // removeFirst consumes entries, so after a failure part way through, only the
                // unwritten rows remain in processing.
                while (!vec.processing.isEmpty()) {
                    saveNamedTablerow = vec.processing.removeFirst();
                    if (saveNamedTablerow != null) {
                        saveNamedTablecpin.writeToCopy(saveNamedTablerow, 0, saveNamedTablerow.length);
                    }
                }
                saveNamedTablecpin.endCopy();
            } else {

                // The Vertica path collects every row in memory and sends them as one input
                // stream, rather than streaming row by row as the PostgreSQL path does.
                VerticaCopyStream vstream = new VerticaCopyStream(verticaConnection, "COPY " + tablename + " from stdin with delimiter '\t'; ");

                byteArrayOutputStream.reset();
                while (!vec.processing.isEmpty()) {
                    saveNamedTablerow = vec.processing.removeFirst();
                    if (saveNamedTablerow != null) {
                        byteArrayOutputStream.write(saveNamedTablerow);
                    }
                }
                
                // Turning autocommit off and committing after finish makes each load a single
                // transaction.
                verticaConnection.setAutoCommit(false);
                //wrap the collected bytes in an input stream for the copy stream
                InputStream targetStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());

                vstream.addStream(targetStream);

                vstream.execute();

                // Rejected rows are only logged by their row numbers; the accepted rows are still
                // committed.
                List<Long> rejects = vstream.getRejects();
                int numRejects = rejects.size();
                long results = vstream.finish();
                if (numRejects > 0) {
                    log.warn("Number of rows rejected in load #" + saveNamedTablecount + ": " + numRejects + " table " + tablename);
                    log.warn("Saving at count: table " + tablename + " saveNamedTablecount:" + saveNamedTablecount);
                    Iterator<Long> it = rejects.iterator();
                    long linecount = 0;
                    while (it.hasNext()) {
                        log.warn("Rejected row #" + (++linecount) + " table " + tablename);

                        log.warn(" is row " + it.next() + " table " + tablename);
                    }

                    System.out.println("Finish returned " + results + " table " + tablename);
                }
                verticaConnection.commit();
                byteArrayOutputStream.reset();
            }
            // saveNamedTablediff is set only on success, so after a failure lastSaved uses the
            // previous call's duration.
            saveNamedTablediff = System.currentTimeMillis() - saveNamedTablestart;
        } catch (Exception e) {
            // A missing-relation error that mentions netflow, but not as a quoted name beginning
            // with netflow, gets a one-line log; every other error gets full diagnostics and the
            // table-creation attempt below.
            if (e.toString().contains("relation") && e.toString().contains("netflow") && e.toString().contains("does not exist") && !e.toString().contains("relation \"netflow")) {
                log.warn(e);
            } else {
                log.warn(e, e.fillInStackTrace());
                log.warn(pos + "Exception saving at i:" + count + " table " + tablename);
                log.warn("pos+Exception saving at i:" + count + " table " + tablename + vec.processing.size() + " saveNamedTablecount:" + saveNamedTablecount);
                try {
                    try {
                        if (saveNamedTablerow != null) {
                            String rowText = new String(saveNamedTablerow);
                            log.warn("pos+Exception saving at i:" + count
                                    + " table " + tablename + " data elements(" + vec.processing.size() + ")\n" + e.toString()
                                    + "\n" + rowText + " hex:" + CROSUtils.toHexString(rowText.getBytes()) + " saveNamedTablecount:" + saveNamedTablecount);
                        } else {
                            log.warn("pos+Exception saving at i:" + count + " table " + tablename + ", table isnt that big:" + vec.processing.size() + " saveNamedTablecount:" + saveNamedTablecount);
                        }

                        // For a missing netflow_ or netflowrt_ table, the name must split on "_"
                        // into six parts. For example, netflow_x_7_12_1000_2000 gives 7 as the
                        // last argument, 1000 and 2000 as the two longs, and device 12, whose ip
                        // is looked up. The rows consumed by the failed copy are not put back.
                        if (e.toString().contains("relation \"netflow_")) {
                            //make sure table exists
                            String[] d = tablename.split("_");
                            if (d.length == 6) {
                                log.warn("getSavedTable create:" + tablename);
                                ros.databaseManager.createTimedForensics(Long.parseLong(d[4]), Long.parseLong(d[5]), 0, Integer.parseInt(d[3]), ROS.customerData.getDevice(Integer.parseInt(d[3])).ip, Integer.parseInt(d[2]));
                            } else {
                                log.warn("getSavedTable create:" + tablename + " d:" + d.length);
                            }
                        } else if (e.toString().contains("relation \"netflowrt_")) {
                            //make sure table exists
                            String[] d = tablename.split("_");
                            if (d.length == 6) {
                                log.warn("getSavedTable create:" + tablename);
                                ros.databaseManager.createTimedForensics(Long.parseLong(d[4]), Long.parseLong(d[5]), 0, Integer.parseInt(d[3]), ROS.customerData.getDevice(Integer.parseInt(d[3])).ip, Integer.parseInt(d[2]));
                            } else {
                                log.warn("getSavedTable create:" + tablename + " d:" + d.length);
                            }
                        }

                    } catch (Exception ex) {
                        log.warn(pos + "" + ex, ex.fillInStackTrace());
                    }
                    // pos is set to 16 so that log lines from a failure while ending the copy can
                    // be told apart.
                    if (saveNamedTablecpin != null && saveNamedTablecpin.isActive()) {
                        pos = 16;
                        saveNamedTablecpin.endCopy();
                    }
                } catch (Exception ex) {
                    log.warn(pos + "" + ex, ex.fillInStackTrace());
                }
            }
        } finally {
            // start is reused to hold the elapsed milliseconds, which feed the save count, total
            // time and maximum time with its timestamp.
            try {
                start = System.currentTimeMillis() - start;
                vec.saves++;
                vec.totalsavetime += start;

                if (start > vec.maxsavetime) {
                    vec.maxsavetime = start;
                    vec.maxattime = System.currentTimeMillis();
                }
                // The toggle counter is wrapped back to 0 once it exceeds 100.
                if (vec.toggles > 100) {
                    vec.toggles = 0;
                }
                vec.lastSaved = saveNamedTablestart + saveNamedTablediff;
            } catch (Exception e) {
                log.warn(pos + "" + e, e.fillInStackTrace());
            }
            try {
                // Ends any copy still active after an exception, so the connection is not left in
                // COPY mode for the next save.
                if (saveNamedTablecpin != null && saveNamedTablecpin.isActive()) {
                    saveNamedTablecpin.endCopy();
                }
            } catch (Exception e) {
                log.warn(pos + "" + e, e.fillInStackTrace());
            }
        }
        // Time since the save started, including the finally block; it is kept in a field and not
        // otherwise used here.
        saveNamedTablecountdiff = System.currentTimeMillis() - saveNamedTablestart;
        return saveNamedTablecount;
    }

}
