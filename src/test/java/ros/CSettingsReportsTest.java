/*
 * Posts web settings actions to the shared test server and reads the results back, mostly from the
 * database through one and sometimes from static fields of ROS. Each test logs in through
 * CTestServer, posts actions as name/value pairs, and then checks three things: that saved
 * settings take effect at once, that reports and links survive or vanish as asked, and that users
 * without the needed role change nothing. The Kill Query test runs a long query on its own
 * connection in another thread and cancels it through the action.
 */
package ros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Settings, reports, subnets, vendors, multi-server settings and Kill Query through the web settings.
 */
public class CSettingsReportsTest {

    /**
     * Returns the first value of the query as text, or the null default given here when there is
     * none. Deletions are checked this way.
     */
    static String one(ROS ros, String sql, Object... params) {
        return ros.databaseManager.getStringFromDB(sql, params, null);
    }

    @Test
    public void settingsTakeEffectAtOnce() throws Exception {
        ROS ros = CTestServer.get();
        String admin = CTestServer.login("admin@test", "secret");
        CUser user = ros.getLocalUser("admin@test");
        // 600000 ms is ten minutes. A CTimeWindow built from an empty request takes the user's
        // default period, so its width is checked within 50 ms.
        CTestServer.action(admin, "action", "Save Report Settings", "defaultReportingPeriod", "600000");
        CTimeWindow w = new CTimeWindow(user, ros, new JSONObject());
        assertEquals(600000, w.getEndtime() - w.getStarttime(), 50);

        // These settings go into static fields of ROS and ROS.customerData, so they are read
        // directly with no reload.
        CTestServer.action(admin, "action", "Save Global Settings", "compressionLevel", "7", "populateAppIDFromFWEvent", "1", "maxAllowedSeenIPs", "12");
        assertEquals(7, ROS.compressionLevel);
        assertTrue(ROS.populateAppIDFromFWEvent);
        assertEquals(12, ROS.customerData.maxAllowedSeenIPs);

        CTestServer.action(admin, "action", "savecustomersettings", "settingname", "snmpsettings", "setting", "public");
        String id = one(ros, "select max(id) from customersettings where name='snmpsettings'");
        // Finds the row by the newest id for the setting, then checks its JSON value: version 2,
        // and a string field that differs from the submitted text.
        JSONObject snmp = new JSONObject(one(ros, "select value from customersettings where id=?", Integer.parseInt(id)));
        assertEquals(2, snmp.getInt("version"));
        assertEquals("cHVibGlj", snmp.getString("string"));
        // Removal is by setting id. Afterwards the lookup by that id finds nothing.
        CTestServer.action(admin, "action", "removecustomersettings", "settingname", "snmpsettings", "settingid", id);
        assertEquals(null, one(ros, "select value from customersettings where id=?", Integer.parseInt(id)));

        // A server setting is applied to the running arguments and also stored in serverparams.
        CTestServer.action(admin, "action", "Save Server Setting", "settingname", "testSetting", "setting", "on");
        assertEquals("on", ros.getRunningArg("testSetting", ""));
        assertEquals("on", one(ros, "select value from serverparams where key='testSetting'"));

        // Sets the reporting period to 7200000 ms (two hours) and the global settings to fixed
        // values, so later tests on the shared server don't inherit the values set above.
        CTestServer.action(admin, "action", "Save Report Settings", "defaultReportingPeriod", "7200000");
        CTestServer.action(admin, "action", "Save Global Settings", "compressionLevel", "1", "populateAppIDFromFWEvent", "0", "maxAllowedSeenIPs", "300000");
    }

    @Test
    public void reportsAreKeptAndOnlyTheirOwnerOrAnEditorChangesThem() throws Exception {
        ROS ros = CTestServer.get();
        String admin = CTestServer.login("admin@test", "secret");
        CTestServer.action(admin, "action", "Add JSON Report", "jsonreport", "{\"name\":\"Top talkers\",\"type\":\"ip\"}");
        // The clone is made before the original is removed, so the copy must outlive it and keep
        // its type.
        CTestServer.action(admin, "action", "Clone Forensics Report", "reportname", "Top talkers", "newreportname", "Copy");
        CTestServer.action(admin, "action", "Remove Forensics Report", "reportname", "Top talkers");
        assertEquals(null, one(ros, "select report from forensicsreports where name='Top talkers'"));
        assertEquals("ip", new JSONObject(one(ros, "select report from forensicsreports where name='Copy'")).getString("type"));

        CTestServer.action(admin, "action", "Save New DSCP Name", "dscpname", "Voice", "dscpnumber", "46");
        assertEquals("Voice", ROS.customerData.dscpNames.get(46));

        CTestServer.action(admin, "action", "addSQLReport", "sqlreportname", "Count", "newquery", "select 1");
        String sqlId = one(ros, "select max(id) from sqlreports where name='Count'");
        // Edits are addressed by the report id read back from the database, not by name.
        CTestServer.action(admin, "action", "saveSQLReport", "sqlreportid", sqlId, "sqlreportname", "Count", "editquery", "select 2");
        assertEquals("select 2", one(ros, "select query from sqlreports where id=?", Integer.parseInt(sqlId)));
        CTestServer.action(admin, "action", "Add Report Link", "url", "http://x/", "display", "X", "popout", "true");
        // popout is stored as a boolean, and casting it to text gives "true".
        assertEquals("true", one(ros, "select popout::text from reportlinks where url='http://x/'"));

        CTestServer.action(admin, "action", "Add User", "email", "viewer@test", "display", "Viewer", "password", "pw");
        String viewer = CTestServer.login("viewer@test", "pw");
        // Clearing these rows first keeps the description lookups below pointing at one row when
        // the test runs again on the same database.
        ros.databaseManager.executePrepared("delete from savedreports where userid in ('Viewer','Other')", null);
        ros.databaseManager.executePrepared("insert into savedreports (userid,description) values ('Viewer','mine'),('Other','theirs')", null);
        // The viewer tries to rename its own saved report and another user's. Only the row owned
        // by Viewer changes, and the admin can then remove the other one.
        for (String d : new String[]{"mine", "theirs"}) {
            CTestServer.action(viewer, "action", "saveSavedReportDescription", "savedReportID", one(ros, "select id from savedreports where description=?", d), "description", d + "2");
        }
        assertEquals("mine2", one(ros, "select description from savedreports where userid='Viewer'"));
        assertEquals("theirs", one(ros, "select description from savedreports where userid='Other'"));
        CTestServer.action(admin, "action", "removeSavedReport", "savedReportID", one(ros, "select id from savedreports where userid='Other'"));
        assertEquals(null, one(ros, "select id from savedreports where userid='Other'"));
    }

    @Test
    public void reportActionsNeedTheReportingRole() throws Exception {
        ROS ros = CTestServer.get();
        // A user with no role. None of the actions it posts below may change the database.
        String plain = CTestServer.userWithRole("plain@test", null);
        // The report and link are seeded straight into the database, so the plain user has
        // something to try to edit or remove.
        ros.databaseManager.executePrepared("insert into sqlreports(created,userid,name,query) values (1,'admin@test','Kept','select 1')", null);
        ros.databaseManager.addReportlink("http://kept/", "K", false);
        String id = one(ros, "select max(id) from sqlreports where name='Kept'");
        CTestServer.action(plain, "action", "addSQLReport", "sqlreportname", "Mine", "newquery", "select 3");
        CTestServer.action(plain, "action", "saveSQLReport", "sqlreportid", id, "sqlreportname", "Kept", "editquery", "select 4");
        CTestServer.action(plain, "action", "Add Report Link", "url", "http://plain/", "display", "P");
        CTestServer.action(plain, "action", "Remove Report Link", "url", "http://kept/");
        assertEquals("select 1", one(ros, "select query from sqlreports where id=?", Integer.parseInt(id)));
        assertEquals(null, one(ros, "select name from sqlreports where name='Mine'"));
        // Only the seeded link is found: the plain user neither added its own link nor removed the
        // kept one.
        assertEquals("http://kept/", one(ros, "select string_agg(url,',') from reportlinks where url in ('http://kept/','http://plain/')"));
        CTestServer.action(plain, "action", "removeSQLReport", "sqlreportid", id);
        assertEquals("Kept", one(ros, "select name from sqlreports where id=?", Integer.parseInt(id)));
    }

    @Test
    public void subnetsVendorsAndMultiServerAreKept() throws Exception {
        ROS ros = CTestServer.get();
        String admin = CTestServer.login("admin@test", "secret");
        CTestServer.action(admin, "action", "Add Server Subnet", "subnetaddress", "10.1.0.0", "subnetmask", "255.255.0.0");
        String subnet = one(ros, "select max(id) from serversubnets where subnetaddress='10.1.0.0'");
        CTestServer.action(admin, "action", "Add Server Subnet Port", "serversubnetid", subnet, "serversubnetport", "443", "serversubnetportdescription", "https");
        assertEquals("https", one(ros, "select description from serversubnetports where serversubnetid=?", Long.parseLong(subnet)));
        // Removing the subnet also takes its ports, so the port lookup by subnet id comes back
        // empty.
        CTestServer.action(admin, "action", "Remove Server Subnet", "serversubnetid", subnet);
        assertEquals(null, one(ros, "select port from serversubnetports where serversubnetid=?", Long.parseLong(subnet)));

        CTestServer.action(admin, "action", "Save Mac Vendor", "vendorPrefix", "00:11:22", "prefixLength", "24", "vendorName", "Acme");
        assertEquals("Acme", one(ros, "select vendor from macvendors where prefix='00:11:22'"));
        // Multi-server settings are stored per id and name, here dbname for id 3.
        CTestServer.action(admin, "action", "Save Multiserver Setting", "multiserverid", "3", "dbname", "flows");
        assertEquals("flows", one(ros, "select value from multiserversettings where id=3 and name='dbname'"));
        CTestServer.action(admin, "action", "Add Multi Server Backend", "id", "9", "host", "db2", "port", "5432");
        CTestServer.action(admin, "action", "Remove Multi Server Backend", "id", "9");
        assertEquals(null, one(ros, "select host from multiserverbackends where id=9"));
    }

    @Test
    public void killQueryCancelsARunningQuery() throws Exception {
        ROS ros = CTestServer.get();
        String admin = CTestServer.login("admin@test", "secret");
        // The connection is closed by try-with-resources. Its backend pid is the process Kill
        // Query is told to cancel.
        try (Connection c = ros.databaseManager.getDBConnection("test")) {
            var rs = c.createStatement().executeQuery("select pg_backend_pid()");
            rs.next();
            String pid = rs.getString(1);
            // The sleep runs on another thread over the same connection, so the test thread stays
            // free. A cancel shows up as an SQLException whose message the future returns.
            CompletableFuture<String> sleep = CompletableFuture.supplyAsync(() -> {
                try {
                    c.createStatement().execute("select pg_sleep(30)");
                    return "finished";
                } catch (SQLException e) {
                    return e.getMessage();
                }
            });
            // Half a second lets the sleep start before any kill is tried.
            Thread.sleep(500);
            CTestServer.action(CTestServer.userWithRole("plain@test", null), "action", "Kill Query", "processid", pid);
            Thread.sleep(500);
            assertFalse(sleep.isDone(), "a user without the global settings role kills nothing");
            CTestServer.action(admin, "action", "Kill Query", "processid", pid);
            // After the admin's kill the sleep ends long before its 30 s, with a message
            // containing "cancel".
            assertTrue(sleep.get(10, TimeUnit.SECONDS).contains("cancel"));
        }
    }
}
