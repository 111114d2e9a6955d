/*
 * Plain holder for one like on a photo: the track UUID plus the photo name identify the photo, and
 * it also stores the user, a local Date, a server timestamp as a Long and an Integer active value.
 * All fields use wrapper types, so each may be null, and the photo name field has package access
 * rather than private.
 */
package valnovex.phototracker.model;

import java.util.Date;
import java.util.UUID;

public class TrackPhotoLike {

    private UUID mTrackUUID;
    String mPhotoName;
    private User mUser;
    private Date mTimeStamp;
    private Long mServerTimeStamp;
    private Integer mActive;

    public Integer getActive() {
        return mActive;
    }

    public void setActive(Integer active) {
        mActive = active;
    }

    public String getPhotoName() {
        return mPhotoName;
    }

    public void setPhotoName(String photoName) {
        mPhotoName = photoName;
    }

    public Long getServerTimeStamp() {
        return mServerTimeStamp;
    }

    public void setServerTimeStamp(Long serverTimeStamp) {
        mServerTimeStamp = serverTimeStamp;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }

    public UUID getTrackUUID() {
        return mTrackUUID;
    }

    public void setTrackUUID(UUID trackUUID) {
        mTrackUUID = trackUUID;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }

}
