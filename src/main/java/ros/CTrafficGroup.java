/*
 * Holds one traffic group in memory and writes each change straight to the database. Device and
 * range changes insert or delete their own rows at once, while save writes only the name,
 * description and natted flag. Devices are keyed as address, underscore and interface index, the
 * same text CTrafficGroups rebuilds when loading.
 */
package ros;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A traffic group (site): address ranges and device interfaces ("ip_ifindex", ifindex -1 for the whole device),
 * kept in trafficgroups, trafficgroupranges and trafficgroupdevices.
 */
public class CTrafficGroup {
    public int id;
    public String name = "";
    public String descr = "";
    public boolean natted;
    public List<BigInteger[]> ranges = new CopyOnWriteArrayList<>();
    public Set<String> devices = ConcurrentHashMap.newKeySet();

    public void addDevice(String ip, int ifindex, ROS ros) {
        // The row is inserted only when the key was new, so adding a device twice leaves one row.
        if (devices.add(ip + "_" + ifindex)) {
            ros.databaseManager.executePrepared("insert into trafficgroupdevices (tgid,device,ifindex) values (?,?,?)", new Object[]{id, ip, ifindex});
        }
    }

    public void removeDevice(String ip, int ifindex, ROS ros) {
        devices.remove(ip + "_" + ifindex);
        ros.databaseManager.executePrepared("delete from trafficgroupdevices where tgid=? and device=? and ifindex=?", new Object[]{id, ip, ifindex});
    }

    public void addRange(BigInteger start, BigInteger end, ROS ros) {
        // Ranges are not checked for duplicates, so each call adds a list entry and a row;
        // removeRange removes every matching entry and row together.
        ranges.add(new BigInteger[]{start, end});
        ros.databaseManager.executePrepared("insert into trafficgroupranges (tgid,startip,endip) values (?,?,?)", new Object[]{id, new BigDecimal(start), new BigDecimal(end)});
    }

    public void removeRange(BigInteger start, BigInteger end, ROS ros) {
        ranges.removeIf(r -> r[0].equals(start) && r[1].equals(end));
        ros.databaseManager.executePrepared("delete from trafficgroupranges where tgid=? and startip=? and endip=?", new Object[]{id, new BigDecimal(start), new BigDecimal(end)});
    }

    public void save(ROS ros) {
        ros.databaseManager.executePrepared("update trafficgroups set name=?,descr=?,natted=? where id=?", new Object[]{name, descr, natted, id});
    }
}
