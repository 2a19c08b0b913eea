/*
 * Stand-in for a Kinetica database server's REST API (default port 9191), which cannot run here. It answers
 * POST /insert/records the way Kinetica does ({"status":"OK","data_type":"insert_records_response",...}) and keeps
 * every inserted JSON record (list_str) with its table name; anything else gets status ERROR.
 * Run: java -cp target/classes:stubs ros.kinetica.CKineticaStub [port]
 */
package ros.kinetica;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class CKineticaStub {
    /** Inserted records, each with "table_name" added. */
    public final List<JSONObject> records = new CopyOnWriteArrayList<>();
    public final HttpServer server;

    public CKineticaStub(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            JSONObject reply = new JSONObject().put("status", "ERROR").put("message", "unsupported " + ex.getRequestURI());
            try {
                JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // Only JSON-encoded inserts are accepted here; Kinetica also takes binary
                // list_encoding, which this stub answers with status ERROR.
                if (ex.getRequestMethod().equals("POST") && ex.getRequestURI().getPath().equals("/insert/records")
                        && "json".equals(req.optString("list_encoding"))) {
                    JSONArray list = req.getJSONArray("list_str");
                    for (int i = 0; i < list.length(); i++) {
                        // No table or column check is made, so any table name and any record
                        // fields are stored, whereas Kinetica rejects inserts into a table that
                        // does not exist.
                        records.add(new JSONObject(list.getString(i)).put("table_name", req.getString("table_name")));
                    }
                    System.out.println("insert into " + req.getString("table_name") + ": " + list);
                    reply = new JSONObject().put("status", "OK").put("message", "").put("data_type", "insert_records_response")
                            .put("data_str", new JSONObject().put("count_inserted", list.length()).put("count_updated", 0).toString());
                }
            } catch (Exception e) {
                reply.put("message", e.toString());
            }
            byte[] b = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        CKineticaStub s = new CKineticaStub(args.length > 0 ? Integer.parseInt(args[0]) : 9191);
        System.out.println("Kinetica stand-in on http://127.0.0.1:" + s.getPort());
    }
}
