/*
 * Models an in-app notification about a track or a point of interest, linking a user and a second
 * user. Two factory methods build an active notification stamped with the current time and the
 * device time zone; one fills the track UUID and the other the POI UUID. isExist checks a list for
 * a notification with the same UUID.
 */
package valnovex.phototracker.model;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.utils.Utils;

public class Notification {

    private String mTimeZone;
    private Date mTimeStamp;
    private Integer mNotificationType;
    private UUID mUUID;
    private Integer mActive;
    private User mUser;
    private User mFriendUser;
    private String mTag;
    private UUID mTrackUUID;
    private UUID mPOIUUID;

    /**
     * Compares by UUID only; a list item with a null UUID throws a NullPointerException.
     */
    public static boolean isExist(List<Notification> list, Notification item) {
        for (Notification append : list) {
            if (append.getUUID().equals(item.getUUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every notification gets a random UUID unless one is passed in.
     */
    public Notification() {
        this(UUID.randomUUID());
    }

    public Notification(UUID uuid) {
        mUUID = uuid;
    }

    /**
     * Leaves the POI UUID and the tag null; track must not be null, since its UUID is read at
     * once.
     */
    public static Notification createNotification(Integer notificationType, Track track, User user, User friendUser) {
        Notification newNotification = new Notification();
        newNotification.setNotificationType(notificationType);
        newNotification.setTrackUUID(track.getUUID());
        newNotification.setUser(user);
        newNotification.setContragentUser(friendUser);
        newNotification.setActive(DbSchema.ACTIVE);
        newNotification.setTimeStamp( Calendar.getInstance().getTime() );
        newNotification.setTimeZone(TimeZone.getDefault().getID());
        return newNotification;
    }

    public static Notification createNotification(Integer notificationType, POI poi, User user, User friendUser) {
        Notification newNotification = new Notification();
        newNotification.setNotificationType(notificationType);
        // Set to null explicitly so the notification refers only to the POI.
        newNotification.setTrackUUID(null);
        newNotification.setPOIUUID(poi.getUUID());
        newNotification.setUser(user);
        newNotification.setContragentUser(friendUser);
        newNotification.setActive(DbSchema.ACTIVE);
        newNotification.setTimeStamp( Calendar.getInstance().getTime() );
        newNotification.setTimeZone(TimeZone.getDefault().getID());
        return newNotification;
    }
    public Integer getActive() {
        return mActive;
    }
    /**
     * These accessors read and write mFriendUser.
     */
    public User getContragentUser() {
        return mFriendUser;
    }
    public Integer getNotificationType() {
        return mNotificationType;
    }
    public UUID getPOIUUID() {
        return mPOIUUID;
    }
    public String getTag() {
        return mTag;
    }
    public Date getTimeStamp() {
        return mTimeStamp;
    }
    /**
     * Fills in the device's default zone on the first read when none was stored, and keeps it.
     */
    public String getTimeZone() {
        if (Utils.isNull(mTimeZone)) {
            mTimeZone = TimeZone.getDefault().getID();
        }
        return mTimeZone;
    }
    public UUID getTrackUUID() {
        return mTrackUUID;
    }
    public UUID getUUID() {
        return mUUID;
    }
    public User getUser() {
        return mUser;
    }

    public void setActive(Integer active) {
        mActive = active;
    }
    public void setContragentUser(User friendUser) {
        mFriendUser = friendUser;
    }
    public void setNotificationType(Integer notificationType) {
        mNotificationType = notificationType;
    }
    public void setPOIUUID(UUID POIUUID) {
        mPOIUUID = POIUUID;
    }
    /**
     * Neither factory sets this, so it stays null unless assigned here.
     */
    public void setTag(String tag) {
        mTag = tag;
    }
    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }
    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }
    public void setTrackUUID(UUID trackUUID) {
        mTrackUUID = trackUUID;
    }
    public void setUUID(UUID UUID) {
        mUUID = UUID;
    }
    public void setUser(User user) {
        mUser = user;
    }

}
