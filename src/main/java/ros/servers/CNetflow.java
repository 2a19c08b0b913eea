package ros.servers;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CDevice;
import ros.CROSUtils;
import ros.MyPacketBuffer;
import ros.ROS;

public abstract class CNetflow implements Runnable{

    public Thread mythread;
    boolean dosave        = false;
    long    reversebytes  = 1000;
    boolean reverse       = false;
    int     modderid;
    int     allowedReceivedPackets = 20000;

    abstract void process(int address, int srcport, byte[] buffer, long currentSysTime, CDevice dev);

    /**
     * Emits an additional flow record carrying the NAT translated addresses and ports
     * when the template provides all NAT fields.
     */
    protected static void doNat(CNetFlowTemplate template, CDevice dev, CFlowRecord flowRecord, byte[] buffer, int offlocal, long sequence){
        if (template.srcaddnat[0] != -1 && template.dstaddnat[0] != -1 && template.srcportnat[0] != -1 && template.dstportnat[0] != -1){
            if (flowRecord.bytes_reverse <= 0 && flowRecord.packets_reverse <= 0)
                flowRecord.reverseSessionID = null;
            else
                flowRecord.reverseSessionID = UUID.randomUUID().toString();
            flowRecord.sessionid = dev.addNatID().toString();
            BigInteger sip = CNetFlowTemplate.decodeValueBI(template.srcaddnat, buffer, offlocal);
            BigInteger dip = CNetFlowTemplate.decodeValueBI(template.dstaddnat, buffer, offlocal);
            int sp = (Integer) CNetFlowTemplate.decodeValue(template.srcportnat, buffer, offlocal);
            int dp = (Integer) CNetFlowTemplate.decodeValue(template.dstportnat, buffer, offlocal);
            CFlowRecord flowRecordNat = flowRecord.getClone();
            if (!sip.equals(BigInteger.ZERO))
                flowRecordNat.srcadd = sip;
            if (!dip.equals(BigInteger.ZERO))
                flowRecordNat.dstadd = dip;
            if (sp != 0)
                flowRecordNat.srcport = sp;
            if (dp != 0)
                flowRecordNat.dstport = dp;
            flowRecordNat.bytes_reverse = flowRecord.bytes_reverse;
            flowRecordNat.packets_reverse = flowRecord.packets_reverse;
            dev.process(flowRecordNat);
        }else if (template.srcaddnat[0] != -1 || template.dstaddnat[0] != -1 || template.srcportnat[0] != -1 || template.dstportnat[0] != -1){
            log.debug("\tsequence:" + sequence + " Device:" + dev);
            if (template.srcaddnat[0] != -1)
                log.debug("srcaddnat:" + CROSUtils.inet_btoa(CNetFlowTemplate.decodeValueBI(template.srcaddnat, buffer, offlocal)));
            if (template.dstaddnat[0] != -1)
                log.debug("dstaddnat:" + CROSUtils.inet_btoa(CNetFlowTemplate.decodeValueBI(template.dstaddnat, buffer, offlocal)));
            if (template.srcportnat[0] != -1)
                log.debug("srcportnat:" + (Integer) CNetFlowTemplate.decodeValue(template.srcportnat, buffer, offlocal));
            if (template.dstportnat[0] != -1)
                log.debug(" dstportnat:" + (Integer) CNetFlowTemplate.decodeValue(template.dstportnat, buffer, offlocal));
        }
    }

    public int getAllowedReceivedPackets() {
        return allowedReceivedPackets;
    }



    long received = 0;

    CNetflow(int modderid, ROS ros, int version){
        this.version = version;
        this.modderid = modderid;
        this.ros = ros;
        myignored = ignore[version];
        loadIgnored();
    }

    public void loadIgnored(){
        Vector<Object[]> v = ros.databaseManager.getVectorFromDB("select ip from netflowignores where version =" + version);
        for (Object[] o : v) {
            if (!myignored.contains(((Number)o[0]).intValue()))
                myignored.add(((Number)o[0]).intValue());
        }
        log.warn("ignoring " + myignored.size() + " " + this);
    }


    public int getVersion() {
        return version;
    }

    public HashSet<Integer> getIgnore() {
        return ignore[version];
    }

    public int[] getIgnoreArray() {
        return ArrayUtils.toPrimitive(ignore[version].toArray(new Integer[ignore[version].size()]));
    }

    int     max = 0;
    long    maxwhen = 0;
    HashSet<Integer> seendevice = new HashSet();
    long    ignored         = 0;

    public MyPacketBuffer getReceivedPackets() {
        return receivedPackets;
    }

    public void resetCounters(){
        seendevice.clear();
        received        = 0;
        max             = 0;
        maxwhen         = 0;
        droppedReceiver = 0;
    }

    public static HashSet<Integer>[] ignore = new HashSet[20];

    static {
        for (int i = 0; i < ignore.length; i++) {
            ignore[i] = new HashSet<>();
        }
    }

    ROS ros;
    MyPacketBuffer<CReceivedPacketData> receivedPackets = new MyPacketBuffer();
    long    droppedReceiver;

    void push(int address, int srcport, byte[] buffer, long currentSysTime) {
        if (myignored.contains(address)){
            ignored++;
            received++;
        }else{
            received++;
            seendevice.add(address);
            if (receivedPackets.size() < allowedReceivedPackets )
                receivedPackets.add(new CReceivedPacketData(address,srcport,buffer,currentSysTime));
            else{
                ros.deviceManager.getDevice(0, BigInteger.valueOf(address),5,System.currentTimeMillis()).droppedReceiver++;
                droppedReceiver++;
            }
        }
    }



    /**
     * @return the seendevice
     */
    public HashSet<Integer> getSeendevice() {
        return seendevice;
    }

     JSONArray seendevice(){
        JSONArray ret = new JSONArray();
        for (int i : ArrayUtils.toPrimitive(seendevice.toArray(new Integer[seendevice.size()]))) {
            ret.put(CROSUtils.inet_itoa( i) );
        }
        return ret;
    }

    public int[] listSeendevice(){
        return listSeendevice(0);
    }

    public int[] listSeendevice(int aversion){
        return ArrayUtils.toPrimitive(seendevice.toArray(new Integer[seendevice.size()]));
    }


    int                 version = 0;

    static public        String      emptyString = "";
    static public final UUID defaultUUID = UUID.fromString("0000000-0000-0000-0000-000000000000");

    void resetRecordFieldsSflow(long now, CDevice dev){
        flowRecord.sessionid     = "";
        flowRecord.forceAAUser     = false;
        flowRecord.packets_reverse = 0;
        flowRecord.bytes_reverse   = 0;
        flowRecord.meta            = new JSONObject() ;
        flowRecord.server 		= -1;
        flowRecord.srcadd 		= BigInteger.ZERO;
        flowRecord.dstadd 		= BigInteger.ZERO;
        flowRecord.nexthop 	= BigInteger.ZERO;
        flowRecord.now 		= now;
        flowRecord.flags 		= 0;
        flowRecord.tos 		= 0;
        flowRecord.srcport 	= 0;
        flowRecord.dstport 	= 0;
        flowRecord.proto 		= 0;
        dosave 				= false;
        flowRecord.starttime 	= 0;
        flowRecord.endtime 	= 0;
        flowRecord.duration = 0;
        reversebytes 		= 1000;
        flowRecord.user 		= emptyString;
        flowRecord.domain 		= emptyString;
        flowRecord.userset 	= false;
        flowRecord.bytes 		= 1000;
        flowRecord.packets 	= 1;
        flowRecord.url 	    = emptyString;
        flowRecord.spare 		= -1;
        flowRecord.egress = false;
        flowRecord.appid = 0;
        flowRecord.samplerate = dev.sampleRate;
        flowRecord.fwevent = 0;
        flowRecord.fwextcode = 0;
        reverse = false;
    }


    void resetRecordFields(long now, CDevice dev){
        flowRecord.sessionid     = "";
        flowRecord.forceAAUser     = false;
        flowRecord.packets_reverse = 0;
        flowRecord.bytes_reverse   = 0;
        flowRecord.meta            = new JSONObject() ;
        flowRecord.server 		= -1;
        flowRecord.srcadd 		= BigInteger.ZERO;
        flowRecord.dstadd 		= BigInteger.ZERO;
        flowRecord.nexthop 	= BigInteger.ZERO;
        flowRecord.now 		= now;
        flowRecord.inif 		= 0;
        flowRecord.flags 		= 0;
        flowRecord.tos 		= 0;
        flowRecord.srcport 	= 0;
        flowRecord.dstport 	= 0;
        flowRecord.proto 		= 0;
        flowRecord.outif 		= 0;
        flowRecord.macsrc =0;
        flowRecord.macdst =0;
        dosave 				= false;
        flowRecord.starttime 	= 0;
        flowRecord.endtime 	= 0;
        flowRecord.duration = 0;
        reversebytes 		= 1000;
        flowRecord.user 		= emptyString;
        flowRecord.domain 		= emptyString;
        flowRecord.userset 	= false;
        flowRecord.bytes 		= 1000;
        flowRecord.packets 	= 1;
        flowRecord.url 	    = emptyString;
        flowRecord.spare 		= -1;
        flowRecord.egress = false;
        flowRecord.appid = 0;
        flowRecord.samplerate = dev.sampleRate;
        flowRecord.fwevent = 0;
        flowRecord.fwextcode = 0;
        reverse = false;
    }

    CFlowRecord flowRecord = new CFlowRecord();

    int tmpport;
    BigInteger tmpip;

    void reverse(CFlowRecord flowRecord){
        tmpip = flowRecord.srcadd;
        flowRecord.srcadd = flowRecord.dstadd;
        flowRecord.dstadd = tmpip;
        tmpport = flowRecord.srcport;
        flowRecord.srcport = flowRecord.dstport;
        flowRecord.dstport = tmpport;
        flowRecord.bytes = reversebytes;
    }

    public static int getNullPosition(byte[] buffer, final int start, final int max){
        for (int i = 0; i < max; i++)
            if (buffer[start + i] == 0)
                return i;
        return max;
    }

    static int getFieldValue(byte[] buffer, int offset, int length){
        if (length == 4){
            return (int) CROSUtils.toUInt(buffer, offset);
        }else{
            return CROSUtils.toUShort(buffer, offset);
        }
    }

    long getLongFieldValue( byte[] buffer, int offset, int length){
        switch (length){
            case 2:
                return CROSUtils.toUShort(buffer, offset);
            case 4:  //sometimes its a int????
                return CROSUtils.toUInt(buffer, offset);
            case 8:
                return ((long) (buffer[offset] & 0xff)<< 56)
                        |((long) (buffer[offset+1] & 0xff) << 48)
                        |((long) (buffer[offset+2] & 0xff) << 40)
                        |((long) (buffer[offset+3] & 0xff) << 32)
                        |((long) (buffer[offset+4] & 0xff) << 24)
                        |((long) (buffer[offset+5] & 0xff) << 16)
                        |((long) (buffer[offset+6] & 0xff) << 8)
                        |((long) (buffer[offset+7] & 0xff));


            default: log.debug("getLongFieldValue " + offset + " length:" + length);
        }
        return 0;

    }

    void decodeStandardV9Fields(int[] flowfield, final long now, byte[] buffer, final int offset, CNetFlowTemplate template, CDevice dev) {
        BigInteger sa;
        BigInteger ta;

        switch (flowfield[2]) {


                case 1: //Observed in the flow (in bytes)
                case 231:
                    flowRecord.bytes = getLongFieldValue(buffer, offset, flowfield[1]);
                    break;

                case 2: //Observed in the flow (number of packets)
                case 298:
                    flowRecord.packets = getLongFieldValue(buffer, offset, flowfield[1]);
                    break;



                case 4: //IP protocol byte
                    flowRecord.proto =CROSUtils.unsignedByteToInt(buffer[offset]);
                    break;

                case 5: //Type of Service byte
                    flowRecord.tos =CROSUtils.unsignedByteToInt(buffer[offset]);
                    break;

                case 6: //Cumulative TCP flags
                    if (flowfield[1] == 2)
                        flowRecord.flags = CROSUtils.toUShort(buffer, offset);
                    else
                        flowRecord.flags = CROSUtils.unsignedByteToInt(buffer[offset]);

                    break;

                case 7: //TCP/UDP source port number or equivalent
                    flowRecord.srcport = CROSUtils.toUShort(buffer, offset);
                    break;

                case 8: //IPv4 source address
                    sa = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 4));
                    if (!sa.equals(BigInteger.ZERO))
                        flowRecord.srcadd = sa;
                    dosave = true;

                    break;

                case 10: //Input interface index
                    flowRecord.inif = getFieldValue(buffer, offset, flowfield[1]);

                    break;

                case 11: //TCP/UDP destination port number or equivalent
                    flowRecord.dstport = CROSUtils.toUShort(buffer, offset);

                    break;

                case 12: //IPv4 destination address
                    ta = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 4));
                    if (!ta.equals(BigInteger.ZERO))
                        flowRecord.dstadd = ta;

                    break;

                case 14: //Output interface index
                    flowRecord.outif = getFieldValue(buffer, offset, flowfield[1]);

                    break;

                case 15: //IPv4 address of next-hop router
                    flowRecord.nexthop = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 4));

                    break;

                case 16: //Autonomous System Number of source in bgp prefix
                    flowRecord.srcas = getFieldValue(buffer, offset, flowfield[1]);

                    break;

                case 17: //Autonomous System Number of destination in bgp prefix
                    flowRecord.dstas = getFieldValue(buffer, offset, flowfield[1]);

                    break;

                case 18: //IPv4 address of next-hop BGP router
                    flowRecord.nexthop = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 4));
                    break;


                case 21: //SysUpTime in msecs at which the last pkt of this flow was switched.
                    flowRecord.endtime = CROSUtils.toUInt(buffer, offset) + dev.systStart;

                    break;

                case 22: //SysUpTime in msecs at which the first pkt of this flow was switched.
                    flowRecord.starttime = CROSUtils.toUInt(buffer, offset) + dev.systStart;
                    break;

                case 23: //Post octets
                    if (ROS.allowPostFlowValues == 1) {
                        flowRecord.bytes_reverse = getLongFieldValue(buffer, offset, flowfield[1]);
                    }
                    break;

                case 85: //Total octets
                    flowRecord.bytes = getLongFieldValue(buffer, offset, flowfield[1]);
                    break;

                case 232: //Post octets
                    flowRecord.bytes_reverse = getLongFieldValue(buffer, offset, flowfield[1]);
                    break;

                case 24: //Post packets
                    if (ROS.allowPostFlowValues == 1) {
                        flowRecord.packets_reverse = getLongFieldValue(buffer, offset, flowfield[1]);
                    }
                    break;

                case 299: //Post packets
                    flowRecord.packets_reverse = getLongFieldValue(buffer, offset, flowfield[1]);
                    break;

                case 86: //Total packets
                    flowRecord.packets = getLongFieldValue(buffer, offset, flowfield[1]);
                    break;

                case 27: //IPv6 source address
                    sa = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 16));
                    if (!sa.equals(BigInteger.ZERO))
                        flowRecord.srcadd = sa;
                    dosave = true;

                    break;

                case 28: //IPv6 destination address
                    ta = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 16));
                    if (!ta.equals(BigInteger.ZERO))
                        flowRecord.dstadd = ta;

                    break;

                case 56: //Source MAC Address
                    flowRecord.macsrc = CROSUtils.toLong(buffer, offset, flowfield[1]);
                    break;

                case 80: //Destination MAC Address
                    flowRecord.macdst = CROSUtils.toLong(buffer, offset, flowfield[1]);
                    break;

                case 365: //Station MAC Address
                    flowRecord.macsrc = CROSUtils.toLong(buffer, offset, flowfield[1]);
                    template.stationMac = true;
                    break;

                case 366: //Station IP Address
                    flowRecord.srcadd = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 4));
                    dosave = true;
                    break;

                case 367: //Destination MAC Address
                    flowRecord.macdst = CROSUtils.toLong(buffer, offset, flowfield[1]);
                    break;


                case 59: //Egress 802.1Q VLAN ID
                    flowRecord.outif = getFieldValue(buffer, offset, flowfield[1]);

                    break;

                case 61: //0 for ingress flow, 1 for egress flow
                    flowRecord.egress = CROSUtils.unsignedByteToInt(buffer[offset]) == 1;
                    break;

                case 63: //Next hop address
                    flowRecord.nexthop = new BigInteger(Arrays.copyOfRange(buffer, offset, offset + 4));
                    break;

                case 58: //Ingress 802.1Q VLAN ID
                    flowRecord.inif = getFieldValue(buffer, offset, flowfield[1]);
                    break;

                case 95: //Application ID
                    if (flowfield[1] > 4) {
                        // only the last 8 bytes of a longer id are used
                        flowRecord.fwevent = dev.getAppIDNBAROptions(CROSUtils.toLong(buffer, offset + (flowfield[1] > 8 ? flowfield[1] - 8 : 0)));
                        if (ROS.populateAppIDFromFWEvent)
                            flowRecord.appid = dev.fweventidtoappid.getOrDefault(CROSUtils.toLong(buffer, offset + (flowfield[1] > 8 ? flowfield[1] - 8 : 0)), 0).intValue();
                    }else{
                        flowRecord.fwevent = dev.getAppIDNBAROptions(CROSUtils.toInt(buffer, offset));
                        if (ROS.populateAppIDFromFWEvent)
                            flowRecord.appid = dev.fweventidtoappid.getOrDefault((long) CROSUtils.toInt(buffer, offset), 0).intValue();
                    }
                    break;

                case 151: //End time in seconds
                    flowRecord.endtime = 1000l * CROSUtils.toLong(buffer, offset, flowfield[1]);
                    if (flowRecord.endtime < now - 1000l * 60l * 60l || flowRecord.endtime > now)
                        flowRecord.endtime = now;
                    break;

                case 150: //Start time in seconds
                    flowRecord.starttime = 1000l * CROSUtils.toLong(buffer, offset, flowfield[1]);
                    if (flowRecord.starttime < now - 1000l * 60l * 60l || flowRecord.starttime > now)
                        flowRecord.starttime = now;
                    break;

                case 153: //End time
                    flowRecord.endtime = CROSUtils.toLong(buffer, offset, flowfield[1]);
                    break;

                case 322: //Start time in seconds
                    flowRecord.starttime = CROSUtils.toLong(buffer, offset, flowfield[1]) * 1000l;
                    break;

                case 323: //Observation time
                    flowRecord.starttime = CROSUtils.toLong(buffer, offset, flowfield[1]);
                    template.doObservationTime = true;
                    break;

                case 152: //Start time
                    flowRecord.starttime = CROSUtils.toLong(buffer, offset, flowfield[1]);
                    break;

                case 161: //Flow duration
                    flowRecord.endtime = flowRecord.starttime + CROSUtils.toLong(buffer, offset, flowfield[1]);
                    break;

                case 180:
                case 182: //TCP/UDP source port number or equivalent
                    flowRecord.srcport = CROSUtils.toUShort(buffer, offset);
                    break;

                case 181:
                case 183: //TCP/UDP destination port number or equivalent
                    flowRecord.dstport = CROSUtils.toUShort(buffer, offset);
                    break;

                case 204: //URL Information Element
                    if (flowfield[3] == 26866) {
                        int strlen = getNullPosition(buffer, offset + 1, CROSUtils.unsignedByteToInt(buffer[offset]));
                        flowRecord.url = new String(buffer, offset + 1, strlen).trim();
                    }

                    break;

                case 233: //Firewall Event (Cisco)
                case 40005://Palo Alto
                    flowRecord.fwevent = CROSUtils.unsignedByteToInt(buffer[offset]);
                    break;

                case 57590://App Platform
                    flowRecord.appid= ROS.customerData.addFWEventToAppid(CPackets.appids.getOrDefault(getFieldValue(buffer,offset, flowfield[1]),"None"));
                    break;
                case 96: //Unique Application ID (Cisco)
                    String appidstring;
                    if (flowfield[1] == 65535) {
                        if (CROSUtils.unsignedByteToInt(buffer[offset]) == 255) {
                            appidstring = new String(buffer, offset + 3, CROSUtils.toUShort(buffer, offset + 1)).trim();
                        }else{
                            appidstring = new String(buffer, offset + 1, CROSUtils.unsignedByteToInt(buffer[offset])).trim();
                        }

                    }
                    else {
                        appidstring = new String(buffer, offset, flowfield[1]).trim();
                    }
                    final int appid = appidstring.hashCode();
                    if (!dev.nbarappids.containsKey(appid)) {
                        dev.addNBARAppIDForFWEvent(appid,appidstring);
                    }
                    flowRecord.appid = ROS.customerData.addFWEventToAppid(appidstring);
                    flowRecord.fwevent = appid;
                    break;

                case 148:
                    flowRecord.flowid = getFieldValue(buffer, offset, flowfield[1]);
                    break;

                case 147: //Firewall Event Code(Cisco)
                case 33002://Palo Alto
                    flowRecord.fwextcode = CROSUtils.toUShort(buffer, offset);
                    break;

                case 371: //"user"
                case 40000://palo alto user
                case 56702://NBAR user
                    flowRecord.user = new String(buffer, offset, flowfield[1]).toLowerCase().replaceAll("\\u0000","").trim();
                    if (flowRecord.user.contains("\\")){
                        String[] s = flowRecord.user.split("\\\\");
                        if (s.length == 2){
                            flowRecord.user = s[1];
                            flowRecord.domain = s[0];
                        }
                    }

                    flowRecord.userset = true;
                    flowRecord.forceAAUser = true;
                    break;

                case 12333:
                    flowRecord.user = new String(buffer,offset+1,CROSUtils.unsignedByteToInt(buffer[offset])).toLowerCase().replaceAll("\\u0000","").trim();
                    if (flowRecord.user.contains("\\")){
                        String[] s = flowRecord.user.split("\\\\");
                        if (s.length == 2){
                            flowRecord.user = s[1];
                            flowRecord.domain = s[0];
                        }
                    }

                    flowRecord.userset = true;
                    break;

                case 56701:
                    flowRecord.appid=ROS.customerData.addFWEventToAppid(new String(buffer, offset, flowfield[1]).replaceAll("\0", "").trim());
                    break;
                case 12345: //URL
                    flowRecord.url = new String(buffer, offset + 1, CROSUtils.unsignedByteToInt(buffer[offset])).trim();
                    break;

                case 12346:
                    flowRecord.bytes     = CROSUtils.toLong(buffer, offset, flowfield[1]);
                    break;

                case 12347: //reverse bytes
                    reversebytes = CROSUtils.toLong(buffer, offset, flowfield[1]);
                    reverse = true;
                    break;
            }
    }

    boolean keepRunning = true;

    @Override
    public String toString(){
        return this.getClass().getName() + " receivedPackets:" + receivedPackets.size();
    }

    @Override
    public void run() {
        int todo = 0;
        int done;

        CReceivedPacketData pd;
        while (ROS.keepRunning && keepRunning ){
            todo = receivedPackets.size();
            if (todo > 0){
                if (max < todo ){
                    max = todo;
                    maxwhen = System.currentTimeMillis();
                }

                for (done = 0; done < todo; done++){
                    pd = receivedPackets.get(done);
                    CDevice dev = ros.deviceManager.getDevice(0, BigInteger.valueOf(pd.address), 5, System.currentTimeMillis());
                    if (dev.storeForensics != -2)
                        try {
                            process(pd.address, pd.srcport, pd.buffer, pd.currentSysTime, dev);
                        }catch (Exception e){
                            log.debug(e,e);
                        }
                }
                receivedPackets.removeRange(0,todo);
            }else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(CNetflow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        if (receivedPackets != null)
            receivedPackets.clear();
        if (seendevice != null)
            seendevice.clear();


        log.warn("Exiting " +this);
    }

    public void stop(){
        log.warn("Stopping " + this);
        keepRunning = false;
    }

    private static final Logger log =Logger.getLogger("CNetflow");

    public long getReceived(){
        return received;
    }

    public String getMax(){
        return max + " " + CROSUtils.getDate(maxwhen);
    }

    public long getIgnored(){
        return ignored;
    }

    public long getDroppedReceiver() {
        return droppedReceiver;
    }

    public int getModderid() {
        return modderid;
    }

    public HashSet  myignored;
}
