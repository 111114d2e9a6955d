/*
 * Rebuilds a Message from the current row, with sender and recipient as User objects that hold
 * only uuid, name and full name. The stored translation is JSON text turned back into a
 * Translation; the other columns map one to one onto setters. getObject is typed as Message, so
 * callers need no cast.
 */
package valnovex.phototracker.database.messages;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;

/**
 * Reads one row of MessageDbHelper.query. It requires the from_user_ and to_user_ aliases, so a
 * cursor over Messages alone does not fit.
 */
public class MessageDbWrapper extends BaseCursorWrapper {

    public MessageDbWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Message getObject() {
        Message message = new Message();
        message.setUUID(UUID.fromString(getString(getColumnIndex("uuid"))));
        // from_user_uuid and to_user_uuid must both be non-NULL, because UUID.fromString throws on
        // null.
        User fromUser= new User(UUID.fromString(getString(getColumnIndex("from_user_uuid"))));
        fromUser.setName(getString(getColumnIndex("from_user_name")));
        fromUser.setFullName(getString(getColumnIndex("from_user_full_name")));
        message.setFromUser(fromUser);
        User toUser= new User(UUID.fromString(getString(getColumnIndex("to_user_uuid"))));
        toUser.setName(getString(getColumnIndex("to_user_name")));
        toUser.setFullName(getString(getColumnIndex("to_user_full_name")));
        message.setToUser(toUser);
        message.setMessage(getString(getColumnIndex("message")));
        // The translation goes through the no-exception Gson helper, so what a NULL or malformed
        // column yields is decided by that helper's result rather than by a thrown error.
        message.setMessageTranslated(AppGson.get().fromJsonNoException(getString(getColumnIndex("message_translated")), Translation.class));
        message.setNew(getInt(getColumnIndex("new")));
        message.setTimeStamp(getDateNull("time_stamp"));
        // server_time_stamp is the creation time and real_server_time_stamp the current one,
        // mirroring MessageDbHelper.getContentValues.
        message.setCreatedServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));
        message.setTimeZone(getString(getColumnIndex("time_zone")));
        message.setServiceDesk(getInt(getColumnIndex("service_desk")));
        message.setServerTimeStamp(getLong(getColumnIndex("real_server_time_stamp")));
        message.setActive(getInt(getColumnIndex("active")));

        return message;
    }
}
