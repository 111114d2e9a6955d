/*
 * Stores and reads friendship rows in the local Friends table for the signed-in user. Each row
 * links user_uuid to friend_user_uuid, and both sides are joined to Users for names, status and
 * tokens. The list and count methods first ask CurrentUser for the signed-in user and build a
 * where clause around its UUID. They then go through getFriendsWithWhereClause, which turns a sort
 * mode into an ORDER BY, calls query for a cursor and drains it into Friend objects. insert and
 * delete write through the operation database from DbSchemaHelper.
 */
package valnovex.phototracker.database.friends;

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
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Friend;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Process-wide singleton reached through get; it keeps the application context rather than the
 * caller's, so it does not hold on to an activity.
 */
public class FriendDbHelper {
    private static final String TAG = "FriendDbHelper";

    private static FriendDbHelper friendDbHelper;
    private Context mContext;

    private FriendDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Lazily creates the single instance without locking, and every later call returns it whatever
     * context is passed.
     */
    public static FriendDbHelper get(Context context) {
        if(friendDbHelper == null) {
            friendDbHelper = new FriendDbHelper(context);
        }
        return friendDbHelper;
    }

    /**
     * Maps a Friend to Friends columns; time_stamp is stored as epoch milliseconds, or as SQL null
     * when the friend has no timestamp.
     */
    private static ContentValues getContentValues(Friend friend) {
        ContentValues values = new ContentValues();

        values.put("user_uuid", friend.getUser().getUUID().toString() );
        values.put("friend_user_uuid", friend.getFriendUser().getUUID().toString() );
        values.put("active", friend.getActive() );
        values.put("time_stamp", Utils.isNull(friend.getTimeStamp()) ? null : Long.valueOf(friend.getTimeStamp().getTime()));
        values.put("server_time_stamp", friend.getServerTimeStamp() );

        return values;
    }

    /**
     * Sorting by name uses the friend's full name and falls back to the short name when the full
     * name is an empty string, so a friend with full name '' and name "bob" sorts as "bob". Any
     * mode not listed, including null-free unknown ones, sorts by oldest time_stamp first.
     */
    private String getOrderClauseBySortMode(Settings.SortModes sortMode) {
        switch (sortMode) {
            case SORT_USER_NAME: {
                return "case when friend_full_name='' then friend_name else friend_full_name end";
            }
            case SORT_USER_NAME_DESC: {
                return "case when friend_full_name='' then friend_name else friend_full_name end desc";
            }
            case SORT_TIMESTAMP_DESC: {
                return "time_stamp desc";
            }

            default: {
                return "time_stamp";
            }
        }
    }

    /**
     * Joins Users twice, as U1 for the user_uuid side and U2 for the friend_user_uuid side. The U2
     * columns are renamed with a friend_ prefix so they don't clash with U1's name and full_name.
     */
    private FriendCursorWrapper query(String whereClause, String[] whereArgs, String orderBy) {
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
        String sqlQuery =
                "select Friends.*, " +
                " U1.name," +
                " U1.full_name, " +
                " U2.name as friend_name, " +
                " U2.active as friend_active, " +
                " U2.full_name as friend_full_name, " +
                " U2.flickr_access_token as friend_flickr_access_token, " +
                " U2.vk_access_token as friend_vk_access_token, " +
                " U2.vk_access_token_pro as friend_vk_access_token_pro, " +
                " U2.google_photos_access_token as friend_google_photos_access_token, " +
                " U2.google_photos_access_token_pro as friend_google_photos_access_token_pro, " +
                " U2.mailru_access_token as friend_mailru_access_token, " +
                " U2.google_id as friend_google_id, " +
                " U2.google_email as friend_google_email, " +
                " U2.show_adds as show_adds" +
                " from Friends" +

                // getting 2 aliases of table Users. One will contain current user, and second friend
                " LEFT OUTER JOIN Users U1 on Friends.user_uuid = U1.uuid" +
                " LEFT OUTER JOIN Users U2 on Friends.friend_user_uuid = U2.uuid";

        // whereArgs are used twice: as arguments to String.format on the clause, and again below
        // as bind values for its '?' placeholders. A clause with no format specifiers passes
        // through String.format unchanged.
        if (!StringUtils.isNullOrBlank(whereClause)) {
            sqlQuery = sqlQuery + " where " + String.format(whereClause, (Object[]) whereArgs);
        }
        if (!StringUtils.isNullOrBlank(orderBy)) {
            sqlQuery = sqlQuery + " order by " + orderBy;
        }
        Cursor cursor = database.rawQuery(sqlQuery, whereArgs);

        return new FriendCursorWrapper(cursor);
    }

    /**
     * Removes the row matching both UUIDs exactly, so a link stored in the reverse direction is
     * left in place.
     */
    public void delete(Friend Friend) {
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();

        database.delete("Friends",
                "user_uuid =? AND " +
                        "friend_user_uuid =?",
                new String[]{
                        Friend.getUser().getUUID().toString(),
                        Friend.getFriendUser().getUUID().toString()});
    }

    /**
     * Incoming requests are rows where the current user is on the friend side and the link is
     * NOT_ACTIVE. Returns null when nobody is signed in, otherwise a list that may be empty.
     */
    public List<User> getFriendRequestUsers(Settings.SortModes sortMode) {
        List<User> userList = null;
        CurrentUser currentUser = CurrentUser.get(mContext);
        User currentUserObj = currentUser.getCurrentUser();
        if (!Utils.isNull(currentUserObj)) {
            List<Friend> friendList = getFriendsWithWhereClause(
                    "friend_user_uuid=? AND " +
                    "Friends.active=" + DbSchema.NOT_ACTIVE,
                    new String[] {
                            currentUserObj.getUUID().toString()
                    },
                    sortMode);
            userList = new ArrayList<>();
            for (Friend f : friendList) {
                // Keeps an entry only when its friend-side user reports ACTIVE. The requesting
                // user on the user_uuid side is then filled in by readAdditionalInfo before it is
                // added.
                if (f.getFriendUser().getActive() == DbSchema.ACTIVE) {
                    UserDbHelper userDbHelper = UserDbHelper.get(mContext);
                    userDbHelper.readAdditionalInfo(f.getUser());
                    userList.add(f.getUser());
                }
            }
        }
        return userList;
    }

    /**
     * Counts the same incoming NOT_ACTIVE rows as getFriendRequestUsers. Returns 0 when nobody is
     * signed in, and defaultCount when the query throws.
     */
    public long getFriendRequestsCount(long defaultCount) {
        long result = 0;
        CurrentUser currentUser = CurrentUser.get(mContext);
        User currentUserObj = currentUser.getCurrentUser();
        if (!Utils.isNull(currentUserObj)) {
            SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
            try {
                result = DatabaseUtils.queryNumEntries(
                        db,
                        "Friends",
                        "friend_user_uuid=? AND " +
                                "Friends.active=" + DbSchema.NOT_ACTIVE,
                        new String[] { currentUserObj.getUUID().toString()});
            } catch (Exception e) {
                result = defaultCount;
                Log.e(TAG, "getFriendRequestsCount error occurred, returned def value. " + e.toString());
            }
        }
        return result;
    }

    /**
     * Outgoing active links whose friend user is ACTIVE, plus DELETED friend users when
     * showHiddenFriends is set. Returns null when nobody is signed in.
     */
    public List<User> getFriendUsers(boolean showHiddenFriends, Settings.SortModes sortMode) {
        List<User> userList = null;
        CurrentUser currentUser = CurrentUser.get(mContext);
        User currentUserObj = currentUser.getCurrentUser();
        if (!Utils.isNull(currentUserObj)) {
            List<Friend> friendList = getFriendsWithWhereClause(
                    "user_uuid=? AND " +
                            "Friends.active=" + DbSchema.ACTIVE +
                            (showHiddenFriends ? " AND (U2.active=" + DbSchema.ACTIVE
                                                     +" OR U2.active=" + DbSchema.DELETED+")"
                                               : " AND U2.active=" + DbSchema.ACTIVE),
                    new String[] {
                            currentUserObj.getUUID().toString()
                    },
                    sortMode
            );
            userList = new ArrayList<>();
            for (Friend f : friendList) {
                // Each friend is reloaded through UserDbHelper by UUID, so the list holds its full
                // User records rather than the joined columns.
                User user = UserDbHelper.get(mContext).getUserById(f.getFriendUser().getUUID());
                userList.add(user);
            }
        }
        return userList;
    }

    /**
     * Returns every link touching the current user in either direction, active or not, newest
     * first; returns null when nobody is signed in.
     */
    public List<Friend> getFriends() {
        CurrentUser currentUser = CurrentUser.get(mContext);
        User currentUserObj = currentUser.getCurrentUser();
        // current user may be in user_uuid or in friend_user_uuid
        if (!Utils.isNull(currentUserObj)) {
            return getFriendsWithWhereClause(
                    "user_uuid=? OR " +
                            "friend_user_uuid=?",
                    new String[] {
                            currentUserObj.getUUID().toString(),
                            currentUserObj.getUUID().toString()
                    },
                    Settings.SortModes.SORT_TIMESTAMP_DESC
            );
        }
        return null;
    }

    /**
     * The inner join drops links whose friend has no Users row, and only ACTIVE links to ACTIVE
     * users are counted. Returns 0 when nobody is signed in and defaultCount on error.
     */
    public long  getFriendsCount(long defaultCount) {
        long result = 0;
        CurrentUser currentUser = CurrentUser.get(mContext);
        User currentUserObj = currentUser.getCurrentUser();
        if (!Utils.isNull(currentUserObj)) {
            SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
            try {
                result = DatabaseUtils.longForQuery(
                        db,
                        "select count(*) from " +
                                "Friends inner join Users" +
                                " on Friends.friend_user_uuid=Users.uuid" +
                                " where Friends.user_uuid=? AND " +
                                "Friends.active=" + DbSchema.ACTIVE +
                                " AND Users.active" +
                                "=" + DbSchema.ACTIVE,
                        new String[]{currentUserObj.getUUID().toString()});
            } catch (Exception e) {
                result = defaultCount;
                Log.e(TAG, "getFriendsCount error occurred, returned def value. " + e.toString());
            }
        }
        return result;
    }

    /**
     * A failure while reading is only logged, so the caller gets the rows read so far, possibly
     * none. The finally block closes the cursor on both paths.
     */
    public List<Friend> getFriendsWithWhereClause(String whereClause, String[] whereArgs, Settings.SortModes sortMode) {
        List<Friend> friendList = new ArrayList<>();

        String orderBy = getOrderClauseBySortMode(sortMode);

        FriendCursorWrapper cursor = query(whereClause,whereArgs, orderBy);
        try {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                Friend Friend = (Friend) cursor.getObject();
                friendList.add(Friend);
                cursor.moveToNext();
            }
        } catch(Exception e) {
            Log.d(TAG, "getFriendsWithWhereClause: " + e.toString());
        } finally {
            cursor.close();
        }

        return friendList;
    }

    public void insert(Friend Friend) {
        // Overwrites the caller's Friend timestamp with the current time before it is written, so
        // the object and the stored row agree.
        Friend.setTimeStamp(Calendar.getInstance().getTime());
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();

        ContentValues values = getContentValues(Friend);

        database.insert("Friends", null, values);
    }
}
