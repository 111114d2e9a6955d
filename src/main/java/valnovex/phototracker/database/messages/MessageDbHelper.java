/*
 * Provides counting, reading, inserting, updating and deleting for the Messages table of the
 * operation database from DbSchemaHelper, through a single instance that is created lazily.
 * Conversation queries share one where fragment with four placeholders, bound as user1, user2,
 * user2, user1, so messages in both directions between two users match. The active and new filters
 * are joined in front of that fragment with AND. Every row read goes through query, which joins
 * Users twice for sender and recipient names, sorts by server timestamp and wraps the cursor in
 * MessageDbWrapper. Every write builds its column values with getContentValues.
 */
package valnovex.phototracker.database.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class MessageDbHelper {

    private static final String TAG = "MessageDbHelper";

    /**
     * Application context kept from the constructor and used on every call to reach
     * DbSchemaHelper's database.
     */
    private Context mContext;
    /**
     * Created by the first get call; later calls return it whatever context they pass.
     */
    private static MessageDbHelper messageDbHelper;

    private MessageDbHelper(Context context) {
        // Keeps the application-wide context, so the long-lived singleton does not hold the
        // caller's own component.
        mContext = context.getApplicationContext();
    }

    public static MessageDbHelper get(Context context) {
        if (messageDbHelper == null) {
            messageDbHelper = new MessageDbHelper(context);
        }
        return messageDbHelper;
    }

    /**
     * Matches messages between two users in either direction. Bind the args as user1, user2,
     * user2, user1: users A and B give (to=A and from=B) or (to=B and from=A).
     */
    private String getBetweenUsersWhereClause() {
        return "(" +
                "(Messages.to_user_uuid = ? AND " +
                "Messages.from_user_uuid = ? ) OR " +
                "(Messages.to_user_uuid = ? AND " +
                "Messages.from_user_uuid = ? )" +
                ")";
    }

    /**
     * Counts every row in Messages with no filter. Any exception is logged and defaultValue is
     * returned instead.
     */
    public long getMessagesCount(long defaultValue) {
        try {
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Messages");
        } catch (Exception e) {
            Log.e(TAG, "getMessagesCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    /**
     * Counts the conversation between two users. A null first user returns defaultValue without a
     * query, and a query error also gives defaultValue.
     */
    public long getMessagesCount(UUID user1UUID, UUID user2UUID, long defaultValue) {
        if (Utils.isNull(user1UUID)) {
            return defaultValue;
        }

        String whereClause = getBetweenUsersWhereClause();
        try {
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Messages", whereClause,
                    new String[]{user1UUID.toString(), user2UUID.toString(), user2UUID.toString(), user1UUID.toString()});
        } catch (Exception e) {
            Log.e(TAG, "getMessagesCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    /**
     * Counts only the messages the user sent (from_user_uuid), not the ones received.
     */
    public long getMessagesCount(User user, long defaultValue) {
        if (Utils.isNull(user)) {
            return defaultValue;
        }

        try {
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Messages",
                    "from_user_uuid=?", new String[]{user.getUUID().toString()});
        } catch (Exception e) {
            Log.e(TAG, "getMessagesCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    /**
     * Counts messages flagged new across the whole table, without the active or recipient filters
     * that the overloads below add.
     */
    public long getNewMessagesCount(long defaultValue) {
        try {
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Messages",
                    getNewWhereClause());
        } catch (Exception e) {
            Log.e(TAG, "getNewMessagesCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    /**
     * Returns count of new active messages addressed to the user
     */
    public long getNewMessagesCount(User toUser, long defaultValue) {
        if (Utils.isNull(toUser)) {
            return defaultValue;
        }

        // The recipient placeholder is the only bound argument. The new and active flags are
        // written into the SQL text from DbSchema constants.
        String whereClause = getNewWhereClause() + " AND " + getActiveWhereClause() + " AND " +
                "to_user_uuid=?";
        try {
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Messages", whereClause,
                    new String[]{toUser.getUUID().toString()});
        } catch (Exception e) {
            Log.e(TAG, "getNewMessagesCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    /**
     * Like the conversation count, but only rows that are both new and active. The four
     * conversation placeholders come last in the clause, which matches the argument array.
     */
    public long getNewMessagesCount(UUID user1UUID, UUID user2UUID, long defaultValue) {
        String whereClause = getNewWhereClause() + " AND " + getActiveWhereClause() +
                " AND " + getBetweenUsersWhereClause();
        try {
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Messages", whereClause,
                    new String[]{user1UUID.toString(), user2UUID.toString(), user2UUID.toString(), user1UUID.toString()});
        } catch (Exception e) {
            Log.e(TAG, "getNewMessagesCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    /**
     * Counts the active messages between the two users, in either direction.
     */
    public long getActiveMessagesCount(UUID user1UUID, UUID user2UUID, long defaultValue) {
        String whereClause = getActiveWhereClause() + " AND " + getBetweenUsersWhereClause();
        try {
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Messages", whereClause,
                    new String[]{user1UUID.toString(), user2UUID.toString(), user2UUID.toString(), user1UUID.toString()});
        } catch (Exception e) {
            Log.e(TAG, "getNewMessagesCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    /**
     * Returns the largest server_time_stamp in the conversation. If either user is null, or the
     * query fails, it returns defaultValue.
     */
    public long getLastMessageTimeStamp(UUID user1UUID, UUID user2UUID, long defaultValue) {
        if ((Utils.isNull(user1UUID)) || (Utils.isNull(user2UUID))) {
            return defaultValue;
        }
        String whereClause = getBetweenUsersWhereClause();
        try {
            String user1StringUUID = user1UUID.toString();
            String user2StringUUID = user2UUID.toString();

            // The shared where fragment follows the select, so the four arguments bind in user1,
            // user2, user2, user1 order.
            long result = DatabaseUtils.longForQuery(DbSchemaHelper.get(mContext).getOperationDatabase(),
                    "select max(server_time_stamp)" +
                            " from Messages" +
                            " where " + whereClause,
                    new String[]{user1StringUUID, user2StringUUID, user2StringUUID, user1StringUUID});
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getLastMessageTimeStamp error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    /**
     * Writes every column from getContentValues as a new row. The insert result is not checked.
     */
    public void insert(Message message) {
        ContentValues values = getContentValues(message);
        DbSchemaHelper.get(mContext).getOperationDatabase().insert("Messages", null, values);
    }

    /**
     * Returns the active messages of the conversation, oldest server timestamp first, through the
     * shared query path.
     */
    public List<Message> getActiveMessages(UUID user1UUID, UUID user2UUID) {
        String whereClause = getActiveWhereClause() + " AND " + getBetweenUsersWhereClause();

        return getMessagesWithWhereClause(whereClause,
                new String[]{user1UUID.toString(), user2UUID.toString(),
                        user2UUID.toString(), user1UUID.toString()});
    }

    public List<Message> getMessages(UUID user1UUID, UUID user2UUID) {
        String whereClause = getBetweenUsersWhereClause();

        return getMessagesWithWhereClause(whereClause,
                new String[]{user1UUID.toString(), user2UUID.toString(),
                        user2UUID.toString(), user1UUID.toString()});
    }

    /**
     * All messages to user or from the user
     */
    public List<Message> getMessages(UUID userUUID) {
        // The same id binds both placeholders, which selects every row the user sent or received.
        String userStringUUID = userUUID.toString();
        String whereClause = "Messages.to_user_uuid = ? OR " +
                "Messages.from_user_uuid = ? ";

        return getMessagesWithWhereClause(whereClause,
                new String[]{userStringUUID, userStringUUID});
    }

    /**
     * Looks up one message by uuid. It returns null when no row matches and otherwise the first
     * row; the finally block closes the cursor on both paths.
     */
    public Message getMessage(UUID uuid) {
        MessageDbWrapper cursor = query("Messages.uuid = ?",
                new String[] { uuid.toString() });
        try {
            if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();
            return cursor.getObject();
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes by uuid only; the message's other fields play no part.
     */
    public void delete(Message message) {
        DbSchemaHelper.get(mContext).getOperationDatabase().delete("Messages",
                "uuid =?",
                new String[] { message.getUUID().toString() });
    }

    /**
     * Overwrites all mapped columns of the row with the same uuid. The stored time stamp is
     * whatever the message carries now.
     */
    public void update(Message message) {
        String uuidStr = message.getUUID().toString();
        ContentValues values = getContentValues(message);
        DbSchemaHelper.get(mContext).getOperationDatabase().update("Messages", values,
                "uuid =?",
                new String[] { uuidStr });
    }

    /**
     * A null message is ignored. Otherwise updateDb runs with updateTimeStamp false, so the
     * message's time stamp is left unchanged.
     */
    public void updateSilent(Message message) {
        if (Utils.isNull(message)) {
            return;
        }

        updateDb(message, false);
    }

    /**
     * Joins Users twice, as U1 for the sender and U2 for the recipient, and aliases their name
     * columns so they don't collide. The left outer joins keep messages whose users have no Users
     * row, with null names.
     */
    public MessageDbWrapper query(String whereClause, String[] whereArgs) {
        String query = "select " +
                "Messages.*, " +
                " U1.name as from_user_name, U1.full_name as from_user_full_name, " +
                " U2.name as to_user_name, U2.full_name as to_user_full_name" +
                " from Messages" +
                " left outer join Users U1 on Messages.from_user_uuid = U1.uuid" +
                " left outer join Users U2 on Messages.to_user_uuid = U2.uuid";
        // A null or blank clause leaves the query unfiltered, selecting all messages.
        if (!StringUtils.isNullOrBlank(whereClause)) {
            query += " where " + whereClause;
        }
        // Ascending server timestamp returns each conversation oldest first.
        query += " order by Messages.server_time_stamp asc";

        // The caller owns the returned wrapper and must close it, as getMessage and
        // getMessagesWithWhereClause do.
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().rawQuery(query, whereArgs);

        return new MessageDbWrapper(cursor);
    }

    /**
     * Collects every matching row into a list. On an empty result, isAfterLast is already true
     * after moveToFirst, so an empty list comes back.
     */
    public List<Message> getMessagesWithWhereClause(String whereClause, String[] whereArgs) {
        List<Message> result = new ArrayList<Message>();

        MessageDbWrapper cursor = query(whereClause, whereArgs);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.add(cursor.getObject());
                cursor.moveToNext();
            }
        } catch (Exception e) {
            // An exception while reading rows is logged, and the rows read so far are returned.
            Log.d(TAG, "getMessagesWithWhereClause: " + e.toString());
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Shared update path. With updateTimeStamp true, the message's time stamp is set to the
     * current time before its columns are built, so the stored value and the object match.
     */
    private void updateDb(Message message, boolean updateTimeStamp) {
        if (Utils.isNull(message)) {
            return;
        }

        if (updateTimeStamp) {
            message.setTimeStamp(Calendar.getInstance().getTime());
        }
        String uuidStr = message.getUUID().toString();
        ContentValues values = getContentValues(message);
        DbSchemaHelper.get(mContext).getOperationDatabase().update("Messages", values,
                "uuid =?",
                new String[] { uuidStr });
    }

    /**
     * The ACTIVE constant goes into the SQL text itself rather than being bound, so callers add no
     * whereArgs for it.
     */
    private String getActiveWhereClause() {
        return "Messages.active =" + DbSchema.ACTIVE;
    }

    private String getNewWhereClause() {
        return "Messages.new =" + DbSchema.NEW;
    }

    /**
     * Maps a Message to column values. Sender and recipient must be non-null, because their UUIDs
     * are read without checks.
     */
    private static ContentValues getContentValues(Message message) {
        ContentValues values = new ContentValues();
        values.put("uuid", message.getUUID().toString());
        values.put("from_user_uuid", message.getFromUser().getUUID().toString());
        values.put("to_user_uuid", message.getToUser().getUUID().toString());
        values.put("message", message.getMessage());
        Gson gson = AppGson.get().getGson();
        // The translation is stored as a JSON string made by the app's shared Gson instance.
        String str = gson.toJson(message.getMessageTranslated(), Translation.class);
        values.put("message_translated", str);
        values.put("new", message.getNew());
        // The local time stamp is stored as milliseconds since the epoch, or as null when the
        // message has none.
        values.put("time_stamp", (Utils.isNull(message.getTimeStamp())) ? null : message.getTimeStamp().getTime());
        // server_time_stamp takes the created server time stamp, which the ordering in query and
        // getLastMessageTimeStamp rely on. real_server_time_stamp takes getServerTimeStamp.
        values.put("server_time_stamp", message.getCreatedServerTimeStamp());
        values.put("time_zone", message.getTimeZone());
        values.put("service_desk", message.getServiceDesk());
        values.put("real_server_time_stamp", message.getServerTimeStamp());
        values.put("active", message.getActive());

        return values;
    }


}
