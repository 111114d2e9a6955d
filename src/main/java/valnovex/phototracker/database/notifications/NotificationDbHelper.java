/*
 * Manages the Notifications table of the operation database through a single instance that is
 * created lazily: counts, list and single reads, inserts, updates and deletes. Reads go through
 * query, which joins Users for the notification's user and for the friend user, orders by newest
 * time stamp and wraps the cursor in NotificationDbWrapper. After the rows are read and the cursor
 * is closed, each result's contragent user is passed to UserDbHelper.readAdditionalInfo. Writes
 * build values with getContentValues, which returns null for a notification with no uuid, and
 * insert and update then skip the database call.
 */
package valnovex.phototracker.database.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class NotificationDbHelper {

    private static final String TAG = "NotificationDbHelper";

    /**
     * Application context used on every call to reach the database and UserDbHelper.
     */
    private Context mContext;

    /**
     * Created by the first get call and reused afterwards.
     */
    private static NotificationDbHelper notificationDbHelper;

    private NotificationDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static NotificationDbHelper get(Context context) {
        if (notificationDbHelper == null) {
            notificationDbHelper = new NotificationDbHelper(context);
        }
        return notificationDbHelper;
    }

    /**
     * Total rows in Notifications. Exceptions are logged and defaultValue is returned.
     */
    public long getNotificationsCount(long defaultValue) {
        try {
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Notifications");
        } catch (Exception e) {
            Log.e(TAG, "getNotificationsCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    /**
     * Counts rows whose active column equals DbSchema.ACTIVE, across all users.
     */
    public long getActiveNotificationsCount(long defaultValue) {
        try {
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(),
                    "Notifications", getActiveWhereClause());
        } catch (Exception e) {
            Log.e(TAG, "getActiveNotificationsCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    /**
     * Counts the user's notifications by user_uuid. A null user gives defaultValue without a
     * query.
     */
    public long getNotificationsCount(User user, long defaultValue) {
        if (Utils.isNull(user)) {
            return defaultValue;
        }

        try {
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(),
                    "Notifications",
                    "user_uuid=?",
                    new String[]{user.getUUID().toString()});
        } catch (Exception e) {
            Log.e(TAG, "getNotificationsCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    /**
     * Same as above but only active rows. The active condition comes first, and the single
     * placeholder binds the user id.
     */
    public long getActiveNotificationsCount(User user, long defaultValue) {
        if (Utils.isNull(user)) {
            return defaultValue;
        }

        try {
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(),
                    "Notifications",
                    getActiveWhereClause() + " AND user_uuid=?",
                    new String[]{user.getUUID().toString()});
        } catch (Exception e) {
            Log.e(TAG, "getActiveNotificationsCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    /**
     * Nothing is inserted for a null notification, or for one whose uuid is missing, since
     * getContentValues then returns null.
     */
    public void insert(Notification notification) {
        if (Utils.isNull(notification)) {
            return;
        }

        ContentValues values = getContentValues(notification);
        if (Utils.isNull(values)) {
            return;
        }
        DbSchemaHelper.get(mContext).getOperationDatabase().insert("Notifications", null, values);
    }

    /**
     * The active clause has no placeholders, so no arguments are passed.
     */
    public List<Notification> getActiveNotifications() {
        String whereClause = getActiveWhereClause();

        return getNotificationsWithWhereClause(whereClause,
                null);
    }

    /**
     * A null user returns null rather than an empty list.
     */
    public List<Notification> getNotifications(User user) {
        if (Utils.isNull(user)) {
            return null;
        }

        return getNotificationsWithWhereClause("user_uuid=?",
                new String[]{user.getUUID().toString()});
    }

    /**
     * A null clause and null arguments select every notification.
     */
    public List<Notification> getNotifications() {
        return getNotificationsWithWhereClause(null, null);
    }

    /**
     * Returns null when no row has the uuid. Otherwise it returns the first row, and its
     * contragent user gets extra info from UserDbHelper after the cursor is closed.
     */
    public Notification getNotification(UUID uuid) {
        NotificationDbWrapper cursor = query("Notifications.uuid = ?",
                new String[] { uuid.toString() });
        Notification result;
        try {
            if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();
            result = cursor.getObject();
        } finally {
            cursor.close();
        }
        UserDbHelper.get(mContext).readAdditionalInfo(result.getContragentUser());
        return result;
    }

    public void delete(Notification notification) {
        DbSchemaHelper.get(mContext).getOperationDatabase().delete("Notifications",
                "uuid =?",
                new String[] { notification.getUUID().toString() });
    }

    /**
     * Skips null notifications and ones without a uuid. Otherwise it overwrites the row with the
     * same uuid.
     */
    public void update(Notification notification) {
        if (Utils.isNull(notification)) {
            return;
        }
        String uuidStr = notification.getUUID().toString();
        ContentValues values = getContentValues(notification);
        if (Utils.isNull(values)) {
            return;
        }
        DbSchemaHelper.get(mContext).getOperationDatabase().update("Notifications", values,
                "uuid =?",
                new String[] { uuidStr });
    }

    public NotificationDbWrapper query(String whereClause, String[] whereArgs) {
        // U1 is the notification's user and keeps the plain name and full_name column names, while
        // U2 is the friend with aliased columns. The left outer joins keep rows that have no
        // matching user.
        String query = "select " +
                "Notifications.*, " +
                " U1.name, " +
                " U1.full_name, " +
                " U2.name as friend_name, U2.full_name as friend_full_name" +
                " from Notifications" +
                " left outer join Users U1 on Notifications.user_uuid = U1.uuid" +
                " left outer join Users U2 on Notifications.friend_user_uuid = U2.uuid";
        if (!StringUtils.isNullOrBlank(whereClause)) {
            query += " where " + whereClause;
        }
        // Newest notifications come first, the reverse of the message ordering.
        query += " order by Notifications.time_stamp desc";
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().rawQuery(query, whereArgs);
        return new NotificationDbWrapper(cursor);
    }

    /**
     * Read errors are logged and the rows read so far are kept. The extra user info is loaded only
     * after the cursor is closed.
     */
    public List<Notification> getNotificationsWithWhereClause(String whereClause, String[] whereArgs) {
        List<Notification> result = new ArrayList<Notification>();

        NotificationDbWrapper cursor = query(whereClause, whereArgs);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.add(cursor.getObject());
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "getNotificationsWithWhereClause: " + e.toString());
        } finally {
            cursor.close();
        }

        // Makes one UserDbHelper call per notification, so the cost grows with the list size.
        for (Notification entry : result) {
            UserDbHelper.get(mContext).readAdditionalInfo(entry.getContragentUser());
        }

        return result;
    }

    private String getActiveWhereClause() {
        return "Notifications.active =" + DbSchema.ACTIVE;
    }

    /**
     * Returns null when the notification or its uuid is missing. Each absent optional reference
     * (user, friend, track, POI, time stamp) is stored as null.
     */
    private static ContentValues getContentValues(Notification notification) {
        boolean isVoid = (Utils.isNull(notification)) || (Utils.isNull(notification.getUUID()));
        if (isVoid) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("uuid", notification.getUUID().toString());
        values.put("user_uuid",
                ((Utils.isNull(notification.getUser())) || (Utils.isNull(notification.getUser().getUUID()))) ? null : notification.getUser().getUUID().toString());
        values.put("friend_user_uuid",
                ((Utils.isNull(notification.getContragentUser())) || (Utils.isNull(notification.getContragentUser().getUUID()))) ? null : notification.getContragentUser().getUUID().toString());
        values.put("notification_type", notification.getNotificationType());
        values.put("active", notification.getActive());
        values.put("track_uuid", Utils.isNull(notification.getTrackUUID()) ? null : notification.getTrackUUID().toString());
        values.put("poi_uuid", Utils.isNull(notification.getPOIUUID()) ? null : notification.getPOIUUID().toString());
        // The time stamp is stored as milliseconds since the epoch, matching the desc ordering in
        // query.
        values.put("time_stamp", Utils.isNull(notification.getTimeStamp()) ? null : notification.getTimeStamp().getTime());
        values.put("time_zone", notification.getTimeZone());
        values.put("tag", notification.getTag());

        return values;
    }


}
