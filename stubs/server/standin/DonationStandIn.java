// Stand-in for the donation-message store (donations.backend-host.example): a JSON tree kept in
// memory. GET /messages.json gives every message by key, PUT /messages/<key>.json writes one.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class DonationStandIn implements HttpHandler {
    public static final String HOST = "donations.backend-host.example";

    /** Message JSON by key, as the app wrote it. */
    public final Map<String, String> messages = new TreeMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        if (method.equals("GET") && path.equals("/messages.json")) {
            StringBuilder json = new StringBuilder("{");
            synchronized (messages) {
                for (Map.Entry<String, String> entry : messages.entrySet()) {
                    if (json.length() > 1) json.append(',');
                    json.append(new Gson().toJson(entry.getKey())).append(':').append(entry.getValue());
                }
            }
            StandInServer.send(ex, 200, "application/json", json.append('}').toString());
        } else if (method.equals("PUT") && path.startsWith("/messages/") && path.endsWith(".json")) {
            String key = URLDecoder.decode(path.substring("/messages/".length(), path.length() - ".json".length()), "UTF-8");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException notJson) {
                StandInServer.send(ex, 400, "text/plain", "not a JSON object");
                return;
            }
            synchronized (messages) {
                messages.put(key, body);
            }
            StandInServer.send(ex, 200, "application/json", body);
        } else {
            StandInServer.send(ex, 404, "text/plain", "no route " + ex.getRequestURI());
        }
    }
}
