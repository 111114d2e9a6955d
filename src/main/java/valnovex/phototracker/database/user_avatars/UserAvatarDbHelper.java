/*
 * Reads and writes rows of the UserAvatars table, keyed by user_uuid, through a lazily created
 * singleton that holds the application context. UserAvatarCursorWrapper maps rows to UserAvatar
 * objects. The row stores the image only as blob_uuid, so the read methods then replace each
 * avatar's blob with the record BlobDbHelper returns for that UUID. insert and update stamp the
 * current time on the passed object before writing.
 */
package valnovex.phototracker.database.user_avatars;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.blobs.BlobDbHelper;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.utils.Utils;

/**
 * Class contains queries to UserAvatars table
 */
public class UserAvatarDbHelper {

    private static final String TAG = "UserAvatarDbHelper";

    private Context mContext;

    private static UserAvatarDbHelper userAvatarDbHelper;

    private UserAvatarDbHelper(Context context) {
        // A null context leaves mContext null, and every later database call passes that null on
        // to DbSchemaHelper.get.
        if (!Utils.isNull(context)) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * Only the context from the first call is used.
     */
    public static UserAvatarDbHelper get(Context context) {
        if (userAvatarDbHelper == null) {
            userAvatarDbHelper = new UserAvatarDbHelper(context);
        }
        return userAvatarDbHelper;
    }

    private static ContentValues getContentValues(UserAvatar userAvatar) {
        ContentValues values = new ContentValues();

        values.put("user_uuid", userAvatar.getUserUUID().toString());
        // The time is stored as epoch milliseconds, or as SQL NULL when unset.
        values.put("time_stamp", Utils.isNull(userAvatar.getTimeStamp()) ? null : userAvatar.getTimeStamp().getTime());
        // blob_uuid is written as NULL when there is no blob or the blob has no UUID.
        values.put("blob_uuid", (!Utils.isNull(userAvatar.getBlob()) && !Utils.isNull(userAvatar.getBlob().getUUID())) ? userAvatar.getBlob().getUUID().toString() : null);
        values.put("sync", userAvatar.getSync());
        values.put("server_time_stamp", userAvatar.getServerTimeStamp());

        return values;
    }

    /**
     * A null whereClause selects every row. The caller must close the returned wrapper.
     */
    private UserAvatarCursorWrapper query(String whereClause, String[] whereArgs) {
        SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
        Cursor cursor = db.query("UserAvatars", null, whereClause, whereArgs, null, null, null);
        return new UserAvatarCursorWrapper(cursor);
    }


    /**
     * Looks up the full blob by the UUID already held on the avatar and swaps it in, leaving the
     * avatar unchanged when it has no blob.
     */
    private void readAdditionalInfo(UserAvatar userAvatar) {
        if (!Utils.isNull(userAvatar.getBlob())) {
            userAvatar.setBlob(BlobDbHelper.get(mContext).getBlobById(userAvatar.getBlob().getUUID()));
        }
    }

    public void delete(UserAvatar userAvatar) {
        String idWhereClause = "user_uuid=?";
        String[] idWhereClauseArgs = new String[] {userAvatar.getUserUUID().toString()};

        SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
        db.delete("UserAvatars", idWhereClause, idWhereClauseArgs);
    }

    public UserAvatar getUserAvatar(UUID userUUID) {
        UserAvatarCursorWrapper cursorWrapper = query("user_uuid = ?", new String[]{userUUID.toString()});
        UserAvatar userAvatar = null;
        try {
            // The method returns null when the user has no avatar row, and in that case no blob
            // lookup is done.
            if (cursorWrapper.getCount() == 0) {
                return null;
            }
            cursorWrapper.moveToFirst();
            userAvatar = (UserAvatar) cursorWrapper.getObject();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        } finally {
            if (!Utils.isNull(cursorWrapper)) cursorWrapper.close();
        }
        // This runs after the cursor is closed, so the blob query is not made while this cursor is
        // open.
        readAdditionalInfo(userAvatar);
        return userAvatar;
    }

    public List<UserAvatar> getUserAvatars() {
        List<UserAvatar> result = new ArrayList<>();

        UserAvatarCursorWrapper cursorWrapper = query(null, null);

        try {
            // On an empty table, moveToFirst leaves the cursor after the last row and the loop
            // does not run. If reading throws, the rows read so far are still returned.
            cursorWrapper.moveToFirst();
            while (!cursorWrapper.isAfterLast()) {
                UserAvatar userAvatar = (UserAvatar) cursorWrapper.getObject();
                result.add(userAvatar);
                cursorWrapper.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "getUserAvatars: " + e.toString());
        } finally {
            cursorWrapper.close();
        }

        // get additional data
        for (UserAvatar userAvatar: result) {
            readAdditionalInfo(userAvatar);
        }
        return result;
    }

    public void insert(UserAvatar userAvatar) {
        // The caller's object is modified, and any timestamp it carried is replaced by the current
        // time.
        userAvatar.setTimeStamp(Calendar.getInstance().getTime());
        ContentValues values = getContentValues(userAvatar);
        SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
        db.insert("UserAvatars", null, values);
    }

    public void update(UserAvatar userAvatar) {
        userAvatar.setTimeStamp(Calendar.getInstance().getTime());

        String idWhereClause = "user_uuid =?";
        String[] idWhereClauseArgs = new String[] {userAvatar.getUserUUID().toString()};

        ContentValues values = getContentValues(userAvatar);

        SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
        // Updates every row whose user_uuid matches, rewriting all columns from getContentValues.
        db.update("UserAvatars", values, idWhereClause, idWhereClauseArgs);
    }

}
