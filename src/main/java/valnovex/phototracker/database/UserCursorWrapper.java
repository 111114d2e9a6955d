/*
 * Turns the row a Users-table cursor points at into a User object, column by column. Plain columns
 * are copied across, UUID and date columns go through the BaseCursorWrapper helpers, and the JSON
 * columns (the two track lists and add_info) are parsed with the shared Gson instance. Several
 * has-access flags are not stored at all; they are derived from whether the matching token column
 * is blank. The caller positions the cursor first, and getUser reads only that row without moving
 * it.
 */
package valnovex.phototracker.database;

import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.gson.PhotoTrackerGson;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAddInfo;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;

public class UserCursorWrapper extends BaseCursorWrapper {

    public UserCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * Expects the cursor to be on a valid row. A null or malformed uuid column makes
     * UUID.fromString throw before any other field is read.
     */
    public User getUser() {
        User user = new User(UUID.fromString(getString(getColumnIndex("uuid"))));
        user.setEmail(getString(getColumnIndex("email")));
        user.setPassword(getString(getColumnIndex("password")));
        user.setName(getString(getColumnIndex("name")));
        user.setFullName(getString(getColumnIndex("full_name")));
        user.setRegistrationToken(getUUID(getString(getColumnIndex("registration_token"))));
        user.setAccessToken(getUUID(getString(getColumnIndex("access_token"))));
        user.setActive(getIntegerDefault("active", 1));
        user.setTimeStamp(getDateNull("time_stamp"));
        user.setFlickrAccessToken(getString(getColumnIndex("flickr_access_token")));
        user.setFlickrAccessTokenSecret(getString(getColumnIndex("flickr_access_token_secret")));
        // The access flags are derived rather than stored: a token that is null or blank means no
        // access.
        user.setHasFlickrAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("flickr_access_token"))));
        // Which pair of token columns decides these two flags depends on isProVersion(). The raw
        // tokens of both pairs are still loaded further down either way.
        if (ProtectUtils.isProVersion()) {
            user.setHasVKAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("vk_access_token"))));
            user.setHasGooglePhotosAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("google_photos_access_token"))));
        } else {
            user.setHasVKAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("vk_access_token_pro"))));
            user.setHasGooglePhotosAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("google_photos_access_token_pro"))));
        }
        user.setHasMailRUAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("mailru_access_token"))));

        // Gson returns null for a null column, so a user with no saved favourites gets a null
        // list, not an empty one. A malformed value here is not caught and propagates out of
        // getUser.
        user.setFavoritesTracks(PhotoTrackerGson.get().getGson().fromJson(getString(getColumnIndex("favorites_data")),
                new TypeToken<ArrayList<UUID>>(){}.getType()));
        user.setShowAdds(getIntegerDefault("show_adds", 0));
        // Only add_info is guarded. If parsing fails, the user gets the shared empty template
        // instead of the error aborting the whole read.
        try {
            user.setAddInfo(PhotoTrackerGson.get().getGson().fromJson(getString(getColumnIndex("add_info")),
                    UserAddInfo.class));
        } catch (Exception e) {
            user.setAddInfo(UserAddInfo.EMPTY_ADD_INFO_TEMPLATE);
        }
        user.setLocale(getString(getColumnIndex("locale")));
        user.setGoogleId(getString(getColumnIndex("google_id")));
        user.setGoogleEmail(getString(getColumnIndex("google_email")));
        user.setCreateTimeStamp(getDateNull("create_time_stamp"));
        user.setHideTracks(PhotoTrackerGson.get().getGson().fromJson(getString(getColumnIndex("hide_tracks_data")),
                new TypeToken<ArrayList<UUID>>(){}.getType()));
        // A null photo_cloud_type falls back to NONE's value before fromInteger maps it to the
        // enum.
        user.setPhotoCloudType(User.PhotoCloudTypes.fromInteger(getIntegerDefault("photo_cloud_type",
                User.PhotoCloudTypes.NONE.getValue())));

        user.setMailRURefreshToken(getString(getColumnIndex("mailru_access_token")));
        user.setMailRUUid(getString(getColumnIndex("mailru_uid")));
        user.setVKAccessToken(getString(getColumnIndex("vk_access_token")));
        user.setVKAccessTokenPro(getString(getColumnIndex("vk_access_token_pro")));
        user.setGooglePhotosRefreshToken(getString(getColumnIndex("google_photos_access_token")));
        user.setGooglePhotosRefreshTokenPro(getString(getColumnIndex("google_photos_access_token_pro")));

        user.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));

        return user;
    }
}
