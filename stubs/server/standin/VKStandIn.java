// Stand-in for the VK API (api.vk.com): photos.getAlbums, photos.createAlbum, photos.getUploadServer, the
// upload server itself and photos.save, on the albums and photos it holds in memory per access token; it
// accepts the tokens in `tokens` (VK's sign-in host is not stood in; error 5 for any other token). Saved
// photos are served at their size links.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class VKStandIn implements HttpHandler {
    public static final String HOST = "api.vk.com";

    /** A saved photo held by the stand-in. */
    public static final class Photo {
        public final int id, albumId;
        public final String owner;
        public final byte[] bytes;

        Photo(int id, int albumId, String owner, byte[] bytes) {
            this.id = id;
            this.albumId = albumId;
            this.owner = owner;
            this.bytes = bytes;
        }
    }

    /** Access tokens the stand-in accepts. */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final Map<Integer, Photo> photos = new ConcurrentHashMap<>();
    private final Map<Integer, String[]> albums = new ConcurrentHashMap<>();   // id -> owner token, title
    private final Map<String, byte[]> uploaded = new ConcurrentHashMap<>();    // photos_list -> bytes
    private final AtomicInteger nextId = new AtomicInteger(457000001);

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> q = FlickrStandIn.query(ex.getRequestURI().getRawQuery());
        Map<String, byte[]> files = new HashMap<>();
        if (type.startsWith("multipart/form-data")) FlickrStandIn.multipart(body, type, q, files);
        else if (type.startsWith("application/x-www-form-urlencoded")) q.putAll(FlickrStandIn.query(new String(body, StandardCharsets.UTF_8)));

        if (path.startsWith("/upload/")) {
            byte[] file = files.get("file1");
            if (file == null) {
                StandInServer.send(ex, 200, "application/json", "{\"error\":\"no file1\"}");
                return;
            }
            String key = UUID.randomUUID().toString();
            uploaded.put(key, file);
            StandInServer.send(ex, 200, "application/json", "{\"server\":1,\"photos_list\":\"" + key + "\",\"aid\":"
                    + path.substring(8) + ",\"hash\":\"" + Integer.toHexString(key.hashCode()) + "\"}");
        } else if (path.startsWith("/photo/")) {
            Photo photo = photos.get(Integer.valueOf(path.substring(7).replace(".jpg", "")));
            if (photo == null) {
                StandInServer.send(ex, 404, "text/plain", "no photo " + path);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, photo.bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(photo.bytes);
            }
        } else if (path.startsWith("/method/")) {
            String token = q.get("access_token");
            if (token == null || !tokens.contains(token)) {
                StandInServer.send(ex, 200, "application/json",
                        "{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed: invalid access_token.\"}}");
                return;
            }
            method(ex, path.substring(8), q, token);
        } else {
            StandInServer.send(ex, 404, "text/plain", "no route " + path);
        }
    }

    private void method(HttpExchange ex, String method, Map<String, String> q, String token) throws IOException {
        JsonObject answer = new JsonObject();
        switch (method) {
            case "photos.getAlbums": {
                JsonArray items = new JsonArray();
                // This returns every album held for the token and ignores VK's filter parameters
                // such as owner_id and album_ids.
                albums.forEach((id, album) -> {
                    if (album[0].equals(token)) items.add(album(id, album[1]));
                });
                JsonObject response = new JsonObject();
                response.addProperty("count", items.size());
                response.add("items", items);
                answer.add("response", response);
                break;
            }
            case "photos.createAlbum": {
                int id = nextId.getAndIncrement();
                albums.put(id, new String[]{token, q.get("title")});
                answer.add("response", album(id, q.get("title")));
                break;
            }
            case "photos.getUploadServer": {
                String[] album = albums.get(Integer.valueOf(String.valueOf(q.get("album_id"))));
                if (album == null || !album[0].equals(token)) {
                    error(ex, 200, "Access to album denied");
                    return;
                }
                JsonObject response = new JsonObject();
                // The upload URL points back to this host under /upload/<album_id>, whereas VK
                // hands out a separate upload host.
                response.addProperty("upload_url", "https://" + HOST + "/upload/" + q.get("album_id"));
                response.addProperty("album_id", Integer.valueOf(q.get("album_id")));
                answer.add("response", response);
                break;
            }
            case "photos.save": {
                // Only photos_list and album_id are read here; server and hash, which VK's
                // photos.save requires and checks against the upload answer, are ignored. The
                // uploaded bytes are removed, so each photos_list key can be saved once.
                byte[] bytes = uploaded.remove(String.valueOf(q.get("photos_list")));
                int albumId = Integer.parseInt(String.valueOf(q.get("album_id")));
                if (bytes == null || !albums.containsKey(albumId)) {
                    error(ex, 100, "One of the parameters specified was missing or invalid: photos_list is invalid");
                    return;
                }
                int id = nextId.getAndIncrement();
                photos.put(id, new Photo(id, albumId, token, bytes));
                var image = ImageIO.read(new ByteArrayInputStream(bytes));
                JsonObject size = new JsonObject();
                // Only one size of type w, pointing at the stored original bytes, is returned,
                // whereas VK lists several scaled sizes.
                size.addProperty("type", "w");
                size.addProperty("url", "https://" + HOST + "/photo/" + id + ".jpg");
                size.addProperty("width", image == null ? 0 : image.getWidth());
                size.addProperty("height", image == null ? 0 : image.getHeight());
                JsonArray sizes = new JsonArray();
                sizes.add(size);
                JsonObject photo = new JsonObject();
                photo.addProperty("id", id);
                photo.addProperty("album_id", albumId);
                photo.add("sizes", sizes);
                JsonArray response = new JsonArray();
                response.add(photo);
                answer.add("response", response);
                break;
            }
            default:
                error(ex, 3, "Unknown method passed");
                return;
        }
        StandInServer.send(ex, 200, "application/json", answer.toString());
    }

    private static JsonObject album(int id, String title) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("title", title);
        return json;
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        // The error object carries only error_code and error_msg. VK's error answers also include
        // request_params.
        StandInServer.send(ex, 200, "application/json", "{\"error\":{\"error_code\":" + code + ",\"error_msg\":\"" + message + "\"}}");
    }
}
