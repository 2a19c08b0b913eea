/*
 * Works on user accounts through web actions on the shared server and checks the effects in two
 * ways: by reading the database with db and by trying REST logins with restIn. The tests cover
 * role checks on user and group changes, password and settings updates, portal logins matched by
 * caller address and user name, one-time codes, LDAP logins through plain and nested groups
 * against an in-memory directory, data access groups, and NCIIMS user groups. Each test first
 * clears, through clean, the rows its names could collide with.
 */
package ros;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Job 14: users, permission groups, portal/OTP logins, LDAP, data access and NCIIMS groups through the web settings.
 */
public class CUsersTest {

    /**
     * True only when the servlet accepts the query as a login and answers No Request to the empty
     * body; optString gives an empty string when returnCode is missing, as in a notLoggedIn reply.
     */
    static boolean restIn(String query) throws Exception {
        return new JSONObject(CTestServer.rest(query, "")).optString("returnCode").equals("No Request");
    }

    /**
     * Returns the first column of the first row as text; the assertNull checks below expect null
     * when no row is found.
     */
    static String db(String sql, Object... params) throws Exception {
        return CTestServer.get().databaseManager.getStringFromDB(sql, params, null);
    }

    /** What an earlier run against this database left behind. */
    static void clean(String... sqls) throws Exception {
        for (String sql : sqls) {
            CTestServer.get().databaseManager.executePrepared(sql, null);
        }
    }

    @Test
    public void passwordsNamesAndPermissionGroups() throws Exception {
        clean("delete from users where email in ('u1@test','u3@test')", "delete from permissiongroups where groupname='Ops'");
        String admin = CTestServer.login("admin@test", "secret");
        CTestServer.action(admin, "action", "Add User", "email", "u1@test", "display", "U1", "password", "a1");
        String u1 = CTestServer.login("u1@test", "a1");

        // without the role nothing changes
        CTestServer.action(u1, "action", "Update Permissions", "email", "u1@test", "permissions", "Administrators");
        // Without the right role, u1 also cannot make a group.
        CTestServer.action(u1, "action", "Add User Group", "userGroup", "Ops", "availableRoles", "Settings, Users");
        assertFalse(db("select settings from users where email=?", "u1@test").contains("Administrators"));
        assertNull(db("select groupname from permissiongroups where groupname='Ops'"));

        CTestServer.action(admin, "action", "Add User Group", "userGroup", "Ops", "availableRoles", "Settings, Users");
        // an added user holds its group's roles at its first login
        CTestServer.action(admin, "action", "Add User", "email", "u3@test", "display", "U3", "password", "a3", "permissions", "Ops");
        // u3 holds the Ops roles from its first login, so it may rename itself.
        CTestServer.action(CTestServer.login("u3@test", "a3"), "action", "Save Username", "email", "u3@test", "display", "Tres");
        assertEquals("Tres", db("select name from users where email=?", "u3@test"));
        // u1's session picks up the new group at once, and its rename below works without a new
        // login.
        CTestServer.action(admin, "action", "Update Permissions", "email", "u1@test", "permissions", "Ops");
        CTestServer.action(u1, "action", "Save Username", "email", "u1@test", "display", "Uno");
        assertEquals("Uno", db("select name from users where email=?", "u1@test"));
        // Taking the roles away from Ops also takes effect at once: the rename to Dos is not
        // saved.
        CTestServer.action(admin, "action", "Remove User Permission", "userGroup", "Ops", "availableRoles", "Settings, Users");
        CTestServer.action(u1, "action", "Save Username", "email", "u1@test", "display", "Dos");
        assertEquals("Uno", db("select name from users where email=?", "u1@test"));
        CTestServer.action(admin, "action", "Add User Permission", "userGroup", "Ops", "availableRoles", "Settings, Global");
        CTestServer.action(admin, "action", "Remove User Group", "userGroup", "Ops");
        assertNull(db("select groupname from permissiongroups where groupname='Ops'"));

        // A wrong old password gives a reply holding level 2 and leaves the password as it was, as
        // the failed b1 login shows.
        assertTrue(CTestServer.action(u1, "action", "Update Password", "oldpassword", "wrong", "newpassword", "b1").contains("\"level\":2"));
        assertFalse(restIn("userName=u1@test&userPass=b1"));
        CTestServer.action(u1, "action", "Update Password", "oldpassword", "a1", "newpassword", "b1");
        assertTrue(restIn("userName=u1@test&userPass=b1"));
        // The admin sets a password by email without the old one, and b1 stops working.
        CTestServer.action(admin, "action", "Update Password", "email", "u1@test", "newpassword", "c1");
        assertTrue(restIn("userName=u1@test&userPass=c1"));
        assertFalse(restIn("userName=u1@test&userPass=b1"));

        CTestServer.action(u1, "action", "Update User Theme", "theme", "dark-theme");
        CTestServer.action(admin, "action", "Update User Report", "email", "u1@test", "defaultreport", "r7");
        // The theme and default report both land in the user's settings JSON.
        JSONObject settings = new JSONObject(db("select settings from users where email=?", "u1@test"));
        assertEquals("dark-theme", settings.getString("theme"));
        assertEquals("r7", settings.getString("defaultreport"));
    }

    @Test
    public void portalAndOneTimePasswordLogins() throws Exception {
        clean("delete from users where email='u2@test'", "delete from portalusers");
        String admin = CTestServer.login("admin@test", "secret");
        CTestServer.action(admin, "action", "Add User", "email", "u2@test", "display", "U2", "password", "a2");
        CTestServer.action(admin, "action", "Add Portal User", "ipregex", "127\\.0\\.0\\.1", "userregex", "u2@.*");
        CTestServer.action(admin, "action", "Add Portal User", "ipregex", "10\\..*", "userregex", "admin@.*");
        assertTrue(restIn("portalUser=u2@test"));
        assertFalse(restIn("portalUser=admin@test"));
        assertFalse(restIn("portalUser=nobody@test"));
        String id = db("select id from portalusers where userregex='u2@.*'");
        // The entry's id is read back from the database, and removing it ends u2's portal login.
        CTestServer.action(admin, "action", "Remove Portal User", "id", id);
        assertFalse(restIn("portalUser=u2@test"));

        String secret = "JBFHX9CSUMMI2IFV";
        // Replaces the whole settings JSON with just the one-time secret.
        CTestServer.get().databaseManager.executePrepared("update users set settings=? where email='u2@test'", new Object[]{new JSONObject().put("otpsecret", secret).toString()});
        // Works out the current six-digit code: an HMAC-SHA1 of the 30-second step number written
        // as 8 big-endian bytes, keyed with the Base32-decoded secret.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new org.apache.commons.codec.binary.Base32().decode(secret), "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // The low 4 bits of the last of the 20 hash bytes give an offset from 0 to 15; for
        // example, offset 15 reads bytes 15 to 18, the top bit is cleared and the result is taken
        // mod 1000000.
        int o = h[19] & 0xf;
        int code = (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1000000;
        // code + 1 mod 1000000 is always a different six-digit code; 999999 wraps to 000000.
        assertFalse(restIn("otpUser=u2@test&otp=" + String.format("%06d", (code + 1) % 1000000)));
        assertTrue(restIn("otpUser=u2@test&otp=" + String.format("%06d", code)));
        assertFalse(restIn("otpUser=u2@test&otp=" + String.format("%06d", code)), "a code is good once");
    }

    @Test
    public void ldapUsersLogInThroughTheirNestedGroups() throws Exception {
        // The directory's base is dc=example,dc=com, with an extra bind account cn=admin and a
        // loopback listener on port 0, so a free port is picked.
        InMemoryDirectoryServerConfig conf = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        conf.addAdditionalBindCredentials("cn=admin", "adminpw");
        conf.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(conf);
        ds.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ds.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ds.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        ds.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A", "userPassword: alicepw");
        // alice is a member of netops, and netops is a member of allstaff, so alice belongs to
        // allstaff only through nesting.
        ds.add("dn: cn=netops,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: netops", "member: uid=alice,ou=people,dc=example,dc=com");
        ds.add("dn: cn=allstaff,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: allstaff", "member: cn=netops,ou=groups,dc=example,dc=com");
        ds.startListening();
        try {
            ROS ros = CTestServer.get();
            clean("delete from users where email='example\\alice'", "delete from userldapsettings", "delete from ldapgroups", "delete from ldapnestedgroups");
            String admin = CTestServer.login("admin@test", "secret");
            CTestServer.action(admin, "action", "Save Ldap Settings", "ldapServer", "127.0.0.1:" + ds.getListenPort(), "ldapUser", "cn=admin",
                    "ldapPassword", "adminpw", "ldapDomain", "EXAMPLE", "LDAPUserSearchFilter", "(uid={0})", "LDAPUserDN", "ou=people,dc=example,dc=com",
                    "LDAPGroupDN", "ou=groups,dc=example,dc=com", "LDAPGroupField", "cn", "LDAPGroupSearchFilter", "(member={0})");
            // Saving the settings runs a connection test against the directory, and its result
            // must be OK.
            assertEquals("OK", ros.ldapServer.lastTestResult);
            assertFalse(restIn("userName=alice&userPass=alicepw"), "in no group of this server");
            CTestServer.action(admin, "action", "Add LDAP Group", "ldapgroup", "allstaff", "permissions", "Administrators");
            assertFalse(restIn("userName=alice&userPass=alicepw"), "allstaff holds alice only when nested");
            // Marking allstaff as nested lets membership through netops count, so alice can log
            // in.
            CTestServer.action(admin, "action", "Add LDAP Nested Group", "ldapgroup", "allstaff");
            // The web login names the domain as example\alice; in the REST queries below, the
            // backslash is written as %5C.
            String alice = CTestServer.login("example\\alice", "alicepw");
            // Through allstaff's Administrators group, alice holds the Settings, Global role.
            assertTrue(ros.userHash.get("example\\alice").hasRole("Settings, Global"));
            assertFalse(restIn("userName=example%5Calice&userPass=wrong"));
            // An empty password is refused even though the name is real.
            assertFalse(restIn("userName=alice&userPass="));

            CTestServer.action(alice, "action", "Update User Theme", "theme", "dark-theme");
            // An LDAP user's settings are kept in userldapsettings, not in users.
            assertEquals("dark-theme", new JSONObject(db("select settings from userldapsettings where email=?", "example\\alice")).getString("theme"));
            // Once allstaff is no longer nested, alice is in no group that counts and is refused.
            CTestServer.action(admin, "action", "Remove Nested LDAP Group", "ldapgroup", "allstaff");
            assertFalse(restIn("userName=alice&userPass=alicepw"));
            CTestServer.action(admin, "action", "Add LDAP User", "userid", "alice", "userdomain", "example");
            assertTrue(restIn("userName=alice&userPass=alicepw"), "an added LDAP user needs no group");
            assertFalse(restIn("userName=example%5Calice&userPass=LDAP"), "an LDAP user's password is the directory's");
            CTestServer.action(admin, "action", "Remove LDAP Group", "ldapgroup", "allstaff");
            assertNull(db("select name from ldapgroups where name='allstaff'"));
        } finally {
            // Clearing the LDAP server and shutting the directory down, closing its open
            // connections, keeps later tests from trying to bind to it.
            CTestServer.action(CTestServer.login("admin@test", "secret"), "action", "Save Ldap Settings", "ldapServer", "");
            ds.shutDown(true);
        }
    }

    @Test
    public void dataAccessAndNciimsGroups() throws Exception {
        clean("delete from dataaccessgroups", "delete from nciimsusergroups");
        String admin = CTestServer.login("admin@test", "secret");
        CTestServer.action(admin, "action", "Add Access Group", "dagname", "east", "dagdescription", "East");
        String dag = db("select id from dataaccessgroups where name='east'");
        // Two tgselected values give two member rows for the group.
        CTestServer.action(admin, "action", "Save Access Group Members", "dagid", dag, "dagname", "east", "dagdesc", "East sites", "tgselected", "5", "tgselected", "6");
        assertEquals("2", db("select count(*) from dataaccessgroupmembers where dagid=?", Integer.parseInt(dag)));
        CTestServer.action(admin, "action", "Update Data Access Group", "dagid", dag, "email", "admin@test");
        assertEquals(dag, db("select dagid from users where email='admin@test'"));
        CTestServer.action(admin, "action", "Remove Access Group", "dagid", dag);
        // Removing the group sets the user's dagid back to 0 and deletes the group's members.
        assertEquals("0", db("select dagid from users where email='admin@test'"));
        assertEquals("0", db("select count(*) from dataaccessgroupmembers where dagid=?", Integer.parseInt(dag)));

        CTestServer.action(admin, "action", "NCIIMS Add User Group", "userID", "7", "userGroupID", "9");
        // The NCIIMS pair is stored as a row with the user id and group id, and removing it leaves
        // no row.
        assertEquals("9", db("select usergroupid from nciimsusergroups where userid='7'"));
        CTestServer.action(admin, "action", "NCIIMS Remove User Group", "userID", "7", "userGroupID", "9");
        assertNull(db("select usergroupid from nciimsusergroups where userid='7'"));
    }
}
