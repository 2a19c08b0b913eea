/*
 * Holds a logged-in user's identity, settings JSON and a queue of screen messages that CWeb drains
 * after each request. Role checks read the user's permission groups from settings and ask the
 * database which groups grant the role, so each call queries the database unless the user is in
 * Administrators. Password and theme changes are written through the database manager, and the
 * theme is also put into the in-memory settings.
 */
package ros;

import java.io.PrintWriter;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CUser extends CBaseUser {
    public int customerid;
    public int type;
    public JSONObject settings;
    public String email = "";
    public String name = "";
    public Vector<CScreenMessage> screenMessages = new Vector<>();
    ROS ros;

    public CUser(ROS ros, String email, String name, int type, String settings, int customerid) {
        this.ros = ros;
        this.email = email;
        this.name = name;
        this.type = type;
        // Null or empty settings text becomes an empty object, so later reads find no keys instead
        // of failing.
        this.settings = new JSONObject(settings == null || settings.isEmpty() ? "{}" : settings);
        this.customerid = customerid;
    }

    /**
     * A role is held through the user's permission groups (the array "permissions" of its settings); the group
     * "Administrators" holds them all.
     */
    public boolean hasRole(String role) {
        Vector<Object> groups = new Vector<>();
        for (Object g : settings.optJSONArray("permissions", new JSONArray())) {
            if (g.toString().trim().equals("Administrators")) {
                return true;
            }
            groups.add(g.toString().trim());
        }
        for (Object[] o : ros.databaseManager.getVectorFromDB("select groupname from permissiongroups where permission=?", role)) {
            // A role held by any one of the user's groups is enough.
            if (groups.contains(o[0])) {
                return true;
            }
        }
        return false;
    }

    public String getEmail() {
        return email;
    }

    public int getCustomerID() {
        return customerid;
    }

    public String getName() {
        return name;
    }

    public String getCustomerSetting(String key, String def) {
        return ros.getCustomer(customerid).getSettingSingle(key, def);
    }

    public void addScreenMessage(CScreenMessage message) {
        screenMessages.add(message);
    }
    /**
     * Saved reports of other users may be changed by holders of the reporting settings role.
     */
    public boolean canEditSavedReports() {
        return hasRole("Settings, Reporting");
    }
    public CScreenMessage updatePassword(PrintWriter out, String oldPassword, String newPassword) {
        // Types above 1 are refused before the old password is checked.
        if (type > 1) {
            return new CScreenMessage("Password not changed: an LDAP user's password is the directory's", 2);
        }
        // The old password is verified by looking the user up with it; a null result means it does
        // not match.
        if (ros.databaseManager.getUser(email, oldPassword) == null) {
            return new CScreenMessage("Password not changed: the old password is wrong", 2);
        }
        ros.databaseManager.updatePassword(email, newPassword);
        return new CScreenMessage("Password changed", 0);
    }
    public void updateTheme(PrintWriter out, String theme) {
        settings.put("theme", theme);
        ros.databaseManager.updateUserTheme(email, theme);
    }
}
