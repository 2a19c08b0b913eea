/*
 * Carries one datagram's sender address, source port, payload bytes and receive time as public
 * fields, set once by the constructor.
 */
package ros.servers;

/**
 * One UDP packet waiting in a processor's queue.
 */
public class CReceivedPacketData {
    public int address;
    public int srcport;
    public byte[] buffer;
    public long currentSysTime;

    public CReceivedPacketData(int address, int srcport, byte[] buffer, long currentSysTime) {
        this.address = address;
        this.srcport = srcport;
        this.buffer = buffer;
        this.currentSysTime = currentSysTime;
    }
}
