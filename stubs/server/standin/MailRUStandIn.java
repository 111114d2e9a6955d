// Stand-in for Mail.ru photos (connect.pelraro.ru sign-in and tokens, appsmail.pelraro.ru /platform/api):
// the sign-in page approves at once and redirects with tokens in the fragment; refresh tokens give session
// keys; photos.getAlbums, photos.createAlbum and photos.upload work on the albums and photos it holds in
// memory; photos are served at their src links. Signatures are not checked (it does not know the app's key).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class MailRUStandIn implements HttpHandler {
    public static final String CONNECT = "connect.pelraro.ru", API = "appsmail.pelraro.ru";

    /** A photo held by the stand-in. */
    public static final class Photo {
        public final String pid, aid, owner, title;
        public final byte[] bytes;

        Photo(String pid, String aid, String owner, String title, byte[] bytes) {
            this.pid = pid;
            this.aid = aid;
            this.owner = owner;
            this.title = title;
            this.bytes = bytes;
        }
    }

    public final Map<String, Photo> photos = new ConcurrentHashMap<>();
    private final Map<String, String[]> albums = new ConcurrentHashMap<>();      // aid -> owner, title
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // refresh token -> uid
    private final Map<String, String> sessions = new ConcurrentHashMap<>();      // session key -> uid
    private final AtomicLong nextId = new AtomicLong(1001);

    public MailRUStandIn addTo(StandInServer server) {
        server.host(CONNECT, this).host(API, this);
        return this;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> q = FlickrStandIn.query(ex.getRequestURI().getRawQuery());
        Map<String, byte[]> files = new HashMap<>();
        if (type.startsWith("multipart/form-data")) FlickrStandIn.multipart(body, type, q, files);
        else if (type.startsWith("application/x-www-form-urlencoded")) q.putAll(FlickrStandIn.query(new String(body, StandardCharsets.UTF_8)));

        if (path.equals("/oauth/authorize")) {
            // Every sign-in gets a new uid (1000000 plus the number of refresh tokens already
            // issued), unlike Mail.ru, where one user keeps the same vid. Albums made under an
            // earlier sign-in are therefore not listed after signing in again.
            String uid = String.valueOf(1000000 + refreshTokens.size());
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, uid);
            // The fragment carries only refresh_token and x_mailru_vid, whereas the Mail.ru
            // implicit flow also puts access_token, token_type and expires_in there, so a session
            // key here comes only from /oauth/token.
            ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "#refresh_token=" + refresh + "&x_mailru_vid=" + uid);
            ex.sendResponseHeaders(302, -1);
        } else if (path.equals("/oauth/token")) {
            // grant_type, client_id and client_secret are not read here; any known refresh token
            // gets a new session key.
            String uid = refreshTokens.get(String.valueOf(q.get("refresh_token")));
            if (uid == null) {
                StandInServer.send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session, uid);
            StandInServer.send(ex, 200, "application/json", "{\"access_token\":\"" + session + "\",\"refresh_token\":\""
                    + q.get("refresh_token") + "\",\"x_mailru_vid\":\"" + uid + "\",\"expires_in\":86400}");
        } else if (path.equals("/platform/api")) {
            String uid = sessions.get(String.valueOf(q.get("session_key")));
            if (uid == null) {
                StandInServer.send(ex, 200, "application/json", "{\"error\":{\"error_code\":102,\"error_msg\":\"session key invalid\"}}");
                return;
            }
            api(ex, q, files, uid);
        } else if (path.startsWith("/photos/")) {
            Photo photo = photos.get(path.substring(8).replace(".jpg", ""));
            if (photo == null) {
                StandInServer.send(ex, 404, "text/plain", "no photo " + path);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, photo.bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(photo.bytes);
            }
        } else {
            StandInServer.send(ex, 404, "text/plain", "no route " + path);
        }
    }

    private void api(HttpExchange ex, Map<String, String> q, Map<String, byte[]> files, String uid) throws IOException {
        String method = String.valueOf(q.get("method"));
        if (method.equals("photos.getAlbums")) {
            JsonArray list = new JsonArray();
            albums.forEach((aid, album) -> {
                if (album[0].equals(uid)) list.add(album(aid, album));
            });
            StandInServer.send(ex, 200, "application/json", list.toString());
        } else if (method.equals("photos.createAlbum")) {
            String aid = String.valueOf(nextId.getAndIncrement());
            albums.put(aid, new String[]{uid, q.get("title")});
            StandInServer.send(ex, 200, "application/json", album(aid, albums.get(aid)).toString());
        } else if (method.equals("photos.upload")) {
            String[] album = albums.get(String.valueOf(q.get("aid")));
            byte[] image = files.get("img_file");
            if (album == null || !album[0].equals(uid) || image == null) {
                StandInServer.send(ex, 200, "application/json", "{\"error\":{\"error_code\":3,\"error_msg\":\"invalid album or file\"}}");
                return;
            }
            String pid = String.valueOf(nextId.getAndIncrement());
            photos.put(pid, new Photo(pid, q.get("aid"), uid, q.get("description"), image));
            String src = "https://" + API + "/photos/" + pid + ".jpg";
            JsonObject answer = new JsonObject();
            answer.addProperty("pid", pid);
            answer.addProperty("aid", q.get("aid"));
            answer.addProperty("owner", uid);
            answer.addProperty("created", String.valueOf(System.currentTimeMillis() / 1000));
            answer.addProperty("title", q.get("description"));
            answer.addProperty("src", src);
            answer.addProperty("src_small", src);
            answer.addProperty("src_big", src);
            answer.add("target_album", album(q.get("aid"), album));
            StandInServer.send(ex, 200, "application/json", answer.toString());
        } else {
            StandInServer.send(ex, 200, "application/json", "{\"error\":{\"error_code\":3,\"error_msg\":\"unknown method\"}}");
        }
    }

    private static JsonObject album(String aid, String[] album) {
        JsonObject json = new JsonObject();
        json.addProperty("aid", aid);
        json.addProperty("owner", album[0]);
        json.addProperty("title", album[1]);
        return json;
    }
}
