/*
 * Reads and writes rows of the UserLocations table, keyed by user_uuid, through a lazily created
 * singleton holding the application context. getContentValues maps a UserLocation to its columns
 * for both insert and update, and UserLocationCursorWrapper maps rows back. Unlike the avatar
 * helper, no timestamp is set on write, so the caller's time_stamp is stored as given.
 */
package valnovex.phototracker.database.user_locations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.utils.Utils;

/**
 * Class contains queries to UserLocations table
 */
public class UserLocationDbHelper {

    private static final String TAG = "UserLocationDbHelper";

    private Context mContext;

    private static UserLocationDbHelper userLocationDbHelper;

    private UserLocationDbHelper(Context context) {
        // A null context leaves mContext null, and database calls then pass null to
        // DbSchemaHelper.get.
        if (!Utils.isNull(context)) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * Only the context from the first call is kept, and later arguments are ignored.
     */
    public static UserLocationDbHelper get(Context context) {
        if (userLocationDbHelper == null) {
            userLocationDbHelper = new UserLocationDbHelper(context);
        }
        return userLocationDbHelper;
    }

    private static ContentValues getContentValues(UserLocation userLocation) {
        ContentValues values = new ContentValues();

        values.put("user_uuid", userLocation.getUserUUID().toString());
        // The time is stored as epoch milliseconds, or as SQL NULL when the location has no
        // timestamp.
        values.put("time_stamp", Utils.isNull(userLocation.getTimeStamp()) ? null : userLocation.getTimeStamp().getTime());
        values.put("time_zone", userLocation.getTimeZone());
        values.put("server_time_stamp", userLocation.getServerTimeStamp());
        values.put("longitude", userLocation.getLongitude());
        values.put("latitude", userLocation.getLatitude());
        values.put("altitude", userLocation.getAltitude());

        return values;
    }

    /**
     * A null whereClause returns all rows. The caller owns and must close the wrapper.
     */
    private UserLocationCursorWrapper query(String whereClause, String[] whereArgs) {
        SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
        Cursor cursor = db.query("UserLocations", null, whereClause, whereArgs, null, null, null);
        return new UserLocationCursorWrapper(cursor);
    }


    public void delete(UserLocation userLocation) {
        // Every row for the user is removed, not just the one matching this location's other
        // fields.
        String idWhereClause = "user_uuid=?";
        String[] idWhereClauseArgs = new String[] {userLocation.getUserUUID().toString()};

        SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
        db.delete("UserLocations", idWhereClause, idWhereClauseArgs);
    }

    public List<UserLocation> getUserLocations() {
        List<UserLocation> result = new ArrayList<>();

        UserLocationCursorWrapper cursorWrapper = query(null, null);

        try {
            // An empty table leaves the cursor after the last row, so the result is an empty list.
            // If an error occurs mid-read, the rows collected so far are returned.
            cursorWrapper.moveToFirst();
            while (!cursorWrapper.isAfterLast()) {
                UserLocation userLocation = (UserLocation) cursorWrapper.getObject();
                result.add(userLocation);
                cursorWrapper.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "getUserLocations: " + e.toString());
        } finally {
            cursorWrapper.close();
        }

        return result;
    }

    public void insert(UserLocation userLocation) {
        ContentValues values = getContentValues(userLocation);
        SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
        db.insert("UserLocations", null, values);
    }

    public void update(UserLocation userLocation) {
        // All rows with this user_uuid are overwritten with the same column values.
        String idWhereClause = "user_uuid =?";
        String[] idWhereClauseArgs = new String[] {userLocation.getUserUUID().toString()};

        ContentValues values = getContentValues(userLocation);

        SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
        db.update("UserLocations", values, idWhereClause, idWhereClauseArgs);
    }

}
