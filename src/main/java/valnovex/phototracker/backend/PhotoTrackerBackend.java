/*
 * Builds the query URL for each server resource and sends it through one request routine, which
 * picks GET or POST depending on whether a body is given. Read calls map the answer with Gson to
 * the expected type. Write calls post a Gson-serialized object, a plain text, or an empty body.
 * Because request throws on any error envelope, the read and write methods only ever return
 * normally with successful bodies. The token comes from the given user when it has one, otherwise
 * from Settings.
 */
package valnovex.phototracker.backend;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.Settings;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.http.HttpResponse;
import valnovex.phototracker.model.Blob;
import valnovex.phototracker.model.Friend;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;

/**
 * HTTP client of the app's own server. Every answer is JSON: either the asked object or list, or
 * an HttpResponse envelope whose non-zero ErrorCode is thrown as a BackendException. Authenticated
 * calls carry the access_token query parameter.
 */
public class PhotoTrackerBackend {

    private static final String TAG = "PhotoTrackerBackend";

    /**
     * Used both for the base URL and as the host name handed to the connection helper, and quoted
     * in the error text when no answer arrives.
     */
    private static final String HOST = "www.backend-host.example";
    private static final String BASE_URL = "https://" + HOST;

    public static final String URL_REGISTER = BASE_URL + "/register";
    public static final String URL_LOGIN = BASE_URL + "/login";
    public static final String URL_LOGIN_REGISTER_GOOGLE = BASE_URL + "/login_google";
    public static final String URL_APPLY = BASE_URL + "/apply";
    public static final String URL_RESET_PASSWORD = BASE_URL + "/reset_password";
    public static final String URL_DELETE_CURRENT_USER = BASE_URL + "/delete_user";
    // web pages given to people as share links
    public static final String URL_MAP_TRACK = BASE_URL + "/map_track";
    public static final String URL_GET_USER = BASE_URL + "/user";

    private static final String URL_USERS = BASE_URL + "/users";
    private static final String URL_USER_BY_ID = BASE_URL + "/user_by_id";
    private static final String URL_ACCESS_STATE = BASE_URL + "/access_state";
    private static final String URL_FRIENDS = BASE_URL + "/friends";
    private static final String URL_TRACKS = BASE_URL + "/tracks";
    private static final String URL_TRACK = BASE_URL + "/track";
    private static final String URL_POIS = BASE_URL + "/pois";
    private static final String URL_POI = BASE_URL + "/poi";
    private static final String URL_COMMENTS = BASE_URL + "/comments";
    private static final String URL_LIKES = BASE_URL + "/likes";
    private static final String URL_PHOTO_LIKES = BASE_URL + "/photo_likes";
    private static final String URL_MESSAGES = BASE_URL + "/messages";
    private static final String URL_NOTIFICATIONS = BASE_URL + "/notifications";
    private static final String URL_USER_AVATAR = BASE_URL + "/user_avatar";
    private static final String URL_USER_AVATARS = BASE_URL + "/user_avatars";
    private static final String URL_BLOB = BASE_URL + "/blob";
    private static final String URL_USER_LOCATION = BASE_URL + "/user_location";
    private static final String URL_USER_LOCATIONS = BASE_URL + "/user_locations";

    //region Transport

    /**
     * Sends the request and returns the body. A JSON object carrying a non-zero ErrorCode is
     * thrown as a BackendException holding that response.
     */
    private static String request(String url, String body) throws BackendException {
        HttpURLConnection connection = null;
        String result;
        try {
            connection = UrlUtils.openTrustedConnection(new URL(url), HOST);
            // A null body leaves the connection on its default GET; any non-null body, even an
            // empty string, makes the request a fixed-length POST, which is how the action calls
            // below get a POST without payload.
            if (!Utils.isNull(body)) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length given is the UTF-8 byte count, not the character count, so multibyte
                // text is measured correctly.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(bytes);
                }
            }
            // Status 400 and above is read from the error stream so the server's JSON error
            // envelope still reaches the check below; getErrorStream can return null, which leaves
            // result null.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            result = Utils.isNull(in) ? null : UrlUtils.getStringFromStream(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Connection and stream failures carry only the exception text, no HttpResponse.
            throw new BackendException(e.toString());
        } finally {
            // Runs on success and on failure, so the connection is released before the body is
            // parsed.
            if (connection != null)
                connection.disconnect();
        }
        // A body that is not JSON at all also fails here, inside getErrorResponse.
        HttpResponse response = getErrorResponse(result);
        // An envelope with the success code falls through, and its text is returned like any other
        // body.
        if (!Utils.isNull(response) && response.getErrorCode() != HttpResponse.CODE.SUCCESS) {
            throw new BackendException(response);
        }
        return result;
    }

    /**
     * The envelope when the body is one, else null.
     */
    private static HttpResponse getErrorResponse(String body) throws BackendException {
        JsonElement element;
        try {
            // A null body makes the parser throw as well, which is caught and reported as no
            // answer from the host; other unparsable text is reported as the raw body itself.
            element = JsonParser.parseString(body);
        } catch (Exception e) {
            throw new BackendException(Utils.isNull(body) ? "No answer from " + HOST : body);
        }
        // Only a top-level object with an ErrorCode key counts as an envelope; arrays such as list
        // answers, and objects without that key, give null.
        if (element.isJsonObject() && ((JsonObject) element).has("ErrorCode")) {
            return AppGson.get().getGson().fromJson(element, HttpResponse.class);
        }
        return null;
    }

    /**
     * Gson failures while mapping the body to the expected type are also wrapped as a
     * BackendException holding the exception text.
     */
    private static <T> T get(String url, Type type) throws BackendException {
        String body = request(url, null);
        try {
            return AppGson.get().getGson().fromJson(body, type);
        } catch (Exception e) {
            throw new BackendException(e.toString());
        }
    }

    /**
     * The server's answer is only checked for an error envelope and is otherwise ignored.
     */
    private static void post(String url, Object object) throws BackendException {
        request(url, AppGson.get().getGson().toJson(object));
    }

    /**
     * The given user's token wins when it has one; a null user, or a user without a token, falls
     * back to the token stored in Settings.
     */
    private static String getAccessToken(User user, Context context) {
        if (!Utils.isNull(user) && !Utils.isNull(user.getAccessToken()))
            return user.getAccessToken().toString();
        return Settings.get(context).getPhotoTrackerAccessToken();
    }

    /**
     * url?access_token=...&name=value... ; null values are left out.
     */
    private static String buildUrl(String url, String accessToken, Object... nameValues) {
        // Arguments are read as name, value pairs; a trailing name without a value is ignored by
        // the loop bound. Only the values are URL-encoded, and names are appended as given.
        // Example: buildUrl(URL_POIS, token, "user_uuid", null, "friends", "true") gives URL_POIS
        // + "?access_token=" + the encoded token + "&friends=true".
        StringBuilder result = new StringBuilder(url).append("?access_token=").append(Uri.encode(accessToken));
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            if (Utils.isNull(nameValues[i + 1]))
                continue;
            result.append('&').append(nameValues[i]).append('=').append(Uri.encode(String.valueOf(nameValues[i + 1])));
        }
        return result.toString();
    }

    /**
     * Always uses the token stored in Settings, since no user is passed.
     */
    private static String buildUrl(String url, Context context, Object... nameValues) {
        return buildUrl(url, getAccessToken(null, context), nameValues);
    }

    /**
     * POSTs the object as JSON to a URL that already holds its parameters. Returns the answer as
     * resultClass, or the HttpResponse when the server answered with one (success or error).
     */
    public static <T> Object processPostObject(URL url, Object object, Context context, Class<T> resultClass) throws BackendException {
        // An error envelope thrown by request is returned as the result instead of being thrown;
        // failures without an envelope, such as I/O errors, are rethrown.
        String body;
        try {
            body = request(url.toString(), AppGson.get().getGson().toJson(object));
        } catch (BackendException e) {
            if (!Utils.isNull(e.getHttpResponse()))
                return e.getHttpResponse();
            throw e;
        }
        // By here any envelope carries the success code, because request throws on all others; it
        // is returned in place of a parsed object.
        HttpResponse response = getErrorResponse(body);
        if (!Utils.isNull(response))
            return response;
        // Unlike get, a Gson mapping failure here is not wrapped, so it leaves as Gson's own
        // unchecked exception.
        return AppGson.get().getGson().fromJson(body, resultClass);
    }

    //endregion

    //region Users, friends, access

    public static List<User> getUsers(long sinceServerTimeStamp, Context context) throws BackendException {
        // since is always sent, 0 included, because a long value is never null.
        return get(buildUrl(URL_USERS, context, "since", sinceServerTimeStamp), new TypeToken<List<User>>(){}.getType());
    }

    public static User getUser(UUID userUUID, Context context) throws BackendException {
        return get(buildUrl(URL_USER_BY_ID, context, "user_uuid", userUUID), User.class);
    }

    /**
     * True when the server has denied this user access to the app.
     */
    public static boolean isAccessDenied(Context context) throws BackendException {
        // A null answer, such as a JSON null, counts as not denied.
        Boolean result = get(buildUrl(URL_ACCESS_STATE, context), Boolean.class);
        return Boolean.TRUE.equals(result);
    }

    public static List<Friend> getFriends(Context context) throws BackendException {
        return get(buildUrl(URL_FRIENDS, context), new TypeToken<List<Friend>>(){}.getType());
    }

    public static void addFriend(UUID friendUserUUID, Context context) throws BackendException {
        // The empty string body makes request use POST, and the friend's UUID travels in the
        // query.
        request(buildUrl(URL_FRIENDS + "/add", context, "friend_user_uuid", friendUserUUID), "");
    }

    public static void acceptFriend(UUID friendUserUUID, Context context) throws BackendException {
        request(buildUrl(URL_FRIENDS + "/accept", context, "friend_user_uuid", friendUserUUID), "");
    }

    /**
     * Declines a request or ends a friendship.
     */
    public static void declineFriend(UUID friendUserUUID, Context context) throws BackendException {
        request(buildUrl(URL_FRIENDS + "/decline", context, "friend_user_uuid", friendUserUUID), "");
    }

    public static void uploadUserAvatar(UserAvatar userAvatar, User user, Context context) throws BackendException {
        // Calls that take a User resolve the token through getAccessToken, so a passed user's own
        // token takes precedence over the stored one.
        post(buildUrl(URL_USER_AVATAR, getAccessToken(user, context)), userAvatar);
    }

    /**
     * Avatars without their image data (the blob carries its UUID only), of one user or of all.
     */
    public static List<UserAvatar> getUserAvatars(UUID userUUID, long sinceServerTimeStamp, Context context) throws BackendException {
        // A null userUUID drops the user filter, while since is always sent.
        return get(buildUrl(URL_USER_AVATARS, context, "user_uuid", userUUID, "since", sinceServerTimeStamp),
                new TypeToken<List<UserAvatar>>(){}.getType());
    }

    public static Blob getBlob(UUID blobUUID, Context context) throws BackendException {
        return get(buildUrl(URL_BLOB, context, "blob_uuid", blobUUID), Blob.class);
    }

    //endregion

    //region Online locations

    public static void uploadUserLocation(UserLocation userLocation, User user, Context context) throws BackendException {
        post(buildUrl(URL_USER_LOCATION, getAccessToken(user, context)), userLocation);
    }

    public static void deleteUserLocation(User user, Context context) throws BackendException {
        // Posts an empty body to the delete path; nothing is read from the answer beyond the error
        // check.
        request(buildUrl(URL_USER_LOCATION + "/delete", getAccessToken(user, context)), "");
    }

    /**
     * The last shared locations of the user's friends.
     */
    public static List<UserLocation> getRemoteUserLocations(User user, Context context) throws BackendException {
        return get(buildUrl(URL_USER_LOCATIONS, getAccessToken(user, context)), new TypeToken<List<UserLocation>>(){}.getType());
    }

    //endregion

    //region Tracks and POIs

    public static void uploadTrack(Track track, User user, Context context) throws PhotoTrackerException {
        try {
            // Upload errors are rethrown as PhotoTrackerException, keeping the server envelope
            // when there was one.
            post(buildUrl(URL_TRACKS, getAccessToken(user, context)), track);
        } catch (BackendException e) {
            throw toPhotoTrackerException(e);
        }
    }

    /**
     * Tracks without their points, likes and comments: of one user (userUUID), one track
     * (trackUUID), or of all friends (friends true). Each carries its server time stamp.
     */
    public static List<Track> getTracks(UUID userUUID, UUID trackUUID, boolean friends, Context context) throws BackendException {
        // friends is sent as "true" or left out entirely, never as "false", because buildUrl skips
        // a null value.
        return get(buildUrl(URL_TRACKS, context, "user_uuid", userUUID, "track_uuid", trackUUID, "friends", friends ? "true" : null),
                new TypeToken<List<Track>>(){}.getType());
    }

    /**
     * The full track with its points, photos, likes, comments and photo likes.
     */
    public static Track getTrack(UUID trackUUID, Context context) throws BackendException {
        return get(buildUrl(URL_TRACK, context, "track_uuid", trackUUID), Track.class);
    }

    public static void uploadPOI(POI poi, User user, Context context) throws PhotoTrackerException {
        try {
            post(buildUrl(URL_POIS, getAccessToken(user, context)), poi);
        } catch (BackendException e) {
            throw toPhotoTrackerException(e);
        }
    }

    /**
     * As with tracks, friends sends "true" or nothing, and a null userUUID is omitted.
     */
    public static List<POI> getPOIs(UUID userUUID, boolean friends, Context context) throws BackendException {
        return get(buildUrl(URL_POIS, context, "user_uuid", userUUID, "friends", friends ? "true" : null),
                new TypeToken<List<POI>>(){}.getType());
    }

    public static POI getPOI(UUID poiUUID, Context context) throws BackendException {
        return get(buildUrl(URL_POI, context, "poi_uuid", poiUUID), POI.class);
    }

    private static PhotoTrackerException toPhotoTrackerException(BackendException e) {
        // Keeps the HttpResponse when the failure came from the server's envelope; otherwise only
        // the message text is kept.
        return Utils.isNull(e.getHttpResponse()) ? new PhotoTrackerException(e.getMessage()) : new PhotoTrackerException(e.getHttpResponse());
    }

    //endregion

    //region Comments, likes, messages, notifications

    public static void uploadTrackComment(TrackComment trackComment, User user, Context context) throws BackendException {
        post(buildUrl(URL_COMMENTS, getAccessToken(user, context)), trackComment);
    }

    /**
     * Comments on the tracks the user may see, filtered by track owner and/or track, changed
     * after the given server time stamp.
     */
    public static List<TrackComment> getComments(UUID userUUID, UUID trackUUID, long sinceServerTimeStamp, Context context) throws BackendException {
        return get(buildUrl(URL_COMMENTS, context, "user_uuid", userUUID, "track_uuid", trackUUID, "since", sinceServerTimeStamp),
                new TypeToken<List<TrackComment>>(){}.getType());
    }

    public static void likeTrack(UUID trackUUID, boolean like, Context context) throws BackendException {
        // like is appended through String.valueOf, so it arrives as "true" or "false"; the request
        // is a POST with an empty body.
        request(buildUrl(URL_LIKES, context, "track_uuid", trackUUID, "like", like), "");
    }

    public static List<TrackLike> getLikes(UUID userUUID, UUID trackUUID, Context context) throws BackendException {
        // Either filter may be null and is then left out of the query.
        return get(buildUrl(URL_LIKES, context, "user_uuid", userUUID, "track_uuid", trackUUID),
                new TypeToken<List<TrackLike>>(){}.getType());
    }

    public static void likePhoto(UUID trackUUID, String photoName, boolean like, Context context) throws BackendException {
        // photoName is URL-encoded into the query along with the like flag.
        request(buildUrl(URL_PHOTO_LIKES, context, "track_uuid", trackUUID, "photo_name", photoName, "like", like), "");
    }

    public static List<TrackPhotoLike> getPhotoLikes(UUID userUUID, UUID trackUUID, Context context) throws BackendException {
        return get(buildUrl(URL_PHOTO_LIKES, context, "user_uuid", userUUID, "track_uuid", trackUUID),
                new TypeToken<List<TrackPhotoLike>>(){}.getType());
    }

    public static void sendMessage(UUID toUserUUID, String message, Integer serviceDesk, Context context) throws BackendException {
        // The message text itself is the POST body, sent as is rather than through Gson, while a
        // null serviceDesk is left out of the query.
        request(buildUrl(URL_MESSAGES, context, "to_user_uuid", toUserUUID, "service_desk", serviceDesk), message);
    }

    /**
     * The user's messages (with one other user when userUUID is given) changed after the given
     * server time stamp.
     */
    public static List<Message> getMessages(UUID userUUID, long sinceServerTimeStamp, Context context) throws BackendException {
        return get(buildUrl(URL_MESSAGES, context, "user_uuid", userUUID, "since", sinceServerTimeStamp),
                new TypeToken<List<Message>>(){}.getType());
    }

    /**
     * Notifications the server made for the user and has not handed out yet.
     */
    public static List<Notification> getNotifications(Context context) throws BackendException {
        return get(buildUrl(URL_NOTIFICATIONS, context), new TypeToken<List<Notification>>(){}.getType());
    }

    //endregion
}
