package ros;

/**
 * One simulated exporter of a stress test: its IPv4 address as an int and the packets sent for it.
 */
public class CStressIP {
    public int ip;
    public long packets;

    public CStressIP(ROS ros, int ip) {
        this.ip = ip;
    }
}
