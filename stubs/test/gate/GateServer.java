// Stand-in for the gate server (test scope): an HTTP server on 127.0.0.1 that the app's Ion uses as its
// proxy, so a request is answered by the end of its path whatever host the app names.
package gate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GateServer {
    /** Where apps/<__k>.json and the other files are answered from. */
    public File root = new File("stubs/gate");
    /** Configs answered in place of apps/<__k>.json, by package name. */
    public final Map<String, String> apps = new ConcurrentHashMap<>();
    /** Each request as "path?query body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public GateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
        requests.add(path + "?" + query + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String json = null;
        byte[] body = null;
        if (path.endsWith("/gate/android/")) {
            String key = param(query, "__k");
            File file = new File(root, "apps/" + key + ".json");
            json = apps.containsKey(key) ? apps.get(key)
                    : file.isFile() ? Files.readString(file.toPath())
                    : "{\"isOk\":false,\"msg\":\"This app is not registered: " + key + "\"}";
        } else if (path.endsWith("/pay/ali/") || path.endsWith("/pay/wx/")) {
            json = "{\"isOk\":false,\"msg\":\"Payment is not available\"}";
        } else if (path.endsWith("/gate/wxlogin/")) {
            json = "{\"isOk\":false,\"msg\":\"Sign-in is not available\"}";
        } else if (new File(root, path).isFile()) {
            body = Files.readAllBytes(new File(root, path).toPath());
        }
        if (json != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            body = json.getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }
}
