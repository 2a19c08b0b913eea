package ros;

import java.io.*;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.servers.*;
import java.sql.*;
import org.apache.commons.dbcp.BasicDataSource;

public class CDatabaseManager {
    private static final Logger log = Logger.getLogger("CDatabaseManager");
    public static String defaultLicense = "";
    public static ConcurrentHashMap<String,CSavedTable>[] namedTablesToSave = new ConcurrentHashMap[4];
    public static int allowedSavedTableSize = 100000;
    BasicDataSource dataSource;
    ROS ros;

    static {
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
        dataSource.setUrl("jdbc:postgresql://" + ros.runningargs.get("dbhost") + ":" + ros.runningargs.get("dbport") + "/" + ros.runningargs.get("dbname"));
        dataSource.setUsername(ros.runningargs.get("dbuser"));
        dataSource.setPassword(ros.runningargs.get("dbpass"));
        dataSource.setMaxActive(64);
        dataSource.setAccessToUnderlyingConnectionAllowed(true);
        String schema;
        try (InputStream in = CDatabaseManager.class.getResourceAsStream("/schema.sql")) {
            schema = new String(in.readAllBytes(), "UTF-8");
        }
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            for (String sql : schema.split(";\\s*\\n")) {
                if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        }
    }

    public Connection getDBConnection(String name) {
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            log.error("getDBConnection " + name + " " + e, e);
            return null;
        }
    }

    private void setParams(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
    }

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
        for (Object[] row : rows) {
            executePrepared(sql, row);
        }
    }

    public void executePrepared(String sql, Object[][] rows, boolean quiet) {
        executePrepared(sql, rows);
    }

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

    public Vector<Object[]> getVectorFromDBKW2(String sql, Object... params) {
        return getVectorFromDB(sql, params);
    }

    public long getLongFromDB(String sql, Object[] params, long def) {
        Vector<Object[]> v = getVectorFromDB(sql, params);
        return v.isEmpty() || v.get(0)[0] == null ? def : ((Number) v.get(0)[0]).longValue();
    }

    public String getStringFromDB(String sql, Object[] params, String def) {
        Vector<Object[]> v = getVectorFromDB(sql, params);
        return v.isEmpty() || v.get(0)[0] == null ? def : v.get(0)[0].toString();
    }

    public int getNewUniqueID() {
        return (int) getLongFromDB("select nextval('uniqueid')", null, -1);
    }

    /**
     * The buffered COPY target of that name (the name may carry a column list); a saver thread writes it out.
     */
    public CSavedTable getSavedTable(String name, Object unused, boolean unlimited, long window) {
        ConcurrentHashMap<String, CSavedTable> slot = namedTablesToSave[Math.floorMod(name.hashCode(), namedTablesToSave.length)];
        return slot.computeIfAbsent(name, k -> new CSavedTable(k, unlimited));
    }

    public void addUserEvent(CUser user, String source, String area, String action, String params) {
        executePrepared("insert into userevents (created,email,source,area,action,params) values (?,?,?,?,?,?)",
                new Object[]{System.currentTimeMillis(), user == null ? "" : user.getEmail(), source, area, action, params});
    }

    public void addUser(String email, String name, String password, CUser creator, int type) {
        String salt = CPasswordHasher.getSalt();
        executePrepared("insert into users (email,name,password,salt,type,permissions,settings,customerid,creator,created) values (?,?,?,?,?,?,?,?,?,?)",
                new Object[]{email.toLowerCase(), name, CPasswordHasher.createSaltedPassword(password, salt), salt, type, "", "{}",
                        creator == null ? 0 : creator.getCustomerID(), creator == null ? "" : creator.getEmail(), System.currentTimeMillis()});
    }

    /**
     * The user with that login; with a password only when it matches the stored salted hash (null password:
     * no check, for logins already proven elsewhere).
     */
    public CUser getUser(String email, String password) {
        Vector<Object[]> v = getVectorFromDB("select email,name,password,salt,type,permissions,settings,customerid from users where email=?", email == null ? "" : email.toLowerCase());
        if (v.isEmpty()) {
            return null;
        }
        Object[] o = v.get(0);
        if (password != null && !CPasswordHasher.createSaltedPassword(password, (String) o[3]).equals(o[2])) {
            return null;
        }
        return new CUser(ros, (String) o[0], (String) o[1], ((Number) o[4]).intValue(), (String) o[5], (String) o[6], ((Number) o[7]).intValue());
    }

    /**
     * A new install has no users: the running arguments adminEmail and adminPassword create its first
     * administrator.
     */
    public void createFirstAdministrator(String email, String password) {
        if (email != null && password != null && getLongFromDB("select count(*) from users", null, 0) == 0) {
            addUser(email, "Administrator", password, null, 1);
            executePrepared("update users set permissions=? where email=?", new Object[]{"Administrators", email.toLowerCase()});
            log.warn("Created the first administrator " + email);
        }
    }
    public long deviceDiskSpaceDurationMaxLastCheck;
    public void changeNetflowEventHandling(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void changeInterfaceEventHandling(Hashtable arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void checkFreeSpace() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void callHome() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public JSONObject getNamedTableStatsNetflow() {
        throw new UnsupportedOperationException("12. Stress test");
    }
    public void cleanNamedTables(long arg0) {
        throw new UnsupportedOperationException("12. Stress test");
    }
    public void updatePassword(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void saveMacVendor(String arg0, String arg1, int arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeMacVendor(String arg0, int arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void saveMultserverSettings(int arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void killQuery(long arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addPortalUser(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removePortalUser(int arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updatePermissions(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateUserName(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateUserTheme(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeMultiServerBackend(int arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateUserReport(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateGroupSettings(String arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addReportlink(String arg0, String arg1, boolean arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeReportlink(String arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addServerSubnet(int arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addLDAPGroup(String arg0, Object arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addLDAPNestedGroup(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeLDAPGroup(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeLDAPNestedGroup(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeServerSubnet(int arg0, long arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addServerSubnetPort(int arg0, long arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeServerSubnetPort(int arg0, long arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addMultiServerBackend(int arg0, String arg1, String arg2, String arg3, String arg4, String arg5, long arg6, String arg7, boolean arg8) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void createTimedForensics(long arg0, long arg1, int arg2, int arg3, BigInteger arg4, int arg5) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
}
