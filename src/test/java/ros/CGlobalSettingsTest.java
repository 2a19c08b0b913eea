/*
 * Drives the global settings pages through the shared test server and checks their effects. It
 * covers HTTPS served from a key store made with the JDK's keytool, with its security headers;
 * certificate upload and removal; ipviewer icon uploads kept inside their folder; test mail and
 * the low disk alert mail through a GreenMail SMTP server; storage retention purging old summary
 * rows; log levels; and the proxy test through a loopback HTTP server acting as proxy. Each test
 * that changes mail, disk, proxy or key store state puts it back or removes its files, so later
 * tests and later starts are not affected.
 */
package ros;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.*;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

/**
 * Job 21 (web headers, key store and HTTPS, certificates, icons, storage, disk, logs, proxy) and the alert mail.
 */
public class CGlobalSettingsTest {

    /**
     * Wraps content as a single multipart part named file under a fixed boundary and posts it to
     * the web endpoint with the query; it returns the response text. Content is inserted as it
     * stands, so it must not contain the boundary string.
     */
    static String multipart(String cookie, String query, String fileName, String content) throws Exception {
        String b = "----rosboundary";
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + b + "--\r\n";
        return CTestServer.post("/web/?" + query, cookie, "multipart/form-data; boundary=" + b, body, null);
    }

    @Test
    public void httpsServesTheKeyStoreAndItsCertificatesAreManaged() throws Exception {
        ROS ros = CTestServer.get();
        String admin = CTestServer.login("admin@test", "secret");
        File dir = Files.createTempDirectory("ks").toFile();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        String ks = new File(dir, "web.jks").getPath();
        // Uses keytool from the running JDK to create a JKS store with one self-signed RSA key
        // under the alias web; an exit code of 0 shows the store was written.
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-keystore", ks, "-storepass", "kspass1", "-keypass", "kspass1", "-alias", "web",
                "-keyalg", "RSA", "-dname", "CN=ros-https-test", "-storetype", "JKS").inheritIO().start().waitFor());
        // httpsport is set to 0 before the key store is saved, and the actual port is read later
        // from httpsConnector.getLocalPort.
        ros.runningargs.put("httpsport", "0");
        CTestServer.action(admin, "action", "Save Web Settings", "X-FRAME-OPTIONS", "DENY");
        CTestServer.action(admin, "action", "Save Keystore Settings", "keyStoreLocation", ks, "keyStorePassword", "kspass1");

        SSLContext ssl = SSLContext.getInstance("TLS");
        // The server certificate is self-signed, so this client accepts any certificate chain and
        // any host name, in order to reach the server and inspect what it serves.
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + ros.webManager.httpsConnector.getLocalPort() + "/rest/").openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        assertEquals(200, c.getResponseCode());
        // The served certificate's subject must be the one keytool generated, which shows HTTPS
        // uses the saved key store.
        assertEquals("CN=ros-https-test", ((X509Certificate) c.getServerCertificates()[0]).getSubjectX500Principal().getName());
        assertEquals("DENY", c.getHeaderField("X-FRAME-OPTIONS"));
        // 10368000 seconds is 120 days × 86400.
        assertEquals("max-age=10368000", c.getHeaderField("Strict-Transport-Security"));

        File pem = new File(dir, "web.pem");
        // Exports the certificate as PEM text (-rfc) so it can be uploaded as a certificate file.
        new ProcessBuilder(keytool, "-exportcert", "-rfc", "-keystore", ks, "-storepass", "kspass1", "-alias", "web", "-file", pem.getPath()).inheritIO().start().waitFor();
        multipart(admin, "fileType=certificate", "web.pem", Files.readString(pem.toPath()));
        // The uploaded certificate is stored under an alias starting with "cn=ros-https-test
        // key:", separate from the key entry web; orElseThrow fails the test if no such alias
        // exists.
        String alias = Collections.list(ros.getCustomer(0).getKeyStore().aliases()).stream().filter(a -> a.startsWith("cn=ros-https-test key:")).findFirst().orElseThrow();
        // Text that does not parse as a certificate is reported in the response with
        // CertificateException.
        assertTrue(multipart(admin, "fileType=certificate", "bad.pem", "not a certificate").contains("CertificateException"));
        CTestServer.action(admin, "action", "Remove Certificate Alias", "alias", alias);
        assertFalse(ros.getCustomer(0).getKeyStore().containsAlias(alias));
        // Removing the uploaded alias must leave the original key entry in place.
        assertTrue(ros.getCustomer(0).getKeyStore().containsAlias("web"));
        for (File f : dir.listFiles()) {
            f.delete(); // a later start of this database finds no key store, so opens no HTTPS port
        }
    }

    @Test
    public void ipViewerIconsStayInTheirFolder() throws Exception {
        ROS ros = CTestServer.get();
        String admin = CTestServer.login("admin@test", "secret");
        // Icons are written under resourceLocation/webapps/static/ipviewer/images, named after
        // iconname plus the upload's extension.
        File images = new File(ros.runningargs.get("resourceLocation"), "webapps/static/ipviewer/images");
        multipart(admin, "fileType=ipviewericon&iconname=router", "r.png", "PNGDATA");
        assertEquals("PNGDATA", Files.readString(new File(images, "router.png").toPath()));
        // An .html upload and an iconname containing ../ are both refused with Invalid file name,
        // and no file appears inside or above the folder.
        assertTrue(multipart(admin, "fileType=ipviewericon&iconname=page", "p.html", "hi").contains("Invalid file name"));
        assertFalse(new File(images, "page.html").exists());
        assertTrue(multipart(admin, "fileType=ipviewericon&iconname=../evil", "e.png", "X").contains("Invalid file name"));
        assertFalse(new File(images.getParentFile(), "evil.png").exists());
    }

    @Test
    public void mailSettingsTestMailAndDiskAlertMail() throws Exception {
        // A GreenMail SMTP server on a dynamic port receives whatever the server mails.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            String admin = CTestServer.login("admin@test", "secret");
            CTestServer.action(admin, "action", "Save Mail Settings", "mailServer", "127.0.0.1", "mailPort", "" + mail.getSmtp().getPort(),
                    "mailFrom", "ros@test", "mailTo", "ops@test");
            assertTrue(CTestServer.action(admin, "action", "Test Mail Settings").contains("Test mail sent to ops@test"));
            assertEquals("Test mail", mail.getReceivedMessages()[0].getSubject());

            // The threshold of 999999999999 bytes is meant to exceed the free space on /, so the
            // alert fires; waiting for 2 messages counts the earlier test mail as well.
            CTestServer.action(admin, "action", "Save Disk Free Space", "monitorDiskDrive", "/", "monitorDiskSpace", "999999999999", "monitorDiskEnabled", "true");
            assertTrue(mail.waitForIncomingEmail(10000, 2), "the low disk alert is mailed");
            assertTrue(mail.getReceivedMessages()[1].getContent().toString().startsWith("Disk space low on /"));
        } finally {
            // Turns disk monitoring off and clears the mail server so that later tests get no
            // alerts; a fresh login is used because admin belongs to the try block.
            CTestServer.action(CTestServer.login("admin@test", "secret"), "action", "Save Disk Free Space", "monitorDiskDrive", "/", "monitorDiskSpace", "0", "monitorDiskEnabled", "false");
            CTestServer.action(CTestServer.login("admin@test", "secret"), "action", "Save Mail Settings", "mailServer", "");
            mail.stop();
        }
    }

    @Test
    public void storageRetentionAndLogLevels() throws Exception {
        ROS ros = CTestServer.get();
        String admin = CTestServer.login("admin@test", "secret");
        long now = System.currentTimeMillis();
        // Inserts two summary rows for device 1, one two days old (2 × 86400000 ms) and one
        // stamped now.
        ros.databaseManager.executePrepared("insert into summarytraffic (device,firstseen,bytes) values (1,?,1),(1,?,2)", new Object[]{now - 2 * 86400000L, now});
        // Saving a maximum of one day is expected to delete the older row at once and keep the row
        // stamped now; the setting is set back to 0 afterwards.
        CTestServer.action(admin, "action", "Save Storage Settings", "deviceDiskSpaceDurationMax", "86400000");
        assertEquals(0, ros.databaseManager.getLongFromDB("select count(*) from summarytraffic where firstseen<?", new Object[]{now - 86400000L}, -1));
        assertEquals(1, ros.databaseManager.getLongFromDB("select count(*) from summarytraffic where firstseen=?", new Object[]{now}, -1));
        CTestServer.action(admin, "action", "Save Storage Settings", "deviceDiskSpaceDurationMax", "0");

        // The lowercase level is accepted: the response echoes DEBUG, the log4j logger is set, and
        // the level is stored as the setting logLevel:CZMQCompressor.
        assertTrue(CTestServer.action(admin, "action", "Save Log Settings", "logger", "CZMQCompressor", "level", "debug").contains("DEBUG"));
        assertEquals(Level.DEBUG, Logger.getLogger("CZMQCompressor").getLevel());
        assertEquals("DEBUG", ros.getCustomer(0).getSettingSingle("logLevel:CZMQCompressor", ""));
    }

    @Test
    public void proxyTestPassesThroughALoopbackProxyAndReportsARefusedOne() throws Exception {
        // A loopback HTTP server acts as the proxy; it records the request URI and answers 204
        // with no body (-1). A forward proxy receives the absolute URL, which is why the full URL
        // is expected later.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] seen = new String[1];
        proxy.createContext("/", x -> {
            seen[0] = x.getRequestURI().toString();
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        proxy.start();
        int closed;
        // The port is bound and then released at once, so connecting to it is expected to be
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try {
            String admin = CTestServer.login("admin@test", "secret");
            CTestServer.action(admin, "action", "Save Proxy Settings", "proxyHost", "127.0.0.1", "proxyPort", "" + proxy.getAddress().getPort());
            // The .invalid domain never resolves, so a 204 answer can only have come through the
            // proxy.
            assertTrue(CTestServer.action(admin, "action", "Test Proxy Settings", "proxyTestURL", "http://ros.invalid/x").contains(": HTTP 204"));
            assertEquals("http://ros.invalid/x", seen[0]);
            // Only proxyPort is sent, pointing at the released port, and the result must report
            // ConnectException.
            assertTrue(CTestServer.action(admin, "action", "Test Proxy Settings", "proxyPort", "" + closed).contains("failed: java.net.ConnectException"));
        } finally {
            proxy.stop(0);
        }
    }
}
