package ros;

import java.math.BigInteger;

import ros.servers.CFlowRecord;

/**
 * An address seen in flows, with the time it was last seen.
 */
public class CIPAddress {
    public long lastSeen;
    public long lastSeenL3MAC;
    BigInteger ip;
    int customerid;

    CIPAddress(int customerid, BigInteger ip) {
        this.customerid = customerid;
        this.ip = ip;
    }

    /**
     * Records a sighting in flow; the first one (previousLastSeen 0) is saved in table ipaddresses, once per address,
     * with the device, interface and user it was seen with.
     */
    public void hasBeenSeenOn(CFlowRecord flow, String user, String domain, int inif, long previousLastSeen, CDatabaseManager databaseManager) {
        lastSeen = flow.now;
        if (previousLastSeen == 0) {
            databaseManager.executePrepared("insert into ipaddresses (customerid,ip,device,inif,firstseen,username,domain) values (?,?,?,?,?,?,?) on conflict do nothing",
                    new Object[]{customerid, CROSUtils.inet_btoa(ip), CROSUtils.inet_btoa(flow.device.ip), inif, flow.now,
                            user == null ? "" : user, domain == null ? "" : domain});
        }
    }
}
