/*
 * Builds a Notification from the current row of the joined query in NotificationDbHelper. Both
 * users are created from their uuid columns. The owner's names are read from name and full_name,
 * and the other user's from the friend_name and friend_full_name aliases.
 */
package valnovex.phototracker.database;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.User;

public class NotificationDbWrapper extends BaseCursorWrapper {

    public NotificationDbWrapper(Cursor cursor) {
        super(cursor);
    }

    public Notification getNotification() {

        // UUID.fromString throws on a null value, so uuid, user_uuid and friend_user_uuid must all
        // be present. The name columns may be null when the joined user row is missing.
        String uuidString = getString(getColumnIndex("uuid"));
        Notification notification = new Notification();
        notification.setUUID(UUID.fromString(uuidString));

        User user = new User(UUID.fromString(getString(getColumnIndex("user_uuid"))));
        user.setName(getString(getColumnIndex("name")));
        user.setFullName(getString(getColumnIndex("full_name")));
        notification.setUser(user);

        User friendUser = new User(UUID.fromString(getString(getColumnIndex("friend_user_uuid"))));
        friendUser.setName(getString(getColumnIndex("friend_name")));
        friendUser.setFullName(getString(getColumnIndex("friend_full_name")));
        notification.setContragentUser(friendUser);

        notification.setNotificationType(getInt(getColumnIndex("notification_type")));
        notification.setActive(getInt(getColumnIndex("active")));
        // track_uuid goes through the base class's getUUID, which is given the raw string and so
        // handles a missing track reference there.
        notification.setTrackUUID(getUUID(getString(getColumnIndex("track_uuid"))));
        // getDateNull takes the column name, not an index.
        notification.setTimeStamp(getDateNull("time_stamp"));
        notification.setTimeZone(getString(getColumnIndex("time_zone")));
        notification.setTag(getString(getColumnIndex("tag")));
        return notification;
    }
}
