/*
 * Stand-in for the web servers that the app's URLs name (AIP data, weather, NOTAM, document
 * catalogue, map store, file downloads), which can't be reached here. One HTTP server on
 * 127.0.0.1 on the port the URLs name; the JDK maps the host names to this machine through
 * the hosts file given as -Djdk.net.hosts.file (see pom.xml). Each host name is served from a
 * folder of files, or by a handler that does that server's work.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalWebServer implements HttpHandler {

    private static LocalWebServer instance;

    private final HttpServer server;
    private final Map<String, File> roots = new ConcurrentHashMap<>();
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();

    private LocalWebServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The one server of this process, listening on 127.0.0.1:80. */
    public static synchronized LocalWebServer start() throws IOException {
        if (instance == null) instance = new LocalWebServer(80);
        return instance;
    }

    /** GET http://host/path answers the file root/path. */
    public void serveFiles(String host, File root) {
        roots.put(host, root);
    }

    /** Requests to host whose path starts with pathPrefix go to handler. */
    public void handle(String host, String pathPrefix, HttpHandler handler) {
        handlers.put(host + pathPrefix, handler);
    }

    public void clear() {
        roots.clear();
        handlers.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) host = "";
        host = host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        for (Map.Entry<String, HttpHandler> e : handlers.entrySet()) {
            if ((host + path).startsWith(e.getKey())) {
                e.getValue().handle(exchange);
                return;
            }
        }
        File root = roots.get(host);
        File file = root == null ? null
                : new File(root, URLDecoder.decode(path, StandardCharsets.UTF_8.name()));
        if (file == null || !file.isFile()) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
