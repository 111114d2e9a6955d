// Stand-in for Google Photos (accounts.google.com consent page, oauth2.googleapis.com tokens,
// photoslibrary.googleapis.com v1): the consent page approves at once and redirects with a code; codes,
// refresh and access tokens are issued and checked; albums, sharing, raw uploads and mediaItems:batchCreate
// work on what it holds in memory; media items are served at their baseUrl.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GooglePhotosStandIn implements HttpHandler {
    public static final String ACCOUNTS = "accounts.google.com", OAUTH = "oauth2.googleapis.com", LIBRARY = "photoslibrary.googleapis.com";

    /** A media item held by the stand-in. */
    public static final class Item {
        public final String id, albumId, description, fileName;
        public final byte[] bytes;

        Item(String id, String albumId, String description, String fileName, byte[] bytes) {
            this.id = id;
            this.albumId = albumId;
            this.description = description;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    public final Map<String, Item> items = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> albums = new ConcurrentHashMap<>();   // id -> album JSON (+ "owner")
    private final Map<String, String> codes = new ConcurrentHashMap<>();         // code -> user
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // refresh token -> user
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();  // access token -> user
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();       // upload token -> bytes

    public GooglePhotosStandIn addTo(StandInServer server) {
        server.host(ACCOUNTS, this).host(OAUTH, this).host(LIBRARY, this);
        return this;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> q = FlickrStandIn.query(ex.getRequestURI().getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) q.putAll(FlickrStandIn.query(new String(body, StandardCharsets.UTF_8)));

        if (path.equals("/o/oauth2/v2/auth")) {
            String code = "code-" + UUID.randomUUID();
            // Each consent makes a new user, so albums from an earlier sign-in are not seen again;
            // Google keeps the same account.
            codes.put(code, "user-" + UUID.randomUUID());
            ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?state=" + q.get("state") + "&code=" + code);
            ex.sendResponseHeaders(302, -1);
        } else if (path.equals("/token")) {
            token(ex, q);
        } else if (path.equals("/revoke")) {
            // Only refresh tokens can be revoked, and access tokens issued from them stay valid;
            // Google also accepts access tokens and revokes the whole grant.
            String user = refreshTokens.remove(String.valueOf(q.get("token")));
            StandInServer.send(ex, user == null ? 400 : 200, "application/json", user == null ? "{\"error\":\"invalid_token\"}" : "{}");
        } else if (path.startsWith("/media/")) {
            Item item = items.get(path.substring(7));
            if (item == null) {
                StandInServer.send(ex, 404, "text/plain", "no media " + path);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, item.bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(item.bytes);
            }
        } else {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            String user = accessTokens.get(auth.replace("Bearer ", ""));
            if (user == null) {
                error(ex, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
                return;
            }
            library(ex, path, body, q, user);
        }
    }

    /**
     * client_id, client_secret and redirect_uri are not checked, unlike Google.
     */
    private void token(HttpExchange ex, Map<String, String> q) throws IOException {
        String user;
        JsonObject answer = new JsonObject();
        if ("authorization_code".equals(q.get("grant_type"))) {
            user = codes.remove(String.valueOf(q.get("code")));
            if (user != null) {
                // A refresh token comes with every code exchange here; Google gives one only for
                // access_type=offline.
                String refresh = "refresh-" + UUID.randomUUID();
                refreshTokens.put(refresh, user);
                answer.addProperty("refresh_token", refresh);
            }
        } else {
            user = refreshTokens.get(String.valueOf(q.get("refresh_token")));
        }
        if (user == null) {
            StandInServer.send(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"Bad Request\"}");
            return;
        }
        String access = "access-" + UUID.randomUUID();
        accessTokens.put(access, user);
        answer.addProperty("access_token", access);
        // Access tokens never expire here despite expires_in.
        answer.addProperty("expires_in", 3599);
        answer.addProperty("token_type", "Bearer");
        StandInServer.send(ex, 200, "application/json", answer.toString());
    }

    private void library(HttpExchange ex, String path, byte[] body, Map<String, String> q, String user) throws IOException {
        if (path.equals("/v1/uploads")) {
            // Neither the X-Goog-Upload headers nor the content type is checked, unlike Google.
            String token = "upload-" + UUID.randomUUID();
            uploads.put(token, body);
            StandInServer.send(ex, 200, "text/plain", token);
        } else if (path.equals("/v1/albums") && ex.getRequestMethod().equals("GET")) {
            // All the user's albums come in one answer with no paging, productUrl or item count,
            // unlike Google.
            JsonArray list = new JsonArray();
            for (JsonObject album : albums.values()) {
                if (user.equals(album.get("owner").getAsString())) {
                    JsonObject copy = album.deepCopy();
                    copy.remove("owner");
                    list.add(copy);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("albums", list);
            StandInServer.send(ex, 200, "application/json", answer.toString());
        } else if (path.equals("/v1/albums")) {
            JsonObject album = new JsonObject();
            String id = "album-" + UUID.randomUUID();
            album.addProperty("id", id);
            album.addProperty("title", json(body).getAsJsonObject("album").get("title").getAsString());
            album.addProperty("owner", user);
            albums.put(id, album);
            JsonObject copy = album.deepCopy();
            copy.remove("owner");
            StandInServer.send(ex, 200, "application/json", copy.toString());
        } else if (path.startsWith("/v1/albums/") && path.endsWith(":share")) {
            JsonObject album = albums.get(path.substring(11, path.length() - 6));
            if (album == null || !user.equals(album.get("owner").getAsString())) {
                error(ex, 404, "NOT_FOUND", "Requested entity was not found.");
                return;
            }
            JsonObject shareInfo = new JsonObject();
            shareInfo.add("sharedAlbumOptions", json(body).get("sharedAlbumOptions"));
            shareInfo.addProperty("shareToken", "share-" + UUID.randomUUID());
            album.add("shareInfo", shareInfo);
            JsonObject answer = new JsonObject();
            answer.add("shareInfo", shareInfo);
            StandInServer.send(ex, 200, "application/json", answer.toString());
        } else if (path.equals("/v1/mediaItems:batchCreate")) {
            JsonObject request = json(body);
            String albumId = request.get("albumId").getAsString();
            JsonArray results = new JsonArray();
            for (var element : request.getAsJsonArray("newMediaItems")) {
                JsonObject newItem = element.getAsJsonObject();
                JsonObject simple = newItem.getAsJsonObject("simpleMediaItem");
                String uploadToken = simple.get("uploadToken").getAsString();
                byte[] bytes = uploads.remove(uploadToken);
                JsonObject result = new JsonObject();
                result.addProperty("uploadToken", uploadToken);
                JsonObject status = new JsonObject();
                // Any existing album id is accepted, even another user's, with no limit on items
                // per call; Google takes only app-created albums and 50 items.
                if (bytes == null || !albums.containsKey(albumId)) {
                    status.addProperty("code", 3);
                    status.addProperty("message", bytes == null ? "Invalid upload token" : "Invalid album id");
                } else {
                    String id = "item-" + UUID.randomUUID();
                    String description = newItem.has("description") ? newItem.get("description").getAsString() : "";
                    items.put(id, new Item(id, albumId, description, simple.get("fileName").getAsString(), bytes));
                    status.addProperty("message", "Success");
                    JsonObject mediaItem = new JsonObject();
                    mediaItem.addProperty("id", id);
                    mediaItem.addProperty("description", description);
                    mediaItem.addProperty("baseUrl", "https://" + LIBRARY + "/media/" + id);
                    mediaItem.addProperty("mimeType", "image/jpeg");
                    mediaItem.addProperty("filename", simple.get("fileName").getAsString());
                    result.add("mediaItem", mediaItem);
                }
                result.add("status", status);
                results.add(result);
            }
            JsonObject answer = new JsonObject();
            answer.add("newMediaItemResults", results);
            StandInServer.send(ex, 200, "application/json", answer.toString());
        } else {
            error(ex, 404, "NOT_FOUND", "no route " + path);
        }
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void error(HttpExchange ex, int code, String status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.addProperty("status", status);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        StandInServer.send(ex, code, "application/json", answer.toString());
    }
}
