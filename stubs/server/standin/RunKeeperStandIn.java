// Stand-in for RunKeeper (runkeeper.com sign-in and tokens, api.runkeeper.com Health Graph): the authorize
// page approves at once and redirects with a code; /apps/token trades codes for bearer tokens; POST
// /fitnessActivities stores a new activity of a known token in memory (201 with its Location) and GET
// /fitnessActivities/{id} returns it. Client ids and secrets are not checked (it does not know the app's).
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RunKeeperStandIn implements HttpHandler {
    public static final String SITE = "runkeeper.com", API = "api.runkeeper.com";
    private static final String NEW_ACTIVITY = "application/vnd.com.runkeeper.NewFitnessActivity+json";

    /** Activities received, in order (their JSON as sent). */
    public final List<JsonObject> activities = new CopyOnWriteArrayList<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();  // code -> user
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> user

    public RunKeeperStandIn addTo(StandInServer server) {
        server.host(SITE, this).host(API, this);
        return this;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> q = FlickrStandIn.query(ex.getRequestURI().getRawQuery());
        if (path.equals("/apps/authorize")) {
            String code = UUID.randomUUID().toString();
            // Every authorize call makes a new user ("user1", "user2", ...), unlike RunKeeper,
            // where the signed-in account stays the same.
            codes.put(code, "user" + (codes.size() + 1));
            String redirect = String.valueOf(q.get("redirect_uri"));
            ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
            ex.sendResponseHeaders(302, -1);
        } else if (path.equals("/apps/token")) {
            Map<String, String> form = FlickrStandIn.query(body);
            String user = "authorization_code".equals(form.get("grant_type")) ? codes.remove(String.valueOf(form.get("code"))) : null;
            if (user == null) {
                StandInServer.send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, user);
            StandInServer.send(ex, 200, "application/json", "{\"token_type\":\"Bearer\",\"access_token\":\"" + token + "\"}");
        } else if (path.startsWith("/fitnessActivities")) {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            if (!auth.startsWith("Bearer ") || !tokens.containsKey(auth.substring(7))) {
                StandInServer.send(ex, 401, "text/plain", "unknown token");
                return;
            }
            if (ex.getRequestMethod().equals("POST") && path.equals("/fitnessActivities")) {
                newActivity(ex, body);
            } else if (ex.getRequestMethod().equals("GET") && path.matches("/fitnessActivities/\\d+")) {
                // The id is the 1-based position in the list shared by all tokens, so any known
                // token can read any activity, unlike RunKeeper, which shows a user only their own
                // activities.
                int index = Integer.parseInt(path.substring("/fitnessActivities/".length())) - 1;
                if (index < 0 || index >= activities.size()) StandInServer.send(ex, 404, "text/plain", "no activity");
                else StandInServer.send(ex, 200, "application/json", activities.get(index).toString());
            } else {
                StandInServer.send(ex, 405, "text/plain", "method not allowed");
            }
        } else {
            StandInServer.send(ex, 404, "text/plain", "no route " + path);
        }
    }

    private void newActivity(HttpExchange ex, String body) throws IOException {
        if (!String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith(NEW_ACTIVITY)) {
            StandInServer.send(ex, 415, "text/plain", "expected " + NEW_ACTIVITY);
            return;
        }
        JsonObject activity;
        try {
            activity = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            StandInServer.send(ex, 400, "text/plain", "not JSON");
            return;
        }
        for (String field : new String[]{"type", "start_time"}) {
            if (!activity.has(field)) {
                StandInServer.send(ex, 400, "text/plain", "missing " + field);
                return;
            }
        }
        activities.add(activity);
        ex.getResponseHeaders().set("Location", "/fitnessActivities/" + activities.size());
        ex.sendResponseHeaders(201, -1);
    }
}
