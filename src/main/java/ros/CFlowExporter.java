package ros;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.servers.CFlowRecord;

/**
 * Sends stored flows to an outside target (Kafka, Kinetica) from its own thread. At most PTCSendCacheSize flows
 * wait (more are dropped); a batch goes out when PTCCacheSize flows are waiting or PTCExpireDuration ms after its
 * first flow. Only started exports receive flows.
 */
public abstract class CFlowExporter implements Runnable {
    private static final Logger log = Logger.getLogger("CFlowExporter");
    static final List<CFlowExporter> started = new CopyOnWriteArrayList<>();

    final LinkedBlockingQueue<JSONObject> queue;
    final int cacheSize;
    final long expireDuration;
    volatile boolean keepRunning = true;
    public long sent = 0;
    public long dropped = 0;
    Thread thread;

    protected CFlowExporter(CCustomerData cd) {
        queue = new LinkedBlockingQueue<>(Math.max(1, Integer.parseInt(cd.getSettingSingle("PTCSendCacheSize", "1000000"))));
        cacheSize = Math.max(1, Integer.parseInt(cd.getSettingSingle("PTCCacheSize", "5000")));
        expireDuration = Long.parseLong(cd.getSettingSingle("PTCExpireDuration", "30000"));
    }

    /**
     * Hands one stored flow of the device to every started export.
     */
    public static void addFlow(CDevice dev, CFlowRecord r) {
        if (started.isEmpty()) {
            return;
        }
        JSONObject j = new JSONObject()
                .put("device", CROSUtils.inet_btoa(dev.ip))
                .put("srcadd", CROSUtils.inet_btoa(r.srcadd))
                .put("dstadd", CROSUtils.inet_btoa(r.dstadd))
                .put("srcport", r.srcport)
                .put("dstport", r.dstport)
                .put("proto", r.proto)
                .put("bytes", r.bytes)
                .put("packets", r.packets)
                .put("bytes_reverse", r.bytes_reverse)
                .put("packets_reverse", r.packets_reverse)
                .put("starttime", r.starttime)
                .put("endtime", r.endtime != 0 ? r.endtime : r.starttime + r.duration)
                .put("duration", r.duration)
                .put("inif", r.inif)
                .put("outif", r.outif)
                .put("appid", r.appid)
                .put("user", r.user == null ? "" : r.user);
        for (CFlowExporter e : started) {
            if (!e.queue.offer(j)) {
                e.dropped++;
            }
        }
    }

    /**
     * Delivers one batch to the target.
     */
    protected abstract void send(List<JSONObject> batch) throws Exception;

    /**
     * Releases the target's connection once the thread has ended.
     */
    protected void close() {
    }

    protected void startExport(String name) {
        thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
        started.add(this);
    }

    /**
     * No flow is taken after this returns; the flows already waiting are sent first.
     */
    protected void stopExport() {
        started.remove(this);
        keepRunning = false;
        try {
            thread.join(60000);
        } catch (InterruptedException e) {
            log.warn(e);
        }
        close();
    }

    @Override
    public void run() {
        List<JSONObject> batch = new ArrayList<>();
        long first = 0;
        boolean running = true;
        while (running || !queue.isEmpty() || !batch.isEmpty()) {
            running = ROS.keepRunning && keepRunning;
            try {
                JSONObject j = queue.poll(100, TimeUnit.MILLISECONDS);
                if (j != null) {
                    if (batch.isEmpty()) {
                        first = System.currentTimeMillis();
                    }
                    batch.add(j);
                    queue.drainTo(batch, cacheSize - batch.size());
                }
                if (!batch.isEmpty() && (batch.size() >= cacheSize || System.currentTimeMillis() - first >= expireDuration || !running)) {
                    send(batch);
                    sent += batch.size();
                    batch.clear();
                }
            } catch (Exception e) {
                log.warn(thread.getName() + " dropped " + batch.size() + " flows: " + e);
                dropped += batch.size();
                batch.clear();
            }
        }
    }
}
