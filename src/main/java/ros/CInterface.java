/*
 * Holds one device interface's names, speeds and manual-override flags, and keeps table interfaces
 * in step with them. Each setter stores its value and calls save only when its save flag is true.
 * save builds the full row, compares it with the last row it wrote, and rewrites it (delete, then
 * insert) only when something changed. A caller setting several fields can pass false to all but
 * the last setter and get a single write.
 */
package ros;

import java.util.Arrays;

import org.json.JSONObject;

public class CInterface {
    public String ifDescr = "";
    public String ifName = "";
    public String ifAlias = "";
    public int ifindex;
    public int type;
    public long speedIn;
    public long speedOut;
    public boolean manualname;
    public boolean manualalias;
    public boolean manualdesc;
    public boolean manualspeed;
    /**
     * Owning device; its uniquedeviceid is the first key column of the stored row.
     */
    CDevice device;

    /**
     * An interface of device first seen in a flow (or a syslog line) under that index.
     */
    CInterface(CDevice device, int ifindex) {
        this.device = device;
        this.ifindex = ifindex;
    }
    public void setIfName(String name, boolean save) {
        ifName = name;
        if (save) {
            save(0);
        }
    }
    public String getIfName() {
        return ifName;
    }
    public void setIfAlias(String alias, boolean save) {
        ifAlias = alias;
        if (save) {
            save(0);
        }
    }
    public String getIfAlias() {
        return ifAlias;
    }
    public void setIfDescr(String descr, boolean save) {
        ifDescr = descr;
        if (save) {
            save(0);
        }
    }
    public String getIfDescr() {
        return ifDescr;
    }
    /** The row last written to (or read from) table interfaces. */
    String saved = "";

    /**
     * Column order matches the insert in save. The deviceid and ifindex pair at the front is also
     * the key of the delete.
     */
    Object[] row() {
        return new Object[]{device.uniquedeviceid, ifindex, ifName, ifAlias, ifDescr, speedIn, speedOut, manualname, manualalias, manualdesc, manualspeed};
    }

    /**
     * Writes the interface's row unless it is unchanged (the syslog parser sets the name on every line).
     */
    public void save(int what) {
        Object[] row = row();
        // Comparing the Arrays.toString text means an unchanged row costs no database call. For
        // example, setting a name to the same string on every syslog line writes once.
        if (saved.equals(Arrays.toString(row))) {
            return;
        }
        // saved is set before the statements run, so the next identical save returns early.
        saved = Arrays.toString(row);
        CCustomerData.ros.databaseManager.executePrepared("delete from interfaces where deviceid=? and ifindex=?", new Object[]{device.uniquedeviceid, ifindex});
        CCustomerData.ros.databaseManager.executePrepared("insert into interfaces (deviceid,ifindex,ifname,ifalias,ifdescr,speedin,speedout,manualname,manualalias,manualdesc,manualspeed)"
                + " values (?,?,?,?,?,?,?,?,?,?,?)", row);
    }
    public long getSpeedIn() {
        return speedIn;
    }
    public long getSpeedOut() {
        return speedOut;
    }
    /**
     * Leaves out the manual flags and the device; type is included here although save's row
     * doesn't hold it.
     */
    public JSONObject toJSONShort() {
        return new JSONObject().put("ifindex", ifindex).put("ifName", ifName).put("ifAlias", ifAlias).put("ifDescr", ifDescr)
                .put("type", type).put("speedIn", speedIn).put("speedOut", speedOut);
    }
    public void setIfSpeedIn(long speed, boolean save) {
        speedIn = speed;
        if (save) {
            save(0);
        }
    }
    public void setIfSpeedOut(long speed, boolean save) {
        speedOut = speed;
        if (save) {
            save(0);
        }
    }
}
