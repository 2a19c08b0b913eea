/*
 * Keeps a customer's flow exporters in step with the database, keyed by address in
 * customerData.devices. Devices are read at construction, and new ones are inserted the first time
 * their address is seen. Per-device settings live in deviceSettings and the devicesettings table,
 * and apply copies them onto the device. At start, loadSettings must run after the constructor,
 * because it only restores interfaces of devices already loaded. doHourly rolls each hour's stored
 * flows into summarytraffic.
 */
package ros;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class CDeviceManager {
    private static final Logger log = Logger.getLogger("CDeviceManager");
    ROS ros;

    /**
     * Loads the customer's saved devices (table devices).
     */
    public CDeviceManager(ROS ros, CCustomerData customerData) {
        this.ros = ros;
        for (Object[] o : ros.databaseManager.getVectorFromDB("select id,ip,type from devices where customerid=?", customerData.customerid)) {
            // The address column is read as a BigDecimal and turned back into the BigInteger key
            // that getDevice uses.
            CDevice d = new CDevice(customerData, ((java.math.BigDecimal) o[1]).toBigInteger(), ((Number) o[0]).intValue(), ((Number) o[2]).intValue());
            customerData.devices.put(d.ip, d);
        }
    }
    public void updateSettings(CUser user, String action, Hashtable params) {
        if (user == null || !user.hasRole("Settings, Devices")) {
            log.warn("Not allowed: " + user + " " + action);
            return;
        }
        ros.databaseManager.addUserEvent(user, "", "Settings, Devices", action, CROSUtils.getParamsRequest(params).toString());
        // A comma-separated list under "devices" wins over "device", so one request can change
        // several devices.
        for (String ip : CROSUtils.arrayToString(CROSUtils.getParams(params, params.containsKey("devices") ? "devices" : "device")).split(",")) {
            CDevice d = ros.getCustomer(user.getCustomerID()).getDevice(ip);
            if (d == null) {
                log.warn("No such device " + ip);
                continue;
            }
            for (Object k : params.keySet()) {
                // Every parameter except these control keys is saved as a setting, with an empty
                // string when it has no value.
                if (!Set.of("action", "settingType", "device", "devices").contains(k)) {
                    setDeviceSetting(d, k.toString(), CROSUtils.getParamValue(params, k.toString(), ""));
                }
            }
        }
    }
    public void removeDevice(CDevice device) {
        // Only the map entry and the devices row go, so a later flow from the same address creates
        // a new device with a new id.
        device.customerData.devices.remove(device.ip);
        ros.databaseManager.executePrepared("delete from devices where id=?", new Object[]{device.uniquedeviceid});
    }

    /**
     * The device with that address (signed, as the decoders and CROSUtils.inet_atob give it), made and saved on
     * first sight.
     */
    public CDevice getDevice(int customerid, BigInteger ip, int type, long now) {
        CCustomerData c = ros.getCustomer(customerid);
        BigInteger key = ip;
        CDevice d = c.devices.get(key);
        if (d == null) {
            synchronized (this) {
                // Checked again under the lock so that two threads seeing the same new address
                // insert only one row.
                d = c.devices.get(key);
                if (d == null) {
                    d = new CDevice(c, key, ros.databaseManager.getNewUniqueID(), type);
                    ros.databaseManager.executePrepared("insert into devices (id,customerid,ip,type,firstseen) values (?,?,?,?,?)",
                            new Object[]{d.uniquedeviceid, customerid, new java.math.BigDecimal(key), type, now});
                    c.devices.put(key, d);
                    log.warn("New " + d);
                }
            }
        }
        return d;
    }
    /** Saved settings by device id (table devicesettings); sampleRate, storeForensics and ignoreThreads act on the device. */
    Map<Integer, Map<String, String>> deviceSettings = new ConcurrentHashMap<>();

    /**
     * Saved device settings and interfaces, read back at start after the devices.
     */
    public void loadSettings(CCustomerData c) {
        for (Object[] o : ros.databaseManager.getVectorFromDB("select deviceid,name,value from devicesettings")) {
            deviceSettings.computeIfAbsent((Integer) o[0], k -> new ConcurrentHashMap<>()).put((String) o[1], (String) o[2]);
        }
        for (Object[] o : ros.databaseManager.getVectorFromDB("select deviceid,ifindex,ifname,ifalias,ifdescr,speedin,speedout,manualname,manualalias,manualdesc,manualspeed from interfaces")) {
            CDevice d = c.getDevice((Integer) o[0]);
            // Interface rows whose device id is not found for this customer are skipped.
            if (d != null) {
                CInterface i = d.getInterface((Integer) o[1]);
                i.ifName = (String) o[2];
                i.ifAlias = (String) o[3];
                i.ifDescr = (String) o[4];
                i.speedIn = (Long) o[5];
                i.speedOut = (Long) o[6];
                i.manualname = (Boolean) o[7];
                i.manualalias = (Boolean) o[8];
                i.manualdesc = (Boolean) o[9];
                i.manualspeed = (Boolean) o[10];
                // Records the row as just loaded, so the interface starts out matching what is
                // stored.
                i.saved = Arrays.toString(i.row());
            }
        }
        c.devices.values().forEach(this::apply);
    }

    private void apply(CDevice d) {
        Map<String, String> s = deviceSettings.getOrDefault(d.uniquedeviceid, Map.of());
        try {
            // A missing sampleRate keeps the device's current rate. If parsing fails, the field
            // being assigned keeps its old value.
            d.sampleRate = Integer.parseInt(s.getOrDefault("sampleRate", "" + d.sampleRate).trim());
            // Any ignoreThreads entry forces -2 whatever its value. Otherwise a missing
            // storeForensics gives 0.
            d.storeForensics = s.containsKey("ignoreThreads") ? -2 : Integer.parseInt(s.getOrDefault("storeForensics", "0").trim());
        } catch (NumberFormatException e) {
            log.warn("Bad setting for " + d + " " + s);
        }
    }

    /**
     * Saves (value null: removes) one setting of the device and applies the device's settings.
     */
    public void setDeviceSetting(CDevice d, String name, String value) {
        Map<String, String> s = deviceSettings.computeIfAbsent(d.uniquedeviceid, k -> new ConcurrentHashMap<>());
        // Delete then insert keeps at most one row per device and name. A null value leaves the
        // row deleted.
        ros.databaseManager.executePrepared("delete from devicesettings where deviceid=? and name=?", new Object[]{d.uniquedeviceid, name});
        if (value == null) {
            s.remove(name);
        } else {
            s.put(name, value);
            ros.databaseManager.executePrepared("insert into devicesettings (deviceid,name,value) values (?,?,?)", new Object[]{d.uniquedeviceid, name, value});
        }
        apply(d);
    }

    /**
     * Sums each device's stored flows of every hour from start to end (hour starts) into summarytraffic.
     */
    public void doHourly(CCustomerData c, long start, long end) {
        // Both ends are included: start 0 and end 7200000 give the hours 0, 3600000 and 7200000.
        for (long t = start; t <= end; t += 3600000) {
            for (CDevice d : c.devices.values()) {
                // Picks the window holding hour t. With a 86400000 window, t = 90000000 maps to
                // the table starting at 86400000.
                String table = d.flowTable(t - t % d.getDeviceForensicsWindow());
                // to_regclass gives null for a table that does not exist, so hours with no stored
                // flows are skipped.
                if (ros.databaseManager.getStringFromDB("select to_regclass(?)::text", new Object[]{table}, null) != null) {
                    BigDecimal ip = new BigDecimal(d.ip);
                    // Deleting first lets an hour be summed again without duplicate rows.
                    ros.databaseManager.executePrepared("delete from summarytraffic where device=? and firstseen=?", new Object[]{ip, t});
                    // coalesce and count(*) give 0, 0, 0 for an hour with no flows. The table name
                    // is concatenated because identifiers cannot be bound.
                    ros.databaseManager.executePrepared("insert into summarytraffic (device,firstseen,bytes,packets,flows) select ?,?,coalesce(sum(bytes),0),coalesce(sum(packets),0),count(*) from "
                            + table + " where firstseen>=? and firstseen<?", new Object[]{ip, t, t, t + 3600000});
                }
            }
        }
    }

    public void updateSysOIDToSNMPPoller(String sysoid, String pollers) {
        // Replaces whatever pollers were stored for the sysoid.
        ros.databaseManager.executePrepared("delete from sysoidpollers where sysoid=?", new Object[]{sysoid});
        ros.databaseManager.executePrepared("insert into sysoidpollers (sysoid,pollers) values (?,?)", new Object[]{sysoid, pollers});
    }
}
