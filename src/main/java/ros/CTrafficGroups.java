/*
 * Loads every traffic group with its ranges and devices from the database when constructed, then
 * keeps the map in step as groups are added or removed. The group rows are read first so that
 * range and device rows can be attached to them by tgid. Rows whose group is not in the map are
 * skipped.
 */
package ros;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All traffic groups (sites) by id (ROS.masterTrafficGroups), read back from the database at start.
 */
public class CTrafficGroups {
    public Map<Integer, CTrafficGroup> groups = new ConcurrentHashMap<>();
    private final ROS ros;

    public CTrafficGroups(ROS ros) {
        this.ros = ros;
        for (Object[] r : ros.databaseManager.getVectorFromDB("select id,name,descr,natted from trafficgroups")) {
            CTrafficGroup tg = new CTrafficGroup();
            tg.id = (Integer) r[0];
            tg.name = (String) r[1];
            tg.descr = (String) r[2];
            tg.natted = (Boolean) r[3];
            groups.put(tg.id, tg);
        }
        // Ordered by startip, so each group's range list starts out sorted by its first address.
        for (Object[] r : ros.databaseManager.getVectorFromDB("select tgid,startip,endip from trafficgroupranges order by startip")) {
            CTrafficGroup tg = groups.get(r[0]);
            if (tg != null) {
                tg.ranges.add(new java.math.BigInteger[]{((BigDecimal) r[1]).toBigInteger(), ((BigDecimal) r[2]).toBigInteger()});
            }
        }
        for (Object[] r : ros.databaseManager.getVectorFromDB("select tgid,device,ifindex from trafficgroupdevices")) {
            CTrafficGroup tg = groups.get(r[0]);
            if (tg != null) {
                // This is the same key text that CTrafficGroup.addDevice builds, so later add and
                // remove calls match these entries.
                tg.devices.add(r[1] + "_" + r[2]);
            }
        }
    }

    public CTrafficGroup getTrafficGroupByID(int id) {
        return groups.get(id);
    }

    /**
     * The group with that name, made and saved when there is none.
     */
    public synchronized CTrafficGroup getOrAdd(String name, String descr, boolean natted, String creator, long now) {
        for (CTrafficGroup tg : groups.values()) {
            if (tg.name.equals(name)) {
                return tg;
            }
        }
        CTrafficGroup tg = new CTrafficGroup();
        tg.id = ros.databaseManager.getNewUniqueID();
        tg.name = name;
        tg.descr = descr;
        tg.natted = natted;
        ros.databaseManager.executePrepared("insert into trafficgroups (id,name,descr,natted,creator,created) values (?,?,?,?,?,?)",
                new Object[]{tg.id, name, descr, natted, creator, now});
        groups.put(tg.id, tg);
        return tg;
    }

    public void remove(int id) {
        groups.remove(id);
        // The range and device rows are deleted before the group row itself.
        for (String table : new String[]{"trafficgroupranges", "trafficgroupdevices"}) {
            ros.databaseManager.executePrepared("delete from " + table + " where tgid=?", new Object[]{id});
        }
        ros.databaseManager.executePrepared("delete from trafficgroups where id=?", new Object[]{id});
    }
}
