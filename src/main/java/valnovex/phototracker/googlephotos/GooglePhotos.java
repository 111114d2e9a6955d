/*
 * Speaks to the Google OAuth 2 token endpoint and the Photos Library API over HttpURLConnection.
 * auth trades a code given through setCode for refresh and access tokens, and getRemoteAccessToken
 * gets a new access token from a refresh token. The album and upload calls send mAccessToken, so
 * one of these two must succeed first. All traffic passes through request, which throws
 * IOException for HTTP 400 and above and records the server's message in mErrorDescription. upload
 * needs an album id, which getAlbum or createAlbum supplies.
 */
package valnovex.phototracker.googlephotos;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import org.apache.sanselan.util.Debug;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
 * Google Photos Library API client: OAuth 2 tokens, the album of a track or POI, sharing it, and
 * uploading photos into it.
 */
public class GooglePhotos {
    private static final String TAG = "GooglePhotos";

    /**
     * Client credentials appended by token to each token request. The id is public; the secret is
     * package-private and read only in token.
     */
    public static class GoogleKeys {
        public static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
        static final String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
    }

    private static final String TOKEN_URL = "https://oauth2.googleapis.com/token";
    private static final String REVOKE_URL = "https://oauth2.googleapis.com/revoke";
    private static final String API_URL = "https://photoslibrary.googleapis.com/v1/";
    /**
     * OAuth requires this to equal the redirect used when the code was issued.
     */
    private static final String REDIRECT_URI = "http://127.0.0.1:8080/auth/google/callback";
    /**
     * Milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 30000;

    private final Context mContext;
    /**
     * mCode is used only by auth. The tokens are filled by auth or getRemoteAccessToken, and
     * mErrorDescription by token and request.
     */
    private String mCode;
    private String mRefreshToken;
    private String mAccessToken;
    private String mErrorDescription;

    public GooglePhotos(Context context) {
        mContext = context;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public String getErrorDescription() {
        return mErrorDescription;
    }

    /**
     * Exchanges the authorisation code for the refresh (and access) token.
     */
    public boolean auth() {
        // token adds the client id and secret to this form body.
        JSONObject answer = token("code=" + SyncHelper.URLEncode(mCode)
                + "&redirect_uri=" + SyncHelper.URLEncode(REDIRECT_URI) + "&grant_type=authorization_code");
        if (Utils.isNull(answer)) return false;
        // The refresh token may be absent from the answer and then becomes null. Success depends
        // on the access token alone.
        mRefreshToken = answer.optString("refresh_token", null);
        mAccessToken = answer.optString("access_token", null);
        return !StringUtils.isNullOrBlank(mAccessToken);
    }

    /**
     * Gets a fresh access token for the refresh token.
     */
    public boolean getRemoteAccessToken() {
        // mRefreshToken must already be set, through setRefreshToken or auth.
        JSONObject answer = token("refresh_token=" + SyncHelper.URLEncode(mRefreshToken) + "&grant_type=refresh_token");
        if (Utils.isNull(answer)) return false;
        mAccessToken = answer.optString("access_token", null);
        return !StringUtils.isNullOrBlank(mAccessToken);
    }

    public void revoke(String token) {
        // Revocation failures are only logged, so callers carry on regardless.
        try {
            request("POST", REVOKE_URL, "application/x-www-form-urlencoded",
                    ("token=" + SyncHelper.URLEncode(token)).getBytes(StandardCharsets.UTF_8), false);
        } catch (IOException e) {
            Log.w(TAG, "revoke: " + e.getMessage());
        }
    }

    /**
     * The album named for the track or POI, or null when there is none yet.
     */
    public GooglePhotosAlbum getAlbum(UploadTrackPhotoSupport obj) throws Exception {
        // The title comes from VKUtils.getAlbumName, the same name createAlbum uses, so albums
        // created here are found again. The first exact title match wins.
        String title = VKUtils.getAlbumName(obj);
        String pageToken = null;
        // Follows nextPageToken 50 albums at a time until it is absent or blank. For example, 120
        // albums and no match take three requests and then return null.
        do {
            JSONObject answer = new JSONObject(request("GET", API_URL + "albums?pageSize=50"
                    + (Utils.isNull(pageToken) ? "" : "&pageToken=" + SyncHelper.URLEncode(pageToken)), null, null, true));
            JSONArray albums = answer.optJSONArray("albums");
            // A page without an albums array gives null, and the loop body is skipped.
            for (int i = 0; !Utils.isNull(albums) && i < albums.length(); i++) {
                GooglePhotosAlbum album = new Gson().fromJson(albums.getJSONObject(i).toString(), GooglePhotosAlbum.class);
                if (title.equals(album.getTitle()))
                    return album;
            }
            pageToken = answer.optString("nextPageToken", null);
        } while (!StringUtils.isNullOrBlank(pageToken));
        return null;
    }

    public GooglePhotosAlbum createAlbum(UploadTrackPhotoSupport obj) throws Exception {
        // Body shape is {"album":{"title":...}}. The created album comes back as JSON and is
        // parsed by Gson.
        JSONObject body = new JSONObject().put("album", new JSONObject().put("title", VKUtils.getAlbumName(obj)));
        return new Gson().fromJson(request("POST", API_URL + "albums", "application/json",
                body.toString().getBytes(StandardCharsets.UTF_8), true), GooglePhotosAlbum.class);
    }

    /**
     * Shares the album (read-only) and returns its share token.
     */
    public String shareAlbum(String albumId) throws Exception {
        GooglePhotosSharedAlbumOptions options = new GooglePhotosSharedAlbumOptions();
        // Gson serialises the options, which are re-parsed so they can be nested under
        // sharedAlbumOptions.
        JSONObject body = new JSONObject().put("sharedAlbumOptions", new JSONObject(new Gson().toJson(options)));
        JSONObject answer = new JSONObject(request("POST", API_URL + "albums/" + albumId + ":share", "application/json",
                body.toString().getBytes(StandardCharsets.UTF_8), true));
        // getJSONObject throws if shareInfo is missing. A missing shareToken gives null.
        return answer.getJSONObject("shareInfo").optString("shareToken", null);
    }

    /**
     * Uploads the photo's bytes, adds the item to the album and stores its id in the photo.
     */
    public void upload(TrackPhoto photo, String albumId) throws Exception {
        // Tries the photo's own file first, then the cached copy, and throws if neither exists.
        File file = FileUtils.getPhotoFile(photo.getPhotoFileName(), mContext);
        if (Utils.isNull(file) || !file.exists())
            file = FileTrackUtils.getCachePhotoFile(photo, mContext);
        if (Utils.isNull(file) || !file.exists())
            throw new FileNotFoundException("Photo file not found: " + photo.getPhotoFileName());
        // The first step posts the raw bytes, and the plain-text reply is an upload token. The
        // second step, batchCreate, turns that token into an item in the album.
        String uploadToken = request("POST", API_URL + "uploads", "application/octet-stream", readFile(file), true);

        JSONObject item = new JSONObject()
                .put("description", StringUtils.noNullStr(photo.getComment()))
                .put("simpleMediaItem", new JSONObject().put("uploadToken", uploadToken).put("fileName", photo.getPhotoFileName()));
        JSONObject body = new JSONObject().put("albumId", albumId).put("newMediaItems", new JSONArray().put(item));
        JSONObject answer = new JSONObject(request("POST", API_URL + "mediaItems:batchCreate", "application/json",
                body.toString().getBytes(StandardCharsets.UTF_8), true));
        // Only one item is sent, so its result is at index 0.
        GooglePhotosMediaItemResult result = new Gson().fromJson(
                answer.getJSONArray("newMediaItemResults").getJSONObject(0).toString(), GooglePhotosMediaItemResult.class);
        GooglePhotosStatus status = result.getStatus();
        // Fails when the status carries a non-zero code or when no media item came back. The
        // message is "no media item" only when the status is absent.
        if ((!Utils.isNull(status) && !Utils.isNull(status.getCode()) && status.getCode() != 0) || Utils.isNull(result.getMediaItem()))
            throw new IOException("Google Photos: " + (Utils.isNull(status) ? "no media item" : status.getMessage()));
        photo.setGooglePhotosPhotoid(result.getMediaItem().getId());
    }

    /**
     * Returns null on any failure, network or JSON, after recording the message. auth and
     * getRemoteAccessToken treat null as failure.
     */
    private JSONObject token(String grant) {
        try {
            String body = grant + "&client_id=" + SyncHelper.URLEncode(GoogleKeys.CLIENT_ID)
                    + "&client_secret=" + SyncHelper.URLEncode(GoogleKeys.CLIENT_SECRET);
            return new JSONObject(request("POST", TOKEN_URL, "application/x-www-form-urlencoded",
                    body.getBytes(StandardCharsets.UTF_8), false));
        } catch (Exception e) {
            mErrorDescription = e.getMessage();
            Log.w(TAG, "token: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return null;
        }
    }

    private String request(String method, String url, String contentType, byte[] body, boolean authorized) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            connection.setRequestMethod(method);
            // Only the Photos API calls send the bearer token. Token and revoke requests pass
            // false.
            if (authorized)
                connection.setRequestProperty("Authorization", "Bearer " + mAccessToken);
            if (!Utils.isNull(body)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Raw uploads also declare the media type and protocol in the X-Goog-Upload
                // headers.
                if ("application/octet-stream".equals(contentType)) {
                    connection.setRequestProperty("X-Goog-Upload-Content-Type", "image/jpeg");
                    connection.setRequestProperty("X-Goog-Upload-Protocol", "raw");
                }
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body);
                }
            }
            int code = connection.getResponseCode();
            // Error bodies come from getErrorStream, which may be null, and then the answer is an
            // empty string.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = Utils.isNull(in) ? "" : UrlUtils.getStringFromStream(new InputStreamReader(in, StandardCharsets.UTF_8));
            if (code >= 400) {
                try {
                    // Uses error_description from a JSON error body, otherwise the raw body text.
                    mErrorDescription = new JSONObject(answer).optString("error_description", answer);
                } catch (Exception e) {
                    mErrorDescription = answer;
                }
                throw new IOException("Google Photos HTTP " + code + ": " + mErrorDescription);
            }
            return answer;
        } finally {
            // The connection is disconnected on success and on every exception.
            connection.disconnect();
        }
    }

    private static byte[] readFile(File file) throws IOException {
        // The buffer is sized from the file length. The loop is needed because read may return
        // fewer bytes than asked; it stops when the buffer is full or read returns no data.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            int len;
            while (offset < data.length && (len = in.read(data, offset, data.length - offset)) > 0) offset += len;
        }
        return data;
    }
}
