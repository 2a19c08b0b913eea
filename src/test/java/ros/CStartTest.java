/*
 * Checks that the REST servlet answers only callers who log in through query parameters, and that
 * users added or removed by web form actions gain or lose that access. Every call goes over HTTP
 * to the one shared server and reads the errors or returnCode field of the JSON reply.
 */
package ros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The program as started by main: REST login rules and user management through the web settings.
 */
public class CStartTest {

    @Test
    public void restNeedsLogin() throws Exception {
        CTestServer.get();
        // There are no credentials in the query, and a JSON body alone does not log anyone in, so
        // the reply carries errors=notLoggedIn.
        assertEquals("notLoggedIn", new JSONObject(CTestServer.rest("", "{\"type\":\"stats\"}")).getString("errors"));
        assertEquals("notLoggedIn", new JSONObject(CTestServer.rest("userName=admin@test&userPass=wrong", "")).getString("errors"));
        // Good credentials with an empty body log in but ask for nothing, which gives returnCode
        // No Request.
        assertEquals("No Request", new JSONObject(CTestServer.rest("userName=admin@test&userPass=secret", "")).getString("returnCode"));
        // %7Bbad arrives as {bad, a jsonRequest that is not valid JSON, so returnCode is Error.
        assertEquals("Error", new JSONObject(CTestServer.rest("userName=admin@test&userPass=secret&jsonRequest=%7Bbad", "")).getString("returnCode"));
    }

    @Test
    public void addedUserLogsInUntilRemoved() throws Exception {
        String admin = CTestServer.login("admin@test", "secret");
        CTestServer.action(admin, "action", "Add User", "email", "New@Test", "display", "New", "password", "pw1");
        // The user was added as New@Test and logs in here as new@test.
        String login = "userName=new@test&userPass=pw1";
        assertEquals("No Request", new JSONObject(CTestServer.rest(login, "")).getString("returnCode"));

        String user = CTestServer.login("new@test", "pw1");
        // The new user was given no permission group, yet the reply still holds messages, and the
        // next check shows the admin can still log in.
        assertTrue(CTestServer.action(user, "action", "Remove User", "email", "admin@test").contains("messages"));
        assertEquals("No Request", new JSONObject(CTestServer.rest("userName=admin@test&userPass=secret", "")).getString("returnCode"));

        CTestServer.action(admin, "action", "Remove User", "email", "new@test");
        // After the admin removes the user, the same login is refused.
        assertEquals("notLoggedIn", new JSONObject(CTestServer.rest(login, "")).getString("errors"));
    }
}
