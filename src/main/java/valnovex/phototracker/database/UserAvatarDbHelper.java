/*
 * Keeps avatar rows in the UserAvatars table, where user_uuid is the key for lookup, update and
 * delete. Reads query the table directly without joins. readAdditionalInfo then replaces each blob
 * reference with the record from BlobDbHelper, after the cursor is closed. insert and update stamp
 * the current time on the passed avatar before writing.
 */
package valnovex.phototracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.model.Blob;
import valnovex.phototracker.model.UserAvatar;
import valnovex.phototracker.utils.Utils;

public class UserAvatarDbHelper {

    private static final String TAG = "UserAvatarDbHelper";

    private Context mContext;

    private static UserAvatarDbHelper userAvatarDbHelper = null;

    public static UserAvatarDbHelper get(Context context) {
        if (userAvatarDbHelper == null) {
            userAvatarDbHelper = new UserAvatarDbHelper(context);
        }
        return userAvatarDbHelper;
    }

    private UserAvatarDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    private static ContentValues getContentValues(UserAvatar userAvatar) {
        ContentValues values = new ContentValues();
        values.put("user_uuid", userAvatar.getUserUUID().toString());
        values.put("time_stamp", Utils.isNull(userAvatar.getTimeStamp())? null: userAvatar.getTimeStamp().getTime());
        // blob_uuid is stored as NULL when there is no blob, or when the blob has no UUID.
        values.put("blob_uuid", (Utils.isNull(userAvatar.getBlob()) || Utils.isNull(userAvatar.getBlob().getUUID())) ? null:userAvatar.getBlob().getUUID().toString());
        values.put("sync", userAvatar.getSync());
        values.put("server_time_stamp", userAvatar.getServerTimeStamp());
        return values;
    }

    public void insert(UserAvatar userAvatar) {
        // Sets the current time on the caller's object, so the stored and in-memory stamps match.
        userAvatar.setTimeStamp(Calendar.getInstance().getTime());
        ContentValues values = getContentValues(userAvatar);
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
        database.insert("UserAvatars", null, values);
    }

    public void update(UserAvatar userAvatar) {
        userAvatar.setTimeStamp(Calendar.getInstance().getTime());
        String uuidStringUser = userAvatar.getUserUUID().toString();
        ContentValues values = getContentValues(userAvatar);
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
        // Rewrites every mapped column of the row for this user. If no row matches, nothing is
        // written.
        database.update("UserAvatars", values, "user_uuid" + " =?", new String[] {uuidStringUser});
    }

    public void delete(UserAvatar userAvatar) {
        String uuidStringUser = userAvatar.getUserUUID().toString();
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
        database.delete("UserAvatars",  "user_uuid" + "=?", new String[] {uuidStringUser});
    }

    /**
     * Returns null when no row matches. If several rows share the user, only the first is used.
     * uuidUser must be non-null.
     */
    public UserAvatar getUserAvatar(UUID uuidUser) {
        UserAvatarCursorWrapper cursor = query("user_uuid" + " = ?", new String[] {uuidUser.toString()});
        try{
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            UserAvatar userAvatar = cursor.getUserAvatar();
            readAdditionalInfo(userAvatar);
            return userAvatar;
        }finally {
            cursor.close();
        }
    }

    /**
     * An exception while reading rows is logged, and the avatars built so far are returned. Blob
     * lookups run only after the cursor is closed.
     */
    public List<UserAvatar> getUserAvatars() {
        List<UserAvatar> userAvatars = new ArrayList<>();
        UserAvatarCursorWrapper cursor = query(null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                userAvatars.add(cursor.getUserAvatar());
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(TAG, "getUserAvatars: " + e.toString());
        } finally {
            cursor.close();
        }
        for (UserAvatar userAvatar : userAvatars) {
            readAdditionalInfo(userAvatar);
        }
        return userAvatars;
    }

    /**
     * The cursor wrapper always attaches a Blob object, so for avatars read here this check always
     * passes. getBlob therefore runs even when blob_uuid was NULL, passing a null UUID. Whatever
     * BlobDbHelper returns becomes the avatar's blob.
     */
    private void readAdditionalInfo(UserAvatar userAvatar) {
        // replaces the blob reference with the full blob record
        if(!Utils.isNull(userAvatar.getBlob())) {
            Blob blob = BlobDbHelper.get(mContext).getBlob(userAvatar.getBlob().getUUID());
            userAvatar.setBlob(blob);
        }
    }


    private UserAvatarCursorWrapper query(String whereClause, String whereArgs[]) {
        SQLiteDatabase database = DbSchemaHelper.get(mContext).getOperationDatabase();
        // A null column list selects every column. No order is given, so rows come back in
        // whatever order SQLite returns them.
        Cursor cursor = database.query("UserAvatars", null, whereClause, whereArgs, null, null, null);
        return new UserAvatarCursorWrapper(cursor);
    }


}
