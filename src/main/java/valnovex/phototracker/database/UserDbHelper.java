/*
 * Reads and writes rows of the Users table through the operation database that DbSchemaHelper
 * supplies. getContentValues flattens a User into column values, and UserCursorWrapper does the
 * reverse, so a column added to one must also be added to the other. Every read goes through query
 * and closes its cursor, and only afterwards attaches each user's avatar from UserAvatarDbHelper.
 * Writes stamp time_stamp with the current time before the values are built. Rows are matched by
 * the uuid column.
 */
package valnovex.phototracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.Settings;
import valnovex.phototracker.gson.PhotoTrackerGson;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAddInfo;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class UserDbHelper {
    private static UserDbHelper userDbHelper;
    private Context mContext;

    private final static String TAG = "UserDbHelper";

    public static UserDbHelper get(Context context) {
        if (userDbHelper == null) {
            userDbHelper = new UserDbHelper(context);
        }

        return userDbHelper;
    }

    private UserDbHelper(Context context) {
        // Keeps the application context rather than the caller's, so the process-wide instance
        // does not hold on to an Activity after it is destroyed.
        mContext = context.getApplicationContext();
    }

    /**
     * Nullable UUID and Date fields are written as SQL null. Dates are stored as epoch
     * milliseconds from Date.getTime().
     */
    private static ContentValues getContentValues(User user) {
        ContentValues values = new ContentValues();
        values.put("uuid", user.getUUID().toString());
        values.put("email", user.getEmail());
        values.put("password", user.getPassword());
        values.put("name", user.getName());
        values.put("full_name", user.getFullName());
        values.put("registration_token", Utils.isNull(user.getRegistrationToken()) ? null : user.getRegistrationToken().toString());
        values.put("access_token", Utils.isNull(user.getAccessToken()) ? null : user.getAccessToken().toString());
        values.put("active", user.getActive());
        values.put("time_stamp", Utils.isNull(user.getTimeStamp()) ? null : user.getTimeStamp().getTime());
        values.put("flickr_access_token", user.getFlickrAccessToken());
        values.put("flickr_access_token_secret", user.getFlickrAccessTokenSecret());

        // Both track lists are serialized with the same ArrayList<UUID> type token that the
        // wrapper uses to parse them back.
        values.put("favorites_data",
                PhotoTrackerGson.get().getGson().toJson(user.getFavoritesTracks(), new TypeToken<ArrayList<UUID>>(){}.getType()));
        values.put("show_adds", user.getShowAdds());
        // If add_info cannot be serialized, the empty template is stored instead so the row is
        // still written.
        try {
            values.put("add_info", PhotoTrackerGson.get().getGson().toJson(user.getAddInfo()));
        } catch (Exception e) {
            values.put("add_info", PhotoTrackerGson.get().getGson().toJson(UserAddInfo.EMPTY_ADD_INFO_TEMPLATE));
        }
        values.put("locale", user.getLocale());
        values.put("google_id", user.getGoogleId());
        values.put("google_email", user.getGoogleEmail());
        values.put("create_time_stamp", Utils.isNull(user.getCreateTimeStamp()) ? null : user.getCreateTimeStamp().getTime());
        values.put("hide_tracks_data", PhotoTrackerGson.get().getGson().toJson(user.getHideTracks(), new TypeToken<ArrayList<UUID>>(){}.getType()));
        // A missing cloud type is saved as NONE's value, the same fallback the wrapper uses when
        // reading.
        values.put("photo_cloud_type", (Utils.isNull(user.getPhotoCloudType()) ? User.PhotoCloudTypes.NONE.getValue() : user.getPhotoCloudType().getValue()));
        values.put("mailru_access_token", user.getMailRURefreshToken());
        values.put("mailru_uid", user.getMailRUUid());
        values.put("vk_access_token", user.getVKAccessToken());
        values.put("vk_access_token_pro", user.getVKAccessTokenPro());
        values.put("google_photos_access_token", user.getGooglePhotosRefreshToken());
        values.put("google_photos_access_token_pro", user.getGooglePhotosRefreshTokenPro());
        values.put("server_time_stamp", user.getServerTimeStamp());

        return values;
    }

    public void insert(User user) {
        // The timestamp is set on the caller's own User object before the values are built, so
        // that object afterwards carries the stored time_stamp.
        user.setTimeStamp(Calendar.getInstance().getTime());
        ContentValues values = getContentValues(user);
        DbSchemaHelper.get(mContext).getOperationDatabase().insert("Users", null, values);
    }

    public void update(User user) {
        user.setTimeStamp(Calendar.getInstance().getTime());
        String uuidString = user.getUUID().toString();
        ContentValues values = getContentValues(user);
        // Matches on uuid only. If no row has that uuid, nothing changes and no insert is
        // attempted.
        DbSchemaHelper.get(mContext).getOperationDatabase().update("Users", values,
                "uuid =?",
                new String[] { uuidString });
    }

    public void delete(User user) {
        String uuidString = user.getUUID().toString();
        DbSchemaHelper
                .get(mContext)
                .getOperationDatabase()
                .delete("Users",
                        "uuid =?",
                        new String[] { uuidString });
    }

    /**
     * Returns null when no row matches. When several rows match, only the first in query order is
     * read. Avatar loading runs after the finally block has closed the cursor, so the cursor is
     * released even if reading the row throws.
     */
    private User getUser(String where, String[] whereArgs) {
        User result = null;
        UserCursorWrapper cursor = query(where, whereArgs, null);
        try {
            if (cursor.getCount() == 0) {
                return result;
            }
            cursor.moveToFirst();
            result = cursor.getUser();
        } finally {
            cursor.close();
        }
        readAdditionalInfo(result);
        return result;
    }

    public User getUserByAccessToken(UUID accessToken) {
        return getUser("access_token =?", new String[] { accessToken.toString() });
    }

    /**
     * A null id returns null without running a query.
     */
    public User getUserById(UUID id) {
        return Utils.isNull(id) ? null :
                getUser("uuid = ?", new String[] { id.toString() });
    }

    public void readAdditionalInfo(User user) {
        // user avatar
        user.setUserAvatar(UserAvatarDbHelper.get(mContext).getUserAvatar(user.getUUID()));
    }

    /**
     * Only rows whose active column is 0 or 1 are returned. Rows with NULL or any other value are
     * left out, whereas getAllUsers applies no filter.
     */
    public List<User> getUsers() {
        return getUsersWithWhereClause("active=1 OR active=0", null, null);
    }

    public List<User> getUsers(Settings.SortModes sortMode) {
        return getUsersWithWhereClause("active=1 OR active=0", null, getOrderClauseBySortMode(sortMode));
    }

    public List<User> getAllUsers() {
        return getUsersWithWhereClause(null, null, null);
    }

    /**
     * moveToFirst on an empty cursor leaves isAfterLast true, which yields an empty list. A
     * failure partway through is logged at debug level, and the users read up to that point are
     * still returned with their avatars.
     */
    private List<User> getUsersWithWhereClause(String where, String[] whereArgs, String orderBy) {
        List<User> users = new ArrayList<User>();
        UserCursorWrapper cursor = query(where, whereArgs, orderBy);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                users.add(cursor.getUser());
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "getUsers: " + e.toString());
        } finally {
            cursor.close();
        }
        for (User user : users) {
            readAdditionalInfo(user);
        }
        return users;

    }

    private UserCursorWrapper query(String where, String[] whereArgs, String orderBy) {
        // A null column list selects every column, which getUser relies on because it looks up
        // each column by name.
        Cursor cursor = DbSchemaHelper.get(mContext)
                .getOperationDatabase()
                .query("Users",
                        null,
                        where,
                        whereArgs,
                        null,
                        null,
                        orderBy);
        return new UserCursorWrapper(cursor);
    }

    /**
     * The timestamp modes sort on create_time_stamp and break ties with time_stamp. The name modes
     * sort on full_name unless it is an empty string; for example, full_name '' with name 'anna'
     * sorts as 'anna'. A NULL full_name fails the = '' test, so the NULL itself becomes the sort
     * key. Any other mode falls back to ascending timestamp order.
     */
    private String getOrderClauseBySortMode(Settings.SortModes mode) {
        switch (mode) {
            case SORT_TIMESTAMP:
                return "create_time_stamp, time_stamp";
            case SORT_TIMESTAMP_DESC:
                return "create_time_stamp desc, time_stamp desc";
            case SORT_USER_NAME:
                return "case when full_name='' then name else full_name end";
            case SORT_USER_NAME_DESC:
                return "case when full_name='' then name else full_name end desc";
            default:
                return "create_time_stamp, time_stamp";
        }
    }

    /**
     * Returns the largest server_time_stamp among users other than the current one, counting NULL
     * values as 0. Any exception is logged with its stack trace, and 0 is returned.
     */
    public static long getMaxServerTimeStamp(Context context) {
        long resultValue = 0;

        try {
            String uuidString = StringUtils.EMPTY_STRING;
            User user = CurrentUser.get(context).getCurrentUser();
            if (!Utils.isNull(user)) {
                uuidString = user.getUUID().toString();
            }

            resultValue = DatabaseUtils.longForQuery(DbSchemaHelper.get(context).getOperationDatabase(),
                    "select max(coalesce(Users.server_time_stamp, 0)) from Users where uuid not in (?)",
                    new String[]{ uuidString });
        } catch (Exception e) {
            Log.e(TAG, "getMaxServerTimeStamp: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return resultValue;
    }


}
