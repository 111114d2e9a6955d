// Stand-in for Flickr (www.flickr.com, api.flickr.com, up.flickr.com): the OAuth 1.0a sign-in (the
// authorisation page approves at once and redirects to the callback), photo upload, photos.geo.setLocation,
// photos.search by bounding box and photos.getSizes over the photos it holds in memory, and the images.
// Signatures are not checked (the stand-in does not know the app's consumer secret); tokens are.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class FlickrStandIn implements HttpHandler {
    public static final String WWW = "www.flickr.com", API = "api.flickr.com", UP = "up.flickr.com";

    /** A photo held by the stand-in. */
    public static final class Photo {
        public final String id, owner, title, description;
        public final byte[] bytes;
        public volatile Double latitude, longitude;

        public Photo(String id, String owner, String title, String description, byte[] bytes) {
            this.id = id;
            this.owner = owner;
            this.title = title;
            this.description = description;
            this.bytes = bytes;
        }
    }

    public final Map<String, Photo> photos = new ConcurrentHashMap<>();
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>(); // token -> secret, callback, verifier
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();    // token -> user id
    private final AtomicLong nextId = new AtomicLong(50000001);

    /** Serves the three Flickr hosts of the server with this instance. */
    public FlickrStandIn addTo(StandInServer server) {
        server.host(WWW, this).host(API, this).host(UP, this);
        return this;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Map<String, byte[]> files = new HashMap<>();
        if (type.startsWith("multipart/form-data")) multipart(body, type, q, files);
        else if (type.startsWith("application/x-www-form-urlencoded")) q.putAll(query(new String(body, StandardCharsets.UTF_8)));

        switch (path) {
            case "/services/oauth/request_token": {
                String token = "req-" + UUID.randomUUID(), secret = UUID.randomUUID().toString();
                requestTokens.put(token, new String[]{secret, q.get("oauth_callback"), UUID.randomUUID().toString()});
                StandInServer.send(ex, 200, "application/x-www-form-urlencoded",
                        "oauth_callback_confirmed=true&oauth_token=" + token + "&oauth_token_secret=" + secret);
                return;
            }
            case "/services/oauth/authorize": {
                String[] request = requestTokens.get(q.get("oauth_token"));
                if (request == null) {
                    StandInServer.send(ex, 400, "text/plain", "unknown oauth_token");
                    return;
                }
                ex.getResponseHeaders().set("Location", request[1] + "?oauth_token=" + q.get("oauth_token") + "&oauth_verifier=" + request[2]);
                ex.sendResponseHeaders(302, -1);
                return;
            }
            case "/services/oauth/access_token": {
                String[] request = requestTokens.remove(String.valueOf(q.get("oauth_token")));
                if (request == null || !request[2].equals(q.get("oauth_verifier"))) {
                    StandInServer.send(ex, 401, "text/plain", "oauth_problem=token_rejected");
                    return;
                }
                String token = "acc-" + UUID.randomUUID(), user = (accessTokens.size() + 1) + "@N00";
                accessTokens.put(token, user);
                StandInServer.send(ex, 200, "application/x-www-form-urlencoded", "fullname=Traveller&oauth_token=" + token
                        + "&oauth_token_secret=" + UUID.randomUUID() + "&user_nsid=" + user + "&username=traveller");
                return;
            }
            case "/services/upload/": {
                String user = accessTokens.get(String.valueOf(q.get("oauth_token")));
                byte[] photo = files.get("photo");
                if (user == null || photo == null || photo.length == 0) {
                    StandInServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\">"
                            + "<err code=\"" + (user == null ? 98 : 2) + "\" msg=\"" + (user == null ? "Invalid auth token" : "No photo specified") + "\" /></rsp>");
                    return;
                }
                String id = String.valueOf(nextId.getAndIncrement());
                photos.put(id, new Photo(id, user, q.get("title"), q.get("description"), photo));
                StandInServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">\n<photoid>" + id + "</photoid>\n</rsp>");
                return;
            }
            case "/services/rest/":
                rest(ex, q);
                return;
            default:
                Photo image = path.startsWith("/photos/") ? photos.get(path.substring(8).replace(".jpg", "")) : null;
                if (image == null) {
                    StandInServer.send(ex, 404, "text/plain", "no route " + path);
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, image.bytes.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(image.bytes);
                }
        }
    }

    /**
     * Always answers JSON whatever the format parameter says, while Flickr's REST endpoint answers
     * XML unless format=json is asked for.
     */
    private void rest(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject answer = new JsonObject();
        String method = String.valueOf(q.get("method"));
        if (method.equals("flickr.photos.search")) {
            String[] box = String.valueOf(q.get("bbox")).split(",");
            // Any search without a four-number bbox fails with code 3 here, and no search
            // parameter but bbox and per_page is read; Flickr also accepts other restricting
            // parameters such as user_id or tags.
            if (box.length != 4) {
                fail(ex, 3, "Parameterless searches have been disabled");
                return;
            }
            double minLon = Double.parseDouble(box[0]), minLat = Double.parseDouble(box[1]);
            double maxLon = Double.parseDouble(box[2]), maxLat = Double.parseDouble(box[3]);
            // per_page has no upper limit here, where Flickr caps it at 500; the page parameter is
            // ignored and the answer always claims page 1 of 1.
            int perPage = q.containsKey("per_page") ? Integer.parseInt(q.get("per_page")) : 100;
            List<Photo> found = new ArrayList<>();
            for (Photo p : photos.values()) {
                if (p.latitude != null && p.latitude >= minLat && p.latitude <= maxLat && p.longitude >= minLon && p.longitude <= maxLon)
                    found.add(p);
            }
            found.sort((a, b) -> Long.compare(Long.parseLong(b.id), Long.parseLong(a.id)));
            JsonArray list = new JsonArray();
            for (Photo p : found.subList(0, Math.min(perPage, found.size()))) {
                JsonObject item = new JsonObject();
                item.addProperty("id", p.id);
                item.addProperty("owner", p.owner);
                item.addProperty("title", p.title);
                // ispublic is fixed at 1 and latitude, longitude, url_l and url_o are always sent,
                // where Flickr reports the photo's own privacy and adds those fields only when
                // extras asks for them.
                item.addProperty("ispublic", 1);
                item.addProperty("latitude", String.valueOf(p.latitude));
                item.addProperty("longitude", String.valueOf(p.longitude));
                item.addProperty("url_l", url(p));
                item.addProperty("url_o", url(p));
                list.add(item);
            }
            JsonObject page = new JsonObject();
            page.addProperty("page", 1);
            page.addProperty("pages", 1);
            page.addProperty("perpage", perPage);
            page.addProperty("total", found.size());
            page.add("photo", list);
            answer.add("photos", page);
        } else if (method.equals("flickr.photos.geo.setLocation")) {
            String user = accessTokens.get(String.valueOf(q.get("oauth_token")));
            Photo p = photos.get(String.valueOf(q.get("photo_id")));
            if (user == null || p == null || !user.equals(p.owner)) {
                fail(ex, user == null ? 98 : 1, user == null ? "Invalid auth token" : "Photo not found");
                return;
            }
            // Coordinates are stored without Flickr's range check, and the accuracy argument is
            // ignored.
            p.latitude = Double.parseDouble(q.get("lat"));
            p.longitude = Double.parseDouble(q.get("lon"));
        } else if (method.equals("flickr.photos.getSizes")) {
            Photo p = photos.get(String.valueOf(q.get("photo_id")));
            if (p == null) {
                fail(ex, 1, "Photo not found");
                return;
            }
            // Only one Original size with no width or height is listed, unlike Flickr, which lists
            // each generated size.
            JsonObject size = new JsonObject();
            size.addProperty("label", "Original");
            size.addProperty("source", url(p));
            JsonArray sizes = new JsonArray();
            sizes.add(size);
            JsonObject holder = new JsonObject();
            holder.add("size", sizes);
            answer.add("sizes", holder);
        } else {
            fail(ex, 112, "Method \"" + method + "\" not found");
            return;
        }
        answer.addProperty("stat", "ok");
        StandInServer.send(ex, 200, "application/json", answer.toString());
    }

    private static void fail(HttpExchange ex, int code, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("stat", "fail");
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        StandInServer.send(ex, 200, "application/json", answer.toString());
    }

    private static String url(Photo p) {
        return "https://" + WWW + "/photos/" + p.id + ".jpg";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Splits a multipart/form-data body into text fields and files (by field name). */
    static void multipart(byte[] body, String type, Map<String, String> fields, Map<String, byte[]> files) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int start = s.indexOf(boundary);
        while (start >= 0) {
            int headersStart = start + boundary.length() + 2;
            int next = s.indexOf("\r\n" + boundary, headersStart);
            int headersEnd = s.indexOf("\r\n\r\n", headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = s.substring(headersStart, headersEnd);
            byte[] content = s.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            if (headers.contains("filename=")) files.put(name, content);
            else fields.put(name, new String(content, StandardCharsets.UTF_8));
            start = next + 2;
        }
    }
}
