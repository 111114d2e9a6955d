/*
 * Maps the current row of a Users cursor onto a new User object, reading each column by name and
 * converting it. UUID columns are parsed from strings, and the three list columns and add_info are
 * decoded from JSON with the shared AppGson instance. The has-access flags are not read from
 * columns of their own; they are worked out from whether the matching token column is non-blank.
 * The cursor must already be positioned on a row, which UserDbHelper does before calling
 * getObject.
 */
package valnovex.phototracker.database.users;

import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAddInfo;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;

public class UserCursorWrapper extends BaseCursorWrapper {


    public UserCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        // The uuid column must hold a parseable UUID: UUID.fromString throws on anything else, and
        // that aborts the whole row.
        User user = new User(UUID.fromString(getString(getColumnIndex("uuid"))));
        user.setEmail(getString(getColumnIndex("email")));
        user.setPassword(getString(getColumnIndex("password")));
        user.setName(getString(getColumnIndex("name")));
        user.setFullName(getString(getColumnIndex("full_name")));
        user.setRegistrationToken(getUUID(getString(getColumnIndex("registration_token"))));
        user.setAccessToken(getUUID(getString(getColumnIndex("access_token"))));
        user.setActive(getIntegerDefault("active", DbSchema.ACTIVE));
        user.setTimeStamp(getDateNull("time_stamp"));
        user.setFlickrAccessToken(getString(getColumnIndex("flickr_access_token")));
        user.setFlickrAccessTokenSecret(getString(getColumnIndex("flickr_access_token_secret")));
        // The flag comes from the same token column read on the line above, so a blank or NULL
        // token gives false.
        user.setHasFlickrAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("flickr_access_token"))));
        if( ProtectUtils.isProVersion()) {
            user.setHasVKAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("vk_access_token"))));
            user.setHasGooglePhotosAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("google_photos_access_token"))));
        } else {
            user.setHasVKAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("vk_access_token_pro"))));
            user.setHasGooglePhotosAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("google_photos_access_token_pro"))));
        }
        // The refresh token and the MailRU access flag both come from mailru_access_token.
        user.setHasMailRUAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("mailru_access_token"))));
        // Gson returns null for a NULL column, so the favorites list can be null. Malformed JSON
        // here is not caught and propagates out of getObject, unlike add_info below.
        List<UUID> favoritesTracks = AppGson.get().getGson().fromJson(getString(getColumnIndex("favorites_data")),
                new TypeToken<ArrayList<UUID>>(){}.getType());
        user.setFavoritesTracks(favoritesTracks);
        user.setShowAdds(getIntegerDefault("show_adds", 0));
        // Any failure while parsing add_info falls back to the shared empty template instead of
        // failing the row.
        try {
            user.setAddInfo(AppGson.get().getGson().fromJson(getString(getColumnIndex("add_info")),
                    UserAddInfo.class));
        } catch (Exception e) {
            user.setAddInfo(UserAddInfo.EMPTY_ADD_INFO_TEMPLATE);
        }
        user.setLocale(getString(getColumnIndex("locale")));
        user.setGoogleId(getString(getColumnIndex("google_id")));
        user.setGoogleEmail(getString(getColumnIndex("google_email")));
        user.setCreateTimeStamp(getDateNull("create_time_stamp"));
        // This is read the same way as the favorites list, so a NULL column also gives a null list
        // here.
        List<UUID> hidedTracks = AppGson.get().getGson().fromJson(getString(getColumnIndex("hide_tracks_data")),
                new TypeToken<ArrayList<UUID>>(){}.getType());
        user.setHideTracks(hidedTracks);
        // The stored integer is mapped back to the enum. NONE's value is used as the default
        // passed to getIntegerDefault.
        user.setPhotoCloudType(User.PhotoCloudTypes.fromInteger(getIntegerDefault("photo_cloud_type", User.PhotoCloudTypes.NONE.getValue())));
        user.setMailRURefreshToken(getString(getColumnIndex("mailru_access_token")));
        user.setMailRUUid(getString(getColumnIndex("mailru_uid")));
        user.setVKAccessToken(getString(getColumnIndex("vk_access_token")));
        user.setVKAccessTokenPro(getString(getColumnIndex("vk_access_token_pro")));
        user.setGooglePhotosRefreshToken(getString(getColumnIndex("google_photos_access_token")));
        user.setGooglePhotosRefreshTokenPro(getString(getColumnIndex("google_photos_access_token_pro")));
        user.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));
        List<UUID> hideOnlineUsers = AppGson.get().getGson().fromJson(getString(getColumnIndex("hide_online_users")),
                new TypeToken<ArrayList<UUID>>(){}.getType());
        user.setHideOnlineUsers(hideOnlineUsers);
        return user;
    }
}
