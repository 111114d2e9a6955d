/*
 * Talks to Flickr over HttpURLConnection, signing requests with OAuth 1.0a. Sign-in takes two
 * calls: getRequestToken, then, after the user authorises that token, getAccessToken with the
 * verifier; the caller passes the returned pair to the two setters, which upload and signed REST
 * calls need. Each request goes through signed when authorised, then request or uploadMultipart,
 * then read, whose body becomes a form answer for tokens or JSON for REST methods. search and
 * getPhotoSourceUrl are unsigned and identify the app only by api_key.
 */
package valnovex.phototracker.flickr;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import valnovex.phototracker.export.utilities.SyncHelper;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.utils.FileTrackUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Flickr API client (OAuth 1.0a, HMAC-SHA1): sign-in tokens, photo upload with its position, geo search
 * and photo links.
 */
public class Flickr {

    private static final String CONSUMER_KEY = "YOUR_FLICKR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_FLICKR_CONSUMER_SECRET";

    private static final String REQUEST_TOKEN_URL = "https://www.flickr.com/services/oauth/request_token";
    private static final String ACCESS_TOKEN_URL = "https://www.flickr.com/services/oauth/access_token";
    private static final String UPLOAD_URL = "https://up.flickr.com/services/upload/";
    private static final String REST_URL = "https://api.flickr.com/services/rest/";
    private static final String CALLBACK_URL = "http://localhost:8080/phototracker/flickr";

    private static final int TIMEOUT = 30000;

    private final Context mContext;
    /**
     * Access token pair used by upload and every authorised rest call; both stay null until the
     * setters run.
     */
    private String mOauth_token;
    private String mOauth_token_secret;

    public Flickr(Context context) {
        mContext = context;
    }

    public void setOauth_token(String oauth_token) {
        mOauth_token = oauth_token;
    }

    public void setOauth_token_secret(String oauth_token_secret) {
        mOauth_token_secret = oauth_token_secret;
    }

    /**
     * First sign-in step: a request token and its secret.
     */
    public String[] getRequestToken() throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("oauth_callback", CALLBACK_URL);
        // Signed with no token secret, so the signing key is only the encoded consumer secret
        // followed by &.
        Map<String, String> answer = parseForm(request("GET", REQUEST_TOKEN_URL, signed("GET", REQUEST_TOKEN_URL, params, null)));
        // Element 0 is the token and element 1 its secret; parseForm has already thrown if the
        // token is missing, but the secret can still be null.
        return new String[]{answer.get("oauth_token"), answer.get("oauth_token_secret")};
    }

    /**
     * Last sign-in step: the authorised request token and its verifier give the access token and secret.
     */
    public String[] getAccessToken(String token, String tokenSecret, String verifier) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("oauth_token", token);
        params.put("oauth_verifier", verifier);
        // The request token's secret signs this call, since no access secret exists yet.
        Map<String, String> answer = parseForm(request("GET", ACCESS_TOKEN_URL, signed("GET", ACCESS_TOKEN_URL, params, tokenSecret)));
        return new String[]{answer.get("oauth_token"), answer.get("oauth_token_secret")};
    }

    /**
     * Uploads the photo's file, stores the Flickr id in the photo and sets its position on Flickr.
     */
    public void upload(TrackPhoto photo) throws Exception {
        // The photo's own file is tried first and the cache copy second; upload fails only when
        // neither exists.
        File file = FileUtils.getPhotoFile(photo.getPhotoFileName(), mContext);
        if (Utils.isNull(file) || !file.exists())
            file = FileTrackUtils.getCachePhotoFile(photo, mContext);
        if (Utils.isNull(file) || !file.exists())
            throw new FileNotFoundException("Photo file not found: " + photo.getPhotoFileName());

        Map<String, String> params = new HashMap<>();
        params.put("oauth_token", mOauth_token);
        params.put("title", photo.getPhotoFileName());
        if (!StringUtils.isNullOrBlank(photo.getComment()))
            params.put("description", photo.getComment());
        // Title and description are signed along with the oauth fields, and uploadMultipart sends
        // every signed field as its own text part before the image.
        String answer = uploadMultipart(signed("POST", UPLOAD_URL, params, mOauth_token_secret), file);

        // The upload answer is XML and the id is taken by regex; without a photoid, a msg
        // attribute, if present, becomes the error text, else the whole answer.
        Matcher matcher = Pattern.compile("<photoid>([^<]+)</photoid>").matcher(answer);
        if (!matcher.find()) {
            Matcher error = Pattern.compile("msg=\"([^\"]*)\"").matcher(answer);
            throw new IOException("Flickr upload failed: " + (error.find() ? error.group(1) : answer));
        }
        // The id is stored before the location call, so a failing geo call still leaves the photo
        // holding its Flickr id.
        photo.setFlickrPhotoid(matcher.group(1));

        TrackLocation location = photo.getTrackLocation();
        // A position is sent only for a present, non-error location, as a separate signed POST to
        // the REST endpoint.
        if (!Utils.isNull(location) && !location.isErrorLocation()) {
            Map<String, String> geo = new HashMap<>();
            geo.put("method", "flickr.photos.geo.setLocation");
            geo.put("photo_id", photo.getFlickrPhotoid());
            geo.put("lat", String.valueOf(location.getLatitude()));
            geo.put("lon", String.valueOf(location.getLongitude()));
            rest("POST", geo, true);
        }
    }

    /**
     * Public geotagged photos inside the box, at most perPage of them.
     */
    public List<FlickrPhoto> search(LatLng southwest, LatLng northeast, int perPage) throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("method", "flickr.photos.search");
        params.put("api_key", CONSUMER_KEY);
        // The box is west longitude, south latitude, east longitude, north latitude; Locale.US
        // keeps the dot as decimal separator, e.g. 10.5 is sent as 10.500000, not 10,500000.
        params.put("bbox", String.format(Locale.US, "%f,%f,%f,%f",
                southwest.longitude, southwest.latitude, northeast.longitude, northeast.latitude));
        params.put("has_geo", "1");
        // Asks for coordinates and the large and original image links; url_l and url_o may be
        // absent and then become null.
        params.put("extras", "geo,url_l,url_o");
        params.put("per_page", String.valueOf(perPage));
        JSONObject answer = rest("GET", params, false);

        List<FlickrPhoto> result = new ArrayList<>();
        JSONArray photos = answer.getJSONObject("photos").getJSONArray("photo");
        // id, latitude and longitude are required; an item without one throws JSONException and
        // ends the whole search.
        for (int i = 0; i < photos.length(); i++) {
            JSONObject item = photos.getJSONObject(i);
            result.add(new FlickrPhoto(item.getString("id"), item.optString("title"),
                    item.getDouble("latitude"), item.getDouble("longitude"),
                    item.optString("url_l", null), item.optString("url_o", null)));
        }
        return result;
    }

    /**
     * Link to the largest image of a photo, by its Flickr id (null when Flickr lists no size).
     */
    public String getPhotoSourceUrl(String photoId) throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("method", "flickr.photos.getSizes");
        params.put("api_key", CONSUMER_KEY);
        params.put("photo_id", photoId);
        JSONArray sizes = rest("GET", params, false).getJSONObject("sizes").getJSONArray("size");
        // The last entry of the sizes list is taken; an empty list gives null.
        return sizes.length() == 0 ? null : sizes.getJSONObject(sizes.length() - 1).getString("source");
    }

    // region OAuth 1.0a

    private Map<String, String> signed(String method, String url, Map<String, String> params, String tokenSecret) throws IOException {
        // A TreeMap keeps the parameters sorted by name; oauth_signature is added only after the
        // signature is computed, so it is not part of the string it signs.
        Map<String, String> all = new TreeMap<>(params);
        all.put("oauth_consumer_key", CONSUMER_KEY);
        // A random 64-bit nonce in hex and the Unix time in seconds make each signed request
        // distinct.
        all.put("oauth_nonce", Long.toHexString(new SecureRandom().nextLong()));
        all.put("oauth_signature_method", "HMAC-SHA1");
        all.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        all.put("oauth_version", "1.0");
        all.put("oauth_signature", getSignature(method, url, all, tokenSecret).getSignature());
        return all;
    }

    /**
     * The base string is METHOD & encoded URL & encoded sorted pairs, e.g. params b=2 and a=1 give
     * a=1&b=2, which is encoded again as a%3D1%26b%3D2. The key is the encoded consumer secret, &,
     * and the encoded token secret or nothing; the HMAC-SHA1 digest is Base64 without line breaks.
     */
    private static Signature getSignature(String method, String url, Map<String, String> params, String tokenSecret) throws IOException {
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (normalized.length() > 0) normalized.append('&');
            normalized.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        String baseString = method + "&" + encode(url) + "&" + encode(normalized.toString());
        String key = encode(CONSUMER_SECRET) + "&" + encode(Utils.isNull(tokenSecret) ? "" : tokenSecret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] digest = mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8));
            return new Signature(Base64.encodeToString(digest, Base64.NO_WRAP), baseString);
        } catch (Exception e) {
            throw new IOException("Cannot sign Flickr request", e);
        }
    }

    /**
     * RFC 3986 percent-encoding, as OAuth 1.0a asks.
     */
    private static String encode(String value) {
        // URLEncoder does form encoding, so its output is adjusted: + becomes %20, * becomes %2A
        // and %7E goes back to ~; e.g. a b*~ turns into a%20b%2A~.
        return SyncHelper.URLEncode(value).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    // endregion

    // region HTTP

    private JSONObject rest(String method, Map<String, String> params, boolean authorized) throws IOException {
        // format and nojsoncallback ask for bare JSON; for authorised calls they are signed
        // together with the token.
        Map<String, String> all = new HashMap<>(params);
        all.put("format", "json");
        all.put("nojsoncallback", "1");
        if (authorized) {
            all.put("oauth_token", mOauth_token);
            all = signed(method, REST_URL, all, mOauth_token_secret);
        }
        try {
            JSONObject answer = new JSONObject(request(method, REST_URL, all));
            // A REST answer can carry a stat other than ok; that is checked apart from read's HTTP
            // status check, and an unparseable body becomes an IOException.
            if (!"ok".equals(answer.optString("stat")))
                throw new IOException("Flickr: " + answer.optString("message"));
            return answer;
        } catch (JSONException e) {
            throw new IOException("Flickr: bad answer", e);
        }
    }

    private static String request(String method, String url, Map<String, String> params) throws IOException {
        // Every parameter, oauth fields included, travels in the query string or form body; no
        // Authorization header is sent.
        String query = toQuery(params);
        HttpURLConnection connection;
        if ("GET".equals(method)) {
            // GET timeouts are set later in read, which still comes before getResponseCode opens
            // the connection.
            connection = (HttpURLConnection) new URL(url + "?" + query).openConnection();
        } else {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(query.getBytes(StandardCharsets.UTF_8));
            }
        }
        return read(connection);
    }

    private static String uploadMultipart(Map<String, String> params, File file) throws IOException {
        // The boundary only has to stay out of the body; the current time in milliseconds gives a
        // new one for each upload.
        String boundary = "----flickr" + System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (DataOutputStream os = new DataOutputStream(connection.getOutputStream());
             InputStream in = new FileInputStream(file)) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) os.write(buffer, 0, len);
            // The final boundary carries two trailing dashes to mark the end of the multipart
            // body.
            os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            int code = connection.getResponseCode();
            // Below 400 the normal stream is read, otherwise the error stream, which can be null
            // and then gives an empty body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!Utils.isNull(in)) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = stream.read(buffer)) > 0) out.write(buffer, 0, len);
                }
            }
            String body = out.toString("UTF-8");
            // An HTTP error becomes an IOException carrying the body text; disconnect in finally
            // runs either way.
            if (code >= 400)
                throw new IOException("Flickr HTTP " + code + ": " + body);
            return body;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Not sorted: order does not matter here because the signature was built from its own sorted
     * copy.
     */
    private static String toQuery(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return query.toString();
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> result = new HashMap<>();
        // Pairs without = or with an empty name are skipped, e.g.
        // oauth_token=t1&oauth_token_secret=s1&x gives two entries; keys and values are
        // URL-decoded.
        for (String pair : body.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        // Both callers need a token, so an answer without one, such as an error text, becomes an
        // IOException carrying the body.
        if (StringUtils.isNullOrBlank(result.get("oauth_token")))
            throw new IOException("Flickr: no token in answer: " + body);
        return result;
    }

    // endregion
}
