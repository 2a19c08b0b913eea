/*
 * start builds one decoder per thread for v2, v9 and IPFIX, starts their daemon threads, then
 * opens the socket and a receive thread. run reads datagrams, copies each payload and hands it to
 * processPacket, which queues it on the decoder picked by version and address. stop clears
 * running, closes the socket and stops the decoders. The volatile running flag and the socket
 * field are shared with the receive thread, which ends when either changes.
 */
package ros.servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ros.CROSUtils;
import ros.ROS;

/**
 * UDP flow receiver: each packet goes by its version field (2 Winflow, 9 NetFlow v9, 10 IPFIX) to the processor
 * thread chosen by exporter address; other versions are counted and dropped.
 */
public class CServiceNetflow extends CServerBase implements Runnable {
    private static final Logger log = Logger.getLogger("CServiceNetflow");

    DatagramSocket socket;
    volatile boolean running;
    long unknownVersions;

    public CServiceNetflow(ROS ros, String port, String type, String settings, int customerid) {
        super(ros, port, type, settings, customerid);
        // The customer setting threadsPerReceiver, default 2, is raised to at least 1; a
        // non-numeric value makes the constructor throw NumberFormatException.
        modder = Math.max(1, Integer.parseInt(ros.getCustomer(customerid).getSettingSingle("threadsPerReceiver", "2").trim()));
        // Each version gets an array, but start fills only v2, v9 and IPFIX; the others keep null
        // entries.
        processorssv1 = new CNetflow[modder];
        processorssv5 = new CNetflow[modder];
        processorssv7 = new CNetflow[modder];
        processorssflowV5 = new CNetflow[modder];
        processorssv2 = new CNetflow[modder];
        processorssv9 = new CNetflow[modder];
        processorsvIPFIX = new CNetflow[modder];
    }

    public synchronized void start() {
        // A second start does nothing while the receiver runs.
        if (running) {
            return;
        }
        for (int i = 0; i < modder; i++) {
            processorssv2[i] = new CNetflowV2(i, ros);
            processorssv9[i] = new CNetflowV9_2(i, ros);
            processorsvIPFIX[i] = new CNetflowV10(i, ros);
            for (CNetflow p : new CNetflow[]{processorssv2[i], processorssv9[i], processorsvIPFIX[i]}) {
                // Thread names read like netflow_2055_v9_0.
                p.mythread = new Thread(p, "netflow_" + port + "_v" + p.getVersion() + "_" + i);
                p.mythread.setDaemon(true);
                p.mythread.start();
            }
        }
        running = true;
        try {
            socket = new DatagramSocket(Integer.parseInt(port));
            // A 4 MiB receive buffer (4<<20 bytes) absorbs bursts; the OS may grant less. The
            // one-second timeout lets run recheck its loop condition.
            socket.setReceiveBufferSize(4 << 20);
            socket.setSoTimeout(1000);
            Thread t = new Thread(this, "receiver_" + port);
            t.setDaemon(true);
            t.start();
            log.warn("Receiver " + type + " listening on UDP " + port);
        } catch (IOException | NumberFormatException e) {
            log.error("Receiver " + type + " cannot listen on UDP " + port + ": " + e);
            socket = null;
        }
    }

    /**
     * Closes the socket and ends the processor threads.
     */
    public synchronized void stop(boolean unused) {
        // running is cleared before the socket closes, so the IOException that closing causes in
        // run is not logged.
        running = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        for (CNetflow[] a : new CNetflow[][]{processorssv2, processorssv9, processorsvIPFIX}) {
            for (CNetflow p : a) {
                if (p != null) {
                    p.stop();
                }
            }
        }
        log.warn("Receiver " + type + " on UDP " + port + " stopped, unknown versions dropped:" + unknownVersions);
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // Once stop nulls the socket or a new one replaces it, s no longer matches and this thread
        // ends.
        DatagramSocket s = socket;
        byte[] buf = new byte[65536];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (running && ROS.keepRunning && s == socket) {
            try {
                // receive shrinks the packet length to the last datagram, so it is reset before
                // each call.
                p.setLength(buf.length);
                s.receive(p);
                byte[] a = p.getAddress().getAddress();
                // Only 4-byte IPv4 senders are handled; IPv6 senders are counted in
                // unknownVersions.
                if (a.length == 4) {
                    processPacket(ByteBuffer.wrap(a).getInt(), p.getPort(), Arrays.copyOf(buf, p.getLength()), System.currentTimeMillis());
                } else {
                    unknownVersions++;
                }
            } catch (SocketTimeoutException e) {
                // checks running again
            } catch (IOException e) {
                if (running) {
                    log.warn("Receiver on UDP " + port + ": " + e);
                }
            }
        }
    }

    public void processPacket(int address, int srcport, byte[] buffer, long now) {
        if (buffer.length < 4) {
            unknownVersions++;
            return;
        }
        int i = Math.floorMod(address, modder);
        switch (CROSUtils.toUShort(buffer, 0)) {
            case 2:
                processorssv2[i].push(address, srcport, buffer, now);
                break;
            case 9:
                processorssv9[i].push(address, srcport, buffer, now);
                break;
            case 10:
                processorsvIPFIX[i].push(address, srcport, buffer, now);
                break;
            default:
                unknownVersions++;
        }
    }
}
