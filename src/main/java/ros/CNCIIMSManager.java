/*
 * Adds and removes user-to-group rows in table nciimsusergroups, logging the acting user's email
 * with each change. Adding uses an insert guarded by not exists, so adding the same pair twice
 * still leaves one row.
 */
package ros;

import org.apache.log4j.Logger;

/**
 * NCIIMS user groups of a user: table nciimsusergroups(userid, usergroupid).
 */
public class CNCIIMSManager {
    private static final Logger log = Logger.getLogger("CNCIIMSManager");
    ROS ros;

    public CNCIIMSManager(ROS ros) {
        this.ros = ros;
    }

    public void removeUserGroup(String userID, String userGroupID, CUser user) {
        log.info(user.getEmail() + " removes NCIIMS group " + userGroupID + " from " + userID);
        ros.databaseManager.executePrepared("delete from nciimsusergroups where userid=? and usergroupid=?", new Object[]{userID, userGroupID});
    }

    public void addUserGroup(String userID, String userGroupID, CUser user) {
        log.info(user.getEmail() + " adds NCIIMS group " + userGroupID + " to " + userID);
        // Each id is bound twice: once for the new row and once for the existence check.
        ros.databaseManager.executePrepared("insert into nciimsusergroups (userid,usergroupid) select ?,? where not exists (select 1 from nciimsusergroups where userid=? and usergroupid=?)",
                new Object[]{userID, userGroupID, userID, userGroupID});
    }
}
