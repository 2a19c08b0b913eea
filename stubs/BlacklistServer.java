/*
 * Stand-in for the maker's call-home blacklist service (which can't be had here). It serves the lists kept as
 * files in a folder, on loopback only:
 *   GET /lists         the names of the lists (the file names), one a line
 *   GET /list/<name>   the addresses of that list, one a line
 * Run from the repo root: java stubs/BlacklistServer.java <folder> [port]   (port 0 or none: a free one)
 * It prints the port it listens on; point the server at it with the running argument
 * callHomeURL=http://127.0.0.1:<port>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class BlacklistServer {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 1 ? Integer.parseInt(args[1]) : 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = null;
            if (path.equals("/lists")) {
                String[] names = dir.list();
                body = String.join("\n", names == null ? new String[0] : names).getBytes();
            } else if (path.startsWith("/list/") && new File(dir, new File(path.substring(6)).getName()).isFile()) {
                body = Files.readAllBytes(new File(dir, new File(path.substring(6)).getName()).toPath());
            }
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(body);
                }
            }
            ex.close();
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }
}
