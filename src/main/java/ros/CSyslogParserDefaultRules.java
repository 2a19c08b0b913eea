/*
 * Keeps an ordered list of user-defined syslog matchers and turns each syslog line that one of
 * them accepts into records in the customer data. For a flow-type matcher, the values captured
 * from the line fill a forward flow record. That record is cloned into a mirrored reverse record,
 * and both are checked against the blacklists and whitelists, profiled and stored on the device;
 * two more address-translated copies are added when translation fields are captured. A user-type
 * matcher maps a captured user and domain to an IP, and an event-type matcher raises a syslog
 * trigger event. Every field is read with muser.m.group at the index that syslogFieldMatcher maps
 * the field key to, so a builder only runs right after that matcher's match call accepted the
 * line.
 */
package ros;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.servers.CFlowRecord;

public class CSyslogParserDefaultRules {
    private static final Logger log = Logger.getLogger("CSyslogParserDefaultRules");

    /**
     * List order is match priority: match stops at the first matcher that accepts a line.
     */
    Vector<CSyslogMatcherUser> matchers = new Vector<>();
    CCustomerData customerData;

    /**
     * Scratch value shared by several steps of createFlowRecord; each step sets it just before
     * reading it.
     */
    String tempForFlowRecord;
    /**
     * Set by createUserRecord on every call and passed straight to addUserToIP.
     */
    String domain;
    CSyslogParserDefaultRules(CCustomerData customerData) {
        this.customerData = customerData;
    }

    /**
     * Replaces any matcher with the same id instead of keeping two. The replacement is appended at
     * the end, so a re-added matcher drops to the lowest priority in match.
     */
    public void add(CSyslogMatcherUser m) {
        for(CSyslogMatcherUser amatcher : matchers)
        {
            if(m.id == amatcher.id)
            {
                // Only the first matcher with an equal id is removed, and the loop breaks at once
                // because continuing a for-each over a Vector after remove would throw
                // ConcurrentModificationException.
                matchers.remove(amatcher);
                break;
            }
        }

        matchers.add(m);
    }

    /**
     * True when any whitelist entry matches this device and address; with no entries it is false
     * and nothing is exempted.
     */
    private boolean whiteListHit(CDevice device, BigInteger ip) {
        return CCustomerData.ros.whitelist.entrySet().stream().anyMatch(entry -> entry.getValue().match(device, ip));
    }

    /**
     * Matchers are tried in order and the first hit wins, so later matchers never see a line an
     * earlier one accepted. Returns false, as for an unmatched line, when building the record
     * throws.
     */
    public boolean match(BigInteger deviceIP, String syslog) {
        try {
            for (CSyslogMatcherUser amatcher : matchers) {
                if (amatcher.match(syslog)) {

                    //Only create flow records if there are values.
                    if (amatcher.matcher.syslogFieldMatcher.size() > 1) {

                        // Type 0 lines become flow records and type 1 lines become user-to-IP
                        // mappings; both need more than one mapped field, per the check above.
                        if (amatcher.matcher.type == 0) {
                            try {
                                createFlowRecord(deviceIP,amatcher,System.currentTimeMillis());
                            } catch (Exception e) {
                                log.warn(e, e);
                                return false;
                            }

                        } else if (amatcher.matcher.type == 1) {
                            try {
                                createUserRecord(deviceIP,System.currentTimeMillis(),amatcher);
                            } catch (Exception e) {
                                log.warn(e, e);
                                return false;
                            }
                        }
                    } if(amatcher.matcher.type == 2) {
                        createEventRecord(amatcher);
                    }

                    // True once a matcher accepted the line, even if its type is none of 0, 1 or 2
                    // and nothing was built.
                    return true;
                }

            }
        } catch(Exception ex) {
            // Reached when a matcher's match or createEventRecord throws; the scan stops there and
            // false is returned without trying later matchers.
            log.warn(ex,ex.fillInStackTrace());
        }

        return false;
    }

    /**
     * Returns the live list itself, so changes a caller makes to it change match order and content
     * directly.
     */
    public Vector<CSyslogMatcherUser> getMatchers() {
        return matchers;
    }

    /**
     * Linear scan returning the first matcher with this id, or null when none has it.
     */
    public CSyslogMatcherUser getMatcher(int id) {
        for(CSyslogMatcherUser matcher : matchers) {
            if(matcher.id == id) {
                return matcher;
            }
        }

        return null;
    }

    /**
     * Unlike add, removes every matcher with the id, using the iterator's own remove so the loop
     * can continue.
     */
    void remove(int id) {
        Iterator<CSyslogMatcherUser> it = matchers.iterator();
        while(it.hasNext()) {
            if(it.next().getId() == id)
                it.remove();
        }
    }

    /**
     * Builds the forward record field by field from the captured values; any Integer.parseInt or
     * address conversion failure throws out to match, which then returns false, and nothing is
     * stored.
     */
    private void createFlowRecord(BigInteger srcIP, CSyslogMatcherUser muser, long now) {
        CDevice d;
        // A captured device address takes priority over the sender address the line arrived from.
        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_device)) {
            d = this.customerData.getDevice(CROSUtils.inet_atob(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_device))), 5, now);
        } else {
            d = this.customerData.getDevice((srcIP),5,now);
        }
        d.syslog = true;
        CFlowRecord flowRecordForward = new CFlowRecord();
        flowRecordForward.meta = new JSONObject();
        flowRecordForward.now = now;
        flowRecordForward.macsrc = 0l;
        flowRecordForward.macdst = 0l;
        // Start time is now minus the captured duration, in the same units as now: now 10000 and
        // duration 250 give 9750. Without a duration the start is now - 1.
        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_duration)) {
            flowRecordForward.duration = Integer.parseInt(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_duration)));
            flowRecordForward.starttime = now - flowRecordForward.duration;
        }
        else
        {
            flowRecordForward.starttime = now-1;
        }
        flowRecordForward.device = d;

        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_nexthop))
        {
            flowRecordForward.nexthop = CROSUtils.inet_atob(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_nexthop)));
        }

        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcas))
        {
            flowRecordForward.srcas = Integer.parseInt(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcas)));
        }

        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstas))
        {
            flowRecordForward.dstas = Integer.parseInt(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstas)));
        }

        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_fpr)) {
            flowRecordForward.spare = Integer.parseInt(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_fpr)));
        }

        // Source bytes win over plain bytes; with neither, a fixed 1000 is used.
        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcbytes))
        {
            flowRecordForward.bytes = Integer.parseInt(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcbytes)));
        }
        else if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_bytes))
        {
            flowRecordForward.bytes = Integer.parseInt(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_bytes)));
        }
        else
        {
            flowRecordForward.bytes = 1000;
        }

        // The source port is only read when a source address is captured too.
        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcip)) {
            flowRecordForward.srcadd = CROSUtils.inet_atob(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcip)));
            if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcport)) {
                flowRecordForward.srcport = Integer.parseInt(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcport)));
            }
        }

        // The destination address is registered here, before the interface fields below are filled
        // in.
        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstip)) {
            flowRecordForward.dstadd = CROSUtils.inet_atob(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstip)));
            CIPAddress aip = this.customerData.addIPAddress(d.ip,flowRecordForward.inif, flowRecordForward.dstadd,now);
            aip.hasBeenSeenOn(flowRecordForward,"","",flowRecordForward.inif,aip.lastSeen, CCustomerData.ros.databaseManager);
            // The destination MAC stays 0 unless the address has a last seen L3 MAC.
            if(aip.lastSeenL3MAC != 0) flowRecordForward.macdst = aip.lastSeenL3MAC;
            if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstport)) {
                flowRecordForward.dstport = Integer.parseInt(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstport)));
            }
        }

        // A numeric protocol wins; otherwise the name is upper-cased and looked up in
        // CROSUtils.protocolNumbers, and an unknown name leaves proto unchanged.
        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_protonum))
        {
            flowRecordForward.proto = Integer.parseInt(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_protonum)));
        }
        else if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_protoname))
        {
            tempForFlowRecord = muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_protoname)).toUpperCase();
            if(CROSUtils.protocolNumbers.containsKey(tempForFlowRecord))
            {
                flowRecordForward.proto = CROSUtils.protocolNumbers.get(tempForFlowRecord);
            }
        }

        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_appname))
        {
            flowRecordForward.appid = ROS.customerData.addFWEventToAppid(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_appname)));
        }
        else
        {
            // Without a captured application name, the device derives the app id from the record
            // as filled so far (addresses, ports, protocol).
            flowRecordForward.appid = d.getAppID(flowRecordForward);
        }

        //Here we use the hash code of the interface name as a temporary index.
        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcint))
        {
            tempForFlowRecord = muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcint));
            // The interface is keyed by the hash code of its name; its name is only set from
            // syslog when it was not named manually.
            CInterface inter = d.getInterface(tempForFlowRecord.hashCode());
            if(!inter.manualname) inter.setIfName(tempForFlowRecord,true);
            flowRecordForward.inif = inter.ifindex;
        }

        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstint))
        {
            //Here we use the hash code of the interface name as a temporary index.
            tempForFlowRecord = muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstint));
            CInterface inter = d.getInterfaceFromSyslog(tempForFlowRecord.hashCode(),tempForFlowRecord);
            flowRecordForward.outif = inter.ifindex;
        }

        // Event and exit texts are trimmed, then turned into codes by addFWEvent and addFWExit.
        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_eventtype)) {
            tempForFlowRecord = muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_eventtype)).trim();
            flowRecordForward.fwevent = this.customerData.addFWEvent(tempForFlowRecord);
        }

        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_exittype)) {
            tempForFlowRecord = muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_exittype)).trim();
            flowRecordForward.fwextcode = this.customerData.addFWExit(tempForFlowRecord);
        }

        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_url)) {
            flowRecordForward.url = muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_url));
        }
        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_user)) {
            // The user is normalized: " Alice\t" becomes "alice". The domain gets the same
            // treatment.
            flowRecordForward.user = muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_user)).trim().replaceAll("\t", "").toLowerCase();
            if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_userdomain)) {
                flowRecordForward.domain = muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_userdomain)).trim().replaceAll("\t","").toLowerCase();
            }
            // An empty user is handed to getSeenUser instead of being recorded as a user-to-IP
            // mapping.
            if (flowRecordForward.user.isEmpty()) {
                this.customerData.getSeenUser(flowRecordForward);
            } else {
                this.customerData.addUserToIP(flowRecordForward.device, flowRecordForward.srcadd, flowRecordForward.user, flowRecordForward.domain, now, true);
            }
        } else {
            this.customerData.getSeenUser(flowRecordForward);
        }

        // The source address is registered once its interface, user and domain are filled in.
        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcip)) {
            CIPAddress aip = this.customerData.addIPAddress(d.ip,flowRecordForward.inif,flowRecordForward.srcadd,now);
            aip.hasBeenSeenOn(flowRecordForward, flowRecordForward.user, flowRecordForward.domain,flowRecordForward.inif,aip.lastSeen, CCustomerData.ros.databaseManager);
            // The source MAC stays 0 unless the address has a last seen L3 MAC.
            if(aip.lastSeenL3MAC != 0) flowRecordForward.macsrc = aip.lastSeenL3MAC;
        }

        // The reverse record is cloned before packets and reverse bytes are set below, so those
        // are assigned to it explicitly later.
        CFlowRecord flowRecordReverse = flowRecordForward.getClone();
        flowRecordReverse.srcadd = flowRecordForward.dstadd;
        flowRecordReverse.dstadd = flowRecordForward.srcadd;
        flowRecordReverse.srcport = flowRecordForward.dstport;
        flowRecordReverse.dstport = flowRecordForward.srcport;
        flowRecordReverse.inif = flowRecordForward.outif;
        flowRecordReverse.outif = flowRecordForward.inif;
        if(flowRecordForward.user != null) {
            flowRecordReverse.user = flowRecordForward.user;
            flowRecordReverse.domain = flowRecordForward.domain;
        }

        flowRecordReverse.macsrc = flowRecordForward.macdst;
        flowRecordReverse.macdst = flowRecordForward.macsrc;
        flowRecordReverse.srcas = flowRecordForward.dstas;
        flowRecordReverse.dstas = flowRecordForward.srcas;
        // Both records share one JSONObject, so metadata added to either shows in both.
        flowRecordReverse.meta = flowRecordForward.meta;
        // A listed source gives posture -11; a listed destination gives -12, but only when the
        // source is not listed. Either endpoint being whitelisted suppresses both.
        if (CCustomerData.ros.allBlacklists.containsKey(flowRecordForward.srcadd)) {
            if (whiteListHit(flowRecordForward.device, flowRecordForward.srcadd) || whiteListHit(flowRecordForward.device, flowRecordForward.dstadd)) {
                log.debug("Whitelist ignored:" + CROSUtils.inet_btoa(flowRecordForward.srcadd));
            } else {
                flowRecordForward.posture = -11;
                this.customerData.addEvent(-11, flowRecordForward);
            }
        } else if(CCustomerData.ros.allBlacklists.containsKey(flowRecordForward.dstadd)) {
            if (whiteListHit(flowRecordForward.device, flowRecordForward.srcadd) || whiteListHit(flowRecordForward.device, flowRecordForward.dstadd)) {
                log.debug("Whitelist ignored:" + CROSUtils.inet_btoa(flowRecordForward.dstadd));
            } else {
                flowRecordForward.posture = -12;
                this.customerData.addEvent(-12, flowRecordForward);
            }
        }

        // Because the reverse record swaps addresses, a listed forward destination X yields -12 on
        // the forward record and -11 on the reverse one (source X). The whitelist test still uses
        // the forward pair, which holds the same two addresses.
        if(CCustomerData.ros.allBlacklists.containsKey(flowRecordReverse.srcadd)) {
            if (whiteListHit(flowRecordForward.device,flowRecordForward.srcadd) || whiteListHit(flowRecordForward.device,flowRecordForward.dstadd)) {
                log.debug("Whitelist ignored:" + CROSUtils.inet_btoa(flowRecordForward.srcadd));
            } else {
                flowRecordReverse.posture = -11;
                this.customerData.addEvent(-11, flowRecordReverse);
            }
        } else if(CCustomerData.ros.allBlacklists.containsKey(flowRecordReverse.dstadd)) {
            if (whiteListHit(flowRecordForward.device,flowRecordForward.srcadd) || whiteListHit(flowRecordForward.device,flowRecordForward.dstadd)) {
                log.debug("Whitelist ignored:" + CROSUtils.inet_btoa(flowRecordForward.dstadd));
            } else {
                flowRecordReverse.posture = -12;
                this.customerData.addEvent(-12, flowRecordReverse);
            }
        }

        // Forward packets prefer source packets, then plain packets, then default to 1.
        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcpkts)) {
            flowRecordForward.packets = Integer.parseInt(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcpkts)));
        } else if (muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_pkts)) {
            flowRecordForward.packets = Integer.parseInt(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_pkts)));
        } else {
            flowRecordForward.packets = 1;
        }

        // Without captured destination counts, the reverse record copies the forward bytes and
        // packets.
        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstbytes)) {
            flowRecordReverse.bytes = Integer.parseInt(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstbytes)));
        } else {
            flowRecordReverse.bytes = flowRecordForward.bytes;
        }

        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstpkts)) {
            flowRecordReverse.packets = Integer.parseInt(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstpkts)));
        } else {
            flowRecordReverse.packets = flowRecordForward.packets;
        }

        // Profiling runs only after both records carry their final counters.
        this.customerData.profile(flowRecordForward);
        this.customerData.profile(flowRecordReverse);

        // Any one of the four translation fields switches to the four-record path.
        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcip_nat) ||
                muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstip_nat) ||
                muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcport_nat) ||
                muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstport_nat))
        {
            // Each record gets its own id from addNatID unless a captured session id replaces them
            // below.
            flowRecordForward.sessionid = flowRecordForward.device.addNatID().toString();
            flowRecordReverse.sessionid = flowRecordReverse.device.addNatID().toString();
            // The translated copies are taken after the session ids are set, so they inherit them;
            // only the captured translated values are changed on them.
            CFlowRecord flowRecordForwardNat = flowRecordForward.getClone();
            CFlowRecord flowRecordReverseNat = flowRecordReverse.getClone();
            if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcip_nat)) {
                flowRecordForwardNat.srcadd = CROSUtils.inet_atob(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcip_nat)));
                CIPAddress aip = this.customerData.addIPAddress(d.ip, flowRecordForwardNat.inif,flowRecordForwardNat.srcadd,now);
                aip.hasBeenSeenOn(flowRecordForwardNat,flowRecordForwardNat.user, flowRecordForwardNat.domain,flowRecordForwardNat.inif,aip.lastSeen, CCustomerData.ros.databaseManager);
                // The reverse translated record mirrors each translated value: the translated
                // source becomes its destination, and likewise for ports.
                flowRecordReverseNat.dstadd = flowRecordForwardNat.srcadd;
            }

            if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstip_nat)) {
                flowRecordForwardNat.dstadd = CROSUtils.inet_atob(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstip_nat)));
                flowRecordReverseNat.srcadd = flowRecordForwardNat.dstadd;
                CIPAddress aip = this.customerData.addIPAddress(d.ip, flowRecordForwardNat.inif, flowRecordForwardNat.dstadd,now);
                aip.hasBeenSeenOn(flowRecordForwardNat, flowRecordForwardNat.user, flowRecordForwardNat.domain,flowRecordForwardNat.inif,aip.lastSeen, CCustomerData.ros.databaseManager);
            }

            if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_srcport_nat)) {
                flowRecordForwardNat.srcport = Integer.parseInt(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_srcport_nat)));
                flowRecordReverseNat.dstport = flowRecordForwardNat.srcport;
            }

            if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_dstport_nat)) {
                flowRecordForwardNat.dstport = Integer.parseInt(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_dstport_nat)));
                flowRecordReverseNat.srcport = flowRecordForwardNat.dstport;
            }

            // A captured session id overrides the addNatID values on all four records, tying them
            // together.
            if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_session_id)) {
                flowRecordForward.sessionid = muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_session_id));
                flowRecordReverse.sessionid = flowRecordForward.sessionid;
                flowRecordForwardNat.sessionid = flowRecordForward.sessionid;
                flowRecordReverseNat.sessionid = flowRecordForward.sessionid;
            }

            // All four records are stored and counted: 4 per line on this path, 2 on the other.
            d.store(flowRecordForward,false);
            d.store(flowRecordReverse,false);
            d.store(flowRecordForwardNat,false);
            d.store(flowRecordReverseNat,false);
            d.flowCount += 4;
        } else {
            // Without a captured session id, this path leaves sessionid as the clone carried it.
            if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_session_id)) {
                flowRecordForward.sessionid = muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_session_id));
                flowRecordReverse.sessionid = flowRecordForward.sessionid;
            }

            d.store(flowRecordForward,false);
            d.store(flowRecordReverse,false);
            d.flowCount += 2;
        }

        // firstFlow records the time of the first flow stored for the device and is never moved
        // later.
        if(d.firstFlow == 0) d.firstFlow = now;
    }

    /**
     * Device selection works as in createFlowRecord. Here the user and domain are trimmed and
     * stripped of tabs but not lower-cased, and the mapping is timestamped with a fresh
     * currentTimeMillis rather than now.
     */
    private void createUserRecord(BigInteger srcIP, long now, CSyslogMatcherUser muser) {
        CDevice d;
        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_device)) {
            d = customerData.getDevice(CROSUtils.inet_atob(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_device))), 5, now);
        } else {
            d = customerData.getDevice(srcIP,5,now);
        }

        if(muser.matcher.syslogFieldMatcher.containsKey(CCustomerData.syslog_userdomain)) {
            domain = muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_userdomain)).trim().replaceAll("\t","");
        } else {
            domain = "";
        }

        customerData.addUserToIP(d, CROSUtils.inet_atob(muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_ip))),
                 muser.m.group(muser.matcher.syslogFieldMatcher.get(CCustomerData.syslog_user)).trim().replaceAll("\t",""), domain, System.currentTimeMillis(),true);
    }

    /**
     * Raises one event, typed by the trigger type registered under "Syslog", with the accepting
     * matcher passed along.
     */
    private void createEventRecord(CSyslogMatcherUser amatcher) {
        customerData.addEventSyslog(ROS.triggertypesByName.get("Syslog"), amatcher);
    }
}
