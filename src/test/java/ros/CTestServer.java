package ros;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Starts the program once per test JVM, the way main does, against a new test database, and talks to it over HTTP.
 */
public class CTestServer {
    public static String base;
    private static ROS ros;

    public static synchronized ROS get() throws Exception {
        if (ros == null) {
            String db = System.getProperty("ros.test.db", "ros_test");
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "")) {
                c.createStatement().execute("drop database if exists " + db + " with (force)");
                c.createStatement().execute("create database " + db);
            }
            String dir = Files.createTempDirectory("ros").toString();
            ros = new ROS(new String[]{"resourceLocation=" + dir, "dbname=" + db, "dbuser=postgres", "webport=0",
                    "adminEmail=admin@test", "adminPassword=secret"});
            ros.start();
            base = "http://127.0.0.1:" + ros.webManager.getPort();
        }
        return ros;
    }

    static String post(String path, String cookie, String contentType, String body, String[] cookieOut) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (cookieOut != null && c.getHeaderField("Set-Cookie") != null) {
            cookieOut[0] = c.getHeaderField("Set-Cookie").split(";")[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String form(String... kv) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Logs in through the web servlet and returns the session cookie.
     */
    public static String login(String email, String password) throws Exception {
        get();
        String[] cookie = new String[1];
        post("/web/", null, "application/x-www-form-urlencoded", form("userName", email, "userPass", password), cookie);
        return cookie[0];
    }

    /**
     * Logs in as a user added anew (password "pw") whose only permission group holds just the role, or none for null.
     */
    public static String userWithRole(String email, String role) throws Exception {
        get().databaseManager.executePrepared("delete from users where email=?", new Object[]{email});
        String admin = login("admin@test", "secret");
        action(admin, "action", "Add User Group", "userGroup", "only " + role, "availableRoles", "" + role);
        action(admin, "action", "Add User", "email", email, "display", email, "password", "pw", "permissions", "only " + role);
        return login(email, "pw");
    }

    /**
     * Posts a form (name, value, ...) to the web servlet in that session.
     */
    public static String action(String cookie, String... kv) throws Exception {
        return post("/web/", cookie, "application/x-www-form-urlencoded", form(kv), null);
    }

    /**
     * Posts a JSON body to the REST servlet; query holds URL parameters such as the login, or "".
     */
    public static String rest(String query, String json) throws Exception {
        get();
        return post("/rest/" + (query.isEmpty() ? "" : "?" + query), null, "application/json", json, null);
    }
}
