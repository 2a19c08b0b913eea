package ros.servers;

import ros.ROS;

/**
 * A receiver saved in the receivers table (values of ROS.servers). Processor arrays hold one decoder per thread
 * for each version; versions without a decoder keep their array empty (all null).
 */
public class CServerBase {
    public String type = "";
    public String port;
    public String settings;
    public int customerid;
    ROS ros;
    int modder = 1;
    CNetflow[] processorssv1 = new CNetflow[0];
    CNetflow[] processorssv2 = new CNetflow[0];
    CNetflow[] processorssv5 = new CNetflow[0];
    CNetflow[] processorssv7 = new CNetflow[0];
    public CNetflow[] processorssv9 = new CNetflow[0];
    CNetflow[] processorsvIPFIX = new CNetflow[0];
    CNetflow[] processorssflowV5 = new CNetflow[0];

    CServerBase(ROS ros, String port, String type, String settings, int customerid) {
        this.ros = ros;
        this.port = port;
        this.type = type;
        this.settings = settings;
        this.customerid = customerid;
    }

    public int getModder() {
        return modder;
    }

    public CNetflow[] getProcessorssv1() {
        return processorssv1;
    }

    public CNetflow[] getProcessorssv2() {
        return processorssv2;
    }

    public CNetflow[] getProcessorssv5() {
        return processorssv5;
    }

    public CNetflow[] getProcessorssv7() {
        return processorssv7;
    }

    public CNetflow[] getProcessorssv9() {
        return processorssv9;
    }

    public CNetflow[] getProcessorsvIPFIX() {
        return processorsvIPFIX;
    }

    public CNetflow[] getProcessorssflowV5() {
        return processorssflowV5;
    }
}
