/*
 * Reads and writes rows of the Friends table, where each row links an owning user (user_uuid) to a
 * friend user (friend_user_uuid) with an active flag and timestamps. Every list read goes through
 * getFriendsWithWhereClause. That method builds an ORDER BY from a sort mode, runs a raw query
 * that joins Users twice, and turns each row into a Friend through FriendCursorWrapper. Accepted
 * friendships are links owned by the current user with active 1, and pending requests are links
 * pointing at the current user with active 0. One shared instance comes from get(), and every
 * operation fetches the operation database from DbSchemaHelper.
 */
package valnovex.phototracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valnovex.phototracker.Settings;
import valnovex.phototracker.model.Friend;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class FriendDbHelper {

    private static final String TAG = "FriendDbHelper";
    /**
     * Single shared instance. get() creates it lazily and returns it on later calls, whatever
     * Context they pass.
     */
    private static FriendDbHelper userDbHelper;

    private Context mContext;


    public static FriendDbHelper get(Context context) {
        if (userDbHelper == null) {
            userDbHelper = new FriendDbHelper(context);
        }
        return userDbHelper;
    }

    private FriendDbHelper(Context context) {
        // Keeps the application context, so the singleton does not hold on to an Activity passed
        // in by the first caller.
        mContext = context.getApplicationContext();
    }

    /**
     * time_stamp is stored as epoch milliseconds from Date.getTime(), or as NULL when the Friend
     * has no timestamp.
     */
    private static ContentValues getContentValues(Friend obj) {

        ContentValues values = new ContentValues();
        values.put("user_uuid", obj.getUser().getUUID().toString());
        values.put("friend_user_uuid", obj.getFriendUser().getUUID().toString());
        values.put("active", obj.getActive());
        values.put("time_stamp", Utils.isNull(obj.getTimeStamp()) ? null : obj.getTimeStamp().getTime());
        values.put("server_time_stamp", obj.getServerTimeStamp());

        return values;
    }

    /**
     * Returns null when there is no current user; otherwise returns the user's links newest first.
     */
    public List<Friend> getFriends() {
        User currentUser = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(currentUser))
            return null;

        // Both placeholders get the same UUID, so the list holds links the user owns and requests
        // other users sent to the user.
        String where = "user_uuid=? OR friend_user_uuid=?";
        String[] whereArgs = new String[]{currentUser.getUUID().toString(),currentUser.getUUID().toString()};
        return getFriendsWithWhereClause(where, whereArgs, Settings.SortModes.SORT_TIMESTAMP_DESC);
    }

    public List<User> getFriendUsers(boolean extended, Settings.SortModes sortMode) {
        User currentUser = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(currentUser))
            return null;

        // Keeps only accepted links owned by the current user. U2 is the friend's Users row, so
        // extended mode also admits friends whose user row has active 2.
        String where = "user_uuid=? AND Friends.active=1";
        if (extended) {
            where += " AND (U2.active=1 OR U2.active=2)";
        } else {
            where += " AND U2.active=1";
        }

        List<Friend> friends = getFriendsWithWhereClause(where,
                new String[]{currentUser.getUUID().toString()}, sortMode);

        List<User> result = new ArrayList<>();
        // Each friend is reloaded through UserDbHelper rather than taken from the partly filled
        // User built from the cursor. friends is never null, because getFriendsWithWhereClause
        // always returns a list.
        for(Friend f : friends) {
            result.add(UserDbHelper.get(mContext).getUserById(f.getFriendUser().getUUID()));
        }

        return result;
    }

    /**
     * Returns 0, not defCount, when there is no current user, and returns defCount when the query
     * throws.
     */
    public long getFriendsCount(long defCount) {
        User currentUser = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(currentUser))
            return 0;
        try {
            SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
            // The inner join drops links whose friend has no Users row, and only friends whose
            // Users.active is 1 are counted.
            String sql =
                    "select count(*)" +
                            " from Friends inner join Users on" +
                            " Friends.friend_user_uuid=Users.uuid" +
                            " where Friends.user_uuid=?" +
                            " AND Friends.active=1" +
                            " AND Users.active=1";
            return DatabaseUtils.longForQuery(db, sql, new String[]{currentUser.getUUID().toString()});
        } catch (Exception ex) {
            Log.e(TAG, "getFriendsCount error occurred, returned def value. " + ex.toString());
        }
        return defCount;
    }

    public List<User> getFriendRequestUsers(Settings.SortModes sortMode) {
        User currentUser = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(currentUser))
            return null;

        // requests addressed to the current user that are not accepted yet
        String where = "friend_user_uuid=? AND Friends.active=0";
        List<Friend> friends = getFriendsWithWhereClause(where, new String[] {currentUser.getUUID().toString()}, sortMode);

        List<User> result = new ArrayList<>();
        for(Friend f : friends) {
            // With this where clause getFriendUser() is the current user, so a request is kept
            // only when that user was loaded with active 1. The sender's additional info is read
            // into the User before it is returned.
            if (f.getFriendUser().getActive() == 1) {
                UserDbHelper.get(mContext).readAdditionalInfo(f.getUser());
                result.add(f.getUser());
            }
        }
        return result;
    }

    /**
     * Counts the same pending rows as getFriendRequestUsers but without the active check on the
     * current user.
     */
    public long getFriendRequestsCount(long defCount) {
        User currentUser = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(currentUser))
            return 0;
        try {
            SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
            return DatabaseUtils.queryNumEntries(db, "Friends",
                    "friend_user_uuid=? AND Friends.active=0",
                    new String[] {currentUser.getUUID().toString()});
        } catch (Exception ex) {
            Log.e(TAG, "getFriendRequestsCount error occurred, returned def value. " + ex.toString());
        }
        return defCount;
    }

    /**
     * Converts rows until the cursor passes the last one. An exception stops the loop and is
     * logged, and the rows read so far are returned; the cursor is closed in every case.
     */
    public List<Friend> getFriendsWithWhereClause(String whereClause, String [] whereArgs, Settings.SortModes sortMode) {
        List<Friend> friends = new ArrayList<>();

        FriendCursorWrapper cursor = query(whereClause, whereArgs, getOrderClauseBySortMode(sortMode));

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                friends.add(cursor.getFriend());
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            Log.d(TAG, "getFriendsWithWhereClause: " + ex.toString());
        } finally {
            cursor.close();
        }
        return friends;
    }

    public void insert(Friend obj) {
        // Stamps the link with the current device time before it is written, replacing any
        // timestamp the caller set.
        obj.setTimeStamp(Calendar.getInstance().getTime());
        ContentValues values = getContentValues(obj);
        DbSchemaHelper.get(mContext).getOperationDatabase().insert("Friends", null, values);
    }

    public void delete(Friend obj) {
        // Removes only the link in the direction given by obj; a stored link in the reverse
        // direction stays.
        DbSchemaHelper.get(mContext).getOperationDatabase().delete("Friends",
                "user_uuid =? AND " +
                "friend_user_uuid =?",
                new String[]{obj.getUser().getUUID().toString(), obj.getFriendUser().getUUID().toString()});
    }

    /**
     * Friends.* keeps the link's own flag under the name active, while the friend's Users.active
     * is renamed friend_active. U1.name and U1.full_name are not aliased, so name and full_name
     * refer to the link owner.
     */
    private FriendCursorWrapper query(String whereClause, String[] whereArgs, String orderClause) {
        SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
        // U1 - owner of the friend link, U2 - the friend user
        String sql =
                "select Friends.*, "
                        + " U1.name, U1.full_name, "
                        + " U2.name as friend_name, "
                        + " U2.active as friend_active, "
                        + " U2.full_name as friend_full_name, "
                        + " U2.flickr_access_token as friend_flickr_access_token, "
                        + " U2.vk_access_token as friend_vk_access_token, "
                        + " U2.vk_access_token_pro as friend_vk_access_token_pro, "
                        + " U2.google_photos_access_token as friend_google_photos_access_token, "
                        + " U2.google_photos_access_token_pro as friend_google_photos_access_token_pro, "
                        + " U2.mailru_access_token as friend_mailru_access_token, "
                        + " U2.google_id as friend_google_id, "
                        + " U2.google_email as friend_google_email, "
                        + " U2.show_adds as show_adds"
                        + " from"
                        + " Friends"
                        + " LEFT OUTER JOIN Users U1 on Friends.user_uuid = U1.uuid"
                        + " LEFT OUTER JOIN Users U2 on Friends.friend_user_uuid = U2.uuid"
                        + (StringUtils.isNullOrBlank(whereClause) ? "" : (" where " + String.format(whereClause, (Object[]) whereArgs)))
                        + (!StringUtils.isNullOrBlank(orderClause) ? (" order by " + orderClause) : "");

        // whereArgs serve twice: String.format above gets them as format arguments, and a clause
        // with no % specifiers comes back unchanged. rawQuery then binds the same array to the
        // clause's ? placeholders.
        Cursor cursor = db.rawQuery(
                sql, whereArgs);
        return new FriendCursorWrapper(cursor);
    }

    /**
     * sortMode must not be null, because a switch on a null enum throws NullPointerException. Any
     * mode not listed falls back to ascending time_stamp.
     */
    private String getOrderClauseBySortMode(Settings.SortModes sortMode) {
        switch (sortMode) {
            case SORT_USER_NAME:
                // Sorts by full name unless it is an empty string. A friend with full_name '' and
                // name 'bob' sorts as 'bob', while a NULL full_name fails the = '' test and sorts
                // as NULL.
                return "case when friend_full_name='' then " +
                        "friend_name else friend_full_name end";
            case SORT_USER_NAME_DESC:
                return "case when friend_full_name='' then " +
                        "friend_name else friend_full_name end desc";
            case SORT_TIMESTAMP:
                return "time_stamp";
            case SORT_TIMESTAMP_DESC:
                return "time_stamp desc";
            default:
                return "time_stamp";
        }
    }

}
