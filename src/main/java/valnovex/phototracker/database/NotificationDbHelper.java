/*
 * Stores and reads notification rows in the Notifications table, using the operation database from
 * DbSchemaHelper. Every read goes through query, which left-joins Users twice: once for the owning
 * user's name and full name, and once for the other user's name and full name. Rows come back
 * newest time_stamp first. getNotificationsWithWhereClause walks the NotificationDbWrapper cursor
 * into Notification objects, closes the cursor, and then asks UserDbHelper to fill in extra data
 * for each notification's other user. Writes turn a Notification into column values through
 * getContentValues. The count methods return the caller's default value on any exception instead
 * of throwing.
 */
package valnovex.phototracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class NotificationDbHelper {

    private static final String TAG = "NotificationDbHelper";

    private Context mContext;
    /**
     * Created by the first call to get and reused after that, so the context passed on any later
     * call is ignored.
     */
    private static NotificationDbHelper notificationDbHelper = null;

    public static NotificationDbHelper get(Context context) {
        if (notificationDbHelper == null) {
            notificationDbHelper = new NotificationDbHelper(context);
        }
        return notificationDbHelper;
    }

    private NotificationDbHelper(Context context) {
        // The singleton keeps the application context rather than the context it was given.
        mContext = context.getApplicationContext();
    }

    /**
     * The notification UUID, the user and the contragent user, along with their UUIDs, must be
     * non-null because toString is called on them directly. track_uuid and time_stamp may be null
     * and become SQL NULL. time_stamp is stored as epoch milliseconds from Date.getTime.
     */
    private static ContentValues getContentValues(Notification notification) {
        ContentValues values = new ContentValues();
        values.put("uuid", notification.getUUID().toString());
        values.put("user_uuid", notification.getUser().getUUID().toString());
        values.put("friend_user_uuid", notification.getContragentUser().getUUID().toString());
        values.put("notification_type", notification.getNotificationType());
        values.put("active", notification.getActive());
        values.put("track_uuid", Utils.isNull(notification.getTrackUUID())? null: notification.getTrackUUID().toString() );
        values.put("time_stamp", !Utils.isNull(notification.getTimeStamp())?notification.getTimeStamp().getTime():null);
        values.put("time_zone", notification.getTimeZone());
        values.put("tag", notification.getTag());
        return values;
    }

    public List<Notification> getActiveNotifications(){
        // Limited to rows whose active column is 1, for every user.
        return getNotificationsWithWhereClause(getActiveWhereClause(), null);
    }

    /**
     * Counts active rows across all users. If getting the database or counting throws, the error
     * is logged and defaultValue is returned.
     */
    public long getActiveNotificationsCount(long defaultValue) {
        try {
            SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
            return DatabaseUtils.queryNumEntries(database, "Notifications", getActiveWhereClause());
        } catch (Exception e) {
            Log.e(TAG, "getActiveNotificationsCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    /**
     * A null user returns defaultValue without touching the database. Otherwise the filter reads
     * "Notifications.active =1 AND user_uuid=?", with the user's UUID bound to the placeholder.
     */
    public long getActiveNotificationsCount(User user, long defaultValue) {
        if(Utils.isNull(user)){
            return  defaultValue;
        }
        try {
            SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
            return DatabaseUtils.queryNumEntries(database, "Notifications",
                    getActiveWhereClause() +" AND "+"user_uuid"+ "=?", new String[] {user.getUUID().toString()});
        } catch (Exception e) {
            Log.e(TAG, "getActiveNotificationsCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }


    /**
     * Passes no where clause, so every row is read, newest first.
     */
    public List<Notification> getNotifications() {
        return getNotificationsWithWhereClause(null, null);
    }

    /**
     * Returns null, not an empty list, when user is null.
     */
    public List<Notification> getNotifications(User user) {
        if(Utils.isNull(user)){
            return null;
        }
        return getNotificationsWithWhereClause("user_uuid"+ "=?", new String[] {user.getUUID().toString()});
    }

    public long getNotificationsCount(long defaultValue) {
        try {
            SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
            // Counts every row in the table, with no filter.
            return DatabaseUtils.queryNumEntries(database, "Notifications");
        } catch (Exception e) {
            Log.e(TAG, "getNotificationsCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    public long getNotificationsCount(User user, long defaultValue) {
        if(Utils.isNull(user)){
            return defaultValue;
        }
        try {
            SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
            return DatabaseUtils.queryNumEntries(database, "Notifications",
                    "user_uuid"+ "=?", new String[] {user.getUUID().toString()});
        } catch (Exception e) {
            Log.e(TAG, "getNotificationsCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    /**
     * whereClause is appended as-is after "where" in the joined query. Any column name that Users
     * also has must therefore be qualified with the table name, as getNotification does with
     * Notifications.uuid. An exception while reading rows is logged, and the rows built so far are
     * returned.
     */
    public List<Notification> getNotificationsWithWhereClause(String whereClause, String whereArgs[]) {
        List<Notification> notifications = new ArrayList<>();
        NotificationDbWrapper cursor = query(whereClause, whereArgs);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                notifications.add(cursor.getNotification());
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "getNotificationsWithWhereClause: " + e.toString());
        } finally {
            cursor.close();
        }
        // Runs only after the cursor is closed. It enriches only the contragent user; the owning
        // user keeps just the name and full name from the join.
        for(Notification notification : notifications) {
            UserDbHelper.get(mContext).readAdditionalInfo(notification.getContragentUser());
        }
        return notifications;
    }

    public NotificationDbWrapper query(String whereClause, String whereArgs[]) {
        // U2's columns are aliased to friend_name and friend_full_name so the wrapper can tell
        // them apart from U1's name and full_name. Because the joins are left outer joins, a
        // notification whose user is missing from Users still appears, with null name columns. A
        // null or blank whereClause leaves out the where part entirely. In SQLite, NULL sorts
        // lowest, so rows with a null time_stamp come last in this descending order.
        String query = "select Notifications.*, " +

                " U1.name, " +
                " U1.full_name, " +

                " U2.name as friend_name, " +
                "U2.full_name as friend_full_name" + " from " +

                "Notifications" + " " +

                "left outer join Users U1 on " +
                "Notifications.user_uuid = " +
                "U1.uuid " +

                "left outer join Users U2 on " +
                "Notifications.friend_user_uuid = " +
                "U2.uuid" +

                (StringUtils.isNullOrBlank(whereClause)?"":" where "+whereClause)+
                " order by "+ "Notifications"+"."+"time_stamp"+" "+"desc";
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
        // The caller owns the returned cursor and must close it.
        Cursor cursor = database.rawQuery(query, whereArgs);
        return new NotificationDbWrapper(cursor);
    }

    public void insert(Notification notification) {
        // The notification's own time_stamp is written as given; nothing is stamped here.
        ContentValues values = getContentValues(notification);
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
        database.insert("Notifications", null, values);
    }

    public void update(Notification notification) {
        String uuidString = notification.getUUID().toString();
        ContentValues values = getContentValues(notification);
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
        // Rewrites every mapped column of the row whose uuid matches. If no row matches, nothing
        // changes and nothing is inserted.
        database.update("Notifications", values, "uuid" + " =?", new String[] {uuidString});
    }

    public void delete(Notification notification) {
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
        // Removes only the row with this notification's uuid.
        database.delete("Notifications", "uuid" + " =?", new String[] {notification.getUUID().toString()});
    }

    /**
     * The uuid column is qualified because the joined Users tables also have a uuid column, and a
     * bare name would be ambiguous. Exceptions are not caught here, unlike in the list method. The
     * finally block closes the cursor on the early null return as well.
     */
    public Notification getNotification(UUID uuid) {
        NotificationDbWrapper cursor = query("Notifications.uuid" + " = ?", new String[] {uuid.toString()});
        try{
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            Notification notification = cursor.getNotification();
            UserDbHelper.get(mContext).readAdditionalInfo(notification.getContragentUser());
            return notification;
        }finally {
            cursor.close();
        }
    }

    private String getActiveWhereClause(){
        // Yields "Notifications.active =1". The table prefix keeps it unambiguous inside the
        // joined query.
        return "Notifications.active"+" ="+1;
    }

}
