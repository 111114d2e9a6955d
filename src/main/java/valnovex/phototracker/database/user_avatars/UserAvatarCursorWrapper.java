/*
 * Builds a UserAvatar from the current row with its time stamps, its sync flag and a Blob that
 * holds only the blob's UUID and no data. user_uuid must be non-NULL for UUID.fromString;
 * blob_uuid may be NULL.
 */
package valnovex.phototracker.database.user_avatars;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.Blob;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.utils.Utils;

public class UserAvatarCursorWrapper extends BaseCursorWrapper {

    public UserAvatarCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * A NULL blob_uuid still produces a Blob object with a null UUID; the helper attaches the
     * blob data afterwards.
     */
    @Override
    public Object getObject() {
        UserAvatar userAvatar = new UserAvatar(UUID.fromString(getString(getColumnIndex("user_uuid"))));
        userAvatar.setTimeStamp(getDateNull("time_stamp"));
        String uuidString = getString(getColumnIndex("blob_uuid"));
        userAvatar.setBlob(new Blob(Utils.isNull(uuidString) ? null : UUID.fromString(uuidString)));
        // sync is read through getIntegerDefault with 0 as the default.
        userAvatar.setSync(getIntegerDefault("sync", 0));
        userAvatar.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));
        return userAvatar;
    }
}
