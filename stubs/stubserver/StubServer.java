/*
 * Stand-in for the ad networks' servers: a small HTTP server on this machine. It serves the files
 * under stubs/stubserver/ (data files, images) at the same paths, answers any other request with
 * an empty 200, and keeps the list of requests it saw. It starts on first use, on a free port.
 * For the com.us ad SDK it is the ad server: a request to /b/ with action=get_config gets
 * us/config.json, one with posid=P gets us/ads_P.json (us/ads.json when there is none); the ads
 * name the images served here.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StubServer {
    private static HttpServer server;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private StubServer() {
    }

    /** The server's base address, e.g. http://127.0.0.1:40123; starts it when not running. */
    public static synchronized String url() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("stub server cannot start", e);
            }
            server.createContext("/", StubServer::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Paths with their queries of the requests seen so far, oldest first. */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        byte[] body = new byte[0];
        if (path.equals("/b/") && query != null) {
            String posid = query.replaceAll("^(.*&)?posid=([^&]*).*$|.*", "$2");
            path = query.matches("(.*&)?action=get_config(&.*)?") ? "/stubserver/us/config.json"
                    : StubServer.class.getResource("/stubserver/us/ads_" + posid + ".json") != null ? "/stubserver/us/ads_" + posid + ".json" : "/stubserver/us/ads.json";
        }
        InputStream in = StubServer.class.getResourceAsStream(path);
        if (in != null && !path.endsWith("/")) {
            body = readAll(in);
            // Data files name the server's own files as http://stubserver/...: served with its address.
            if (path.endsWith(".xml") || path.endsWith(".json")) {
                body = new String(body, "UTF-8").replace("http://stubserver", url()).getBytes("UTF-8");
            }
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
