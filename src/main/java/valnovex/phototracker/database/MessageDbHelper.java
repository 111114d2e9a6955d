/*
 * Persists chat messages between users in the Messages table and answers counts and lists over
 * them. A conversation is selected with getBetweenUsersWhereClause, which needs four bound
 * arguments, and can be narrowed by the active and new flags. Every list read goes through query,
 * which left-joins Users twice for sender and recipient names and sorts by creation time;
 * MessageDbWrapper then converts each row. Each count method returns its defCount argument when
 * its query throws. One shared instance comes from get(), and every operation fetches the
 * operation database from DbSchemaHelper.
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

import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class MessageDbHelper {

    private static final String TAG = "MessageDbHelper";
    /**
     * Lazily created singleton; later get() calls return it whatever Context they pass.
     */
    private static MessageDbHelper messageDbHelper;

    private Context mContext;


    public static MessageDbHelper get(Context context) {
        if (messageDbHelper == null) {
            messageDbHelper = new MessageDbHelper(context);
        }
        return messageDbHelper;
    }

    private MessageDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * server_time_stamp receives the creation time and real_server_time_stamp receives
     * getServerTimeStamp. MessageDbWrapper reads them back into the same two fields, so the pair
     * round-trips.
     */
    private static ContentValues getContentValues(Message obj) {

        ContentValues values = new ContentValues();
        values.put("uuid", obj.getUUID().toString());
        values.put("from_user_uuid", obj.getFromUser().getUUID().toString());
        values.put("to_user_uuid", obj.getToUser().getUUID().toString());
        values.put("message", obj.getMessage());
        // new and active are stored as given, and the count and list filters treat the value 1 as
        // set.
        values.put("new", obj.getNew());
        values.put("time_stamp", Utils.isNull(obj.getTimeStamp()) ? null : obj.getTimeStamp().getTime());
        values.put("server_time_stamp", obj.getCreatedServerTimeStamp());    // when created
        values.put("time_zone", obj.getTimeZone());
        values.put("service_desk", obj.getServiceDesk());
        values.put("real_server_time_stamp", obj.getServerTimeStamp());
        values.put("active", obj.getActive());

        return values;
    }


    /**
     * Counts unread, active messages in either direction between the two users.
     */
    public long getNewMessagesCount(UUID currentUserUuuid, UUID companionUuuid, long defCount) {
        try {
            SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
            return DatabaseUtils.queryNumEntries(db, "Messages",
                    getNewWhereClause()+" AND "+getActiveWhereClause()+" AND " +
                            getBetweenUsersWhereClause(),
                    new String[] {currentUserUuuid.toString(), companionUuuid.toString(),
                            companionUuuid.toString(), currentUserUuuid.toString()});
        } catch (Exception ex) {
            Log.e(TAG, "getNewMessagesCount error occurred, returned def value. " + ex.toString());
        }
        return defCount;
    }

    public long getActiveMessagesCount(UUID currentUserUuuid, UUID companionUuuid, long defCount) {
        try {
            SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
            return DatabaseUtils.queryNumEntries(db, "Messages",
                    getActiveWhereClause()+" AND "+getBetweenUsersWhereClause(),
                    new String[] {currentUserUuuid.toString(), companionUuuid.toString() ,
                            companionUuuid.toString(), currentUserUuuid.toString()});
        } catch (Exception ex) {
            Log.e(TAG, "getNewMessagesCount error occurred, returned def value. " + ex.toString());
        }
        return defCount;
    }

    /**
     * Counts unread, active messages addressed to the user, whoever sent them; returns defCount
     * when the user is null.
     */
    public long getNewMessagesCount(User currentUser, long defCount) {
        if (Utils.isNull(currentUser))
            return defCount;

        try {
            SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
            return DatabaseUtils.queryNumEntries(db, "Messages",
                    getNewWhereClause()+" AND "+getActiveWhereClause()+" AND " +
                            "to_user_uuid=?",
                    new String[] {currentUser.getUUID().toString()});
        } catch (Exception ex) {
            Log.e(TAG, "getNewMessagesCount error occurred, returned def value. " + ex.toString());
        }
        return defCount;
    }

    /**
     * A null current user returns defCount at once. A null companion throws inside the try and so
     * also yields defCount.
     */
    public long getMessagesCount(UUID currentUserUuid, UUID companionUuid, long defCount) {
        if (Utils.isNull(currentUserUuid))
            return defCount;
        try {
            SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
            return DatabaseUtils.queryNumEntries(db, "Messages",
                    getBetweenUsersWhereClause(),
                    new String[] {currentUserUuid.toString(), companionUuid.toString(),
                            companionUuid.toString(), currentUserUuid.toString()});
        } catch (Exception ex) {
            Log.e(TAG, "getMessagesCount error occurred, returned def value. " + ex.toString());
        }
        return defCount;
    }

    /**
     * Counts unread messages in the whole table, regardless of user or active flag.
     */
    public long getNewMessagesCount(long defCount) {
        try {
            SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
            return DatabaseUtils.queryNumEntries(db, "Messages",getNewWhereClause());
        } catch (Exception ex) {
            Log.e(TAG, "getNewMessagesCount error occurred, returned def value. " + ex.toString());
        }
        return defCount;
    }

    public long getMessagesCount(long defCount) {
        try {
            SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
            return DatabaseUtils.queryNumEntries(db, "Messages");
        } catch (Exception ex) {
            Log.e(TAG, "getMessagesCount error occurred, returned def value. " + ex.toString());
        }
        return defCount;
    }

    /**
     * Counts messages sent by the user, whether active or not.
     */
    public long getMessagesCount(User currentUser, long defCount) {
        if (Utils.isNull(currentUser))
            return defCount;
        try {
            SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
            return DatabaseUtils.queryNumEntries(db, "Messages",
                    "from_user_uuid=?",
                    new String[] {currentUser.getUUID().toString()});
        } catch (Exception ex) {
            Log.e(TAG, "getMessagesCount error occurred, returned def value. " + ex.toString());
        }
        return defCount;
    }

    /**
     * Every message the user sent or received, oldest first by creation time.
     */
    public List<Message> getMessages(UUID currentUserUuid) {

        return getMessagesWithWhereClause("Messages.to_user_uuid = ? " +
                        "OR Messages.from_user_uuid = ? ",
                new String[]{currentUserUuid.toString(), currentUserUuid.toString()});
    }

    public List<Message> getMessages(UUID currentUserUuuid, UUID companionUuuid) {
        String whereClause = getBetweenUsersWhereClause();
        String [] whereArgs = new String[] {currentUserUuuid.toString(), companionUuuid.toString(),
                companionUuuid.toString(), currentUserUuuid.toString()};

        return getMessagesWithWhereClause(whereClause, whereArgs);
    }

    public List<Message> getActiveMessages(UUID currentUserUuuid, UUID companionUuuid) {

        String whereClause = getActiveWhereClause() +" AND "+ getBetweenUsersWhereClause();
        String [] whereArgs = new String[] {currentUserUuuid.toString(), companionUuuid.toString(),
                companionUuuid.toString(), currentUserUuuid.toString()};

        return getMessagesWithWhereClause(whereClause, whereArgs);
    }

    /**
     * An exception while reading is logged and ends the loop, and the messages read so far are
     * returned. The cursor is closed in every case.
     */
    public List<Message> getMessagesWithWhereClause(String whereClause, String [] whereArgs) {
        List<Message> messages = new ArrayList<>();
        MessageDbWrapper cursor = query(whereClause, whereArgs);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                messages.add(cursor.getMessage());
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            Log.d(TAG, "getMessagesWithWhereClause: " + ex.toString());
        } finally {
            cursor.close();
        }
        return messages;
    }

    /**
     * The clause is appended as given and its ? placeholders are bound from whereArgs. Ordering by
     * server_time_stamp, which holds the creation time, lists a conversation oldest first.
     */
    public MessageDbWrapper query(String whereClause, String [] whereArgs) {
        SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
        String sql =
                "select Messages.*, " + " U1.name"
                        +  " as from_user_name"
                        + ", U1.full_name"
                        + " as from_user_full_name"
                        + ", " + " U2.name"
                        +  " as to_user_name"
                        + ", U2.full_name"
                        + " as to_user_full_name"
                        + " from Messages"
                        + " left outer join Users U1 on "
                        + "Messages.from_user_uuid = U1.uuid"
                        + " left outer join Users U2 on "
                        + "Messages.to_user_uuid = U2.uuid"
                        + (StringUtils.isNullOrBlank(whereClause) ? "" : (" where " + whereClause))
                        + " order by Messages.server_time_stamp asc";
        Cursor cursor = db.rawQuery(
                sql, whereArgs);
        return new MessageDbWrapper(cursor);
    }



    /**
     * Unlike the friend and like helpers, insert keeps the message's own time_stamp.
     */
    public void insert(Message obj) {
        ContentValues values = getContentValues(obj);
        DbSchemaHelper.get(mContext).getOperationDatabase().insert("Messages", null, values);
    }

    /**
     * Rewrites every column of the row with the same uuid, using the object's current values. No
     * row is added when none matches.
     */
    public void update(Message obj) {
        String uuid = obj.getUUID().toString();
        ContentValues values = getContentValues(obj);
        DbSchemaHelper.get(mContext).getOperationDatabase().update("Messages", values,
                "uuid =?",
                new String[]{uuid});
    }

    public void delete(Message obj) {
        DbSchemaHelper.get(mContext).getOperationDatabase().delete("Messages",
                "uuid =?", new String[]{obj.getUUID().toString()});
    }

    /**
     * Returns null when no row matches, and the finally block closes the cursor on that early
     * return too.
     */
    public Message getMessage(UUID messageUuid) {
        MessageDbWrapper cursor = query("Messages.uuid = ?",
                new String[]{messageUuid.toString()});
        try {
            if (cursor.getCount() == 0)
                return null;
            cursor.moveToFirst();
            return cursor.getMessage();
        } finally {
            cursor.close();
        }
    }

    /**
     * Largest creation server_time_stamp in the conversation, in either direction. Returns
     * defCount when either UUID is null or the query throws.
     */
    public long getLastMessageTimeStamp(UUID currentUserUuuid, UUID companionUuuid, long defCount) {
        if (Utils.isNull(currentUserUuuid) || Utils.isNull(companionUuuid))
            return defCount;
        try {
            SQLiteDatabase db = DbSchemaHelper.get(mContext).getOperationDatabase();
            String sql =
                    "select max(server_time_stamp)" +
                            " from Messages where " + getBetweenUsersWhereClause();

            return DatabaseUtils.longForQuery(db, sql, new String[]{
                    currentUserUuuid.toString(), companionUuuid.toString(),
                    companionUuuid.toString(), currentUserUuuid.toString()});
        } catch (Exception ex) {
            Log.e(TAG, "getLastMessageTimeStamp error occurred, returned def value. " + ex.toString());
        }
        return defCount;
    }

    private String getActiveWhereClause() {
        return "Messages.active =1";
    }
    private String getBetweenUsersWhereClause() {
        // Four placeholders: (to=?1 AND from=?2) OR (to=?3 AND from=?4). Passing A, B, B, A
        // selects a message from B to A and one from A to B, but not messages A exchanged with C.
        return "((Messages.to_user_uuid = ? AND " +
                "Messages.from_user_uuid = ? )" +
                " OR " + "(Messages.to_user_uuid = ? AND " +
                "Messages.from_user_uuid = ? ))";
    }
    private String getNewWhereClause() {
        return "Messages.new =1";
    }

}
