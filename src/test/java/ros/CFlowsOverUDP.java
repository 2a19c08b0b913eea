/*
 * Sends a batch of synthetic flows as a single UDP datagram: a 4-byte header with version 2 and
 * the record count, followed by one 48-byte record per flow. The receiver port is registered once
 * with the test server, kept in a static field, and shared by every caller; synchronized stops two
 * first calls from registering twice.
 */
package ros;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Sends flows as one Winflow v2 packet over UDP to a receiver saved once through savePortNew; the exporter, and so
 * the device, is 127.0.0.1.
 */
public class CFlowsOverUDP {
    /**
     * Zero until the first send, after which it holds the port registered through savePortNew.
     */
    static int port;

    public static synchronized void send(int count, String src, String dst, int dstport, long bytes, long packets, int inif, int outif) throws Exception {
        if (port == 0) {
            // A throwaway socket picks a free port and is closed right away, so the server can
            // bind that port itself.
            try (DatagramSocket s = new DatagramSocket(0)) {
                port = s.getLocalPort();
            }
            CTestServer.action(CTestServer.login("admin@test", "secret"), "action", "savePortNew", "port", "" + port, "porttype", "Netflow/IPFix/JFlow/Sflow");
        }
        long now = System.currentTimeMillis();
        // Each record is 4+4 address bytes, 8+8 time bytes, four shorts (8), 1 protocol byte, a
        // short, two ints (8), a short and 3 padding bytes, which makes 48; two flows give 4 + 96
        // = 100 bytes.
        ByteBuffer b = ByteBuffer.allocate(4 + count * 48).putShort((short) 2).putShort((short) count);
        for (int i = 0; i < count; i++) {
            // Start and end times are 2 s and 1 s before now, the source port 50000+i differs for
            // each record, the protocol is 6, and bytes and packets are cut to int.
            b.put(InetAddress.getByName(src).getAddress()).put(InetAddress.getByName(dst).getAddress()).putLong(now - 2000).putLong(now - 1000)
                    .putShort((short) (50000 + i)).putShort((short) dstport).putShort((short) inif).putShort((short) outif).put((byte) 6).putShort((short) 0)
                    .putInt((int) bytes).putInt((int) packets).putShort((short) 0).put(new byte[3]);
        }
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b.array(), b.position(), InetAddress.getLoopbackAddress(), port));
        }
    }
}
