package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the warehouse web API (web_api + /users.php and /ht_api.php), which can't be had
 * here. It keeps the warehouse in memory, seeded from stubs/data/warehouse.json, answers each
 * command the app sends from that data and changes it as the command says. It also serves the
 * config files under stubs/ (server/path/file) for the app's HTTP mode.
 */
public class WebApi {

    public static final int PORT = 18080;

    static final Path STUBS = Paths.get("stubs");

    private static HttpServer server;

    /** The warehouse: users, suppliers, items, locations, schedules, labels and the rest. */
    public static Warehouse data;

    public static synchronized void start() throws IOException, JSONException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", WebApi::handle);
            server.start();
        }
        reset();
    }

    /** Forgets every change and loads the seed data again. */
    public static synchronized void reset() throws IOException, JSONException {
        data = new Warehouse(new JSONObject(new String(Files.readAllBytes(STUBS.resolve("data/warehouse.json")), StandardCharsets.UTF_8)));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/users.php") || path.equals("/ht_api.php")) {
                JSONObject request = new JSONObject(body);
                synchronized (WebApi.class) {
                    reply = data.answer(request).getBytes(StandardCharsets.UTF_8);
                }
            } else {
                Path file = STUBS.resolve(path.substring(1)).normalize();
                if (file.startsWith(STUBS) && Files.isRegularFile(file)) {
                    reply = Files.readAllBytes(file);
                } else {
                    status = 404;
                    reply = "not found".getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (JSONException | RuntimeException e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Builds a JSONObject from key, value pairs. */
    static JSONObject object(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
