/*
 * Models a chat message between two users, with its text, an optional translation, flags, and
 * local and server timestamps. Each message gets a random UUID unless one is given, and the static
 * helpers look messages up in a list by that UUID.
 */
package valnovex.phototracker.model;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import valnovex.phototracker.utils.Utils;

public class Message implements Cloneable {

    private String mTimeZone;
    private User        mFromUser;
    private User        mToUser;
    private Integer     mNew;
    private Date        mTimeStamp;
    private String      mMessage;
    private Translation mMessageTranslated;
    private UUID        mUUID;
    private Integer     mActive;
    private Integer     mServiceDesk;
    private Long mServerTimeStamp;
    private Long mCreatedServerTimeStamp;

    /**
     * Scans the list in order and returns the first item whose UUID equals uuid, or null; an item
     * with a null UUID throws a NullPointerException.
     */
    public static Message find(List<Message> list, UUID uuid) {
        for (Message item : list) {
            if (item.getUUID().equals(uuid)) {
                return item;
            }
        }
        return null;
    }
    /**
     * True when the list already holds a message with the same UUID, whatever its other fields.
     */
    public static boolean isExist(List<Message> list, Message message) {
        return !Utils.isNull(find(list, message.getUUID()));
    }

    public Message() {
        this(UUID.randomUUID());
    }

    public Message(UUID uuid) {
        mUUID = uuid;
    }

    /**
     * Object.clone makes a shallow copy: the copy shares the same User, Date and Translation
     * objects, so changing one of those through either message shows in both.
     */
    @Override
    public Message clone() {
        try {
            return (Message) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable.
            throw new AssertionError();
        }
    }

    public Integer getActive() {
        return mActive;
    }

    public Long getCreatedServerTimeStamp() {
        return mCreatedServerTimeStamp;
    }

    public User getFromUser() {
        return mFromUser;
    }

    public String getMessage() {
        return mMessage;
    }

    public Translation getMessageTranslated() {
        return mMessageTranslated;
    }

    public Integer getNew() {
        return mNew;
    }

    public Long getServerTimeStamp() {
        return mServerTimeStamp;
    }

    public Integer getServiceDesk() {
        return mServiceDesk;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Fills in the device's default time zone ID on the first read and keeps it, so a message
     * without a stored zone reports the zone in effect at that first call.
     */
    public String getTimeZone() {
        if (Utils.isNull(mTimeZone)) {
            mTimeZone = TimeZone.getDefault().getID();
        }
        return mTimeZone;
    }

    public User getToUser() {
        return mToUser;
    }

    public UUID getUUID() {
        return mUUID;
    }

    public void setActive(Integer active) {
        mActive = active;
    }

    public void setCreatedServerTimeStamp(Long createdServerTimeStamp) {
        mCreatedServerTimeStamp = createdServerTimeStamp;
    }

    public void setFromUser(User fromUser) {
        mFromUser = fromUser;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setMessageTranslated(Translation messageTranslated) {
        mMessageTranslated = messageTranslated;
    }

    public void setNew(Integer aNew) {
        mNew = aNew;
    }

    public void setServerTimeStamp(Long serverTimeStamp) {
        mServerTimeStamp = serverTimeStamp;
    }

    public void setServiceDesk(Integer serviceDesk) {
        mServiceDesk = serviceDesk;
    }

    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }

    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }

    public void setToUser(User toUser) {
        mToUser = toUser;
    }

    public void setUUID(UUID UUID) {
        mUUID = UUID;
    }

}
