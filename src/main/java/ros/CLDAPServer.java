/*
 * Authenticates users against an LDAP directory through JNDI and turns their directory groups into
 * permission sets. Every directory access starts with a bind as the service account from conf.
 * login finds the user's DN, either built from userDNField and userDN or found with
 * userSearchFilter, and proves the password with a second bind as that DN. It then gathers groups
 * from the user's member attribute and from a group search. getNestedLDAPGroups, run by load,
 * precomputes nestedParents so that login can add the ldapnestedgroups entries holding any of
 * those groups at any depth; getUser maps all the names to permissions through ldapgroups and the
 * users row.
 */
package ros;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.*;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configured LDAP directory (JNDI): users log in by binding as themselves; their directory groups, matched
 * against table ldapgroups (and widened through the nested groups of ldapnestedgroups), give their permissions.
 */
public class CLDAPServer {
    private static final Logger log = Logger.getLogger("CLDAPServer");
    static final String[] KEYS = {"server", "user", "domain", "password", "userGroupMemberField", "userSearchFilter", "groupField",
            "groupSearch", "groupSearchFilter", "userDN", "userDNField", "groupDN", "tls"};
    ROS ros;
    JSONObject conf;
    /**
     * Outcome of the latest testSettings: "OK" or the failure message.
     */
    public String lastTestResult = "";
    /** directory group name -> the nested groups (of ldapnestedgroups) that hold it, directly or deeper */
    Map<String, Set<String>> nestedParents = new ConcurrentHashMap<>();

    public CLDAPServer(ROS ros, JSONObject conf) {
        this.ros = ros;
        this.conf = conf;
    }

    /** The server saved by ros.addLDAP, or null when none is. */
    public static CLDAPServer load(ROS ros) {
        // Settings come from customer 0 as JSON text. A missing setting parses as an empty object,
        // whose empty server makes this return null.
        JSONObject conf = new JSONObject(ros.getCustomer(0).getSettingSingle("ldapSettings", "{}"));
        if (conf.optString("server").isEmpty()) {
            return null;
        }
        CLDAPServer s = new CLDAPServer(ros, conf);
        // Nested groups are resolved once here; a later change to ldapnestedgroups needs another
        // call.
        s.getNestedLDAPGroups();
        return s;
    }

    /**
     * An empty string counts as unset, so groupField "" falls back to cn.
     */
    String get(String key, String def) {
        String v = conf.optString(key, "");
        return v.isEmpty() ? def : v;
    }

    DirContext bind(String principal, String password) throws NamingException {
        if (password == null || password.isEmpty()) {
            // an empty password would be an anonymous bind, which proves nothing
            throw new NamingException("empty password");
        }
        String server = get("server", "");
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, server.contains("://") ? server : (get("tls", "false").equals("true") ? "ldaps://" : "ldap://") + server);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, password);
        // Connects wait up to 5 s and reads up to 10 s, so an unreachable directory fails a login
        // instead of stalling it.
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        env.put("com.sun.jndi.ldap.read.timeout", "10000");
        return new InitialDirContext(env);
    }

    DirContext bindService() throws NamingException {
        return bind(get("user", ""), get("password", ""));
    }

    public void testSettings() {
        try {
            DirContext ctx = bindService();
            // Reading the userDN entry checks the base DN as well as the service credentials.
            ctx.getAttributes(get("userDN", ""));
            ctx.close();
            lastTestResult = "OK";
        } catch (Exception e) {
            lastTestResult = "LDAP test failed: " + e;
        }
        log.warn("LDAP test " + get("server", "") + ": " + lastTestResult);
    }

    /**
     * Index size-1 of an LdapName is the leftmost RDN, so cn=Admins,ou=Groups,dc=x gives Admins.
     * Text that doesn't parse as a DN is returned unchanged.
     */
    static String rdnValue(String dn) {
        try {
            LdapName n = new LdapName(dn);
            return n.getRdn(n.size() - 1).getValue().toString();
        } catch (Exception e) {
            return dn;
        }
    }

    public void getNestedLDAPGroups() {
        // The map is built separately and swapped in at the end, so login never reads a half-built
        // table. On a failure, whatever was found so far is still installed.
        Map<String, Set<String>> parents = new ConcurrentHashMap<>();
        try {
            DirContext ctx = bindService();
            try {
                for (Object[] o : ros.databaseManager.getVectorFromDB("select name from ldapnestedgroups")) {
                    String nested = (String) o[0];
                    SearchControls sc = new SearchControls();
                    sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    // The nested group name is passed as filter argument {0}, so JNDI escapes it.
                    NamingEnumeration<SearchResult> r = ctx.search(get("groupDN", ""), "(" + get("groupField", "cn") + "={0})", new Object[]{nested}, sc);
                    Deque<String> todo = new ArrayDeque<>();
                    while (r.hasMore()) {
                        todo.add(r.next().getNameInNamespace());
                    }
                    Set<String> seen = new HashSet<>();
                    // Breadth-first walk down from the group. seen holds lowercased DNs, so a
                    // group reachable twice, or a membership cycle, is expanded only once.
                    while (!todo.isEmpty()) {
                        String dn = todo.poll();
                        if (!seen.add(dn.toLowerCase())) {
                            continue;
                        }
                        Attribute members = ctx.getAttributes(dn, new String[]{get("groupSearch", "member")}).get(get("groupSearch", "member"));
                        for (int i = 0; members != null && i < members.size(); i++) {
                            String m = members.get(i).toString();
                            Attributes ma;
                            try {
                                // A member entry that can't be read is skipped instead of ending
                                // the walk.
                                ma = ctx.getAttributes(m, new String[]{get("groupSearch", "member")});
                            } catch (NamingException e) {
                                continue;
                            }
                            // Only members that have the member attribute themselves count as
                            // groups. Each is recorded as held by nested and queued so that its
                            // own subgroups are found. For nested G holding A, which holds B, both
                            // A and B map to G.
                            if (ma.get(get("groupSearch", "member")) != null) {
                                parents.computeIfAbsent(rdnValue(m), k -> ConcurrentHashMap.newKeySet()).add(nested);
                                todo.add(m);
                            }
                        }
                    }
                }
            } finally {
                ctx.close();
            }
        } catch (Exception e) {
            log.warn("getNestedLDAPGroups " + e);
        }
        nestedParents = parents;
        log.info("LDAP nested groups " + parents);
    }

    /**
     * A directory user ("domain\\userid" or "userid") whose password the directory accepts, with the permission
     * groups of its ldapgroups and of its own users row (Add LDAP User); null without any of them.
     */
    public CUser getUser(String name, String password) {
        // The text after the first backslash is the id, so dom\jdoe gives jdoe. A name without a
        // backslash is kept whole, because indexOf returns -1.
        String userid = name.substring(name.indexOf('\\') + 1);
        // Lowercased domain-qualified name, e.g. jdoe with domain DOM gives dom\jdoe. It keys
        // users and userldapsettings.
        String email = (name.contains("\\") ? name : get("domain", "") + "\\" + name).toLowerCase();
        Set<String> groups = login(userid, password);
        if (groups == null) {
            return null;
        }
        Set<String> permissions = new LinkedHashSet<>();
        // Group names match case-insensitively. Each matching row's comma-separated permissions
        // are added, and the set drops duplicates.
        for (Object[] o : ros.databaseManager.getVectorFromDB("select name,permissions from ldapgroups")) {
            for (String g : groups) {
                if (g.equalsIgnoreCase((String) o[0]) && o[1] != null) {
                    permissions.addAll(Arrays.asList(((String) o[1]).split(",")));
                }
            }
        }
        Vector<Object[]> row = ros.databaseManager.getVectorFromDB("select name,settings from users where email=? and type>1", email);
        // Without an ldapgroups match or a users row of type above 1, the user is refused even
        // though the directory accepted the password.
        if (row.isEmpty() && permissions.isEmpty()) {
            log.info("LDAP user " + email + " is in no LDAP group of this server");
            return null;
        }
        if (!row.isEmpty() && row.get(0)[1] != null) {
            // Permissions from the users row are added to those from the groups, not put in their
            // place.
            new JSONObject((String) row.get(0)[1]).optJSONArray("permissions", new JSONArray()).forEach(p -> permissions.add(p.toString()));
        }
        // The users row's name is preferred; without a row, the bare userid is used.
        CUser u = new CUser(ros, email, row.isEmpty() ? userid : (String) row.get(0)[0], 2,
                ros.databaseManager.getStringFromDB("select settings from userldapsettings where email=?", new Object[]{email}, "{}"), 0);
        u.settings.put("permissions", permissions);
        return u;
    }

    /**
     * Binds as the user; returns the user's directory groups (with the nested groups holding them), or null when
     * the directory refuses the password.
     */
    public Set<String> login(String userid, String password) {
        try {
            String userDN;
            DirContext ctx = bindService();
            try {
                // Without a search filter the DN is built directly, e.g. uid=jdoe,ou=People,dc=x.
                // Rdn.escapeValue stops a comma or plus in the id from changing the DN's
                // structure.
                if (get("userSearchFilter", "").isEmpty()) {
                    userDN = get("userDNField", "uid") + "=" + Rdn.escapeValue(userid) + "," + get("userDN", "");
                } else {
                    SearchControls sc = new SearchControls();
                    sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    // userid is filter argument {0}, so the filter text refers to it that way.
                    NamingEnumeration<SearchResult> r = ctx.search(get("userDN", ""), get("userSearchFilter", ""), new Object[]{userid}, sc);
                    // No matching entry is refused like a wrong password. When several entries
                    // match, only the first is used.
                    if (!r.hasMore()) {
                        return null;
                    }
                    userDN = r.next().getNameInNamespace();
                }
                // This bind as the user is the password check, and a refusal throws into the catch
                // below. The group reads that follow still use the service context.
                bind(userDN, password).close();
                Set<String> groups = new HashSet<>();
                if (!get("userGroupMemberField", "").isEmpty()) {
                    // Values are group DNs, and rdnValue cuts each down to its leading name.
                    Attribute a = ctx.getAttributes(userDN, new String[]{get("userGroupMemberField", "")}).get(get("userGroupMemberField", ""));
                    for (int i = 0; a != null && i < a.size(); i++) {
                        groups.add(rdnValue(a.get(i).toString()));
                    }
                }
                if (!get("groupSearchFilter", "").isEmpty()) {
                    SearchControls sc = new SearchControls();
                    sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    sc.setReturningAttributes(new String[]{get("groupField", "cn")});
                    // The group filter may refer to the user's DN as {0} and to the id as {1}.
                    NamingEnumeration<SearchResult> r = ctx.search(get("groupDN", ""), get("groupSearchFilter", ""), new Object[]{userDN, userid}, sc);
                    while (r.hasMore()) {
                        Attribute a = r.next().getAttributes().get(get("groupField", "cn"));
                        if (a != null) {
                            groups.add(a.get().toString());
                        }
                    }
                }
                // Loops over a copy because groups grows inside the loop. One pass is enough,
                // since nestedParents already holds every depth.
                for (String g : new ArrayList<>(groups)) {
                    groups.addAll(nestedParents.getOrDefault(g, Collections.emptySet()));
                }
                return groups;
            } finally {
                ctx.close();
            }
        } catch (Exception e) {
            // Any directory error, not only a refused password, ends as a failed login.
            log.info("LDAP login refused for " + userid + ": " + e);
            return null;
        }
    }
}
