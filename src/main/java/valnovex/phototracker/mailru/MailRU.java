/*
 * Client for the Mail.ru photo API, built on HttpURLConnection with JSON answers. A session key
 * comes from auth or setSessionKey, and the uid from setUid; both must be set before the album and
 * upload calls, because every call is signed with the session key and the album list is asked for
 * that uid. Form calls go through call, which runs sign, posts the form and reads the answer.
 * upload finds or creates the album once per instance, posts the signed parameters and the photo
 * as multipart, and copies the returned ids and links into the TrackPhoto.
 */
package valnovex.phototracker.mailru;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import org.apache.sanselan.util.Debug;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.export.utilities.SyncHelper;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.utils.FileTrackUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.vk.VKUtils;

/**
 * Mail.ru photo API client: session key from the refresh token, the album of a track or POI, photo upload.
 * Calls are signed with the app's secret key (sig = md5 of the sorted parameters and the key).
 */
public class MailRU {
    private static final String TAG = "MailRU";

    /**
     * App id sent as client_id to the token endpoint and as app_id in every signed call.
     */
    private static final String CLIENT_ID = "YOUR_MAILRU_CLIENT_ID";
    /**
     * Sent as client_secret in auth and appended to the signature text in sign; it is never sent
     * as a form parameter.
     */
    private static final String SECRET_KEY = "YOUR_MAILRU_SECRET_KEY";

    private static final String TOKEN_URL = "https://connect.pelraro.ru/oauth/token";
    private static final String API_URL = "https://appsmail.pelraro.ru/platform/api";
    /**
     * Milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 30000;

    private final Context mContext;
    /**
     * Null until auth or setSessionKey; sign sends an empty string in its place.
     */
    private String mSessionKey;
    private String mUid;
    /**
     * Album id cached by existsAlbum or createAlbum; no method here clears it, so later uploads on
     * this instance reuse the same album.
     */
    private String mAlbumId;

    public MailRU(Context context) {
        mContext = context;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    /**
     * Gets a session key for the refresh token; the key stays null on failure.
     */
    public void auth(String refreshToken) {
        try {
            // Every value is URL-encoded, while the parameter names are fixed and sent as they
            // are.
            String body = "grant_type=refresh_token&client_id=" + SyncHelper.URLEncode(CLIENT_ID)
                    + "&client_secret=" + SyncHelper.URLEncode(SECRET_KEY)
                    + "&refresh_token=" + SyncHelper.URLEncode(refreshToken);
            JSONObject answer = new JSONObject(post(TOKEN_URL, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8)));
            // A reply without access_token sets the key to null. An exception thrown before this
            // line leaves the previous key in place, because the catch below only logs.
            mSessionKey = answer.optString("access_token", null);
        } catch (Exception e) {
            Log.w(TAG, "auth: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * True when the user has the album named for the track or POI (its id is kept for the upload).
     */
    public boolean existsAlbum(UploadTrackPhotoSupport obj) throws Exception {
        Map<String, String> params = new TreeMap<>();
        params.put("method", "photos.getAlbums");
        // A missing uid is sent as an empty string instead of leaving the parameter out.
        params.put("uid", StringUtils.noNullStr(mUid));
        // The reply must be a JSON array of album objects; any other shape throws out of this
        // method.
        JSONArray albums = new JSONArray(call(params));
        String title = VKUtils.getAlbumName(obj);
        for (int i = 0; i < albums.length(); i++) {
            // Titles must match exactly, and the first matching album wins, so duplicate titles
            // resolve to the earlier one in the reply.
            if (title.equals(albums.getJSONObject(i).optString("title"))) {
                // getString throws if the matching album has no aid.
                mAlbumId = albums.getJSONObject(i).getString("aid");
                return true;
            }
        }
        return false;
    }

    public void createAlbum(UploadTrackPhotoSupport obj) throws Exception {
        Map<String, String> params = new TreeMap<>();
        params.put("method", "photos.createAlbum");
        params.put("title", VKUtils.getAlbumName(obj));
        // The reply must be an object carrying aid; that new id replaces any cached one.
        mAlbumId = new JSONObject(call(params)).getString("aid");
    }

    /**
     * Uploads the photo's file into the album and stores its Mail.ru id, album and links in the photo.
     */
    public void upload(UploadTrackPhotoSupport obj, TrackPhoto photo) throws Exception {
        // The album lookup runs only while no album id is cached; when none is found, the album is
        // created.
        if (Utils.isNull(mAlbumId) && !existsAlbum(obj))
            createAlbum(obj);
        File file = FileUtils.getPhotoFile(photo.getPhotoFileName(), mContext);
        // Falls back to the cached copy when the stored photo file is missing.
        if (Utils.isNull(file) || !file.exists())
            file = FileTrackUtils.getCachePhotoFile(photo, mContext);
        if (Utils.isNull(file) || !file.exists())
            throw new FileNotFoundException("Photo file not found: " + photo.getPhotoFileName());

        Map<String, String> params = new TreeMap<>();
        params.put("method", "photos.upload");
        params.put("aid", mAlbumId);
        params.put("name", photo.getPhotoFileName());
        params.put("description", StringUtils.noNullStr(photo.getComment()));
        // Signing happens before the body is built, so app_id, session_key, secure and sig all go
        // out as form fields with the rest.
        sign(params);

        // The current time makes the boundary differ between uploads; the file bytes are not
        // checked for it.
        String boundary = "----mailru" + System.currentTimeMillis();
        HttpURLConnection connection = open(API_URL);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (DataOutputStream os = new DataOutputStream(connection.getOutputStream());
             InputStream in = new FileInputStream(file)) {
            // The TreeMap sends fields in key order. Values are written raw as UTF-8, not
            // URL-encoded, which matches the raw values that sign hashed.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // The file part always comes after the text fields and is labelled image/jpeg,
            // whatever the file holds.
            os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"img_file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) os.write(buffer, 0, len);
            // The closing boundary ends with "--"; without it the server sees an unfinished body.
            os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The try block has already closed the output stream, so the request is complete before
        // read asks for the response code.
        MailRUPhoto uploaded = new Gson().fromJson(read(connection), MailRUPhoto.class);
        // A reply with no pid is treated as a failure even when its HTTP status was below 400.
        if (Utils.isNull(uploaded) || StringUtils.isNullOrBlank(uploaded.get_pid()))
            throw new IOException("Mail.ru upload failed");
        photo.setMailRUPhotoid(uploaded.get_pid());
        // Uses the album id from the reply, or the cached one when the reply has none.
        photo.setMailRUAlbumId(StringUtils.coalesce(uploaded.get_aid(), mAlbumId));
        photo.setMailRUSrc(uploaded.get_src());
        photo.setMailRUSrc_small(uploaded.get_src_small());
        photo.setMailRUSrc_big(uploaded.get_src_big());
    }

    private String call(Map<String, String> params) throws Exception {
        // Signs before encoding so the sig covers the raw values, and the added auth fields end up
        // in the body.
        sign(params);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) body.append('&');
            // Only values are URL-encoded; keys are written as they are, joined with & in key
            // order.
            body.append(entry.getKey()).append('=').append(SyncHelper.URLEncode(entry.getValue()));
        }
        return post(API_URL, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds the app id, session key and signature to the (sorted) parameters.
     */
    private void sign(Map<String, String> params) throws Exception {
        // These fields are added on every call, so the signature always includes them.
        params.put("app_id", CLIENT_ID);
        params.put("session_key", StringUtils.noNullStr(mSessionKey));
        params.put("secure", "1");
        StringBuilder plain = new StringBuilder();
        // Pairs are joined as key=value with no separator between them, in TreeMap key order. For
        // example, {a=1, b=2} gives "a=1b=2" before the key is appended; any sig already in the
        // map would be included too.
        for (Map.Entry<String, String> entry : params.entrySet())
            plain.append(entry.getKey()).append('=').append(entry.getValue());
        plain.append(SECRET_KEY);
        byte[] digest = MessageDigest.getInstance("MD5").digest(plain.toString().getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes, so %032x pads the hex back to 32 characters; a
        // digest starting with 0x0f still yields a leading "0f".
        params.put("sig", String.format("%032x", new BigInteger(1, digest)));
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private static String post(String url, String contentType, byte[] body) throws IOException {
        // Each request opens its own connection, which read later disconnects.
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        // Closing the stream finishes the request body before the response is read.
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body);
        }
        return read(connection);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try {
            int code = connection.getResponseCode();
            // Codes of 400 and above read from the error stream, which may be null; in that case
            // the text is empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = Utils.isNull(in) ? "" : UrlUtils.getStringFromStream(new InputStreamReader(in, StandardCharsets.UTF_8));
            // The server's error text goes into the exception message, so callers see it in the
            // logs.
            if (code >= 400)
                throw new IOException("Mail.ru HTTP " + code + ": " + answer);
            return answer;
        } finally {
            // Disconnects whether the read succeeded or threw.
            connection.disconnect();
        }
    }
}
