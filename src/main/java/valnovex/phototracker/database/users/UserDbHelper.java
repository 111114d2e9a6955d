/*
 * Provides one process-wide helper for reading and writing the Users table. Writes turn a User
 * into ContentValues whose columns mirror what UserCursorWrapper.getObject reads back. Reads build
 * a query on the operation database, wrap the cursor in UserCursorWrapper and turn each row into a
 * User. Each user is then given its avatar from UserAvatarDbHelper after the cursor is closed.
 * insert and update stamp time_stamp with the current time on the passed object before writing it.
 */
package valnovex.phototracker.database.users;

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
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.user_avatars.UserAvatarDbHelper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAddInfo;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class UserDbHelper {

    private static final String TAG = "UserDbHelper";

    private Context mContext;

    /**
     * Created lazily by the first get call and reused afterwards, so the context passed to later
     * calls is ignored.
     */
    private static UserDbHelper userDbHelper;

    /**
     * Holds the application context rather than the caller's context. With a null context mContext
     * stays null, and every later database call passes that null to DbSchemaHelper.
     */
    private UserDbHelper(final Context context) {
        if( !Utils.isNull(context) )
            mContext = context.getApplicationContext();
    }

    public static UserDbHelper get(final Context context) {
        if (userDbHelper == null) {
            userDbHelper = new UserDbHelper(context);
        }
        return userDbHelper;
    }

    /**
     * The has-access flags are not written; they are derived again from the token columns on read.
     * Null UUIDs and dates are stored as SQL NULL, and dates are stored as epoch milliseconds from
     * getTime. The three UUID lists are stored as JSON arrays.
     */
    private static ContentValues getContentValues(final User user) {
        ContentValues values = new ContentValues();
        values.put("uuid", user.getUUID().toString());
        values.put("email", user.getEmail());
        values.put("password", user.getPassword());
        values.put("name", user.getName());
        values.put("full_name", user.getFullName());
        values.put("registration_token", !Utils.isNull(user.getRegistrationToken()) ? user.getRegistrationToken().toString() : null);
        values.put("access_token", !Utils.isNull(user.getAccessToken()) ? user.getAccessToken().toString() : null);
        values.put("active", user.getActive());
        values.put("time_stamp", Utils.isNull(user.getTimeStamp()) ? null : user.getTimeStamp().getTime());
        values.put("flickr_access_token", user.getFlickrAccessToken());
        values.put("flickr_access_token_secret", user.getFlickrAccessTokenSecret());
        values.put("favorites_data",
                AppGson.get().getGson().toJson(user.getFavoritesTracks(), new TypeToken<ArrayList<UUID>>(){}.getType()));
        values.put("show_adds", user.getShowAdds());
        // If serializing the user's add_info throws, the empty template's JSON is stored instead,
        // so the column still holds valid JSON.
        try {
            values.put("add_info",
                    AppGson.get().getGson().toJson(user.getAddInfo()) );
        } catch (Exception e) {
            values.put("add_info",
                    AppGson.get().getGson().toJson(UserAddInfo.EMPTY_ADD_INFO_TEMPLATE) );
        }
        values.put("locale", user.getLocale());
        values.put("google_id", user.getGoogleId());
        values.put("google_email", user.getGoogleEmail());
        values.put("create_time_stamp", !Utils.isNull(user.getCreateTimeStamp()) ? user.getCreateTimeStamp().getTime() : null);
        values.put("hide_tracks_data",
                AppGson.get().getGson().toJson(user.getHiddenTracks(), new TypeToken<ArrayList<UUID>>(){}.getType()));
        // A null photo cloud type is stored as NONE's value, which is also the default used when
        // reading.
        values.put("photo_cloud_type", (Utils.isNull(user.getPhotoCloudType()) ? User.PhotoCloudTypes.NONE : user.getPhotoCloudType()).getValue());
        values.put("mailru_access_token", user.getMailRURefreshToken());
        values.put("mailru_uid", user.getMailRUUid());
        values.put("vk_access_token", user.getVKAccessToken());
        values.put("vk_access_token_pro", user.getVKAccessTokenPro());
        values.put("google_photos_access_token", user.getGooglePhotosRefreshToken());
        values.put("google_photos_access_token_pro", user.getGooglePhotosRefreshTokenPro());
        values.put("server_time_stamp", user.getServerTimeStamp());
        values.put("hide_online_users",
                AppGson.get().getGson().toJson(user.getHideOnlineUsers(), new TypeToken<ArrayList<UUID>>(){}.getType()));
        return values;
    }

    /**
     * Returns the highest server_time_stamp among users other than the current one, for example 0,
     * 500 and NULL give 500. With no current user, StringUtils.EMPTY_STRING is bound in place of a
     * UUID. Any exception is logged with its stack trace and 0 is returned.
     */
    public static long getMaxServerTimeStamp(final Context context) {
        long result = 0;
        try {
            String currentUserUuid = StringUtils.EMPTY_STRING;
            User currentUser = CurrentUser.get(context).getCurrentUser();
            if(!Utils.isNull(currentUser)) {
                currentUserUuid = currentUser.getUUID().toString();
            }
            // in queries server time stamp as NULL is 0
            result = DatabaseUtils.longForQuery(DbSchemaHelper.get(context).getOperationDatabase(),
                    "select max(coalesce(Users.server_time_stamp, 0)) from Users where uuid not in (?)",
                    new String[] {currentUserUuid} );
        } catch (Exception e) {
            Log.e(TAG, "getMaxServerTimeStamp: "+e.getMessage() + "\n"
                    + Debug.getStackTrace(e) );
        }
        return result;
    }

    /**
     * sortMode must be non-null, since a switch on a null enum throws NullPointerException. The
     * name sorts use full_name unless it is the empty string, in which case they use name. Any
     * mode not listed sorts ascending by create_time_stamp and then time_stamp.
     */
    private String getOrderClauseBySortMode(final Settings.SortModes sortMode) {
        switch (sortMode) {
            case SORT_TIMESTAMP_DESC:
                return "create_time_stamp desc, time_stamp desc";

            case SORT_USER_NAME_DESC:
                return "case when full_name='' then name else full_name end desc";

            case SORT_USER_NAME:
                return "case when full_name='' then name else full_name end";

            default:
                return "create_time_stamp, time_stamp";
        }
    }

    /**
     * Returns null when nothing matches, and only the first row when several match. The cursor is
     * closed in the finally block before the avatar lookup runs.
     */
    private User getUser(final String where, final String[] whereArgs) {
        UserCursorWrapper cursor = query(where, whereArgs,null);
        User user;
        try {
            if (cursor.getCount() == 0)
                return null;
            cursor.moveToFirst();
            user = (User )cursor.getObject();

        } finally {
            cursor.close();
        }
        readAdditionalInfo( user );
        return user;
    }

    /**
     * An empty cursor leaves isAfterLast true after moveToFirst, giving an empty list. An
     * exception partway through is logged at debug level, and the users read so far are still
     * returned with their avatars.
     */
    private List<User> getUsersWithWhereClause(final String where, final String[] whereArgs, final String orderClause) {
        List<User> result = new ArrayList<>();
        UserCursorWrapper cursor = query(where, whereArgs,orderClause);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.add((User)cursor.getObject());
                cursor.moveToNext();
            }
        } catch(Exception e) {
            Log.d(TAG, "getUsers: " + e.toString());
        } finally {
            cursor.close();
        }

        for(User user : result) {
            readAdditionalInfo( user );
        }

        return result;
    }

    /**
     * Selects every column of Users. A null where clause matches all rows, and a null order clause
     * leaves the row order to SQLite.
     */
    private UserCursorWrapper query(final String whereClause, final String[] whereArgs,final String orderByClause) {
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().query(
                "Users",
                null, // Columns - null selects all columns
                whereClause,
                whereArgs,
                null, // groupBy
                null, // having
                orderByClause // orderBy
        );
        return new UserCursorWrapper(cursor);
    }

    public void delete(final User user) {
        String uuidString = user.getUUID().toString();
        DbSchemaHelper.get(mContext).getOperationDatabase().delete("Users",
                "uuid =?",
                new String[]{uuidString});
    }

    /**
     * No active filter is applied, unlike getUsers.
     */
    public List<User> getAllUsers() {
        return getUsersWithWhereClause( null, null, null);
    }

    /**
     * accessToken must be non-null, because toString is called on it. getUserById, by contrast,
     * returns null for a null id.
     */
    public User getUserByAccessToken(UUID accessToken) {
        return getUser( "access_token =?",
                new String[]{accessToken.toString()});
    }

    public User getUserById(final UUID id) {
        if( Utils.isNull(id) )
            return null;
        else
            return getUser( "uuid = ?",
                new String[]{id.toString()});
    }

    /**
     * Only rows whose active value equals DbSchema.ACTIVE or DbSchema.NOT_ACTIVE are returned. The
     * two constants are written into the SQL text, so no whereArgs are needed.
     */
    public List<User> getUsers() {
        return getUsersWithWhereClause( "active=" + String.valueOf(DbSchema.ACTIVE) + " OR " +
                        "active=" + String.valueOf(DbSchema.NOT_ACTIVE),
                    null,
                    null);
    }

    public List<User> getUsers(final Settings.SortModes sortMode) {
        return getUsersWithWhereClause( "active=" + String.valueOf(DbSchema.ACTIVE) + " OR " +
                    "active=" + String.valueOf(DbSchema.NOT_ACTIVE),
                    null,
                    getOrderClauseBySortMode(sortMode));
    }

    /**
     * This changes the caller's User, setting its time stamp to now before the values are built.
     * The row id returned by insert is not checked.
     */
    public void insert(final User user) {
        user.setTimeStamp(Calendar.getInstance().getTime());
        ContentValues values = getContentValues(user);
        DbSchemaHelper.get(mContext).getOperationDatabase().insert("Users", null, values);
    }

    public void readAdditionalInfo(final User user) {
        user.setUserAvatar( UserAvatarDbHelper.get(mContext).getUserAvatar( user.getUUID() ) );

    }

    /**
     * The row is matched by uuid. If no row has that uuid nothing is written, but the passed
     * user's time stamp has still been changed.
     */
    public void update(final User user) {
        user.setTimeStamp(Calendar.getInstance().getTime());
        String uuidString = user.getUUID().toString();
        ContentValues values = getContentValues(user);
        DbSchemaHelper.get(mContext).getOperationDatabase().update("Users",
                values,
                "uuid =?",
                new String[]{uuidString});

    }

}
