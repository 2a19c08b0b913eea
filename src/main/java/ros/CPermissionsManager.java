/*
 * Edits permission groups, stored as (groupname, permission) rows in table permissiongroups, and
 * logs the acting user's email for each change. A group exists only through its rows. Adding a
 * pair that is already present inserts nothing, because of the not exists guard, and RemoveRole
 * deletes every row of the group.
 */
package ros;

import org.apache.log4j.Logger;

/**
 * Permission groups: table permissiongroups(groupname, permission), read by CUser.hasRole.
 */
public class CPermissionsManager {
    private static final Logger log = Logger.getLogger("CPermissionsManager");
    ROS ros;

    public CPermissionsManager(ROS ros) {
        this.ros = ros;
    }

    public void removePermissionFromRole(String group, String permission, CUser user) {
        log.info(user.getEmail() + " removes " + permission + " from " + group);
        ros.databaseManager.executePrepared("delete from permissiongroups where groupname=? and permission=?", new Object[]{group, permission});
    }

    public void AddPermissionToRole(String group, String permission, CUser user) {
        log.info(user.getEmail() + " adds " + permission + " to " + group);
        ros.databaseManager.executePrepared("insert into permissiongroups (groupname,permission) select ?,? where not exists (select 1 from permissiongroups where groupname=? and permission=?)",
                new Object[]{group, permission, group, permission});
    }

    /**
     * An empty array adds nothing; each permission runs as its own statement.
     */
    public void AddPermissionRole(String group, String[] permissions, CUser user) {
        for (String p : permissions) {
            AddPermissionToRole(group, p, user);
        }
    }

    public void RemoveRole(String group, CUser user) {
        log.info(user.getEmail() + " removes group " + group);
        ros.databaseManager.executePrepared("delete from permissiongroups where groupname=?", new Object[]{group});
    }
}
