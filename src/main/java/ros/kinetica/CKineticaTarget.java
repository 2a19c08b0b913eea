/*
 * Exports stored flows to a Kinetica table over its REST interface. The static start and stop
 * methods save the kineticaEnabled setting and keep at most one running exporter in current,
 * replacing it on each start. The constructor reads the URL, table and credentials from the
 * customer settings once. send turns a batch of flow JSON objects into one insert request and
 * throws unless Kinetica answers HTTP 200 with status "OK".
 */
package ros.kinetica;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CCustomerData;
import ros.CFlowExporter;
import ros.ROS;

/**
 * Kinetica export: stored flows are inserted as JSON records into the saved table through the REST call
 * /insert/records of the saved Kinetica URL (basic authentication when a user is saved). The table's columns are
 * named as the flow fields of CFlowExporter.
 */
public class CKineticaTarget extends CFlowExporter {
    private static final Logger log = Logger.getLogger("CKineticaTarget");
    /**
     * The running exporter, or null; changed only inside the synchronized start and stop.
     */
    static CKineticaTarget current;
    final String url;
    final String table;
    final String auth;

    CKineticaTarget(CCustomerData cd) {
        super(cd);
        // Trailing slashes are stripped so that appending "/insert/records" yields a single slash;
        // a URL ending in "//" loses both.
        url = cd.getSettingSingle("kineticaURL", "").replaceAll("/+$", "");
        table = cd.getSettingSingle("kineticaTable", "flows");
        String user = cd.getSettingSingle("kineticaUser", "");
        // auth stays null when no user is saved; otherwise it is "Basic " plus the Base64 of
        // "user:password" in UTF-8, and the password may be empty.
        auth = user.isEmpty() ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + cd.getSettingSingle("kineticaPassword", "")).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * (Re)starts the export with the saved settings; it is started again at the next server start.
     */
    public static synchronized void start() {
        // Stops any running exporter first, so a restart never leaves two running.
        stopRunning();
        // The setting is saved before the URL check, so a start that fails for lack of a URL still
        // leaves the export enabled for the next server start.
        ROS.customerData.addSettingSingle("kineticaEnabled", "true", false);
        current = new CKineticaTarget(ROS.customerData);
        if (current.url.isEmpty()) {
            log.warn("Kinetica export not started: no kineticaURL saved");
            current = null;
            return;
        }
        current.startExport("CKineticaTarget");
        log.warn("Kinetica export to " + current.url + " table " + current.table);
    }

    public static synchronized void stop() {
        ROS.customerData.addSettingSingle("kineticaEnabled", "false", false);
        stopRunning();
    }

    private static void stopRunning() {
        if (current != null) {
            current.stopExport();
            current = null;
        }
    }

    @Override
    protected void send(List<JSONObject> batch) throws Exception {
        JSONArray records = new JSONArray();
        // Each flow goes in as a JSON string in list_str with list_encoding json; the binary list
        // stays empty.
        batch.forEach(j -> records.put(j.toString()));
        byte[] body = new JSONObject().put("table_name", table).put("list", new JSONArray()).put("list_str", records)
                .put("list_encoding", "json").put("options", new JSONObject()).toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/insert/records").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(10000);
        c.setReadTimeout(60000);
        c.setRequestProperty("Content-Type", "application/json");
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        try (OutputStream o = c.getOutputStream()) {
            o.write(body);
        }
        String reply;
        // Error replies (status 400 and above) are read from the error stream, which may be null,
        // giving an empty reply.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            reply = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // A reply that is not JSON makes the JSONObject constructor throw, so it also fails the
        // batch.
        if (c.getResponseCode() != 200 || !"OK".equals(new JSONObject(reply).optString("status"))) {
            throw new IOException("Kinetica insert failed: HTTP " + c.getResponseCode() + " " + reply);
        }
    }
}
