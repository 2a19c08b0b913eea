package ros;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Network audits: the TCP ports (customer setting tcptestports) of each address of a target (address,
 * CIDR block or range) are tried once with the customer's tcptestporttimeout; the audit is kept in table
 * networkaudits and every open port found in networkauditresults.
 */
public class CAuditManager {
    private static final Logger log = Logger.getLogger("CAuditManager");
    static final int maxAddresses = 65536;
    ROS ros;

    public CAuditManager(ROS ros) {
        this.ros = ros;
    }

    /**
     * Params audittarget, auditname, auditports (default: the tcptestports setting).
     */
    public void addAuditScript(Hashtable params, CUser user) {
        CCustomerData cd = ros.getCustomer(user.getCustomerID());
        String target = CROSUtils.getParamValue(params, "audittarget", "");
        String ports = CROSUtils.getParamValue(params, "auditports", cd.getSettingSingle("tcptestports", "22,23,80,443"));
        int timeout = Integer.parseInt(cd.getSettingSingle("tcptestporttimeout", "200"));
        CWhitelistEntry range;
        try {
            range = new CWhitelistEntry(target, "");
        } catch (Exception e) {
            user.addScreenMessage(new CScreenMessage("Invalid audit target: " + target, 2));
            return;
        }
        int id = ros.databaseManager.getNewUniqueID();
        ros.databaseManager.executePrepared("insert into networkaudits (id,name,target,ports,created,creator) values (?,?,?,?,?,?)",
                new Object[]{id, CROSUtils.getParamValue(params, "auditname", target), target, ports, System.currentTimeMillis(), user.getEmail()});
        new Thread(() -> {
            int count = 0;
            for (BigInteger ip = range.start; ip.compareTo(range.end) <= 0 && count++ < maxAddresses; ip = ip.add(BigInteger.ONE)) {
                for (String p : ports.split(",")) {
                    try (Socket s = new Socket()) {
                        s.connect(new InetSocketAddress(InetAddress.getByName(CROSUtils.inet_btoa(ip)), Integer.parseInt(p.trim())), timeout);
                        ros.databaseManager.executePrepared("insert into networkauditresults (auditid,ip,port,found) values (?,?,?,?)",
                                new Object[]{id, CROSUtils.inet_btoa(ip), Integer.parseInt(p.trim()), System.currentTimeMillis()});
                    } catch (Exception e) {
                        log.debug("Audit " + id + " " + CROSUtils.inet_btoa(ip) + ":" + p + " " + e);
                    }
                }
            }
            ros.databaseManager.executePrepared("update networkaudits set finished=? where id=?", new Object[]{System.currentTimeMillis(), id});
        }, "Network audit " + id).start();
    }
}
