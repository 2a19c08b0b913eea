/*
 * Serves a ZeroMQ REP socket secured with CURVE and answers JSON requests with raw bytes. A
 * "forensics" request gets a stored compressed file. A "devices" or "interfaces" request gets
 * deflated JSON of the devices, with or without their interfaces. The constructor indexes the
 * compressed files in the storage directory into availablefiles, sorted by creation time, then
 * starts a CZMQCompressorManager thread and deletes leftover temporary files. start, called
 * directly or through run, blocks in the receive loop until stopped, and each branch of the loop
 * ends in a send, with an empty byte array when there is nothing to return.
 */
package ros;

import GigaFlow.Interfaces.GFInterfaceRecord;

import com.google.flatbuffers.FlatBufferBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import net.jpountz.lz4.LZ4Factory;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class CZeromqEndpoint implements Runnable {
    private final static Logger log = Logger.getLogger("CZeromqEndpoint");
    /**
     * Set true when start or run begins and back to false once start has shut the executor down
     * and is about to return.
     */
    public boolean running = false;
    public ROS ros;
    Thread self;
    long recordid = 0;
    static long fps = 0;
    static long recordCount = 0;
    static long recordCountTime = 0;
    /**
     * Compressor manager created in the constructor, run on its own thread and exposed through
     * getCM.
     */
    CZMQCompressorManager cm;

    public JSONArray getFile(String filetime) {
        // Delegates to CZMQFileanalyzer, passing this endpoint so the analyzer can reach its
        // state.
        return CZMQFileanalyzer.getFile(this, filetime);
    }

    public void getJSON(PrintWriter p, JSONObject request, CUser thisUser) {
        CZMQFileanalyzer.getJSON(this, p, request, thisUser);
    }


    /**
     * availablefiles is filled from disk before the CZMQCompressorManager thread starts, and that
     * manager is handed this endpoint.
     */
    CZeromqEndpoint(ROS ros) {
        log.warn("Starting");
        this.ros = ros;
        loadAvailable();
        cm = new CZMQCompressorManager(this);
        Thread t = new Thread(cm);
        t.setName("CZMQCompressorManager");
        t.start();
        deleteOldData();

    }

    /**
     * The storage directory is ZEROMQExpireMessageLocation, or resourceLocation/prepos when that
     * setting is empty; loadAvailable and getOldestData build the same path.
     */
    private void deleteOldData() {
        // delete old compressed files

        File downloadDirectory = new File(ros.ZEROMQExpireMessageLocation.isEmpty() ? ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator : ros.ZEROMQExpireMessageLocation + File.separator);
        // listFiles returns null when the directory is missing or unreadable, so that case becomes
        // an empty array and nothing is deleted.
        File[] files = downloadDirectory.listFiles((dir, name) -> name.matches(".*compressed.tmp"));
        Arrays.asList(files == null ? new File[0] : files).stream().forEach((u) -> {
            u.delete();
        });
    }

    public CZMQCompressorManager getCM() {
        return cm;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isKeeprunning() {
        return keeprunning;
    }

    /**
     * Cleared by stop; the loop in start checks it only after recv returns, so stop also closes
     * the socket to end a blocked receive.
     */
    public boolean keeprunning = true;
    public long sent = 0;
    public long interfacessent = 0;

    public long getSent() {
        return sent;
    }

    long thisMinute = 0;
    /**
     * Static, so the count is shared by every endpoint instance even though getDrops is an
     * instance method.
     */
    public static long drops = 0;

    public long getDrops() {
        return drops;
    }

    public int getThreads() {
        return threads;
    }

    public int threads = 5;
    /**
     * Sized from threads as it stands when the instance is created; changing threads later does
     * not resize the pool. start shuts it down on exit.
     */
    ExecutorService executor = Executors.newFixedThreadPool(threads);
    /**
     * Generated fresh for each instance, so a client must be given this object's public key to
     * complete the CURVE handshake.
     */
    public final ZMQ.Curve.KeyPair rep_key = ZMQ.Curve.generateKeyPair();
    int compressorcount = 0;
    byte[] timeHolder = new byte[8];
    byte[] recordCountHolder = new byte[4];
    public int compressionRatio = 0;
    long lastsent = 0;
    byte[] buff;
    LZ4Factory factoryFast = LZ4Factory.fastestInstance();
    ZMQ.Socket socket;

    public int getCompressorcount() {
        return compressorcount;
    }

    public int getCompressionRatio() {
        return compressionRatio;
    }

    public long getLastsent() {
        return lastsent;
    }

    public void start() {
        keeprunning = true;
        running = true;
        // Try-with-resources closes the context even when setup or the loop throws.
        try (ZContext context = new ZContext()) {
            log.warn("createSocket server");
            Charset utf8 = Charset.forName("UTF-8");
            log.warn("createSocket socket");
            // REP requires strict receive then send alternation, which is why every path below
            // sends a reply, possibly empty, before the next recv.
            socket = context.createSocket(ZMQ.REP);
            log.warn("createSocket rep_sk");
            byte[] rep_pk = rep_key.publicKey.getBytes(utf8);
            byte[] rep_sk = rep_key.secretKey.getBytes(utf8);
            socket.setCurveServer(true);
            socket.setCurvePublicKey(rep_pk);
            socket.setCurveSecretKey(rep_sk);
            // ROS.ZEROMQ_BROKERS supplies host and port; a bind failure goes to the outer catch
            // and start returns after cleanup.
            socket.bind("tcp://" + ROS.ZEROMQ_BROKERS);
            log.warn("while server");
            compressorcount = 0;
            // The flags are only checked between requests; recv blocks until a message arrives or
            // the socket is closed.
            while (!Thread.currentThread().isInterrupted() && ROS.keepRunning && keeprunning) {
                byte[] request = socket.recv(0);
                String string = new String(request);
                log.debug("Received request: [" + string + "].");
                // A body that is not valid JSON, or a request missing a field it needs, throws before any reply is
                // sent; it gets an empty reply and the loop goes on.
                try {
                JSONObject arequest = new JSONObject(string);
                log.debug("Received request:  " + arequest.toString());
                if (arequest.has("type")) {

                    switch (arequest.getString("type")) {
                        case "forensics":
                            // lastseen is required (getLong throws JSONException when it is
                            // missing), while skip defaults to 0.
                            doForensics(socket, arequest.getLong("lastseen"), arequest.has("skip") ? arequest.getInt("skip") : 0, arequest);
                            break;
                        case "interfaces":
                            doInterfacesJSON(socket, arequest);
                            break;
                        case "devices":
                            doDevicesJSON(socket, arequest);
                            break;
                        default:
                            log.debug("Unknown request type:" + arequest.toString());
                            // Unknown types still need a reply to keep the REP socket in step.
                            socket.send(empty, 0);
                    }
                } else {
                    log.debug("No request type:" + arequest.toString());
                    socket.send(empty, 0);
                }
                } catch (JSONException ex) {
                    log.debug(ex);
                    socket.send(empty, 0);
                }


            }
            log.warn("while server exiting");
            // Reached only when a flag ends the loop; a closed socket or other failure exits
            // through the catch instead.
            context.close();
            if (socket != null)
                socket.close();


        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
            if (socket != null)
                socket.close();

        }
        try {
            if (socket != null)
                socket.close();
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        // Waits up to one minute for pooled tasks before marking the endpoint as not running.
        executor.shutdown();
        try {
            executor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            log.debug(e, e.fillInStackTrace());
        }
        running = false;
    }

    /**
     * Shared zero-length reply used for "nothing to send".
     */
    byte[] empty = new byte[0];


    /**
     * Closing the socket makes a blocked recv in start fail, which sends start to its outer catch
     * and cleanup.
     */
    public void interrupt() {
        try {
            if (socket != null)
                socket.close();
        } finally {
            log.debug("interrupt");
        }
    }

    /**
     * Clears keeprunning first so the loop cannot continue, then closes the socket and interrupts
     * the thread held in self.
     */
    public void stop() {
        keeprunning = false;
        try {
            if (socket != null)
                socket.close();
        } finally {
            log.debug("interrupt");
        }

        self.interrupt();
    }

    @Override
    public void run() {
        keeprunning = true;
        running = true;

        start();
    }

    /**
     * Example: created 1000, ratio 40, count 7 give "zeromq_1000_40_7.compressed"; loadAvailable
     * parses this layout back.
     */
    static String filename(long created, long compressionRatio, long compressorcount) {
        return "zeromq_" + created + "_" + compressionRatio + "_" + compressorcount + ".compressed";

    }

    /**
     * Kept sorted ascending by created through sortAvailableFiled; getOldestData depends on that
     * order.
     */
    public Vector<CZMQStorageBuffer> availablefiles = new Vector<>();

    void loadAvailable() {
        log.warn("available loadAvailable");
        List<String> fileNames = new ArrayList<String>();
        try (DirectoryStream<Path> directoryStream =
                     Files.newDirectoryStream(Paths.get(ros.ZEROMQExpireMessageLocation.isEmpty() ? ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator : ros.ZEROMQExpireMessageLocation + File.separator))) {
            for (Path path : directoryStream) {
                // The file size is appended as a fifth underscore field, so
                // "zeromq_1000_40_7.compressed" of 2048 bytes becomes "zeromq_1000_40_7_2048".
                if (path.getFileName().toString().endsWith(".compressed"))
                    fileNames.add(path.getFileName().toString().replace(".compressed", "") + "_" + Files.size(path));
            }
        } catch (IOException ex) {
        }
        for (String s : fileNames) {
            String[] d = s.split("_");
            // Names with any other number of fields are logged and skipped; a non-numeric field
            // makes parseLong throw out of the constructor.
            if (d.length == 5) {
                // Fields are passed as created, count, size, ratio, matching how filename takes
                // created, ratio and count.
                availablefiles.add(new CZMQStorageBuffer(Long.parseLong(d[1]), Long.parseLong(d[3]), Long.parseLong(d[4]), Long.parseLong(d[2])));
                // Running sum of file sizes at load time; getPersistSize recomputes the total from
                // the vector instead.
                totalStoredSize = totalStoredSize + Long.parseLong(d[4]);
            } else
                log.warn("Unknown available file len:" + s + " " + d.length);

        }
        sortAvailableFiled();
        log.debug("available loadAvailable done " + availablefiles.size());
    }

    public void sortAvailableFiled() {
        Collections.sort(availablefiles, filebufferComparitor);
    }

    /**
     * Orders by created ascending; equal times compare as 0, and Collections.sort is stable, so
     * such files keep their load order.
     */
    Comparator filebufferComparitor = (Comparator<CZMQStorageBuffer>) (o1, o2) -> {
        if (o1.created < o2.created)
            return -1;
        if (o1.created > o2.created)
            return 1;
        return 0;
    };

    public long getTotalStoredSize() {
        return totalStoredSize;
    }

    /**
     * Integer average of the per-file ratios, e.g. 40, 50 and 61 give 151 / 3 = 50; no files gives
     * 0 rather than dividing by zero.
     */
    public long getPersistCompression() {
        long total = 0;
        long count = 0;
        try {
            for (CZMQStorageBuffer b : availablefiles) {
                total = total + b.compressionRatio;
                count = count + 1;
            }

        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        if (count == 0) {
            return 0;
        } else
            return total / count;

    }

    public long getPersistSize() {
        long total = 0;
        try {
            for (CZMQStorageBuffer b : availablefiles) {
                // Sums sizes as recorded in each storage buffer, not sizes read from disk.
                total = total + b.size;
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        return total;

    }

    public long getCompressionEntries() {
        long total = 0;

        try {
            for (CZMQStorageBuffer b : availablefiles) {
                total = total + b.entries;
            }

        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        return total;

    }

    long totalStoredSize = 0;

    public Vector<CZMQStorageBuffer> getAvailablefiles() {
        return availablefiles;
    }

    /**
     * Walks the compressor manager's static filebuffers map and logs each buffer older than the
     * allowed window whose getModTime value is not after the requested time's; the map is not
     * changed.
     */
    private void checkOldestOpenBuffers(long requestedtime) {
        log.warn("checkOldestOpenBuffers requestedtime:" + requestedtime + "(" + CROSUtils.getDate(requestedtime) + ")");

        Iterator<Map.Entry<Long, CZMQFileBuffer>> hmIterator = CZMQCompressorManager.filebuffers.entrySet().iterator();
        while (hmIterator.hasNext()) {
            Map.Entry<Long, CZMQFileBuffer> t = hmIterator.next();
            if (t.getKey() < System.currentTimeMillis() - ROS.ZEROMQWindowAllowedDuration && (CROSUtils.getModTime(requestedtime, ROS.ZEROMQExpireDuration) >= CROSUtils.getModTime(t.getKey(), ROS.ZEROMQExpireDuration))) {
                log.warn("checkOldestOpenBuffers eligible requestedtime:" + requestedtime + "(" + CROSUtils.getDate(requestedtime) + ") buffertime:" + t.getKey() + "(" + CROSUtils.getDate(t.getKey()) + " timebase" + t.getValue().timeBase);
            }
        }

    }

    /**
     * Walks the files oldest first and returns the bytes of the file at position skip among those
     * created after lastseen. It returns null as soon as a file is newer than oldestAllowed. Example:
     * files at 100, 200 and 300, with lastseen 150, skip 1 and oldestAllowed 1000, return the file
     * created at 300.
     */
    private byte[] getOldestData(long lastseen, long oldestAllowed, int skip, JSONObject request) {

        checkOldestOpenBuffers(lastseen);
        int skipped = 0;
        log.debug("getOldestData requested:" + lastseen + "(" + CROSUtils.getDate(lastseen) + ")" + " oldestAllowed:" + oldestAllowed + " (" + CROSUtils.getDate(oldestAllowed) + ")" + " " + request + " < availablefiles.size():" + availablefiles.size());
        // Indexes the Vector on each pass rather than iterating, so each elementAt call reads the
        // vector's current contents.
        for (int i = 0; i < availablefiles.size(); i++) {

            CZMQStorageBuffer s = availablefiles.elementAt(i);
            // Because the list is sorted, the first file newer than oldestAllowed ends the search;
            // no later file can qualify.
            if (s.created > oldestAllowed) {
                log.debug("getOldestData at " + i + " no old enough data current oldest is " + s.created + "(" + CROSUtils.getDate(s.created) + ")" + " requested:" + lastseen + "(" + CROSUtils.getDate(lastseen) + ")" + " oldestAllowed:" + oldestAllowed + " (" + CROSUtils.getDate(oldestAllowed) + ")" + " " + request);
                return null;
            }
            if (s.created > lastseen) {
                log.debug("getOldestData found data   at " + i + " " + s.created + "(" + CROSUtils.getDate(s.created) + ")" + " requested:" + lastseen + "(" + CROSUtils.getDate(lastseen) + ")" + " oldestAllowed:" + oldestAllowed + " (" + CROSUtils.getDate(oldestAllowed) + ")" + " " + request);
                // skipped counts only files newer than lastseen, so skip picks the n-th such file,
                // counting from 0.
                if (skip == skipped) {
                    try {

                        byte[] b = Files.readAllBytes(Paths.get(ros.ZEROMQExpireMessageLocation.isEmpty() ? ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + filename(s.created, s.compressionRatio, s.entries) : ros.ZEROMQExpireMessageLocation + File.separator + filename(s.created, s.compressionRatio, s.entries)));
                        log.debug("getOldestData return data  " + s.created + "(" + CROSUtils.getDate(s.created) + ")" + " requested:" + lastseen + "(" + CROSUtils.getDate(lastseen) + ")" + " oldestAllowed:" + oldestAllowed + " (" + CROSUtils.getDate(oldestAllowed) + ")" + " " + request);
                        // An empty file or a read error falls through to skipped++, after which
                        // skip no longer equals skipped, so the call returns null instead of a
                        // later file.
                        if (b != null && b.length > 0)
                            return b;
                    } catch (Exception ex) {
                    }
                }
                skipped++;
            }

        }
        log.debug("getOldestData no data current requested:" + lastseen + "(" + CROSUtils.getDate(lastseen) + ")" + " oldestAllowed:" + oldestAllowed + " (" + CROSUtils.getDate(oldestAllowed) + ")" + " " + request);
        return null;
    }

    private void doForensics(ZMQ.Socket socket, long lastseen, int skip, JSONObject request) {
        // Only data older than the allowed window is served; with window 60000 and now 1000000, a
        // lastseen of 950000 gets an empty reply.
        if (lastseen < System.currentTimeMillis() - ROS.ZEROMQWindowAllowedDuration) {
            // oldestAllowed is now minus the window, so files still inside the window are never
            // returned.
            byte[] arrayTosend = getOldestData(lastseen, System.currentTimeMillis() - ROS.ZEROMQWindowAllowedDuration, skip, request);

            if (arrayTosend != null) {
                try {
                    socket.send(arrayTosend, 0);
                    sent++;
                } catch (Exception ex) {
                    log.warn(ex, ex.fillInStackTrace());
                    // A second send follows a failed send to try to keep the REP exchange in step.
                    socket.send(empty, 0);

                }

            } else {
                log.debug("doForensics no data after:" + lastseen + " " + CROSUtils.getDate(lastseen) + " skip:" + skip + " " + request.toString());
                socket.send(empty, 0);

            }
        } else {
            log.debug("doForensics too soon no data after:" + lastseen + " " + CROSUtils.getDate(lastseen) + " skip:" + skip + " " + request.toString());
            socket.send(empty, 0);

        }
    }

    long interfacerecordid = 0;

    /**
     * Builds {"devices":[...]} with each device's JSON plus a short JSON form of every interface,
     * then replies with it deflated.
     */
    private void doInterfacesJSON(ZMQ.Socket socket, JSONObject request) {
        JSONArray jsa = new JSONArray();
        ROS.customerData.devices.values().forEach(dev -> {

            JSONObject d = dev.toJSON();

            JSONArray inters = new JSONArray();
            dev.interfaces.values().forEach(
                    inter -> {
                        inters.put(inter.toJSONShort());
                    }
            );
            d.put("interfaces", inters);
            jsa.put(d);

        });
        JSONObject devices = new JSONObject().put("devices", jsa);
        // Compression level 2; the Deflater is ended after use to free its native memory.
        Deflater interfaceDefalter = new Deflater(2);
        byte[] bi = devices.toString().getBytes();
        // Leaves 10000 bytes above the input size for the single deflate call; only the first
        // compressedInterfaceSize bytes are sent.
        byte[] compressedInterfaceOutput = new byte[bi.length + 10000];
        interfaceDefalter.reset();
        interfaceDefalter.setInput(bi);
        interfaceDefalter.finish();
        int compressedInterfaceSize = interfaceDefalter.deflate(compressedInterfaceOutput);
        interfaceDefalter.end();
        // Percentage saved, e.g. 1000 input bytes deflated to 250 give 100 × (1 − 0.25) = 75; it
        // is only logged.
        int compressionInterfaceRatio = (int) (100 * (1f - (float) compressedInterfaceSize / (float) bi.length));
        if (compressedInterfaceOutput != null) {
            try {
                socket.send(Arrays.copyOf(compressedInterfaceOutput, compressedInterfaceSize), 0);
                // Counts toward the same sent total as forensics replies; interfacessent is logged
                // but not changed here.
                sent++;
                log.debug("doInterfaces Sent :" + interfacessent + " compressedInterfaceSize:" + compressedInterfaceSize + " compressionInterfaceRatio:" + compressionInterfaceRatio+ " " + request.toString() );
            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
                socket.send(empty, 0);

            }

        } else {
            log.debug("doInterfaces no data  " + request.toString());
            socket.send(empty, 0);

        }
    }

    /**
     * Same reply as doInterfacesJSON, but each device's JSON is sent without its interfaces.
     */
    private void doDevicesJSON(ZMQ.Socket socket, JSONObject request) {
        JSONArray jsa = new JSONArray();
        ROS.customerData.devices.values().forEach(dev -> {
            JSONObject d = dev.toJSON();
            jsa.put(d);
        });
        JSONObject devices = new JSONObject().put("devices", jsa);
        Deflater interfaceDefalter = new Deflater(2);
        byte[] bi = devices.toString().getBytes();
        byte[] compressedInterfaceOutput = new byte[bi.length + 10000];
        interfaceDefalter.reset();
        interfaceDefalter.setInput(bi);
        interfaceDefalter.finish();
        int compressedInterfaceSize = interfaceDefalter.deflate(compressedInterfaceOutput);
        interfaceDefalter.end();
        int compressionInterfaceRatio = (int) (100 * (1f - (float) compressedInterfaceSize / (float) bi.length));
        if (compressedInterfaceOutput != null) {
            try {
                socket.send(Arrays.copyOf(compressedInterfaceOutput, compressedInterfaceSize), 0);
                sent++;
                log.debug("doInterfaces Sent :" + interfacessent + " compressedInterfaceSize:" + compressedInterfaceSize + " compressionInterfaceRatio:" + compressionInterfaceRatio  + " " + request.toString());
            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
                socket.send(empty, 0);

            }

        } else {
            log.debug("doInterfaces no data " + request.toString());
            socket.send(empty, 0);

        }
    }


    /**
     * Serializes each interface of each device as a FlatBuffers GFInterfaceRecord into one stream,
     * prefixed by an eight-byte count, then deflates and sends it.
     */
    private void doInterfaces(ZMQ.Socket socket) {
        log.debug("doInterfaces");
        FlatBufferBuilder interfacebuilder = new FlatBufferBuilder(0);
        ByteArrayOutputStream interfaceCompressorStream = new ByteArrayOutputStream(32000);
        Deflater interfaceDefalter = new Deflater(2);
        long interfacecount = 0;
        byte[] interfacecounttimeHolder = new byte[8];
        log.debug("doInterfaces interfaceCompressorStream");
        // Reserves eight zero bytes at the front as a placeholder that the count overwrites below.
        for (int i = 0; i < 8; i++) {
            interfaceCompressorStream.write(0x00);
        }
        log.debug("doInterfaces add devices");
        ROS.customerData.devices.values().forEach(
                (dev) -> {
                    log.debug("doInterfaces add interfaces " + dev);
                    dev.interfaces.values().forEach(
                            inter -> {
                                addInterface(dev, interfacebuilder, inter, interfaceCompressorStream);
                            }
                    );
                }
        );
        byte[] bi = interfaceCompressorStream.toByteArray();
        for (int i = 0; i < 8; i++) {
            // Writes the count big-endian: i = 0 takes bits 56 to 63, so a count of 1 leaves only
            // byte 7 set to 1.
            interfacecounttimeHolder[i] = (byte) (interfacecount >> ((8 - i - 1) << 3));
        }
        System.arraycopy(interfacecounttimeHolder, 0, bi, 0, 8);
        interfaceDefalter.reset();
        interfaceDefalter.setInput(buff);
        interfaceDefalter.finish();
        // Fixed 25000000-byte output buffer for the single deflate call.
        byte[] compressedInterfaceOutput = new byte[25000000];
        int compressedInterfaceSize = interfaceDefalter.deflate(compressedInterfaceOutput);
        int compressionInterfaceRatio = (int) (100 * (1f - (float) compressedInterfaceSize / (float) bi.length));
        if (compressedInterfaceOutput != null) {
            try {
                socket.send(Arrays.copyOf(compressedInterfaceOutput, compressedInterfaceSize), 0);
                sent++;
                log.debug("doInterfaces Sent :" + sent + " compressedInterfaceSize:" + compressedInterfaceSize + " compressionInterfaceRatio:" + compressionInterfaceRatio);
            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
                socket.send(empty, 0);

            }

        } else {
            log.debug("doInterfaces no data ");
            socket.send(empty, 0);

        }
    }

    /**
     * Creates the IP vector and three strings before the record, since FlatBuffers needs nested
     * objects built before the table that references them.
     */
    private void addInterface(CDevice dev, FlatBufferBuilder interfacebuilder, CInterface inter, ByteArrayOutputStream stream) {
        int dev_ipOffset = interfacebuilder.createByteVector(dev.ip.toByteArray());
        int ifdescrOffset = interfacebuilder.createString(inter.ifDescr);
        int ifnameOffset = interfacebuilder.createString(inter.ifName);
        int ifaliasOffset = interfacebuilder.createString(inter.ifAlias);
        int interfaceRecordOffset = GFInterfaceRecord.createGFInterfaceRecord(interfacebuilder, dev_ipOffset, inter.ifindex, inter.type, inter.speedIn, inter.speedOut, ifdescrOffset, ifnameOffset, ifaliasOffset);
        // Finishes the shared builder on this record, and the sized bytes are appended to the
        // stream right after.
        interfacebuilder.finish(interfaceRecordOffset);
        try {
            stream.write(interfacebuilder.sizedByteArray());
        } catch (IOException ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }
}
