/*
 * Gives the rest of the program its PostgreSQL access through one pooled data source. The
 * constructor builds the pool from the running arguments and runs schema.sql statement by
 * statement; after that, each query or update borrows a connection for that one call and returns
 * it. Reads return rows as Object arrays, with single-value helpers that fall back to a default,
 * and SQL errors in them are logged rather than thrown. On top sit user, permission, LDAP group,
 * subnet, report link, MAC vendor and multi-server records, the netflow event handling switches,
 * the disk check with old-row cleanup, and the blacklist refresh from the call-home service. The
 * static namedTablesToSave maps, shared by every instance, hold the buffered COPY targets that
 * getSavedTable creates and saver threads write out, and createTimedForensics makes the per-device
 * flow tables.
 */
package ros;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.servers.CNetflowV9_2;

public class CDatabaseManager {
    private static final Logger log = Logger.getLogger("CDatabaseManager");
    public static String defaultLicense = "";
    /**
     * Four maps shared by all instances; a saved table lives in the map picked by its name's hash,
     * so every lookup of one name reaches the same map.
     */
    public static ConcurrentHashMap<String,CSavedTable>[] namedTablesToSave = new ConcurrentHashMap[4];
    public static int allowedSavedTableSize = 100000;
    /**
     * The pool every method here borrows from; the constructor allows at most 64 active
     * connections at once.
     */
    BasicDataSource dataSource;
    ROS ros;

    static {
        // A new array holds only nulls; filling each slot before any instance exists lets
        // getSavedTable and the statistics loops index any slot without a null check.
        for (int i = 0; i < namedTablesToSave.length; i++) {
            namedTablesToSave[i] = new ConcurrentHashMap<>();
        }
    }

    /**
     * Opens the pool to the database named by the running arguments and applies schema.sql.
     */
    public CDatabaseManager(ROS ros) throws IOException, SQLException {
        this.ros = ros;
        dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.postgresql.Driver");
        // A missing dbhost, dbport or dbname argument ends up as the text null inside the URL.
        dataSource.setUrl("jdbc:postgresql://" + ros.runningargs.get("dbhost") + ":" + ros.runningargs.get("dbport") + "/" + ros.runningargs.get("dbname"));
        dataSource.setUsername(ros.runningargs.get("dbuser"));
        dataSource.setPassword(ros.runningargs.get("dbpass"));
        dataSource.setMaxActive(64);
        // Lets code holding a pooled connection reach the driver's own connection beneath it.
        dataSource.setAccessToUnderlyingConnectionAllowed(true);
        String schema;
        // schema.sql is read from the classpath root; if it is absent, the stream is null and
        // readAllBytes throws NullPointerException, stopping the constructor.
        try (InputStream in = CDatabaseManager.class.getResourceAsStream("/schema.sql")) {
            schema = new String(in.readAllBytes(), "UTF-8");
        }
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            // Splits at a semicolon that ends a line, trailing spaces allowed: "create table a (x
            // int);\n\ncreate table b (y int);" gives two statements, while a semicolon followed
            // by more text on the same line does not split.
            for (String sql : schema.split(";\\s*\\n")) {
                // The (?m) flag makes ^ and $ match at each line, so comment lines are removed
                // only for this emptiness test; the piece runs with its comments. Every statement
                // runs on each start, and one that fails throws SQLException out of the
                // constructor, so schema.sql must be safe to repeat.
                if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        }
    }

    /**
     * The caller owns the returned connection and must close it to give it back to the pool; on
     * failure the name only labels the log line and null is returned.
     */
    public Connection getDBConnection(String name) {
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            log.error("getDBConnection " + name + " " + e, e);
            return null;
        }
    }

    /**
     * Binds by position, with JDBC indexes starting at 1, and leaves the driver to pick each SQL
     * type from the Java value; null binds nothing, for statements without placeholders.
     */
    private void setParams(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
    }

    /**
     * Each call borrows its own connection, so consecutive calls, such as a delete followed by an
     * insert, never share a transaction. A SQLException is only logged as a warning, and the
     * caller gets no sign of the failure.
     */
    public void executePrepared(String sql, Object[] params) {
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            setParams(ps, params);
            ps.execute();
        } catch (SQLException e) {
            log.warn("executePrepared " + sql + " " + e);
        }
    }

    public void executePrepared(String sql, Object[] params, boolean quiet) {
        executePrepared(sql, params);
    }

    /**
     * Runs the statement once per parameter row; a null array runs it once without parameters.
     */
    public void executePrepared(String sql, Object[][] rows) {
        if (rows == null) {
            executePrepared(sql, (Object[]) null);
            return;
        }
        // Each row is a separate statement on its own connection; a failing row is logged and the
        // rest still run, and an empty array runs nothing.
        for (Object[] row : rows) {
            executePrepared(sql, row);
        }
    }

    public void executePrepared(String sql, Object[][] rows, boolean quiet) {
        executePrepared(sql, rows);
    }

    /**
     * Columns are copied in select-list order. If an error occurs partway through, the rows
     * already read are returned, so an empty vector means either no rows or a failed query.
     */
    public Vector<Object[]> getVectorFromDB(String sql, Object... params) {
        Vector<Object[]> ret = new Vector<>();
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            setParams(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    ret.add(row);
                }
            }
        } catch (SQLException e) {
            log.warn("getVectorFromDB " + sql + " " + e);
        }
        return ret;
    }

    public long getLongFromDB(String sql, Object[] params, long def) {
        Vector<Object[]> v = getVectorFromDB(sql, params);
        // Only the first column of the first row counts; no row, a SQL null or a failed query all
        // give def. The value must be numeric (count(*) arrives as a Long), else the cast throws
        // ClassCastException.
        return v.isEmpty() || v.get(0)[0] == null ? def : ((Number) v.get(0)[0]).longValue();
    }

    public String getStringFromDB(String sql, Object[] params, String def) {
        Vector<Object[]> v = getVectorFromDB(sql, params);
        // Same first-cell rule as getLongFromDB, but any value type is turned into text.
        return v.isEmpty() || v.get(0)[0] == null ? def : v.get(0)[0].toString();
    }

    public int getNewUniqueID() {
        // Takes the next value of the sequence uniqueid; a failed query gives -1, and the cast
        // keeps only the low 32 bits of the long.
        return (int) getLongFromDB("select nextval('uniqueid')", null, -1);
    }

    /**
     * The buffered COPY target of that name (the name may carry a column list); a saver thread writes it out.
     */
    public CSavedTable getSavedTable(String name, Object unused, boolean unlimited, long window) {
        // floorMod keeps the index in 0..3 even for a negative hash: a hashCode of -7 gives slot
        // 1, where -7 % 4 would give -3 and fail.
        ConcurrentHashMap<String, CSavedTable> slot = namedTablesToSave[Math.floorMod(name.hashCode(), namedTablesToSave.length)];
        // computeIfAbsent creates at most one CSavedTable per name even under concurrent callers.
        // The unlimited flag therefore counts only on the first call for a name, and later calls
        // get the existing table back.
        return slot.computeIfAbsent(name, k -> {
            // each events window is a table of its own (events_<window start>), a child of events
            if (k.startsWith("events_")) {
                // Only the text before the first space is the table name: "events_7200000
                // (firstseen,lastseen)" creates events_7200000 with no columns of its own, all
                // inherited from events.
                executePrepared("CREATE TABLE IF NOT EXISTS " + k.split(" ")[0] + " () INHERITS (events)", null);
            }
            return new CSavedTable(k, unlimited);
        });
    }

    /**
     * The time is stored in ms, and a null user is stored with an empty email.
     */
    public void addUserEvent(CUser user, String source, String area, String action, String params) {
        executePrepared("insert into userevents (created,email,source,area,action,params) values (?,?,?,?,?,?)",
                new Object[]{System.currentTimeMillis(), user == null ? "" : user.getEmail(), source, area, action, params});
    }

    public void addUser(String email, String name, String password, CUser creator, int type) {
        // Each user gets a fresh salt, and only the salted hash is stored. The email is
        // lower-cased so that getUser's lower-cased lookup finds it, and a null creator stores
        // customer 0 and an empty creator email.
        String salt = CPasswordHasher.getSalt();
        executePrepared("insert into users (email,name,password,salt,type,settings,customerid,creator,created) values (?,?,?,?,?,?,?,?,?)",
                new Object[]{email.toLowerCase(), name, CPasswordHasher.createSaltedPassword(password, salt), salt, type, "{}",
                        creator == null ? 0 : creator.getCustomerID(), creator == null ? "" : creator.getEmail(), System.currentTimeMillis()});
    }

    /**
     * The user with that login; with a password only when it matches the stored salted hash (null password:
     * no check, for logins already proven elsewhere).
     */
    public CUser getUser(String email, String password) {
        // Case is ignored by lower-casing the lookup value, the same way addUser stores it.
        Vector<Object[]> v = getVectorFromDB("select email,name,password,salt,type,settings,customerid from users where email=?", email == null ? "" : email.toLowerCase());
        if (v.isEmpty()) {
            return null;
        }
        // The select's column order fixes the indexes: 2 is the stored hash, 3 the salt, 4 the
        // type, 5 the settings JSON text and 6 the customer id.
        Object[] o = v.get(0);
        // The given password is hashed with the stored salt and compared with the stored hash. A
        // mismatch returns null, exactly like an unknown email.
        if (password != null && !CPasswordHasher.createSaltedPassword(password, (String) o[3]).equals(o[2])) {
            return null;
        }
        return new CUser(ros, (String) o[0], (String) o[1], ((Number) o[4]).intValue(), (String) o[5], ((Number) o[6]).intValue());
    }

    /**
     * A new install has no users: the running arguments adminEmail and adminPassword create its first
     * administrator.
     */
    public void createFirstAdministrator(String email, String password) {
        // Acts only while users is empty, so it never replaces an existing login; a failed count
        // query also reads as 0. The new user gets type 1 and the single permission group
        // Administrators.
        if (email != null && password != null && getLongFromDB("select count(*) from users", null, 0) == 0) {
            addUser(email, "Administrator", password, null, 1);
            updatePermissions(email, "Administrators");
            log.warn("Created the first administrator " + email);
        }
    }
    /**
     * Time in ms of the last old-row cleanup; starting at 0, the first check that has a limit set
     * runs the cleanup at once.
     */
    public long deviceDiskSpaceDurationMaxLastCheck;
    /**
     * eventType is either an index into CNetflowV9_2.eventTypes ("3" picks the fourth name) or one
     * of the names. An unknown name gives -1 and is rejected like an out-of-range number, and a
     * digit string beyond int range makes parseInt throw. After saving, all netflow switches are
     * reloaded so the static arrays reflect the change at once.
     */
    public void changeNetflowEventHandling(Hashtable params, CUser user) {
        String type = CROSUtils.getParamValue(params, "eventType", "");
        List<String> names = Arrays.asList(CNetflowV9_2.eventTypes);
        int i = type.matches("\\d+") ? Integer.parseInt(type) : names.indexOf(type);
        if (i < 0 || i >= names.size()) {
            log.warn("No such netflow event type " + type);
            return;
        }
        saveEventHandling("netflow", names.get(i), params);
        loadEventHandling();
    }
    /**
     * Keeps whether events of this kind and type are stored ("store") and passed to event scripts ("script").
     */
    private void saveEventHandling(String kind, String type, Hashtable params) {
        // Replaces the row by a delete and an insert on separate connections, so a
        // loadEventHandling in between finds no row and leaves that type's switches as they were.
        executePrepared("delete from eventhandling where kind=? and eventtype=?", new Object[]{kind, type});
        // A missing store or script parameter is saved as false.
        executePrepared("insert into eventhandling (kind,eventtype,store,script) values (?,?,?,?)", new Object[]{kind, type,
                CROSUtils.getTruth(CROSUtils.getParamValue(params, "store", "false")), CROSUtils.getTruth(CROSUtils.getParamValue(params, "script", "false"))});
    }

    /**
     * Sets the switches CNetflowV9_2 reads per netflow event type from the saved handling.
     */
    public void loadEventHandling() {
        // Rows whose eventtype is no longer in eventTypes are skipped, and types without a row
        // keep their current switches, so loading never resets a switch it has no row for.
        for (Object[] r : getVectorFromDB("select eventtype,store,script from eventhandling where kind='netflow'")) {
            int i = Arrays.asList(CNetflowV9_2.eventTypes).indexOf(r[0]);
            if (i >= 0) {
                CNetflowV9_2.eventTypesStore[i] = (Boolean) r[1];
                CNetflowV9_2.eventTypesScript[i] = (Boolean) r[2];
            }
        }
    }

    /**
     * The type is stored as given under the kind interface, with no check against a list, and
     * nothing here reloads it.
     */
    public void changeInterfaceEventHandling(Hashtable params, CUser user) {
        saveEventHandling("interface", CROSUtils.getParamValue(params, "eventType", ""), params);
    }
    /**
     * Whether the last check found the drive below the limit; an alert goes out only on the change
     * to low, so a drive that stays low alerts once until it recovers.
     */
    boolean diskLow;

    /**
     * Alerts once when the monitored drive has less than monitorDiskSpace MB free, and at most hourly deletes stored
     * flow rows (netflow*, events*, summary*, searchips* tables) older than the setting deviceDiskSpaceDurationMax (ms).
     */
    public void checkFreeSpace() {
        // Only number-parsing errors are caught. A bad monitorDiskSpace value leaves
        // checkDiskAndStorage at once, so the storage cleanup is also skipped for that call.
        try {
            checkDiskAndStorage();
        } catch (NumberFormatException e) {
            log.warn("checkFreeSpace: a disk or storage setting is no number: " + e.getMessage());
        }
    }

    private void checkDiskAndStorage() {
        if (CROSUtils.getTruth(ros.getRunningArg("monitorDiskEnabled", "false"))) {
            String drive = ros.getRunningArg("monitorDiskDrive", "/");
            // getUsableSpace gives the bytes available to this JVM, and dividing by 1000000 gives
            // decimal MB: 2500000000 bytes become 2500. A path that names no partition gives 0.
            long freeMB = new File(drive).getUsableSpace() / 1000000;
            // With the default minimum of 0 no alert is ever sent, since the free space is never
            // negative.
            long minMB = Long.parseLong(ros.getRunningArg("monitorDiskSpace", "0").trim());
            if (freeMB < minMB && !diskLow) {
                ros.getCustomer(0).systemAlert("Disk space low on " + drive + ": " + freeMB + " MB free, below " + minMB + " MB");
            }
            diskLow = freeMB < minMB;
        }
        // The limit is a row age in ms taken from customer 0's settings; 0 turns the cleanup off.
        long max = Long.parseLong(ros.getCustomer(0).getSettingSingle("deviceDiskSpaceDurationMax", "0").trim());
        long now = System.currentTimeMillis();
        // Runs at most once an hour (3600000 ms). The timestamp is set before the deletes, so a
        // slow or failing run is not repeated on the next call.
        if (max > 0 && now - deviceDiskSpaceDurationMaxLastCheck > 3600000) {
            deviceDiskSpaceDurationMaxLastCheck = now;
            // Picks every public table that has a firstseen column and whose name starts with
            // netflow, events, summary or searchips (~ is PostgreSQL's regex match), so per-window
            // tables are covered as they appear.
            for (Object[] t : getVectorFromDB("select table_name from information_schema.columns where table_schema='public' and column_name='firstseen' and table_name ~ '^(netflow|events|summary|searchips)'")) {
                // The name is quoted so that it is used exactly as returned. With max 86400000 at
                // now 1000000000000, rows with firstseen below 999913600000 are deleted; each
                // table is its own statement, and an error there is logged without stopping the
                // loop.
                executePrepared("delete from \"" + t[0] + "\" where firstseen<?", new Object[]{now - max});
            }
        }
    }
    /**
     * Refreshes ros.allBlacklists (address -> list name) from the local blacklist and from every subscribed list,
     * fetched from the call-home service at the running argument callHomeURL (GET /lists names the lists it
     * offers, GET /list/<name> gives one address a line). With the setting autosubscribeblacklist every offered
     * list is subscribed first. A list that can't be fetched keeps the addresses it had.
     */
    public synchronized void callHome() {
        // The new address map is built aside, keyed by inet_atob's BigInteger. When an address is
        // in several lists, the last list read sets its name, so subscribed lists override local.
        Map<BigInteger, Object> lists = new HashMap<>();
        for (Object[] o : getVectorFromDB("select ip from localblacklist")) {
            addBlacklisted(lists, (String) o[0], "local");
        }
        String url = ros.getRunningArg("callHomeURL", "");
        // Without callHomeURL only the local list is kept, and addresses from subscribed lists are
        // removed from ros.allBlacklists at the end.
        if (!url.isEmpty()) {
            if (CROSUtils.getTruth(ros.getCustomer(0).getSettingSingle("autosubscribeblacklist", "false"))) {
                try {
                    for (String name : fetchLines(url + "/lists")) {
                        // Only names not yet subscribed are inserted, so repeated calls add no
                        // duplicates; they are recorded with the creator autosubscribe.
                        if (!name.isEmpty() && getLongFromDB("select count(*) from blacklistsubscriptions where name=?", new Object[]{name}, 0) == 0) {
                            executePrepared("insert into blacklistsubscriptions (name,created,creator) values (?,?,?)", new Object[]{name, System.currentTimeMillis(), "autosubscribe"});
                        }
                    }
                } catch (IOException e) {
                    // If the list of lists can't be fetched, the existing subscriptions are still
                    // fetched below.
                    log.warn("Call home to " + url + " for lists failed: " + e);
                }
            }
            for (Object[] o : getVectorFromDB("select name from blacklistsubscriptions")) {
                String name = (String) o[0];
                try {
                    // URLEncoder produces form encoding, where a space is +; replacing + with %20
                    // suits a path, so "my list" becomes "my%20list". A literal + in a name was
                    // already encoded as %2B and is unaffected.
                    for (String ip : fetchLines(url + "/list/" + java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20"))) {
                        addBlacklisted(lists, ip, name);
                    }
                } catch (IOException e) {
                    log.warn("Call home to " + url + " for list " + name + " failed: " + e);
                    // The addresses this list had before are carried over; putIfAbsent keeps any
                    // entry another list has already set in this run.
                    ros.allBlacklists.forEach((ip, list) -> {
                        if (name.equals(list)) {
                            lists.putIfAbsent(ip, list);
                        }
                    });
                }
            }
        }
        // Removing first and then adding leaves addresses that are listed both before and now in
        // place throughout; only addresses that dropped out of every list disappear.
        ros.allBlacklists.keySet().retainAll(lists.keySet());
        ros.allBlacklists.putAll(lists);
        log.info("Blacklisted addresses: " + ros.allBlacklists.size());
    }

    /**
     * Addresses that inet_atob turns into null are skipped, and a put replaces any list name the
     * address already had in this map.
     */
    private static void addBlacklisted(Map<BigInteger, Object> lists, String ip, String list) {
        BigInteger b = CROSUtils.inet_atob(ip);
        if (b != null) {
            lists.put(b, list);
        }
    }

    /**
     * The 10-second connect and read timeouts make a silent service fail with an IOException
     * rather than block the synchronized callHome. An HTTP error status makes getInputStream throw
     * IOException, which callHome handles like a network failure.
     */
    private static List<String> fetchLines(String url) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            List<String> lines = new ArrayList<>();
            for (String line : new String(in.readAllBytes(), "UTF-8").split("\\r?\\n")) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    lines.add(line.trim());
                }
            }
            return lines;
        }
    }
    /**
     * Saving statistics of the buffered flow tables (netflow_...): rows dropped because a buffer was full
     * (flowTabledrops), the largest buffer and the number of tables.
     */
    public JSONObject getNamedTableStatsNetflow() {
        // Sums over all four maps. Tables whose name doesn't start with netflow, such as events_
        // tables, are not counted.
        long dropped = 0, largest = 0, tables = 0;
        for (ConcurrentHashMap<String, CSavedTable> slot : namedTablesToSave) {
            for (CSavedTable t : slot.values()) {
                if (t.tablename.startsWith("netflow")) {
                    dropped += t.myvector.dropped;
                    largest = Math.max(largest, t.myvector.getLargest());
                    tables++;
                }
            }
        }
        return new JSONObject().put("flowTabledrops", dropped).put("flowTablesLargest", largest).put("flowTables", tables);
    }

    /**
     * Starts the buffered tables' drop and size statistics afresh as of time (the stress test does so after each test).
     */
    public void cleanNamedTables(long time) {
        // time is only logged; every buffered table's statistics are reset regardless of name.
        for (ConcurrentHashMap<String, CSavedTable> slot : namedTablesToSave) {
            slot.values().forEach(t -> t.myvector.cleanStats());
        }
        log.debug("Named table statistics cleaned at " + time);
    }
    public void updatePassword(String email, String password) {
        // Each password change also gets a new salt, and the email is lower-cased as addUser
        // stores it.
        String salt = CPasswordHasher.getSalt();
        executePrepared("update users set salt=?,password=? where email=?", new Object[]{salt, CPasswordHasher.createSaltedPassword(password, salt), email.toLowerCase()});
    }
    public void saveMacVendor(String prefix, String vendor, int prefixLength) {
        // Replaces the entry for the same prefix and prefix length by a delete followed by an
        // insert.
        removeMacVendor(prefix, prefixLength);
        executePrepared("insert into macvendors (prefix,prefixlength,vendor) values (?,?,?)", new Object[]{prefix, prefixLength, vendor});
    }
    public void removeMacVendor(String prefix, int prefixLength) {
        executePrepared("delete from macvendors where prefix=? and prefixlength=?", new Object[]{prefix, prefixLength});
    }
    public void saveMultserverSettings(int id, String name, String value) {
        // Replaces one setting of one server id by a delete followed by an insert.
        executePrepared("delete from multiserversettings where id=? and name=?", new Object[]{id, name});
        executePrepared("insert into multiserversettings (id,name,value) values (?,?,?)", new Object[]{id, name, value});
    }
    /**
     * Cancels the query running in the database server process of that id.
     */
    public void killQuery(long pid) {
        // pid is narrowed to int for pg_cancel_backend, and its Boolean result is logged as true
        // or false. The text failed appears only when the call itself errors or returns no value.
        log.warn("Kill query " + pid + ": " + getStringFromDB("select pg_cancel_backend(?)", new Object[]{(int) pid}, "failed"));
    }
    public void addPortalUser(String ipregex, String userregex) {
        // The id comes from the uniqueid sequence, which is -1 if that query fails.
        executePrepared("insert into portalusers (id,ipregex,userregex) values (?,?,?)", new Object[]{getNewUniqueID(), ipregex, userregex});
    }
    public void removePortalUser(int id, CUser user) {
        executePrepared("delete from portalusers where id=?", new Object[]{id});
    }
    public void updatePermissions(String email, String permissions) {
        // Replaces the whole permissions setting with a one-element JSON array, so any other
        // groups the user had are dropped.
        updateUserSetting(email, "permissions", new JSONArray().put(permissions));
    }
    public void updateUserName(String email, String name) {
        executePrepared("update users set name=? where email=?", new Object[]{name, email.toLowerCase()});
        // The cached user in ros.userHash, if there is one, gets the new name too.
        CUser u = ros.userHash.get(email.toLowerCase());
        if (u != null) {
            u.name = name;
        }
    }
    public void updateUserTheme(String email, String theme) {
        updateUserSetting(email, "theme", theme);
    }

    /**
     * One key of a user's settings JSON: in users, or in userldapsettings for a directory user without a row.
     */
    private void updateUserSetting(String email, String key, Object value) {
        String e = email.toLowerCase();
        // For a user with a row, the stored settings JSON is read, this one key is set and the
        // JSON is written back, so the other keys stay. A directory user's userldapsettings row is
        // replaced by a delete and an insert, and on first use it is created with this key alone.
        if (getLongFromDB("select count(*) from users where email=?", new Object[]{e}, 0) > 0) {
            JSONObject s = new JSONObject(getStringFromDB("select settings from users where email=?", new Object[]{e}, "{}")).put(key, value);
            executePrepared("update users set settings=? where email=?", new Object[]{s.toString(), e});
        } else {
            JSONObject s = new JSONObject(getStringFromDB("select settings from userldapsettings where email=?", new Object[]{e}, "{}")).put(key, value);
            executePrepared("delete from userldapsettings where email=?", new Object[]{e});
            executePrepared("insert into userldapsettings (email,settings) values (?,?)", new Object[]{e, s.toString()});
        }
        CUser u = ros.userHash.get(e);
        if (u != null) {
            // Mirrors the change in the cached user so that it is seen without reloading.
            u.settings.put(key, value);
        }
    }
    public void removeMultiServerBackend(int id) {
        executePrepared("delete from multiserverbackends where id=?", new Object[]{id});
    }
    public void updateUserReport(String email, String report) {
        updateUserSetting(email, "defaultreport", report);
    }
    /**
     * An LDAP group's permission groups and data access group.
     */
    public void updateGroupSettings(String group, Hashtable params) {
        // Each field changes only if its parameter is present, so a request can set one without
        // the other; multiple permissions values are joined with commas.
        if (params.containsKey("permissions")) {
            executePrepared("update ldapgroups set permissions=? where name=?", new Object[]{String.join(",", CROSUtils.getParams(params, "permissions")), group});
        }
        if (params.containsKey("dagid")) {
            // 0 is the default passed to CROSUtils.getParamValueInt.
            executePrepared("update ldapgroups set dagid=? where name=?", new Object[]{CROSUtils.getParamValueInt(params, "dagid", 0), group});
        }
    }
    public void addReportlink(String url, String display, boolean popout) {
        // Removing first keeps a single link per url.
        removeReportlink(url);
        executePrepared("insert into reportlinks (url,display,popout) values (?,?,?)", new Object[]{url, display, popout});
    }
    public void removeReportlink(String url) {
        executePrepared("delete from reportlinks where url=?", new Object[]{url});
    }
    public void addServerSubnet(int customerid, String address, String mask) {
        executePrepared("insert into serversubnets (customerid,subnetaddress,subnetmask) values (?,?,?)", new Object[]{customerid, address, mask});
    }
    public void addLDAPGroup(String group, Object permissions, String creator) {
        // A String[] is joined with commas, as updateGroupSettings stores it; anything else goes
        // through String.valueOf, so null is stored as the text null.
        String p = permissions instanceof String[] ? String.join(",", (String[]) permissions) : String.valueOf(permissions);
        executePrepared("insert into ldapgroups (name,permissions,creator) values (?,?,?)", new Object[]{group, p, creator});
    }
    public void addLDAPNestedGroup(String group, String creator) {
        executePrepared("insert into ldapnestedgroups (name,creator) values (?,?)", new Object[]{group, creator});
    }
    public void removeLDAPGroup(String group, String email) {
        executePrepared("delete from ldapgroups where name=?", new Object[]{group});
    }
    public void removeLDAPNestedGroup(String group, String email) {
        executePrepared("delete from ldapnestedgroups where name=?", new Object[]{group});
        if (ros.ldapServer != null) {
            // Has the LDAP server reread its nested groups so that the deletion takes effect
            // there.
            ros.ldapServer.getNestedLDAPGroups();
        }
    }
    public void removeServerSubnet(int customerid, long id) {
        // Ports are deleted before their subnet. The id is bound as a long for serversubnetports
        // and cast to int for serversubnets.
        executePrepared("delete from serversubnetports where customerid=? and serversubnetid=?", new Object[]{customerid, id});
        executePrepared("delete from serversubnets where customerid=? and id=?", new Object[]{customerid, (int) id});
    }
    public void addServerSubnetPort(int customerid, long id, String port, String description) {
        executePrepared("insert into serversubnetports (customerid,serversubnetid,port,description) values (?,?,?,?)", new Object[]{customerid, id, port, description});
    }
    public void removeServerSubnetPort(int customerid, long id, String port, String description) {
        executePrepared("delete from serversubnetports where customerid=? and serversubnetid=? and port=?", new Object[]{customerid, id, port});
    }
    public void addMultiServerBackend(int id, String host, String port, String dbname, String username, String password, long created, String creator, boolean enabled) {
        // Removing first keeps a single backend row per id.
        removeMultiServerBackend(id);
        executePrepared("insert into multiserverbackends (id,host,port,dbname,username,password,created,creator,enabled) values (?,?,?,?,?,?,?,?,?)",
                new Object[]{id, host, port, dbname, username, password, created, creator, enabled});
    }
    /**
     * Creates the flow table of one device and window: netflow_<customer>_<device type>_<device id>_<start>_<end>
     * (start and end in ms; CSaveNamedTablesThread and CStressTestRunner split the name on "_", so no other "_").
     * CDevice.store writes its rows as tab-separated text in exactly this column order (REST reads, ZeroMQ and the
     * stress test rely on it; add columns only at the end):
     * firstseen, lastseen, duration (ms), srcadd, dstadd, srcport, dstport, proto, bytes, packets, inif, outif, tos,
     * flags, srcas, dstas, nexthop, username, domain, appid, fwevent, fwextcode, url, sessionid, macsrc, macdst,
     * egress, samplerate, flowid, bytesreverse, packetsreverse, posture, spare. The device address is in table
     * devices (id, ip).
     */
    public void createTimedForensics(long start, long end, int customerid, int deviceid, BigInteger deviceip, int type) {
        // IF NOT EXISTS makes repeat calls for the same device and window harmless: customer 1,
        // type 9, device 42 and the window from 0 to 3600000 give netflow_1_9_42_0_3600000.
        executePrepared("CREATE TABLE IF NOT EXISTS netflow_" + customerid + "_" + type + "_" + deviceid + "_" + start + "_" + end
                + " (firstseen bigint, lastseen bigint, duration bigint, srcadd inet, dstadd inet, srcport int, dstport int, proto int,"
                + " bytes bigint, packets bigint, inif int, outif int, tos int, flags int, srcas bigint, dstas bigint, nexthop inet,"
                + " username text, domain text, appid int, fwevent int, fwextcode int, url text, sessionid text, macsrc bigint, macdst bigint,"
                + " egress boolean, samplerate int, flowid int, bytesreverse bigint, packetsreverse bigint, posture int, spare int)", null);
    }
}
