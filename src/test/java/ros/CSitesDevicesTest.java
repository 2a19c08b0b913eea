/*
 * Posts site, interface-list, device, alarm-profile, event-handling and attribute actions to the
 * shared test server as the admin. It then reads the outcome from the database and from in-memory
 * structures, sometimes reloading those structures from the database to prove the changes were
 * stored. start() logs in once before the tests and keeps the server and cookie in static fields
 * that act and count use. Names carry the per-run suffix run, so rows left by earlier runs on the
 * same database don't match the lookups. Role tests repeat actions as users without the needed
 * role and check that nothing changed.
 */
package ros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ros.servers.CNetflowV9_2;

/**
 * Sites, interface lists, device and interface settings, alarm profiles and attributes set through the web
 * settings, read back from the database (and, where loaded at start, by the loader).
 */
public class CSitesDevicesTest {
    static ROS ros;
    static String cookie;
    /**
     * Nanosecond time in base 36, used as a suffix that keeps names distinct across runs.
     */
    static final String run = Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void start() throws Exception {
        ros = CTestServer.get();
        cookie = CTestServer.login("admin@test", "secret");
    }

    static String act(String action, String... kv) throws Exception {
        // Builds the form as action, the action name, then the caller's pairs in order, so a
        // repeated name such as dif is sent as several values.
        String[] form = new String[kv.length + 2];
        form[0] = "action";
        form[1] = action;
        System.arraycopy(kv, 0, form, 2, kv.length);
        return CTestServer.action(cookie, form);
    }

    static long count(String sql, Object... params) {
        // Reads a single number, or -1 when there is none. The tests also use it to fetch ids by
        // name.
        return ros.databaseManager.getLongFromDB(sql, params, -1);
    }

    static String sites(CTrafficGroups groups, int id) {
        CTrafficGroup tg = groups.getTrafficGroupByID(id);
        // Devices pass through a TreeSet so their order is fixed. Ranges are appended as dotted
        // start-end pairs in stored order.
        StringBuilder sb = new StringBuilder(tg.name + " " + tg.descr + " " + tg.natted + " " + new java.util.TreeSet<>(tg.devices));
        tg.ranges.forEach(r -> sb.append(" ").append(CROSUtils.inet_btoa(r[0])).append("-").append(CROSUtils.inet_btoa(r[1])));
        return sb.toString();
    }

    @Test
    public void sitesAndInterfaceLists() throws Exception {
        act("Add Traffic Group", "tgname", run + "a", "tgdesc", "first", "tgstart", "10.40.0.0", "tgend", "10.40.0.255",
                "tgdevices", "10.250.0.2_3", "natted", "true");
        // Both bulk lines name the same site, and the later check shows them as two ranges of that
        // one site b.
        act("Add Traffic Group Bulk", "tgbulk", run + "b,bulk,10.41.0.1,10.41.0.9\n" + run + "b,bulk,10.42.0.1,10.42.0.9\nbad line");
        int a = (int) count("select id from trafficgroups where name=?", run + "a");
        int b = (int) count("select id from trafficgroups where name=?", run + "b");
        act("Add IP Range To Site", "tgid", "" + a, "startip", "10.43.0.1", "endip", "10.43.0.2");
        act("Remove IP Range From Site", "tgid", "" + a, "startip", "10.40.0.0", "endip", "10.40.0.255");
        act("Add Device To Traffic Group", "tgid", "" + a, "tgdevice", "10.250.0.2", "tgdeviceifindex", "4");
        act("removeTGInterface", "tgid", "" + a, "tgdevices", "10.250.0.2_3");
        act("Update Traffic Group", "tgid", "" + a, "tgdevices", "10.250.0.3");
        act("Update Traffic Group", "tgid", "" + a, "tgdesc", "changed");
        act("Update Traffic Group", "tgid", "" + a, "natted", "false");
        String expected = run + "a changed false [10.250.0.2_4, 10.250.0.3_-1] 10.43.0.1-10.43.0.2";
        // The same text is expected from the live master groups and from groups freshly loaded
        // from the database, which shows the changes were both applied and saved.
        assertEquals(expected, sites(ROS.masterTrafficGroups, a));
        assertEquals(expected, sites(new CTrafficGroups(ros), a));
        assertEquals(run + "b bulk false [] 10.41.0.1-10.41.0.9 10.42.0.1-10.42.0.9", sites(new CTrafficGroups(ros), b));
        act("Remove Traffic Group", "tgid", "" + b);
        // Removal must reach both the database and the master groups.
        assertNull(new CTrafficGroups(ros).getTrafficGroupByID(b));
        assertNull(ROS.masterTrafficGroups.getTrafficGroupByID(b));

        act("Add Interface Filter", "display", run + "list");
        int list = (int) count("select id from interfacelists where name=?", run + "list");
        act("Update Interface List", "interfaceList", "" + list, "tgdevices", "10.250.0.2_1,10.250.0.2_2");
        act("Update Interface List", "interfaceList", "" + list, "tgid", "" + a);
        act("Remove From Interface List", "interfaceList", "" + list, "tgdevices", "10.250.0.2_1");
        // Renders each entry as device_ifindex, or as "site <id>" when it has no device,
        // space-separated.
        String entries = "select string_agg(coalesce(device||'_'||ifindex, 'site '||tgid), ' ' order by device) from interfacelistentries where listid=?";
        assertEquals("10.250.0.2_2 site " + a, ros.databaseManager.getStringFromDB(entries, new Object[]{list}, null));
        act("Remove From Interface List", "interfaceList", "" + list, "tgid", "" + a);
        assertEquals("10.250.0.2_2", ros.databaseManager.getStringFromDB(entries, new Object[]{list}, null));
        act("Remove Interface Filter", "interfaceList", "" + list);
        // Removing the list also removes its entries, so the two counts sum to zero.
        assertEquals(0, count("select count(*) from interfacelists where id=?", list) + count("select count(*) from interfacelistentries where listid=?", list));
    }

    @Test
    public void deviceAndInterfaceSettings() throws Exception {
        CDevice d = ros.deviceManager.getDevice(0, CROSUtils.inet_atob("10.250.0.4"), 5, System.currentTimeMillis());
        CInterface i = d.getInterface(7);
        act("saveInterface", "device", "10.250.0.4", "ifindex", "7", "ifname", "wan", "ifalias", "uplink", "ifspeedin", "10M", "ifspeedout", "");
        // Name and alias are marked manual and the description is not. The inbound speed must
        // equal what TextToSpeed makes of "10M".
        assertEquals("wan uplink true true false " + CROSUtils.TextToSpeed("10M"), i.ifName + " " + i.ifAlias + " " + i.manualname + " " + i.manualalias + " " + i.manualdesc + " " + i.speedIn);
        CTestServer.action(cookie, "settingType", "device", "action", "Save Device", "device", "10.250.0.4", "sampleRate", "10");
        // Overwrites the in-memory values, then reloads settings, which shows the name and sample
        // rate come back from the database.
        i.ifName = "lost";
        d.sampleRate = 1;
        ros.deviceManager.loadSettings(ROS.customerData);
        assertEquals("wan 10", i.ifName + " " + d.sampleRate);
        assertFalse(i.manualspeed);

        CProfilingTest.flow("10.44.0.1", "10.44.0.2", 0, 0);
        CDevice flows = ROS.customerData.getDevice("10.250.0.1");
        // Summary rows are keyed by the current hour bucket, which getModTime gives for a 3600000
        // ms period.
        long hour = CROSUtils.getModTime(System.currentTimeMillis(), 3600000);
        String summary = "select flows from summarytraffic where device=? and firstseen=?";
        // Triggers the hourly roll-up up to 50 times, 100 ms apart, until this hour's summary row
        // exists. The device ip is bound as a BigDecimal.
        for (int n = 0; n < 50 && count(summary, new java.math.BigDecimal(flows.ip), hour) < 1; n++) {
            act("doDeviceHourly");
            Thread.sleep(100);
        }
        assertTrue(count(summary, new java.math.BigDecimal(flows.ip), hour) > 0);
        act("emptyflowtotals");
        act("clearDeviceStats");
        // After the flow totals are emptied and the device stats cleared, flows, bytes and dropped
        // rows all read zero.
        assertEquals("0 0 0", flows.getStatsJSON().getLong("flows") + " " + flows.getStatsJSON().getLong("bytes") + " " + flows.getStatsJSON().getLong("droppedRows"));
        ROS.customerData.dnsCache.cache.put("x", "y");
        act("emptydnscache");
        assertTrue(ROS.customerData.dnsCache.cache.isEmpty());
        act("saveSysOIDToSNMPProbe", "sysoid", run, "snmpPollerClasses", "CPollerA");
        assertEquals("CPollerA", ros.databaseManager.getStringFromDB("select pollers from sysoidpollers where sysoid=?", new Object[]{run}, null));
    }

    @Test
    public void deviceAndSiteActionsNeedTheirRoles() throws Exception {
        act("Add Traffic Group", "tgname", run + "r", "tgdesc", "roles", "tgstart", "10.47.0.1", "tgend", "10.47.0.2", "tgdevices", "10.250.0.2_3");
        int tg = (int) count("select id from trafficgroups where name=?", run + "r");
        ROS.customerData.dnsCache.cache.put("kept", "y");
        // Writes a pen file with the line "7,plainPen". A reload by the plain user would show up
        // as pen 7.
        java.nio.file.Files.writeString(new java.io.File(ros.runningargs.get("resourceLocation"), "prepos/pens.txt").toPath(), "7,plainPen\n");
        String plain = CTestServer.userWithRole("plain@test", null);
        // Each action gets the same superset of fields, so any of them could act if its role check
        // let it through.
        for (String a : new String[]{"emptydnscache", "reloadpens", "Add Interface Alarm Profile", "removeTGInterface"}) {
            CTestServer.action(plain, "action", a, "name", run + "p", "tgid", "" + tg, "tgdevices", "10.250.0.2_3");
        }
        // None of the actions took effect: the DNS entry, the absent pen 7, the absent alarm
        // profile and the site's interface all show the earlier state.
        assertEquals("y", ROS.customerData.dnsCache.cache.get("kept"));
        assertNull(ROS.penmanager.pens.get(7L));
        assertFalse(ros.interfaceAlarmSettings.values().stream().anyMatch(s -> s.settings.optString("name").equals(run + "p")));
        assertTrue(ROS.masterTrafficGroups.getTrafficGroupByID(tg).devices.contains("10.250.0.2_3"));
        act("Remove Traffic Group", "tgid", "" + tg);

        // A user with the "Settings, Devices" role can run the hourly roll-up, and the action is
        // logged once in userevents.
        CTestServer.action(CTestServer.userWithRole("devices@test", "Settings, Devices"), "action", "doDeviceHourly");
        assertEquals(1, count("select count(*) from userevents where email='devices@test' and action='doDeviceHourly'"));
    }

    /**
     * Flows from an ignored exporter are not processed until it is unignored.
     */
    @Test
    public void ignoredDeviceFlowsSkipProcessing() throws Exception {
        CProfilingTest.sendV9("10.45.0.1", "10.45.0.2");
        CDevice d = null;
        for (int n = 0; n < 100 && (d = ROS.customerData.getDevice("127.0.0.1")) == null; n++) {
            Thread.sleep(50);
        }
        // Waits so that earlier flows are counted before flowCount is read.
        Thread.sleep(500);
        long before = d.flowCount;
        try {
            act("Ignore Device From Threads", "device", "127.0.0.1");
            CProfilingTest.sendV9("10.45.0.3", "10.45.0.4");
            Thread.sleep(500);
            assertEquals(before, d.flowCount);
        } finally {
            act("Unignore Device From Threads", "device", "127.0.0.1");
        }
        CProfilingTest.sendV9("10.45.0.5", "10.45.0.6");
        // Polls up to 100 times, 50 ms apart, for the one flow sent after unignoring. The flow
        // sent while ignored must never be counted.
        for (int n = 0; n < 100 && d.flowCount == before; n++) {
            Thread.sleep(50);
        }
        assertEquals(before + 1, d.flowCount);
    }

    @Test
    public void alarmProfilesAndEventHandling() throws Exception {
        act("Add Interface Alarm Profile", "name", run);
        CInterfaceAlarmSetting ias = ros.interfaceAlarmSettings.values().stream().filter(s -> s.settings.optString("name").equals(run)).findFirst().get();
        act("Save Interface Alarm Profile Settings", "interfaceAlertSetting", "" + ias.id, "latchAlarmThreshold", "3", "recipient", "noc@test");
        act("Update Interface Alarm Profile Settings", "interfaceAlertSetting", "" + ias.id, "dif", "10.250.0.2_1", "dif", "10.250.0.2_2");
        act("Remove Interface Alarm Profile Settings", "interfaceAlertSetting", "" + ias.id, "dif", "10.250.0.2_1");
        // Clears the map and reloads it from the database, which shows threshold, recipient and
        // interfaces were stored.
        ros.interfaceAlarmSettings.clear();
        CInterfaceAlarmSetting.load(ros);
        CInterfaceAlarmSetting loaded = ros.interfaceAlarmSettings.get(ias.id);
        assertEquals("3 noc@test [10.250.0.2_2]", loaded.settings.getInt("latchAlarmThreshold") + " " + loaded.settings.getString("recipient") + " " + loaded.difs);
        act("Remove Interface Alarm Profile", "interfaceAlertSetting", "" + ias.id);
        assertNull(ros.interfaceAlarmSettings.get(ias.id));
        assertEquals(0, count("select count(*) from interfacealarmprofiles where id=?", ias.id) + count("select count(*) from interfacealarmprofiledifs where profileid=?", ias.id));

        act("saveNetflowEventAction", "eventType", "Netflow Route Change", "store", "true", "script", "false");
        // These checks tie index 2 to Netflow Route Change. It is set false so that only
        // loadEventHandling can turn it back on.
        CNetflowV9_2.eventTypesStore[2] = false;
        ros.databaseManager.loadEventHandling();
        assertTrue(CNetflowV9_2.eventTypesStore[2]);
        assertFalse(CNetflowV9_2.eventTypesScript[2]);
        // Saving with store false updates the array at once, without a reload.
        act("saveNetflowEventAction", "eventType", "Netflow Route Change", "store", "false");
        assertFalse(CNetflowV9_2.eventTypesStore[2]);
        act("saveInterfaceEventAction", "eventType", "Interface Down", "script", "true");
        // script was sent as true, and store, which was not sent, is stored false.
        assertEquals(1, count("select count(*) from eventhandling where kind='interface' and eventtype='Interface Down' and script and not store"));
    }

    @Test
    public void attributesAndCategories() throws Exception {
        act("addcategory", "name", run);
        int category = (int) count("select id from attributecategories where name=?", run);
        act("addAttribute", "attribType", "5", "attribKey", "10.46.0.1", "category", "" + category, "attribute", "server");
        act("addAttribute", "attribType", "4", "attribKey", "aa:bb:cc:00:00:01", "category", "" + category, "attribute", "printer");
        act("addAttribute", "attribType", "1", "attribKey", "10.250.0.2", "category", "" + category, "attribute", "core");
        act("addAttribute", "attribType", "2", "attribKey1", "10.250.0.2", "attribKey2", "3", "category", "" + category, "attribute", "wan");
        // The same user attribute is added twice, yet "6 admin" appears once in the result.
        act("addAttribute", "attribType", "6", "attribKey1", "bob", "attribKey2", "CORP", "category", "" + category, "attribute", "admin");
        act("addAttribute", "attribType", "6", "attribKey1", "bob", "attribKey2", "CORP", "category", "" + category, "attribute", "admin");
        act("Remove Attribute", "attribType", "2", "key1", "10.250.0.2", "key2", "3", "category", "" + category, "attribute", "wan");
        act("Remove Attribute", "attribType", "5", "key1", "10.46.0.1", "category", "" + category, "attribute", "server");
        // Types 2 and 5 were removed, which leaves types 1, 4 and 6 in type order.
        assertEquals("1 core,4 printer,6 admin", ros.databaseManager.getStringFromDB(
                "select string_agg(type||' '||attribute, ',' order by type) from attributes where category=?", new Object[]{category}, null));
    }
}
