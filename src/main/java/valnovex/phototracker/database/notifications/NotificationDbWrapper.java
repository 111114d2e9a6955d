/*
 * Maps a joined notification row back to a Notification, with the owner and the contragent user as
 * optional User objects and the track and point references as UUIDs. Each User is built only when
 * its UUID column is non-NULL, so a notification without an owner or a second user leaves that
 * field unset.
 */
package valnovex.phototracker.database.notifications;

import android.database.Cursor;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.User;

public class NotificationDbWrapper extends BaseCursorWrapper {

    public NotificationDbWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads the current row of NotificationDbHelper.query. Plain "name" and "full_name" are the U1
     * (owner) columns; the friend columns use their aliases. The helper stores a missing user or
     * friend as NULL, which is read back as no user.
     */
    @Override
    public Notification getObject() {
        Notification notification = new Notification();
        // Unlike the user columns, uuid, track_uuid and poi_uuid go to getUUID with no null check,
        // so whatever getUUID does with NULL decides what a notification without a track or point
        // receives.
        notification.setUUID(getUUID(getString(getColumnIndex("uuid"))));

        String userUUID = getString(getColumnIndex("user_uuid"));
        if (userUUID != null) {
            User user = new User(getUUID(userUUID));
            user.setName(getString(getColumnIndex("name")));
            user.setFullName(getString(getColumnIndex("full_name")));
            notification.setUser(user);
        }

        String friendUUID = getString(getColumnIndex("friend_user_uuid"));
        if (friendUUID != null) {
            User friendUser = new User(getUUID(friendUUID));
            friendUser.setName(getString(getColumnIndex("friend_name")));
            friendUser.setFullName(getString(getColumnIndex("friend_full_name")));
            notification.setContragentUser(friendUser);
        }

        notification.setNotificationType(getInt(getColumnIndex("notification_type")));
        notification.setActive(getInt(getColumnIndex("active")));
        notification.setTrackUUID(getUUID(getString(getColumnIndex("track_uuid"))));
        notification.setPOIUUID(getUUID(getString(getColumnIndex("poi_uuid"))));
        notification.setTimeStamp(getDateNull("time_stamp"));
        notification.setTimeZone(getString(getColumnIndex("time_zone")));
        notification.setTag(getString(getColumnIndex("tag")));
        return notification;
    }
}
