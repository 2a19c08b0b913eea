package ros;

import java.util.Hashtable;

/**
 * The servers of a multi-server cluster (table clusterservers) and the secret they share (server parameter
 * clusterSharedSecret). Each action answers with the message the user sees.
 */
public class CClusterManager {
    ROS ros;

    public CClusterManager(ROS ros) {
        this.ros = ros;
    }

    public CScreenMessage saveShareSecret(CUser user, Hashtable params) {
        String secret = CROSUtils.getParamValue(params, "sharedsecret", "");
        if (secret.isEmpty()) {
            return new CScreenMessage("No shared secret given.", 2);
        }
        ros.addRunningParam("clusterSharedSecret", secret);
        return new CScreenMessage("Shared secret saved.", 0);
    }

    public CScreenMessage addNewClusterServer(CUser user, Hashtable params) {
        String server = CROSUtils.getParamValue(params, "clusterserver", "");
        if (server.isEmpty()) {
            return new CScreenMessage("No cluster server given.", 2);
        }
        if (ros.databaseManager.getLongFromDB("select count(*) from clusterservers where server=?", new Object[]{server}, 0) > 0) {
            return new CScreenMessage("Cluster server " + server + " already exists.", 2);
        }
        ros.databaseManager.executePrepared("insert into clusterservers (server,created,creator) values (?,?,?)", new Object[]{server, System.currentTimeMillis(), user.getEmail()});
        return new CScreenMessage("Cluster server " + server + " added.", 0);
    }

    public CScreenMessage removeClusterServer(CUser user, Hashtable params) {
        String server = CROSUtils.getParamValue(params, "clusterserver", "");
        if (ros.databaseManager.getLongFromDB("select count(*) from clusterservers where server=?", new Object[]{server}, 0) == 0) {
            return new CScreenMessage("No cluster server " + server + ".", 2);
        }
        ros.databaseManager.executePrepared("delete from clusterservers where server=?", new Object[]{server});
        return new CScreenMessage("Cluster server " + server + " removed.", 0);
    }
}
