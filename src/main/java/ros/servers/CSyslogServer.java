package ros.servers;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CCustomerData;
import ros.CROSUtils;
import ros.MyVector;
import ros.ROS;

/**
 * The syslog receiver: a UDP socket read by one thread. Each line of a datagram goes with its sender to the
 * customer's CSyslogParserDefaultRules; a line no parser takes is kept in table syslogexceptions (at most
 * exceptionsCap rows), and every line is stored for syslog forensics in table syslogforensics, as received or,
 * with doJSON, as a JSON document.
 */
public class CSyslogServer implements Runnable {
    private static final Logger log = Logger.getLogger("CSyslogServer");
    private static final String forensicsTable = "syslogforensics (customerid,received,sender,message)";
    private static final Pattern PRI = Pattern.compile("^<(\\d{1,3})>");

    public MyVector myvector;
    public boolean doJSON;
    public int port;
    CCustomerData customerData;
    DatagramSocket socket;
    Thread thread;
    int exceptionsCap;

    /**
     * Listens on port (0 picks a free one, then held in port); storage caps the forensics rows waiting to be saved.
     */
    public CSyslogServer(CCustomerData customerData, int port, int storage, boolean doJSON, int exceptionsCap) throws SocketException {
        this.customerData = customerData;
        this.doJSON = doJSON;
        this.exceptionsCap = exceptionsCap;
        myvector = CCustomerData.ros.databaseManager.getSavedTable(forensicsTable, null, false, 0).myvector;
        myvector.allowedSavedTableSize = storage;
        socket = new DatagramSocket(port);
        socket.setSoTimeout(1000);
        this.port = socket.getLocalPort();
        thread = new Thread(this, "CSyslogServer " + this.port);
        thread.start();
        log.info("Syslog receiver listening on UDP " + this.port);
    }

    /**
     * Closes the socket and waits for the receive thread to end, so the port is free when this returns.
     */
    public void stop() {
        socket.close();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65535];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (ROS.keepRunning && !socket.isClosed()) {
            try {
                socket.receive(packet);
                BigInteger sender = new BigInteger(packet.getAddress().getAddress());
                long now = System.currentTimeMillis();
                for (String line : new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split("\r?\n")) {
                    if (!line.trim().isEmpty()) {
                        process(sender, line, now);
                    }
                }
            } catch (SocketTimeoutException e) {
                // checks keepRunning once a second
            } catch (SocketException e) {
                log.info("Syslog receiver on UDP " + port + " stopped");
            } catch (Exception e) {
                log.warn(e, e);
            }
        }
        socket.close();
    }

    void process(BigInteger sender, String line, long now) {
        boolean matched;
        synchronized (customerData.syslogParser) {
            matched = customerData.syslogParser.match(sender, line);
        }
        String senderText = CROSUtils.inet_btoa(sender);
        if (!matched) {
            CCustomerData.ros.databaseManager.executePrepared("insert into syslogexceptions (customerid,received,sender,line) select ?,?,?,? "
                    + "where (select count(*) from syslogexceptions where customerid=?) < ?",
                    new Object[]{customerData.customerid, now, senderText, line, customerData.customerid, exceptionsCap});
        }
        String message = line;
        if (doJSON) {
            JSONObject jso = new JSONObject().put("received", now).put("sender", senderText).put("matched", matched).put("message", line);
            Matcher pri = PRI.matcher(line);
            if (pri.find()) {
                int value = Integer.parseInt(pri.group(1));
                jso.put("facility", value / 8).put("severity", value % 8);
            }
            message = jso.toString();
        }
        // The saved table may have been replaced since the last line; the new one keeps this receiver's cap.
        MyVector v = CCustomerData.ros.databaseManager.getSavedTable(forensicsTable, null, false, 0).myvector;
        if (v != myvector) {
            v.allowedSavedTableSize = myvector.allowedSavedTableSize;
            myvector = v;
        }
        myvector.addLimited((customerData.customerid + "\t" + now + "\t" + senderText + "\t"
                + message.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\u0000", "") + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
