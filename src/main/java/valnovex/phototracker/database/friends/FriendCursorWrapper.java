/*
 * Turns the current cursor row into a Friend that pairs two User objects: the owner, read from the
 * unprefixed uuid and name columns, and the friend, read from the friend_-prefixed columns with
 * its active state, Google identity and service-access flags. The friendship's own active flag and
 * both time stamps are read last from the Friends columns. getObject never moves the cursor, so
 * the caller must already have it on a row.
 */
package valnovex.phototracker.database.friends;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.Friend;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;

/**
 * Reads one row of FriendDbHelper.query: the Friends columns, U1 (the user) name columns and the
 * friend_ aliases of U2 (the friend).
 */
public class FriendCursorWrapper extends BaseCursorWrapper {

    public FriendCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        Friend friend = new Friend();

        // UUID.fromString throws on null, so both user_uuid and friend_user_uuid must be non-NULL
        // here; unlike NotificationDbWrapper there is no null check.
        User user = new User(UUID.fromString(getString(getColumnIndex("user_uuid"))));
        user.setName(getString(getColumnIndex("name")));
        user.setFullName(getString(getColumnIndex("full_name")));
        friend.setUser(user);

        User friendUser = new User(UUID.fromString(getString(getColumnIndex("friend_user_uuid"))));
        friendUser.setName(getString(getColumnIndex("friend_name")));
        friendUser.setFullName(getString(getColumnIndex("friend_full_name")));
        friendUser.setActive(getIntegerDefault("friend_active", DbSchema.ACTIVE));
        // Access flags depend only on whether the friend's token is present, as for the user row.
        friendUser.setHasFlickrAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("friend_flickr_access_token"))));
        // Which VK and Google Photos token columns count depends on the build: a pro build reads
        // the plain columns, any other build the _pro ones. The Flickr and mailru columns are the
        // same in both cases.
        if( ProtectUtils.isProVersion()) {
            friendUser.setHasVKAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("friend_vk_access_token"))));
            friendUser.setHasGooglePhotosAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("friend_google_photos_access_token"))));
        } else {
            friendUser.setHasVKAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("friend_vk_access_token_pro"))));
            friendUser.setHasGooglePhotosAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("friend_google_photos_access_token_pro"))));
        }
        friendUser.setHasMailRUAccess(!StringUtils.isNullOrBlank(getString(getColumnIndex("friend_mailru_access_token"))));
        friendUser.setGoogleId(getString(getColumnIndex("friend_google_id")));
        friendUser.setGoogleEmail(getString(getColumnIndex("friend_google_email")));
        // show_adds has no friend_ prefix, yet its value, read with a default of 0, is set on the
        // friend user.
        friendUser.setShowAdds(getIntegerDefault("show_adds", 0));
        friend.setFriendUser(friendUser);

        friend.setActive(getInt(getColumnIndex("active")));
        friend.setTimeStamp(getDateNull("time_stamp"));
        friend.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));
        return friend;
    }
}
