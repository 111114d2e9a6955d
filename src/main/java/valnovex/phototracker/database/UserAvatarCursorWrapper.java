/*
 * Builds a UserAvatar from a UserAvatars row. user_uuid is required, and blob_uuid may be null.
 * Only a Blob reference carrying the UUID is attached; UserAvatarDbHelper later swaps it for the
 * stored blob record.
 */
package valnovex.phototracker.database;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.model.Blob;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.utils.Utils;

public class UserAvatarCursorWrapper extends BaseCursorWrapper {

    public UserAvatarCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    public UserAvatar getUserAvatar() {
        UserAvatar userAvatar = new UserAvatar(UUID.fromString(getString(getColumnIndex("user_uuid"))));
        userAvatar.setTimeStamp(getDateNull("time_stamp"));
        String uuidString = getString(getColumnIndex("blob_uuid"));
        // A Blob object is attached even when blob_uuid is null; it just carries a null UUID.
        userAvatar.setBlob(new Blob(Utils.isNull(uuidString) ? null : UUID.fromString(uuidString)));
        userAvatar.setSync(getIntegerDefault("sync", 0));
        userAvatar.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));
        return userAvatar;
    }
}
