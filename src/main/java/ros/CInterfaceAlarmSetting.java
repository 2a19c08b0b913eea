/*
 * Loads, saves and deletes interface alarm profiles, held in ros.interfaceAlarmSettings by id.
 * load reads all profiles first and then attaches each device-interface row to its profile. That
 * order matters, because a link whose profile id isn't in the map yet is skipped. save rewrites
 * only the settings row; the difs set is not written by it.
 */
package ros;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * An interface alarm profile (ros.interfaceAlarmSettings): its settings (name, recipient, latch thresholds and
 * values) and the device interfaces ("ip_ifindex") it applies to, kept in interfacealarmprofiles and
 * interfacealarmprofiledifs.
 */
public class CInterfaceAlarmSetting {
    public int id;
    public JSONObject settings = new JSONObject();
    public Set<String> difs = ConcurrentHashMap.newKeySet();
    private final ROS ros;

    public CInterfaceAlarmSetting(ROS ros, int id) {
        this.ros = ros;
        this.id = id;
    }

    public static void load(ROS ros) {
        for (Object[] r : ros.databaseManager.getVectorFromDB("select id,settings from interfacealarmprofiles")) {
            // A profile put into the map replaces any profile already held under that id, along
            // with its difs.
            CInterfaceAlarmSetting ias = new CInterfaceAlarmSetting(ros, (Integer) r[0]);
            ias.settings = new JSONObject((String) r[1]);
            ros.interfaceAlarmSettings.put(ias.id, ias);
        }
        for (Object[] r : ros.databaseManager.getVectorFromDB("select profileid,device,ifindex from interfacealarmprofiledifs")) {
            CInterfaceAlarmSetting ias = ros.interfaceAlarmSettings.get((Integer) r[0]);
            if (ias != null) {
                // The key joins the device and ifindex columns, e.g. device 7 and ifindex 3 give
                // "7_3".
                ias.difs.add(r[1] + "_" + r[2]);
            }
        }
    }

    public int getId() {
        return id;
    }

    public void save() {
        ros.databaseManager.executePrepared("delete from interfacealarmprofiles where id=?", new Object[]{id});
        ros.databaseManager.executePrepared("insert into interfacealarmprofiles (id,settings) values (?,?)", new Object[]{id, settings.toString()});
    }

    /**
     * Drops the profile from memory first, then its interface links, then its own row.
     */
    public void remove() {
        ros.interfaceAlarmSettings.remove(id);
        ros.databaseManager.executePrepared("delete from interfacealarmprofiledifs where profileid=?", new Object[]{id});
        ros.databaseManager.executePrepared("delete from interfacealarmprofiles where id=?", new Object[]{id});
    }
}
