// Stand-in for the app's own backend (www.backend-host.example), kept in memory: users and access
// tokens, friends, tracks, POIs, comments, likes, photo likes, messages, server-made notifications,
// avatars and their blobs, online locations, each user's access-denied state and the password resets
// asked for. JSON keys are the app's model field names; every answer is HTTP 200 with either the asked
// data or the app's HttpResponse envelope ({"ErrorCode":n,"ErrorDescription":...}).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import valnovex.phototracker.http.HttpResponse;

public final class BackendStandIn implements HttpHandler {
    public static final String HOST = StandInServer.BACKEND;

    // database/DbSchema values
    private static final int NOT_ACTIVE = 0, ACTIVE = 1, DELETED = 2, SYNC = 1, SHOW_ADDS = 0;
    // notification types (database/DbSchema)
    private static final int FRIEND_REQUEST = 0, FRIEND_APPROVED = 1, FRIEND_DECLINED = 2, COMMENT = 3, LIKE = 4,
            NEW_TRACK = 5, UPDATE_TRACK = 6, REPLY_COMMENT = 7, MESSAGE = 8, PHOTO_LIKE = 9, PHOTO_COMMENT = 10,
            NEW_TRACK_ONLINE = 11, USER_LOCATION_ONLINE = 13, NEW_POI = 14, UPDATE_POI = 15;
    private static final String COMMENT_LOCATION = "COMMENT_LOCATION";
    /** Fields of a user only the user itself gets to see. */
    private static final String[] PRIVATE_USER_FIELDS = {"mEmail", "mPassword", "mAccessToken", "mRegistrationToken"};
    /** Fields of a user the profile upload (apply) may not change. */
    private static final String[] SERVER_USER_FIELDS = {"mUUID", "mEmail", "mAccessToken", "mRegistrationToken", "mActive",
            "mShowAdds", "mCreateTimeStamp", "mGoogleId", "mGoogleEmail", "mServerTimeStamp", "mUserAvatar"};

    private final Gson gson = new Gson();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Set<String> accessDenied = new HashSet<>();
    /** "user|friend" -> {user, friend, active, time stamps}; accepted friends have rows both ways. */
    private final Map<String, JsonObject> friends = new LinkedHashMap<>();
    private final Map<String, JsonObject> tracks = new LinkedHashMap<>();
    private final Map<String, JsonObject> pois = new LinkedHashMap<>();
    private final Map<String, JsonObject> comments = new LinkedHashMap<>();
    /** "track|user" and "track|photo|user" keys. */
    private final Map<String, JsonObject> likes = new LinkedHashMap<>();
    private final Map<String, JsonObject> photoLikes = new LinkedHashMap<>();
    private final Map<String, JsonObject> messages = new LinkedHashMap<>();
    /** Notifications not handed out yet, by recipient. */
    private final Map<String, List<JsonObject>> notifications = new HashMap<>();
    private final Map<String, JsonObject> avatars = new LinkedHashMap<>();
    private final Map<String, JsonElement> blobs = new HashMap<>();
    private final Map<String, JsonObject> locations = new LinkedHashMap<>();
    private long lastServerTimeStamp;
    /** E-mails of the accounts a password reset link went to, in order. */
    public final List<String> passwordResets = new CopyOnWriteArrayList<>();

    /** The server side's switch for one account (what its operators do); the app only reads it. */
    public synchronized void setAccessDenied(String email, boolean denied) {
        JsonObject user = findUserByEmail(email);
        if (user == null) throw new IllegalArgumentException("no user " + email);
        if (denied) accessDenied.add(str(user, "mUUID"));
        else accessDenied.remove(str(user, "mUUID"));
    }

    /** A refused request: the app's error envelope. */
    private static final class Refused extends Exception {
        final String json;

        Refused(HttpResponse response) {
            this(response.getErrorCode(), response.getErrorDescription());
        }

        Refused(int code, String description) {
            super(description);
            JsonObject o = new JsonObject();
            o.addProperty("ErrorCode", code);
            o.addProperty("ErrorDescription", description);
            json = o.toString();
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = "POST".equals(ex.getRequestMethod());
        String answer;
        String type = "application/json";
        try {
            synchronized (this) {
                if (path.equals("/map_track") || path.equals("/user")) {
                    type = "text/html";
                    answer = path.equals("/map_track") ? trackPage(q.get("track_id")) : userPage(q.get("user_uuid"));
                } else {
                    answer = route(path, post, q, body);
                }
            }
        } catch (Refused r) {
            answer = r.json;
        }
        if (answer == null) StandInServer.send(ex, 404, "text/plain", "no route " + path);
        else StandInServer.send(ex, 200, type, answer);
    }

    private String route(String path, boolean post, Map<String, String> q, String body) throws Refused {
        switch (path) {
            case "/register": return register(q);
            case "/login": return login(q);
            case "/login_google": return loginGoogle(q);
            case "/reset_password": return resetPassword(q);
            case "/delete_user": return deleteUser(me(q));
            case "/apply": return apply(me(q), object(body));
            case "/users": return users(me(q), num(q, "since"));
            case "/user_by_id": me(q); return gson.toJson(publicUser(user(q.get("user_uuid"))));
            case "/access_state": return String.valueOf(accessDenied.contains(str(me(q), "mUUID")));
            case "/friends": return friendList(me(q));
            case "/friends/add": return addFriend(me(q), user(q.get("friend_user_uuid")));
            case "/friends/accept": return acceptFriend(me(q), user(q.get("friend_user_uuid")));
            case "/friends/decline": return declineFriend(me(q), user(q.get("friend_user_uuid")));
            case "/tracks": return post ? saveTrack(me(q), object(body)) : trackList(me(q), q);
            case "/track": return gson.toJson(fullTrack(me(q), q.get("track_uuid")));
            case "/pois": return post ? savePOI(me(q), object(body)) : poiList(me(q), q);
            case "/poi": return poi(me(q), q.get("poi_uuid"));
            case "/comments": return post ? saveComment(me(q), object(body)) : commentList(me(q), q);
            case "/likes": return post ? like(me(q), q) : likeList(me(q), q, likes);
            case "/photo_likes": return post ? photoLike(me(q), q) : likeList(me(q), q, photoLikes);
            case "/messages": return post ? sendMessage(me(q), q, body) : messageList(me(q), q);
            case "/notifications": return notificationList(me(q));
            case "/user_avatar": return saveAvatar(me(q), object(body));
            case "/user_avatars": return avatarList(me(q), q);
            case "/blob": return blob(me(q), q.get("blob_uuid"));
            case "/user_location": return saveLocation(me(q), object(body));
            case "/user_location/delete": return deleteLocation(me(q));
            case "/user_locations": return locationList(me(q));
            default: return null;
        }
    }

    //region Users

    private String register(Map<String, String> q) throws Refused {
        String email = q.get("email");
        String password = q.get("password");
        if (blank(email) || password == null) throw new Refused(HttpResponse.ERROR_MANDATORY_PARAMETERS);
        if (findUserByEmail(email) != null) throw new Refused(HttpResponse.ERROR_EMAIL_EXISTS);
        JsonObject user = newUser(email, q);
        user.addProperty("mPassword", password);
        return gson.toJson(selfUser(user));
    }

    private JsonObject newUser(String email, Map<String, String> q) {
        long now = System.currentTimeMillis();
        JsonObject user = new JsonObject();
        user.addProperty("mUUID", UUID.randomUUID().toString());
        user.addProperty("mEmail", email);
        user.addProperty("mName", blank(q.get("name")) ? email.replaceAll("@.*", "") : q.get("name"));
        user.addProperty("mFullName", q.getOrDefault("fullname", ""));
        user.addProperty("mFlickrAccessToken", q.get("flickr_access_token"));
        user.addProperty("mFlickrAccessTokenSecret", q.get("flickr_access_token_secret"));
        user.addProperty("mPhotoCloudType", "NONE");
        user.addProperty("mActive", ACTIVE);
        user.addProperty("mShowAdds", SHOW_ADDS);
        user.addProperty("mAccessToken", UUID.randomUUID().toString());
        user.addProperty("mCreateTimeStamp", now);
        user.addProperty("mTimeStamp", now);
        updateLoginInfo(user, q);
        users.put(str(user, "mUUID"), user);
        return user;
    }

    private void updateLoginInfo(JsonObject user, Map<String, String> q) {
        if (q.get("add_info") != null) user.add("mAddInfo", JsonParser.parseString(q.get("add_info")));
        if (q.get("locale") != null) user.addProperty("mLocale", q.get("locale"));
        user.addProperty("mServerTimeStamp", nextServerTimeStamp());
    }

    private String login(Map<String, String> q) throws Refused {
        if (blank(q.get("email"))) throw new Refused(HttpResponse.ERROR_MANDATORY_PARAMETERS);
        JsonObject user = findUserByEmail(q.get("email"));
        if (user == null || !String.valueOf(q.get("password")).equals(str(user, "mPassword")))
            throw new Refused(HttpResponse.ERROR_WRONG_EMAIL_OR_PASSWORD);
        checkCanLogIn(user);
        updateLoginInfo(user, q);
        return gson.toJson(selfUser(user));
    }

    private static void checkCanLogIn(JsonObject user) throws Refused {
        int active = user.get("mActive").getAsInt();
        if (active == DELETED) throw new Refused(HttpResponse.ERROR_USER_HAS_BEE_DELETED);
        if (active != ACTIVE) throw new Refused(HttpResponse.ERROR_USER_IS_NOT_ACTIVE);
    }

    /** Finds the account by Google id, else by e-mail (then linked), else registers it. */
    private String loginGoogle(Map<String, String> q) throws Refused {
        String googleId = q.get("google_id");
        String googleEmail = q.get("google_email");
        if (blank(googleId) || blank(googleEmail)) throw new Refused(HttpResponse.ERROR_MANDATORY_PARAMETERS);
        JsonObject user = null;
        for (JsonObject u : users.values())
            if (googleId.equals(str(u, "mGoogleId"))) user = u;
        if (user == null) user = findUserByEmail(googleEmail);
        if (user == null) user = newUser(googleEmail, q);
        checkCanLogIn(user);
        user.addProperty("mGoogleId", googleId);
        user.addProperty("mGoogleEmail", googleEmail);
        updateLoginInfo(user, q);
        return gson.toJson(selfUser(user));
    }

    /** As a server that mails a reset link: the password and sessions stay, the reset is recorded. */
    private String resetPassword(Map<String, String> q) throws Refused {
        if (blank(q.get("email"))) throw new Refused(HttpResponse.ERROR_MANDATORY_PARAMETERS);
        JsonObject user = findUserByEmail(q.get("email"));
        if (user == null || user.get("mActive").getAsInt() == DELETED) throw new Refused(HttpResponse.ERROR_EMAIL_DOES_NOT_EXIST);
        passwordResets.add(str(user, "mEmail"));
        JsonObject answer = publicUser(user);
        answer.addProperty("mEmail", str(user, "mEmail"));
        return gson.toJson(answer);
    }

    private String deleteUser(JsonObject me) {
        me.addProperty("mActive", DELETED);
        me.addProperty("mAccessToken", UUID.randomUUID().toString());
        me.addProperty("mServerTimeStamp", nextServerTimeStamp());
        locations.remove(str(me, "mUUID"));
        JsonObject answer = publicUser(me);
        answer.addProperty("mEmail", str(me, "mEmail"));
        return gson.toJson(answer);
    }

    /** Takes the uploaded profile except the fields the server owns. */
    private String apply(JsonObject me, JsonObject changed) {
        for (Map.Entry<String, JsonElement> field : changed.entrySet()) {
            if (!contains(SERVER_USER_FIELDS, field.getKey())) me.add(field.getKey(), field.getValue());
        }
        me.addProperty("mServerTimeStamp", nextServerTimeStamp());
        return gson.toJson(selfUser(me));
    }

    private String users(JsonObject me, long since) {
        JsonArray result = new JsonArray();
        for (JsonObject user : users.values())
            if (stamp(user) > since) result.add(publicUser(user));
        return result.toString();
    }

    private JsonObject user(String uuid) throws Refused {
        if (blank(uuid)) throw new Refused(HttpResponse.ERROR_MANDATORY_PARAMETERS);
        JsonObject user = users.get(uuid);
        if (user == null) throw new Refused(HttpResponse.ERROR_USER_NOT_EXISTS);
        return user;
    }

    /** The user the access token belongs to; code 7 for an unknown token. */
    private JsonObject me(Map<String, String> q) throws Refused {
        String token = q.get("access_token");
        for (JsonObject user : users.values())
            if (token != null && token.equals(str(user, "mAccessToken")) && user.get("mActive").getAsInt() != DELETED) return user;
        throw new Refused(HttpResponse.CODE.ERROR_USER_NO_ACCESS,
                String.format(HttpResponse.ERROR_USER_NO_ACCESS.getErrorDescription(), token));
    }

    private JsonObject findUserByEmail(String email) {
        for (JsonObject user : users.values())
            if (email.equalsIgnoreCase(str(user, "mEmail"))) return user;
        return null;
    }

    private JsonObject selfUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("mUserAvatar");
        return copy;
    }

    private JsonObject publicUser(JsonObject user) {
        JsonObject copy = selfUser(user);
        for (String field : PRIVATE_USER_FIELDS) copy.remove(field);
        return copy;
    }

    private JsonElement publicUserById(String uuid) {
        JsonObject user = users.get(uuid);
        return user == null ? JsonNull.INSTANCE : publicUser(user);
    }

    //endregion

    //region Friends

    private boolean isFriend(String userUUID, String friendUUID) {
        JsonObject row = friends.get(userUUID + "|" + friendUUID);
        return row != null && row.get("mActive").getAsInt() == ACTIVE;
    }

    private List<String> friendUUIDs(String userUUID) {
        List<String> result = new ArrayList<>();
        for (JsonObject row : friends.values())
            if (str(row, "user").equals(userUUID) && row.get("mActive").getAsInt() == ACTIVE) result.add(str(row, "friend"));
        return result;
    }

    private void putFriendRow(String userUUID, String friendUUID, int active) {
        JsonObject row = new JsonObject();
        row.addProperty("user", userUUID);
        row.addProperty("friend", friendUUID);
        row.addProperty("mActive", active);
        row.addProperty("mTimeStamp", System.currentTimeMillis());
        row.addProperty("mServerTimeStamp", nextServerTimeStamp());
        friends.put(userUUID + "|" + friendUUID, row);
    }

    private String friendList(JsonObject me) {
        String my = str(me, "mUUID");
        JsonArray result = new JsonArray();
        for (JsonObject row : friends.values()) {
            if (!str(row, "user").equals(my) && !str(row, "friend").equals(my)) continue;
            JsonObject friend = new JsonObject();
            friend.add("mUser", publicUserById(str(row, "user")));
            friend.add("mFriendUser", publicUserById(str(row, "friend")));
            friend.add("mTimeStamp", row.get("mTimeStamp"));
            friend.add("mActive", row.get("mActive"));
            friend.add("mServerTimeStamp", row.get("mServerTimeStamp"));
            result.add(friend);
        }
        return result.toString();
    }

    private String addFriend(JsonObject me, JsonObject friend) throws Refused {
        String my = str(me, "mUUID"), other = str(friend, "mUUID");
        if (my.equals(other) || friend.get("mActive").getAsInt() != ACTIVE) throw new Refused(HttpResponse.ERROR_ADD_FRIEND_FAILED);
        if (!friends.containsKey(my + "|" + other)) {
            putFriendRow(my, other, NOT_ACTIVE);
            notify(other, FRIEND_REQUEST, my, null, null, null);
        }
        return HttpResponse.SUCCESS_FRIEND_ADDED;
    }

    private String acceptFriend(JsonObject me, JsonObject friend) throws Refused {
        String my = str(me, "mUUID"), other = str(friend, "mUUID");
        if (!friends.containsKey(other + "|" + my)) throw new Refused(HttpResponse.ERROR_ACCEPT_FRIEND_FAILED);
        putFriendRow(other, my, ACTIVE);
        putFriendRow(my, other, ACTIVE);
        notify(other, FRIEND_APPROVED, my, null, null, null);
        return HttpResponse.SUCCESS_FRIEND_ACCEPTED;
    }

    /** Declines a request or ends a friendship, in both directions. */
    private String declineFriend(JsonObject me, JsonObject friend) {
        String my = str(me, "mUUID"), other = str(friend, "mUUID");
        boolean existed = friends.remove(other + "|" + my) != null;
        existed |= friends.remove(my + "|" + other) != null;
        if (existed) notify(other, FRIEND_DECLINED, my, null, null, null);
        return HttpResponse.SUCCESS_FRIEND_DECLINED;
    }

    //endregion

    //region Tracks and POIs

    /** The owner sees everything of his; others see public items only. */
    private static boolean isVisible(JsonObject item, String my) {
        return my.equals(str(item, "mUserUUID")) || !"PRIVATE_TYPE".equals(str(item, "mAccessType"));
    }

    private String saveTrack(JsonObject me, JsonObject track) throws Refused {
        String my = str(me, "mUUID");
        String uuid = str(track, "mUUID");
        if (blank(uuid) || track.get("mStartTime") == null) throw new Refused(HttpResponse.ERROR_MANDATORY_PARAMETERS);
        JsonObject old = tracks.get(uuid);
        if (old != null && !my.equals(str(old, "mUserUUID"))) throw new Refused(HttpResponse.ERROR_UPDATE_TRACK_FAILED);
        for (String field : new String[]{"mUser", "mTrackLikes", "mTrackComments", "mTrackPhotoLikes"}) track.remove(field);
        track.addProperty("mUserUUID", my);
        track.addProperty("mSync", SYNC);
        track.addProperty("mServerTimeStamp", nextServerTimeStamp());
        tracks.put(uuid, track);
        boolean online = track.has("mOnline") && !track.get("mOnline").isJsonNull() && track.get("mOnline").getAsInt() == 1;
        if (isActive(track) && isVisible(track, "")) {
            if (old == null) notifyFriends(my, online ? NEW_TRACK_ONLINE : NEW_TRACK, uuid, null);
            else if (!online) notifyFriends(my, UPDATE_TRACK, uuid, null);
        }
        return HttpResponse.SUCCESS_TRACK_SAVED;
    }

    /** Tracks without points, likes and comments; filtered by owner, by track, or to friends' ones. */
    private String trackList(JsonObject me, Map<String, String> q) {
        JsonArray result = new JsonArray();
        for (JsonObject track : select(tracks, me, q)) {
            JsonObject light = track.deepCopy();
            light.remove("mTrackData");
            light.add("mUser", publicUserById(str(track, "mUserUUID")));
            result.add(light);
        }
        return result.toString();
    }

    private List<JsonObject> select(Map<String, JsonObject> items, JsonObject me, Map<String, String> q) {
        String my = str(me, "mUUID");
        List<String> friendUUIDs = "true".equals(q.get("friends")) ? friendUUIDs(my) : null;
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject item : items.values()) {
            if (!isVisible(item, my)) continue;
            if (q.get("user_uuid") != null && !q.get("user_uuid").equals(str(item, "mUserUUID"))) continue;
            if (q.get("track_uuid") != null && !q.get("track_uuid").equals(str(item, "mUUID"))) continue;
            if (friendUUIDs != null && !friendUUIDs.contains(str(item, "mUserUUID"))) continue;
            result.add(item);
        }
        return result;
    }

    private JsonObject visibleTrack(JsonObject me, String uuid) throws Refused {
        JsonObject track = uuid == null ? null : tracks.get(uuid);
        if (track == null || !isVisible(track, str(me, "mUUID"))) throw new Refused(HttpResponse.ERROR_NO_TRACK_FOUND);
        return track;
    }

    private JsonObject fullTrack(JsonObject me, String uuid) throws Refused {
        JsonObject track = visibleTrack(me, uuid).deepCopy();
        track.add("mUser", publicUserById(str(track, "mUserUUID")));
        track.add("mTrackLikes", likesOf(likes, uuid));
        track.add("mTrackPhotoLikes", likesOf(photoLikes, uuid));
        JsonArray trackComments = new JsonArray();
        for (JsonObject comment : comments.values())
            if (uuid.equals(str(comment, "mTrackUUID"))) trackComments.add(withUser(comment, "mUser"));
        track.add("mTrackComments", trackComments);
        return track;
    }

    private String savePOI(JsonObject me, JsonObject poi) throws Refused {
        String my = str(me, "mUUID");
        String uuid = str(poi, "mUUID");
        if (blank(uuid)) throw new Refused(HttpResponse.ERROR_MANDATORY_PARAMETERS);
        JsonObject old = pois.get(uuid);
        if (old != null && !my.equals(str(old, "mUserUUID"))) throw new Refused(HttpResponse.ERROR_UPDATE_TRACK_FAILED);
        poi.remove("mUser");
        poi.addProperty("mUserUUID", my);
        poi.addProperty("mSync", SYNC);
        poi.addProperty("mServerTimeStamp", nextServerTimeStamp());
        pois.put(uuid, poi);
        if (isActive(poi) && isVisible(poi, "")) notifyFriends(my, old == null ? NEW_POI : UPDATE_POI, null, uuid);
        return HttpResponse.SUCCESS_TRACK_SAVED;
    }

    private String poiList(JsonObject me, Map<String, String> q) {
        JsonArray result = new JsonArray();
        for (JsonObject poi : select(pois, me, q)) result.add(withUser(poi, "mUserUUID"));
        return result.toString();
    }

    private String poi(JsonObject me, String uuid) throws Refused {
        JsonObject poi = uuid == null ? null : pois.get(uuid);
        if (poi == null || !isVisible(poi, str(me, "mUUID"))) throw new Refused(HttpResponse.ERROR_NO_TRACK_FOUND);
        return withUser(poi, "mUserUUID").toString();
    }

    //endregion

    //region Comments and likes

    private String saveComment(JsonObject me, JsonObject comment) throws Refused {
        String my = str(me, "mUUID");
        String uuid = str(comment, "mUUID");
        if (blank(uuid) || blank(str(comment, "mTrackUUID"))) throw new Refused(HttpResponse.ERROR_MANDATORY_PARAMETERS);
        JsonObject track = visibleTrack(me, str(comment, "mTrackUUID"));
        JsonObject old = comments.get(uuid);
        if (old != null && !my.equals(str(old, "mUser"))) throw new Refused(HttpResponse.ERROR_UPDATE_COMMENT_FAILED);
        comment.addProperty("mUser", my);
        comment.addProperty("mSync", SYNC);
        comment.addProperty("mServerTimeStamp", nextServerTimeStamp());
        comments.put(uuid, comment);
        if (old == null) {
            String owner = str(track, "mUserUUID");
            String photoName = str(comment, "mPhotoName");
            JsonObject parent = comments.get(str(comment, "mParentCommentUUID"));
            String parentAuthor = parent == null ? null : str(parent, "mUser");
            if (parentAuthor != null && !parentAuthor.equals(my))
                notify(parentAuthor, REPLY_COMMENT, my, str(track, "mUUID"), null, uuid);
            if (!owner.equals(my) && !owner.equals(parentAuthor)) {
                if (!blank(photoName) && !COMMENT_LOCATION.equals(photoName))
                    notify(owner, PHOTO_COMMENT, my, str(track, "mUUID"), null, photoName);
                else
                    notify(owner, COMMENT, my, str(track, "mUUID"), null, uuid);
            }
        }
        return HttpResponse.SUCCESS_COMMENTED;
    }

    /**
     * Comments on visible tracks of the given owner / track; without a filter, on the caller's and
     * his friends' tracks. Only those changed after "since".
     */
    private String commentList(JsonObject me, Map<String, String> q) {
        long since = num(q, "since");
        JsonArray result = new JsonArray();
        for (JsonObject comment : comments.values()) {
            JsonObject track = tracks.get(str(comment, "mTrackUUID"));
            if (track != null && stamp(comment) > since && isWanted(track, me, q)) result.add(withUser(comment, "mUser"));
        }
        return result.toString();
    }

    private boolean isWanted(JsonObject track, JsonObject me, Map<String, String> q) {
        String my = str(me, "mUUID");
        String owner = str(track, "mUserUUID");
        if (!isVisible(track, my)) return false;
        if (q.get("user_uuid") != null) return q.get("user_uuid").equals(owner) && (q.get("track_uuid") == null || q.get("track_uuid").equals(str(track, "mUUID")));
        if (q.get("track_uuid") != null) return q.get("track_uuid").equals(str(track, "mUUID"));
        return owner.equals(my) || isFriend(my, owner);
    }

    private String like(JsonObject me, Map<String, String> q) throws Refused {
        JsonObject track = visibleTrack(me, q.get("track_uuid"));
        boolean like = "true".equals(q.get("like"));
        String key = str(track, "mUUID") + "|" + str(me, "mUUID");
        boolean wasActive = isActive(likes.get(key));
        likes.put(key, likeRow(track, me, null, like));
        if (like && !wasActive && !str(track, "mUserUUID").equals(str(me, "mUUID")))
            notify(str(track, "mUserUUID"), LIKE, str(me, "mUUID"), str(track, "mUUID"), null, null);
        return HttpResponse.SUCCESS_TRACK_LIKED;
    }

    private String photoLike(JsonObject me, Map<String, String> q) throws Refused {
        JsonObject track = visibleTrack(me, q.get("track_uuid"));
        String photoName = q.get("photo_name");
        if (blank(photoName)) throw new Refused(HttpResponse.ERROR_MANDATORY_PARAMETERS);
        boolean like = "true".equals(q.get("like"));
        String key = str(track, "mUUID") + "|" + photoName + "|" + str(me, "mUUID");
        boolean wasActive = isActive(photoLikes.get(key));
        photoLikes.put(key, likeRow(track, me, photoName, like));
        if (like && !wasActive && !str(track, "mUserUUID").equals(str(me, "mUUID")))
            notify(str(track, "mUserUUID"), PHOTO_LIKE, str(me, "mUUID"), str(track, "mUUID"), null, photoName);
        return HttpResponse.SUCCESS_PHOTO_LIKED;
    }

    private JsonObject likeRow(JsonObject track, JsonObject me, String photoName, boolean like) {
        JsonObject row = new JsonObject();
        row.addProperty("mTrackUUID", str(track, "mUUID"));
        if (photoName != null) row.addProperty("mPhotoName", photoName);
        row.addProperty("mUser", str(me, "mUUID"));
        row.addProperty("mTimeStamp", System.currentTimeMillis());
        row.addProperty("mActive", like ? ACTIVE : NOT_ACTIVE);
        row.addProperty("mServerTimeStamp", nextServerTimeStamp());
        return row;
    }

    private String likeList(JsonObject me, Map<String, String> q, Map<String, JsonObject> rows) {
        JsonArray result = new JsonArray();
        for (JsonObject row : rows.values()) {
            JsonObject track = tracks.get(str(row, "mTrackUUID"));
            if (track != null && isWanted(track, me, q)) result.add(withUser(row, "mUser"));
        }
        return result.toString();
    }

    private JsonArray likesOf(Map<String, JsonObject> rows, String trackUUID) {
        JsonArray result = new JsonArray();
        for (JsonObject row : rows.values())
            if (trackUUID.equals(str(row, "mTrackUUID"))) result.add(withUser(row, "mUser"));
        return result;
    }

    //endregion

    //region Messages and notifications

    private String sendMessage(JsonObject me, Map<String, String> q, String text) throws Refused {
        JsonObject to = user(q.get("to_user_uuid"));
        if (blank(text)) throw new Refused(HttpResponse.ERROR_MANDATORY_PARAMETERS);
        long stamp = nextServerTimeStamp();
        JsonObject message = new JsonObject();
        message.addProperty("mUUID", UUID.randomUUID().toString());
        message.addProperty("mFromUser", str(me, "mUUID"));
        message.addProperty("mToUser", str(to, "mUUID"));
        message.addProperty("mMessage", text);
        message.addProperty("mNew", 1);
        message.addProperty("mTimeStamp", System.currentTimeMillis());
        message.addProperty("mTimeZone", TimeZone.getDefault().getID());
        message.addProperty("mServiceDesk", q.get("service_desk") == null ? 0 : Integer.parseInt(q.get("service_desk")));
        message.addProperty("mActive", ACTIVE);
        message.addProperty("mServerTimeStamp", stamp);
        message.addProperty("mCreatedServerTimeStamp", stamp);
        messages.put(str(message, "mUUID"), message);
        notify(str(to, "mUUID"), MESSAGE, str(me, "mUUID"), null, null, str(message, "mUUID"));
        return HttpResponse.SUCCESS_MESSAGED;
    }

    private String messageList(JsonObject me, Map<String, String> q) {
        String my = str(me, "mUUID");
        String other = q.get("user_uuid");
        long since = num(q, "since");
        JsonArray result = new JsonArray();
        for (JsonObject message : messages.values()) {
            String from = str(message, "mFromUser"), to = str(message, "mToUser");
            boolean mine = my.equals(from) ? (other == null || other.equals(to)) : my.equals(to) && (other == null || other.equals(from));
            if (mine && stamp(message) > since) {
                JsonObject copy = withUser(message, "mFromUser");
                copy.add("mToUser", publicUserById(to));
                result.add(copy);
            }
        }
        return result.toString();
    }

    private void notifyFriends(String actor, int type, String trackUUID, String poiUUID) {
        for (String friend : friendUUIDs(actor)) notify(friend, type, actor, trackUUID, poiUUID, null);
    }

    private void notify(String recipient, int type, String actor, String trackUUID, String poiUUID, String tag) {
        JsonObject n = new JsonObject();
        n.addProperty("mUUID", UUID.randomUUID().toString());
        n.addProperty("user", recipient);
        n.addProperty("friend", actor);
        n.addProperty("mNotificationType", type);
        n.addProperty("mActive", ACTIVE);
        n.addProperty("mTrackUUID", trackUUID);
        n.addProperty("mPOIUUID", poiUUID);
        n.addProperty("mTag", tag);
        n.addProperty("mTimeStamp", System.currentTimeMillis());
        n.addProperty("mTimeZone", TimeZone.getDefault().getID());
        notifications.computeIfAbsent(recipient, k -> new ArrayList<>()).add(n);
    }

    /** Each notification is handed out once. */
    private String notificationList(JsonObject me) {
        JsonArray result = new JsonArray();
        List<JsonObject> mine = notifications.remove(str(me, "mUUID"));
        if (mine != null) {
            for (JsonObject n : mine) {
                JsonObject copy = n.deepCopy();
                copy.remove("user");
                copy.remove("friend");
                copy.add("mUser", publicUserById(str(n, "user")));
                copy.add("mFriendUser", publicUserById(str(n, "friend")));
                result.add(copy);
            }
        }
        return result.toString();
    }

    //endregion

    //region Avatars, blobs, online locations

    private String saveAvatar(JsonObject me, JsonObject avatar) throws Refused {
        JsonObject blob = avatar.has("mBlob") && avatar.get("mBlob").isJsonObject() ? avatar.getAsJsonObject("mBlob") : null;
        if (blob == null || !blob.has("mData")) throw new Refused(HttpResponse.ERROR_INSERT_BLOB_FAILED);
        String blobUUID = blank(str(blob, "mUUID")) ? UUID.randomUUID().toString() : str(blob, "mUUID");
        blobs.put(blobUUID, blob.get("mData"));
        JsonObject row = new JsonObject();
        row.addProperty("mUserUUID", str(me, "mUUID"));
        JsonObject blobRef = new JsonObject();
        blobRef.addProperty("mUUID", blobUUID);
        row.add("mBlob", blobRef);
        row.addProperty("mSync", SYNC);
        row.addProperty("mTimeStamp", System.currentTimeMillis());
        row.addProperty("mServerTimeStamp", nextServerTimeStamp());
        avatars.put(str(me, "mUUID"), row);
        return HttpResponse.SUCCESS_USER_AVATAR_SAVED;
    }

    private String avatarList(JsonObject me, Map<String, String> q) {
        long since = num(q, "since");
        JsonArray result = new JsonArray();
        for (JsonObject row : avatars.values())
            if (stamp(row) > since && (q.get("user_uuid") == null || q.get("user_uuid").equals(str(row, "mUserUUID")))) result.add(row);
        return result.toString();
    }

    private String blob(JsonObject me, String uuid) throws Refused {
        JsonElement data = uuid == null ? null : blobs.get(uuid);
        if (data == null) throw new Refused(HttpResponse.ERROR_NO_BLOB_FOUND);
        JsonObject blob = new JsonObject();
        blob.addProperty("mUUID", uuid);
        blob.add("mData", data);
        return blob.toString();
    }

    private String saveLocation(JsonObject me, JsonObject location) {
        String my = str(me, "mUUID");
        location.addProperty("mUserUUID", my);
        location.addProperty("mServerTimeStamp", nextServerTimeStamp());
        if (locations.put(my, location) == null) notifyFriends(my, USER_LOCATION_ONLINE, null, null);
        return success("User location has been successfully stored");
    }

    private String deleteLocation(JsonObject me) {
        locations.remove(str(me, "mUUID"));
        return success("User location has been successfully deleted");
    }

    /** The shared locations of the caller's friends. */
    private String locationList(JsonObject me) {
        JsonArray result = new JsonArray();
        for (String friend : friendUUIDs(str(me, "mUUID")))
            if (locations.containsKey(friend)) result.add(locations.get(friend));
        return result.toString();
    }

    //endregion

    //region Web pages (share links)

    private String trackPage(String uuid) {
        JsonObject track = uuid == null ? null : tracks.get(uuid);
        if (track == null || !isVisible(track, "") || !isActive(track))
            return page("Track not found", "");
        JsonObject owner = users.get(str(track, "mUserUUID"));
        return page(html(str(track, "mComment")),
                "<p>" + html(owner == null ? "" : str(owner, "mName")) + "</p><p>"
                        + String.format(java.util.Locale.ROOT, "%.2f km", track.get("mDistance").getAsDouble()) + "</p>");
    }

    private String userPage(String uuid) {
        JsonObject user = uuid == null ? null : users.get(uuid);
        if (user == null || user.get("mActive").getAsInt() != ACTIVE) return page("User not found", "");
        return page(html(str(user, "mName")), "<p>" + html(str(user, "mFullName")) + "</p>");
    }

    private static String page(String title, String content) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + content + "</body></html>";
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    //endregion

    //region Helpers

    /** A copy of the row with the user UUID in the given field replaced by that user's public data. */
    private JsonObject withUser(JsonObject row, String field) {
        JsonObject copy = row.deepCopy();
        copy.add(field.equals("mUserUUID") ? "mUser" : field, publicUserById(str(row, field)));
        return copy;
    }

    private long nextServerTimeStamp() {
        lastServerTimeStamp = Math.max(System.currentTimeMillis(), lastServerTimeStamp + 1);
        return lastServerTimeStamp;
    }

    private static long stamp(JsonObject o) {
        JsonElement e = o.get("mServerTimeStamp");
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static boolean isActive(JsonObject o) {
        return o != null && o.has("mActive") && !o.get("mActive").isJsonNull() && o.get("mActive").getAsInt() == ACTIVE;
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String success(String description) {
        JsonObject o = new JsonObject();
        o.addProperty("ErrorCode", HttpResponse.CODE.SUCCESS);
        o.addProperty("ErrorDescription", description);
        return o.toString();
    }

    private static JsonObject object(String body) throws Refused {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refused(HttpResponse.ERROR_MANDATORY_PARAMETERS);
        }
    }

    private static long num(Map<String, String> q, String name) {
        try {
            return q.get(name) == null ? 0 : Long.parseLong(q.get(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean contains(String[] values, String value) {
        for (String v : values) if (v.equals(value)) return true;
        return false;
    }

    /** Query parameters; the text "null" (what the app sends for a missing value) counts as absent. */
    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
            if (!value.equals("null")) result.put(name, value);
        }
        return result;
    }

    //endregion
}
